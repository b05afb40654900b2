package com.brimetia.client;

/**
 * Runs the activity's back press later on its handler.
 */
class BackPressTask implements Runnable {
	private final OnLiveXPeriaActivity mActivity;

	BackPressTask(OnLiveXPeriaActivity activity) {
		mActivity = activity;
	}

	/**
	 * Runs on the thread of the handler it is posted to.
	 */
	public void run() {
		mActivity.onBackPressed();
	}
}
