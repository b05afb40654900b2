package com.brimetia.client;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the activity's queued input on the main thread.
 */
class EventHandler extends Handler {
	private final OnLiveXPeriaActivity mActivity;

	/**
	 * Handler() binds to the looper of the thread that constructs it, so this must be built on the
	 * main thread.
	 */
	EventHandler(OnLiveXPeriaActivity activity) {
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		mActivity.handleMessage(msg);
	}
}
