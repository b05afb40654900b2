/*
 * Shows the poor-network screen and runs a one-second countdown toward automatic disconnection.
 * The constructor turns the given milliseconds into whole seconds. makeActive inflates the layout,
 * wires the retry and exit buttons to native calls, and schedules a tick that reposts itself until
 * the count reaches zero. deactivated removes the pending tick. The remaining Controller hooks do
 * nothing or return false, so menus and keys are reported to the delegate as unhandled.
 */
package com.brimetia.client;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * Controller shown while the network is too poor to play: counts down to the automatic
 * disconnection and lets the user retry or exit first.
 */
public class NetworkShield implements Controller {
	private static final String LOG_TAG = "NetworkShield";

	private int mSecondsLeft;
	private Handler mHandler;
	private Runnable mTick;

	public NetworkShield(int timeUntilDisconnectionEndTimeMSec) {
		// Integer division truncates: 4500 ms gives 4 seconds, and anything under 1000 ms gives 0.
		// With 0, the first tick shows -1 and auto-exits one second after activation.
		mSecondsLeft = timeUntilDisconnectionEndTimeMSec / 1000;
	}

	@Override
	public void makeActive(OnLiveAppDelegate appDelegate) {
		appDelegate.setContentView(R.layout.network_shield);

		// Captured as final so each tick updates the same view that was just inflated.
		final TextView countdownText = (TextView)appDelegate.findViewById(R.id.countdown_text);
		countdownText.setText(Integer.toString(mSecondsLeft));

		appDelegate.findViewById(R.id.retry_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i(LOG_TAG, "retry button clicked");
				OnLiveLib.doNetworkShieldUserRetry();
			}
		});
		appDelegate.findViewById(R.id.exit_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i(LOG_TAG, "exit button clicked");
				OnLiveLib.doNetworkShieldUserExit();
			}
		});

		// new Handler() binds to the looper of the thread running makeActive, so ticks run on that
		// thread, and that thread is the one touching the text view.
		mHandler = new Handler();
		mTick = new Runnable() {
			public void run() {
				// With 3 seconds the ticks show 2, 1 and 0; at 0 the tick calls the auto-exit and
				// stops reposting.
				mSecondsLeft--;
				countdownText.setText(Integer.toString(mSecondsLeft));
				if (mSecondsLeft <= 0) {
					OnLiveLib.doNetworkShieldAutoExit();
				} else {
					// Only one tick is ever pending. removeCallbacks in deactivated finds it only
					// because the same Runnable instance is reposted.
					mHandler.postDelayed(this, 1000);
				}
			}
		};
		mHandler.postDelayed(mTick, 1000);
	}

	@Override
	public void deactivated() {
		// stops the count
		if (mHandler != null) {
			// mHandler is null if makeActive never ran. Removing the pending tick keeps an
			// auto-exit from firing after another screen has replaced this one.
			mHandler.removeCallbacks(mTick);
		}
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
		// false makes the delegate report the menu item as not handled.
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
		// false makes the delegate's key handlers return false for every key while this screen
		// shows.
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
