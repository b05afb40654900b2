/*
 * Wraps the attached activity as its Context and holds the current screen (a Controller) and at
 * most one tracked Modal. It is used in order: attach, then setHost (which registers this delegate
 * and its handler with the bridge), then launch, with destroy at the end. Engine callbacks create
 * screens on the engine thread but post the switch to the handler thread, where mController and
 * mModal are read and written. showLoginForUser blocks its caller on mLoginCondition until another
 * thread changes mLoginState through setLoginState.
 */
package com.brimetia.client;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brimetia.common.ClientEnvironment;
import com.brimetia.common.EngineHost;
import com.brimetia.common.InputSurface;

/**
 * The hub between the activity, the screens and the engine. Engine callbacks arrive on the
 * engine's thread; screen work is posted to the host's handler, and the calls that need an answer
 * block the engine's thread until the user gives it.
 */
public class OnLiveAppDelegate extends ContextWrapper {
	private static final String LOG_TAG = "OnLiveAppDelegate";

	private Activity mActivity;
	private EngineHost mHost;
	private Handler mHandler;
	private Controller mController;
	private Modal mModal;
	private Graveyard mGraveyard;

	/**
	 * Guards mLoginState; showLoginForUser waits on it and setLoginState notifies it.
	 */
	private final Object mLoginCondition = new Object();
	private LoginState mLoginState = LoginState.LOGIN_HIDDEN;

	public OnLiveAppDelegate() {
		// The base context is null until attach, so any Context call made before attach cannot
		// reach a real context.
		super(null);
	}

	/**
	 * Makes the activity this hub's base context.
	 */
	public void attach(Activity activity) {
		mActivity = activity;
		// ContextWrapper.attachBaseContext throws if a base is already set, so a delegate can be
		// attached only once.
		attachBaseContext(activity);
	}

	/**
	 * Must run before launch: launch and every posted screen change use mHandler, and
	 * setController uses mHost.
	 */
	public void setHost(EngineHost host) {
		mHost = host;
		host.setupWindow();
		mHandler = host.createHandler();
		OnLiveBridge bridge = OnLiveBridge.getBridge();
		bridge.setAppDelegate(this);
		bridge.setMainThreadHandler(mHandler);
	}

