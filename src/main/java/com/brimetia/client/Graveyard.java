/*
 * Error screen. clientDeath stores a title, description, code and link, and raises a flag shared
 * by every instance; makeActive later copies whatever was stored into the graveyard layout and
 * makes the link open in a browser. The flag is static, so it stays set across instances until
 * reset() clears it.
 */
package com.brimetia.client;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

public class Graveyard implements Controller {
	private static final String LOG_TAG = "Graveyard";

	private String theTitle;	
	private String theDesc;
	private String theCode;
	private String theUrlDisplayText;
	private String theUrl;
	/**
	 * Static, so it is shared by all instances; clientDeath sets it and only reset clears it.
	 */
	private static boolean theGraveyardIsFull = false;
	
	/**
	 * Delegate kept from construction for starting the browser when the link is clicked.
	 */
	OnLiveAppDelegate mAppDelegate;
	
	public static void reset()
	{
		// Lets the next clientDeath count as the first call again.
		theGraveyardIsFull = false;
	}
	
	public static boolean showingDeathMessage()
	{
		return theGraveyardIsFull;
	}
	
	public Graveyard(OnLiveAppDelegate appDelegate) {
		mAppDelegate = appDelegate;
		
		theTitle = null;
		theDesc = null;
		theCode = null;
		theUrlDisplayText = null;
		theUrl = null;		
	}
	
	/**
	 * Each call overwrites the stored texts. The result is true only for the first call since
	 * reset, so two calls in a row return true and then false.
	 */
	public boolean clientDeath(String titleString, String descString, String codeString, String urlDisplayText, String url) {		
		Log.i(LOG_TAG, "clientDeath called with title '"+titleString+"'" +
					" description '"+descString+"'" +
					" code '"+codeString+"'" +
					" url display '"+urlDisplayText+"'" +
					" url '"+url+"'");
		
		// Read before the flag is set below; reading it afterwards would make every call return
		// false.
		boolean isFirstTime = !theGraveyardIsFull;
			
		theTitle = titleString;
		theDesc = descString;
		theCode = codeString;
		theUrlDisplayText = urlDisplayText;
		theUrl = url;
		theGraveyardIsFull = true;
		return isFirstTime;
	}

	@Override
	public void makeActive(final OnLiveAppDelegate appDelegate)
	{
		// Any field still null leaves the text that the layout itself defines.
		appDelegate.setContentView(R.layout.graveyard);			
		
		// Views are cast without null checks and used whenever the matching field is set, so the
		// layout must provide each of these ids.
		TextView errorTitle = (TextView)appDelegate.findViewById(R.id.error_title);
		if (theTitle != null) 
			errorTitle.setText(theTitle);
		
		TextView errorCode = (TextView)appDelegate.findViewById(R.id.error_code);
		if (theCode != null)
			errorCode.setText(theCode);

		TextView errorDescription = (TextView)appDelegate.findViewById(R.id.error_description);
		if (theDesc != null)
			errorDescription.setText(theDesc);

		TextView errorLink = (TextView)appDelegate.findViewById(R.id.error_link);		
		
		// Link text prefers the display text, then the raw URL; if both are empty the link stays
		// in its layout default state. Only a link with an address gets a click handler.
		if (theUrlDisplayText != null || theUrl != null) {
			if (theUrlDisplayText != null && theUrlDisplayText.length() > 0) {
				errorLink.setVisibility(View.VISIBLE);
				errorLink.setText(theUrlDisplayText);
			}
			else if (theUrl != null && theUrl.length() > 0) {
				errorLink.setVisibility(View.VISIBLE);
				errorLink.setText(theUrl);
			}

			// Click opens theUrl, even when the display text differs from it.
			if (theUrl != null && theUrl.length() > 0) {
				errorLink.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openUrlInBrowser();
					}
				});
			}
		}	

	}
	
	@Override
	public void deactivated() {
		// no op
	}
	
	private void openUrlInBrowser() {
		// Uses the delegate from the constructor, not the one passed to makeActive; theUrl was
		// checked to be non-empty before this listener was attached.
		Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(theUrl));
		mAppDelegate.startActivity(i);
	}

	/**
	 * This and each remaining callback ignores the request and reports it as unhandled.
	 */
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
