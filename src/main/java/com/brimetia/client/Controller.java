/*
 * Contract for one screen of the app: makeActive receives the app delegate and installs the
 * screen's layout in it, deactivated is called when the screen leaves, and spinner, warning, menu
 * and key events are passed to it. Each boolean method reports whether the screen acted on the
 * request.
 */
package com.brimetia.client;

import android.view.KeyEvent;

public interface Controller {
	void makeActive(OnLiveAppDelegate appDelegate);
	void deactivated();
	void showSpinner(OnLiveAppDelegate appDelegate);
	void showRqmWarning(OnLiveAppDelegate appDelegate);
	void hideRqmWarning(OnLiveAppDelegate appDelegate);
	boolean showPreferences(OnLiveAppDelegate appDelegate);
	boolean toggleKeyboard(OnLiveAppDelegate appDelegate);
	boolean toggleJoystick(OnLiveAppDelegate appDelegate);
	boolean toggleOverlay(OnLiveAppDelegate appDelegate);
	boolean onKeyDown(OnLiveAppDelegate appDelegate, int keyCode, KeyEvent event);
	boolean onKeyUp(OnLiveAppDelegate appDelegate, int keyCode, KeyEvent event);
	boolean onKeyLongPress(OnLiveAppDelegate appDelegate, int keyCode, KeyEvent event);
}
