/*
 * Dialog that hands the back button to a listener set beforehand, instead of cancelling itself.
 */
package com.brimetia.client;

import android.app.Dialog;
import android.content.Context;

public class DialogWithCallbacks extends Dialog {
	private BackPressedListener mBackPressedListener;

	public DialogWithCallbacks(Context context) {
		super(context);
	}

	public DialogWithCallbacks(Context context, int theme) {
		super(context, theme);
	}
	
	public void setBackPressedListener(BackPressedListener backPressedListener) {
		mBackPressedListener = backPressedListener;
	}

	@Override
	public void onBackPressed() {
		// The default Dialog handling is not invoked, so the dialog stays open unless the listener
		// closes it.
		mBackPressedListener.onBackPressed();
	}
}
