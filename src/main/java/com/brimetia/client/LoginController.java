/*
 * Login screen controller. makeActive fills the login layout with the stored username, password,
 * remember flag and banner, and wires up its buttons and links. The connect button copies the
 * typed username and password into the mNew fields and then sets the delegate's login state to
 * complete, after which the getters return the entered values. showSpinner swaps the fields for a
 * progress indicator, and showPreferences opens the preferences activity.
 */
package com.brimetia.client;

import android.content.Context;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoginController implements Controller {
	private static final String LOG_TAG = "LoginController";

	/**
	 * Initial values shown in the form; they are never changed after construction.
	 */
	private String mUsername;
	private String mPassword;
	private boolean mRememberPassword;
	private String mBanner;
	
	/**
	 * Values the user entered: empty strings and the initial remember flag until the connect
	 * button or the checkbox updates them.
	 */
	private String mNewUsername;
	private String mNewPassword;
	private boolean mNewRememberPassword;

	public LoginController(String username, String password, boolean rememberPassword, String banner) {
		mUsername = username;
		mPassword = password;
		mRememberPassword = rememberPassword;
		mBanner = banner;
		
		mNewUsername = "";
		mNewPassword = "";
		// Starts equal to the stored flag, so an untouched checkbox keeps the earlier choice.
		mNewRememberPassword = mRememberPassword;
	}
	public void makeActive(final OnLiveAppDelegate appDelegate) {
		appDelegate.setContentView(R.layout.login);
		EditText username = (EditText)appDelegate.findViewById(R.id.username);
		if (username != null) {
			// Select-all on focus lets typing replace the prefilled text in one step.
			username.setSelectAllOnFocus(true);
			if (mUsername != null && mUsername.length() > 0) {
				username.setText(mUsername, TextView.BufferType.EDITABLE);
			}
		}
		// Final so that the key listener below can refer to it.
		final EditText password = (EditText)appDelegate.findViewById(R.id.password);
		if (password != null) {
			password.setSelectAllOnFocus(true);
			if (mPassword != null && mPassword.length() > 0) {
				password.setText(mPassword, TextView.BufferType.EDITABLE);
				// show it masked in exactly the same way as if the user had typed it (see below)
				password.setTransformationMethod(new PasswordTransformationMethod());
			}
			
			password.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the key-down of enter is consumed; every other key returns false and
					// reaches the field normally.
					boolean handled = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							Log.i(LOG_TAG, "enter pressed on password");
							// hide the virtual keyboard
							InputMethodManager imm = (InputMethodManager) appDelegate.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
							// force showing the masked text, if it was hidden
							password.setTransformationMethod(new PasswordTransformationMethod());
							handled = true;
							break;
						}
					}
					return handled;
				}
			});
		}
		final CheckBox rememberPasswordButton = (CheckBox)appDelegate.findViewById(R.id.remember_password);
		if (rememberPasswordButton != null) {
			// This only ever checks the box; when the flag is false, the layout's default state is
			// left as it is.
			if (mRememberPassword) {
				rememberPasswordButton.setChecked(true);
			}

			// Copies the checkbox state on each click, so mNewRememberPassword follows the last
			// toggle even if connect is never pressed; mRememberPassword stays as constructed.
			rememberPasswordButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (rememberPasswordButton.isChecked()) {
						mNewRememberPassword = true;
					}
					else {
						mNewRememberPassword = false;
					}
				}
			});
		}
		final TextView connectButton = (TextView)appDelegate.findViewById(R.id.connect_button);
		if (connectButton != null) {
			connectButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.i(LOG_TAG, "connect button clicked");
					// hide the virtual keyboard
					InputMethodManager imm = (InputMethodManager) appDelegate.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(connectButton.getWindowToken(), 0);

					// The fields are looked up again at click time; a missing field leaves its
					// mNew value unchanged.
					EditText username = (EditText)appDelegate.findViewById(R.id.username);
					if (username != null) {
						mNewUsername = username.getText().toString();
					}
					EditText password = (EditText)appDelegate.findViewById(R.id.password);
					if (password != null) {
						mNewPassword = password.getText().toString();
					}
					// Set last, so the entered values are stored before the login state reports
					// completion.
					appDelegate.setLoginState(LoginState.LOGIN_COMPLETE);
				}
			});
		}
		
		TextView createAccountLink = (TextView)appDelegate.findViewById(R.id.create_account_link);
		if (createAccountLink != null) {
			createAccountLink.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.i(LOG_TAG, "create account link clicked");
					// Opens the account sign-up page in the in-app browser.
					appDelegate.showMiniBrowser("http://www.gameservice.example/signup?utm_campaign=Android_Viewer");
				}
			});
		}

		TextView forgotPasswordLink = (TextView)appDelegate.findViewById(R.id.forgot_password_link);
		if (forgotPasswordLink != null) {
			forgotPasswordLink.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.i(LOG_TAG, "forgot password link clicked");
					// Opens the password-reset page in the in-app browser.
					appDelegate.showMiniBrowser("http://play.gameservice.example/forgot-password");				
				}
			});
		}
		TextView legalLink = (TextView)appDelegate.findViewById(R.id.legal_link);
		if (legalLink != null) {
			legalLink.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.i(LOG_TAG, "legal link clicked");
					// Shows the third-party legal text through the delegate.
					appDelegate.showThirdPartyLegal();				
				}
			});
		}
		
		// The banner view becomes visible only when a non-empty banner was given; otherwise it
		// keeps its layout visibility.
		if (mBanner != null && mBanner.length() > 0) {
			TextView banner = (TextView)appDelegate.findViewById(R.id.banner);
			if (banner != null) {
				banner.setText(mBanner);
				banner.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void deactivated() {
		// no op
	}

	@Override
	public void showSpinner(OnLiveAppDelegate appDelegate) {
		Log.i(LOG_TAG, "showing spinner");
		// INVISIBLE keeps the fields' space in the layout while hiding them.
		LinearLayout entryFields = (LinearLayout)appDelegate.findViewById(R.id.entry_fields);
		// Each view is null-checked, so a layout that lacks the form or the spinner simply skips
		// that step.
		if (entryFields != null) {
			entryFields.setVisibility(View.INVISIBLE);
		}
		LinearLayout progressIndicator = (LinearLayout)appDelegate.findViewById(R.id.progress_indicator);
		if (progressIndicator != null) {
			progressIndicator.setVisibility(View.VISIBLE);
			ProgressBar progressSpinner = (ProgressBar)appDelegate.findViewById(R.id.progress_spinner);
			if (progressSpinner != null) {
				// Indeterminate, because no amount of progress is known.
				progressSpinner.setIndeterminate(true);
			}
		}
	}
	
	@Override
	public void showRqmWarning(OnLiveAppDelegate appDelegate) {
		// no op		
	}

	@Override
	public void hideRqmWarning(OnLiveAppDelegate appDelegate) {
		// no op		
	}

	/**
	 * Meaningful after connect; before that, this getter and the password getter return empty
	 * strings.
	 */
	public String getNewUsername() {
		return mNewUsername;
	}
	
	public String getNewPassword() {
		return mNewPassword;
	}
	
	public boolean getNewRememberPassword() {
		return mNewRememberPassword;
	}
	
	@Override
	public boolean onKeyDown(OnLiveAppDelegate appDelegate, int keyCode,
			KeyEvent event) {
		// don't handle
		return false;
	}
	
	@Override
	public boolean onKeyUp(OnLiveAppDelegate appDelegate, int keyCode,
			KeyEvent event) {
		// don't handle
		return false;		
	}
	@Override
	public boolean onKeyLongPress(OnLiveAppDelegate appDelegate, int keyCode,
			KeyEvent event) {
		// don't handle
		return false;		
	}
	
	@Override
	public boolean showPreferences(OnLiveAppDelegate appDelegate) {
		// Starts the preferences activity and returns true, so the caller treats the menu request
		// as handled.
		Intent preferences = new Intent(Intent.ACTION_EDIT);
		preferences.addCategory(Intent.CATEGORY_PREFERENCE);
		preferences.setClass(appDelegate, Preferences.class);
		appDelegate.startActivity(preferences);
		return true;
	}
	
	@Override
	public boolean toggleKeyboard(OnLiveAppDelegate appDelegate) {
		// no op
		return false;
	}
	@Override
	public boolean toggleJoystick(OnLiveAppDelegate appDelegate) {
		// no op
		return false;
	}
	@Override
	public boolean toggleOverlay(OnLiveAppDelegate appDelegate) {
		// no op
		return false;
	}
}
