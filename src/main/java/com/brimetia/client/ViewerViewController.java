/*
 * Controller for the viewer screen. On activation it loads the layout, adds an OpenGL or bitmap
 * video view and, depending on stored preferences, starts audio. Device keys are mapped to Windows
 * virtual key codes through KeyTranslator and forwarded as press and release events, with left
 * shift wrapped around shifted keys. Back is tracked on key-down and sends escape only on a key-up
 * that was not cancelled, and a long menu press toggles the soft keyboard. The overlay and clip
 * methods send fixed left-alt chords.
 */
package com.brimetia.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ViewerViewController implements Controller {
	private static final String LOG_TAG = "ViewerViewController";

	public static final int MAX_TOUCH_POINTS = 10;
	public static final int UNKNOWN_PANEL = 10;

	private KeyTranslator mKeyTranslator;
	
	private OnLiveAudio mAudio;
	
	public ViewerViewController() {
		mKeyTranslator = new KeyTranslator();
	}
	
	public void makeActive(OnLiveAppDelegate appDelegate) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appDelegate);
		
		// Figure out whether to use OpenGL rendering and audio.
		boolean useOpenGL = sp.getBoolean("gpuPreference", true);
		boolean audio = sp.getBoolean("audioPreference", true);

		appDelegate.setContentView(R.layout.joystick_view);
		
		RelativeLayout videoHolder = (RelativeLayout)appDelegate.findViewById(R.id.video_holder);
		if (videoHolder != null) {
			if (useOpenGL) {
				// The preferences are read on every activation, so a changed setting takes effect
				// the next time this controller becomes active.
				videoHolder.addView(new OnLiveViewOpenGL(appDelegate));
			} else {
				videoHolder.addView(new OnLiveViewBitmap(appDelegate));
			}
		}

		if (audio) {
			mAudio = new OnLiveAudio();
			mAudio.start(48000);
		}
	}

	public void deactivated() {
		// mAudio is null when the audio preference was off at activation, so stop is called only
		// on an instance that was created.
		if (mAudio != null)
			mAudio.stop();
	}

	public void showSpinner(OnLiveAppDelegate appDelegate) {
	}

	public void showRqmWarning(OnLiveAppDelegate appDelegate) {
		Log.i(LOG_TAG, "showing rqm warning");
		ImageView rqmWarn = (ImageView)appDelegate.findViewById(R.id.rqm_warn);
		if (rqmWarn != null) {
			rqmWarn.setVisibility(View.VISIBLE);
		}
	}

	public void hideRqmWarning(OnLiveAppDelegate appDelegate) {
		Log.i(LOG_TAG, "hiding rqm warning");
		ImageView rqmWarn = (ImageView)appDelegate.findViewById(R.id.rqm_warn);
		if (rqmWarn != null) {
			rqmWarn.setVisibility(View.INVISIBLE);
		}
	}

	public boolean showPreferences(OnLiveAppDelegate appDelegate) {
		return false;
	}

	public boolean toggleKeyboard(OnLiveAppDelegate appDelegate) {
		InputMethodManager imm = (InputMethodManager)appDelegate.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED with toggleSoftInput shows the soft keyboard if it is hidden and hides it if
		// it is shown.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		return true;
	}

	public boolean toggleJoystick(OnLiveAppDelegate appDelegate) {
		return true;
	}

	public boolean toggleOverlay(OnLiveAppDelegate appDelegate) {
		// Send left alt-o (Windows virtual key codes)
		OnLiveLib.keyboardEvent(164, true);
		OnLiveLib.keyboardEvent(79, true);
		OnLiveLib.keyboardEvent(79, false);
		OnLiveLib.keyboardEvent(164, false);
		return true;
	}
	
	public boolean recordBragClip(OnLiveAppDelegate appDelegate) {
		// Send left alt-b aka record button
		OnLiveLib.keyboardEvent(164, true);
		OnLiveLib.keyboardEvent(66, true);
		OnLiveLib.keyboardEvent(66, false);
		OnLiveLib.keyboardEvent(164, false);
		return true;
	}
	
	public boolean onKeyDown(OnLiveAppDelegate appDelegate, int keyCode, KeyEvent event) {
		boolean retval = false;
		// Back and home only begin tracking on key-down, so that key-up or a long press can act on
		// them; nothing is sent to the session here, but the key is still reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.startTracking();
			retval = true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			event.startTracking();
			retval = true;
		} else {
			// getVK returns -1 for keys it does not map, and those stay unconsumed so the platform
			// handles them.
			int vk = mKeyTranslator.getVK(keyCode, true);
			if (vk != -1) {
				// 0x100 flags a shifted key: press left shift first.
				if ((vk & KeyTranslator.ShiftCode) != 0) {
					OnLiveLib.keyboardEvent(160, true);
				}
				OnLiveLib.keyboardEvent(vk & KeyTranslator.KeyMask, true);
				// 0x400 flags a key that is released right after it is pressed.
				if ((vk & KeyTranslator.OnlyDownEvent) != 0) {
					// For example, a code with both flags set sends shift down, then key down and
					// key up at once, and shift stays held until the matching key-up.
					OnLiveLib.keyboardEvent(vk & KeyTranslator.KeyMask, false);
				}
				retval = true;
			}
		}
		return retval;
	}

	public boolean onKeyUp(OnLiveAppDelegate appDelegate, int keyCode, KeyEvent event) {
		boolean retval = false;
		// Escape is sent only when tracking began on key-down and the press was not cancelled, so
		// a cancelled back press sends nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
			// Send escape to the session.
			OnLiveLib.keyboardEvent(27, true);
			OnLiveLib.keyboardEvent(27, false);
			retval = true;
		} 
		else 
		{
			// The release mirrors the press in reverse order, with the key released before left
			// shift.
			int vk = mKeyTranslator.getVK(keyCode, false);
			if (vk != -1) {
				OnLiveLib.keyboardEvent(vk & KeyTranslator.KeyMask, false);
				if ((vk & KeyTranslator.ShiftCode) != 0) {
					OnLiveLib.keyboardEvent(160, false);
				}
				retval = true;
			}
		}
		return retval;
	}

	public boolean onKeyLongPress(OnLiveAppDelegate appDelegate, int keyCode, KeyEvent event) {
		boolean retval = false;
		// Only the menu key has long-press handling, and it reports consumed whenever
		// toggleKeyboard runs.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			retval = toggleKeyboard(appDelegate);
		}
		return retval;
	}
}
