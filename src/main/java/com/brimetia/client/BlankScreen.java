/*
 * Controller whose only action is to swap in an empty layout when it becomes active. Every other
 * request is ignored, and each boolean method returns false, so the caller sees every key and menu
 * action as unhandled.
 */
package com.brimetia.client;

import android.view.KeyEvent;

public class BlankScreen implements Controller {
	private static final String LOG_TAG = "BlankScreen";

	@Override
	public void makeActive(OnLiveAppDelegate appDelegate) {
		// Replaces the whole activity content, so views from the previous controller are gone
		// after this call.
		appDelegate.setContentView(R.layout.blank_screen);
	}

	@Override
	public void deactivated() {
		// no op
	}

	@Override
	public void showSpinner(OnLiveAppDelegate appDelegate) {
		// no op
	}

	@Override
	public void showRqmWarning(OnLiveAppDelegate appDelegate) {
		// no op
	}

	@Override
	public void hideRqmWarning(OnLiveAppDelegate appDelegate) {
		// no op
	}

	@Override
	public boolean showPreferences(OnLiveAppDelegate appDelegate) {
		return false;
	}

	@Override
	public boolean toggleKeyboard(OnLiveAppDelegate appDelegate) {
		return false;
	}

	@Override
	public boolean toggleJoystick(OnLiveAppDelegate appDelegate) {
		return false;
	}

	@Override
	public boolean toggleOverlay(OnLiveAppDelegate appDelegate) {
		return false;
	}

	@Override
	public boolean onKeyDown(OnLiveAppDelegate appDelegate, int keyCode,
			KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(OnLiveAppDelegate appDelegate, int keyCode,
			KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyLongPress(OnLiveAppDelegate appDelegate, int keyCode,
			KeyEvent event) {
		return false;
	}

}