	/**
	 * Shows the blank screen and starts the client on its own thread; the activity finishes when
	 * the client ends, unless the error screen is showing.
	 */
	public void launch(final String startupUrl) {
		Graveyard.reset();
		mGraveyard = new Graveyard(this);
		setController(new BlankScreen());
		// Read once on the calling thread, defaulting to true when unset, and captured for the
		// client thread.
		final boolean useOpenGL = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("gpuPreference", true);
		new Thread(new Runnable() {
			public void run() {
				OnLiveBridge bridge = OnLiveBridge.getBridge();
				// When creation fails, waitFinished is skipped and the end-of-client path runs at
				// once.
				if (bridge.createAndroidClient(useOpenGL, ClientEnvironment.get().isTouchEnabled(), 0, startupUrl)) {
					bridge.waitFinished();
				}
				Log.i(LOG_TAG, "client ended");
				// finish runs on the handler thread; it is skipped while the death message shows,
				// so the error screen stays up.
				mHandler.post(new Runnable() {
					public void run() {
						if (!Graveyard.showingDeathMessage()) {
							mActivity.finish();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Frees a waiting engine thread, then stops the client.
	 */
	public void destroy() {
		// Runs first so an engine thread blocked in showLoginForUser wakes and returns null before
		// the client is torn down.
		setLoginState(LoginState.LOGIN_SHUTDOWN);
		if (mModal != null) {
			mModal.dismiss();
			mModal = null;
		}
		if (mController != null) {
			mController.deactivated();
			mController = null;
		}
		OnLiveBridge bridge = OnLiveBridge.getBridge();
		bridge.destroyAndroidClient();
		bridge.clearStartupState();
	}

	// The program has nothing of its own to do on these lifecycle calls.
	public void pause() {
	}

	public void resume() {
	}

	public void stop() {
	}

	public void handleNewIntent(Intent intent) {
	}

	public static void start() {
	}

	public static void saveState() {
	}

	public static void restoreState() {
	}

	/************** views of the attached activity ****************/

	public void setContentView(int layoutResId) {
		mActivity.setContentView(layoutResId);
	}

	public View findViewById(int id) {
		return mActivity.findViewById(id);
	}

	public WindowManager getWindowManager() {
		return mActivity.getWindowManager();
	}

	/************** screens ****************/

	private void setController(Controller controller) {
		if (mController != null) {
			// The old screen is deactivated before the new one becomes active, so a NetworkShield
			// countdown, for example, stops first.
			mController.deactivated();
		}
		mController = controller;
		controller.makeActive(this);
		// Makes handleCreateOptionsMenu run again, because the menu depends on the controller's
		// type.
		mActivity.invalidateOptionsMenu();
		// Only controllers that take input are passed to the host; getTarget returns null for all
		// others.
		if (controller instanceof InputSurface) {
			mHost.bindInput((InputSurface)controller);
		}
	}

	private void post(Runnable runnable) {
		mHandler.post(runnable);
	}

	/**
	 * Engine-thread callers never touch views; the switch itself runs on the handler thread.
	 */
	private void postController(final Controller controller) {
		post(new Runnable() {
			public void run() {
				setController(controller);
			}
		});
	}

	private void showModal(final Modal modal) {
		post(new Runnable() {
			public void run() {
				mModal = modal;
				modal.show();
			}
		});
	}

	public void clearModal(Modal modal) {
		modal.dismiss();
		// The given modal is always dismissed, but the reference is cleared only when it is the
		// current one, so closing a stale modal cannot drop a newer one.
		if (mModal == modal) {
			mModal = null;
		}
	}

	/**
	 * The current screen when it takes the device's input, else null.
	 */
	public InputSurface getTarget() {
		return (mController instanceof InputSurface) ? (InputSurface)mController : null;
	}

	/************** engine callbacks (engine thread) ****************/

	public String[] showLoginForUser(String email, String password, boolean passwordIsSaved, String banner) {
		final LoginController login = new LoginController(email, password, passwordIsSaved, banner);
		// The state is set before the screen is posted. Otherwise the UI could mark the login
		// complete first, the VISIBLE write would overwrite that, and the wait would never end.
		setLoginState(LoginState.LOGIN_VISIBLE);
		postController(login);
		synchronized (mLoginCondition) {
			// The loop covers spurious wakeups, and interrupts are swallowed, so only a state
			// change through setLoginState ends the wait.
			while (mLoginState == LoginState.LOGIN_VISIBLE) {
				try {
					mLoginCondition.wait();
				} catch (InterruptedException e) {
				}
			}
			// Any state other than LOGIN_COMPLETE, such as LOGIN_SHUTDOWN from destroy, gives null
			// and leaves the state as it is.
			if (mLoginState != LoginState.LOGIN_COMPLETE) {
				return null;
			}
			// Reset under the lock so the next login starts from LOGIN_HIDDEN.
			mLoginState = LoginState.LOGIN_HIDDEN;
		}
		// Three entries: username, password, and "true" or "false" for remembering the password.
		return new String[] { login.getNewUsername(), login.getNewPassword(),
				login.getNewRememberPassword() ? "true" : "false" };
	}

	public void setLoginState(LoginState state) {
		synchronized (mLoginCondition) {
			mLoginState = state;
			mLoginCondition.notifyAll();
		}
	}

	public void showSpinner() {
		post(new Runnable() {
			public void run() {
				// Acts on whichever controller is current when the runnable runs, not when it was
				// posted.
				mController.showSpinner(OnLiveAppDelegate.this);
			}
		});
	}

	public boolean showEula() {
		return showLegalPage(R.raw.eula);
	}

	public boolean showTos() {
		return showLegalPage(R.raw.tos);
	}

	/**
	 * The modal is posted to the handler thread while the calling engine thread blocks in
	 * waitForDecision. The third-party page is posted without waiting.
	 */
	private boolean showLegalPage(int rawLegalTextResourceId) {
		LegalPage legalPage = new LegalPage(this, rawLegalTextResourceId, true);
		showModal(legalPage);
		return legalPage.waitForDecision();
	}

	public void showThirdPartyLegal() {
		showModal(new LegalPage(this, R.raw.third_party, false));
	}

	public boolean showUpgradePrompt() {
		UpgradePrompt upgradePrompt = new UpgradePrompt(this);
		showModal(upgradePrompt);
		return upgradePrompt.waitForDecision();
	}

	public void showMiniBrowser(String url) {
		showModal(new MiniBrowser(this, url));
	}

	public void showClient() {
		postController(new JoystickViewController());
	}

	public void showRqmWarning() {
		post(new Runnable() {
			public void run() {
				mController.showRqmWarning(OnLiveAppDelegate.this);
			}
		});
	}

	public void hideRqmWarning() {
		post(new Runnable() {
			public void run() {
				mController.hideRqmWarning(OnLiveAppDelegate.this);
			}
		});
	}

	public void showRqmBlock(int timeUntilDisconnectionEndTimeMSec) {
		postController(new NetworkShield(timeUntilDisconnectionEndTimeMSec));
	}

	public void showDeathMessage(String message, String clientCode, String clientMessage, String urlText, String url) {
		// The death screen is posted only when clientDeath returns true; otherwise the current
		// screen stays.
		if (mGraveyard.clientDeath(message, clientMessage, clientCode, urlText, url)) {
			postController(mGraveyard);
		}
	}

	/************** input and menus (main thread) ****************/

	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		// false while no controller exists yet.
		return mController != null && mController.onKeyDown(this, keyCode, event);
	}

	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		return mController != null && mController.onKeyUp(this, keyCode, event);
	}

	public boolean handleKeyLongPress(int keyCode, KeyEvent event) {
		return mController != null && mController.onKeyLongPress(this, keyCode, event);
	}

	public boolean handleGenericMotion(MotionEvent event) {
		InputSurface target = getTarget();
		return target != null && target.dispatchMotion(event);
	}

	public boolean handleCreateOptionsMenu(Menu menu) {
		// Only the login and in-service screens get a menu; false means no options menu is shown.
		if (mController instanceof LoginController) {
			mActivity.getMenuInflater().inflate(R.menu.login, menu);
			return true;
		}
		if (mController instanceof JoystickViewController) {
			mActivity.getMenuInflater().inflate(R.menu.in_service, menu);
			return true;
		}
		return false;
	}

	public boolean handleOptionsItemSelected(MenuItem item) {
		if (mController == null) {
			return false;
		}
		// Ids not listed fall through and return false.
		switch (item.getItemId()) {
		case R.id.show_preferences:
			return mController.showPreferences(this);
		case R.id.toggle_keyboard:
			return mController.toggleKeyboard(this);
		case R.id.toggle_overlay:
			return mController.toggleOverlay(this);
		case R.id.toggle_joystick:
			return mController.toggleJoystick(this);
		}
		return false;
	}
}
