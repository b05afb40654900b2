/*
 * An Activity base that tries to load the native "OnLive" library in onCreate and shows a dialog
 * naming the app if loading fails. Input, menu and lifecycle callbacks are offered to an
 * OnLiveAppDelegate only while delegateActive is true. The input and menu callbacks fall back to
 * the platform handling when the delegate returns false. Nothing in this class sets delegateActive
 * to true; it starts false, so every hook stays dormant until other code changes the flag. The
 * delegate object itself is created with the activity, whether or not the library loads.
 */
package com.brimetia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import com.brimetia.client.OnLiveAppDelegate;
import com.brimetia.client.R;

/**
 * Base activity that forwards input and lifecycle calls to an OnLiveAppDelegate, but only once
 * delegateActive is set to true; until then every override falls back to the platform behaviour.
 */
public class OnLiveBaseActivity extends Activity
{
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        // Short-circuit order matters: the delegate is consulted only when active, and a true
        // result consumes the event without reaching the platform.
        if (delegateActive && delegate.handleGenericMotion(event)) {
            return true;
        } else {
            return super.dispatchGenericMotionEvent(event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Load the OnLive library.
        boolean fail = false;
        try {
            // ClientEnvironment is initialized and libraryMissing cleared only after the load
            // succeeds. If loadLibrary throws, both steps are skipped and libraryMissing stays
            // true.
            System.loadLibrary("OnLive");
            libraryMissing = false;
            ClientEnvironment.initialize(this);
        } catch (UnsatisfiedLinkError e) {
            fail = true;
        }

        if (fail) {
            // The app name is inserted into the message's format placeholder.
            String message = String.format(getResources().getString(R.string.missing_library_message),
                getResources().getString(R.string.app_name));

            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.missing_library_title))
                .setCancelable(true)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.missing_library_ok), new ErrorDialogListener(this))
                .create();

            dialog.show();

            // So that the link is clickable
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            // The message view is looked up after show(), because the dialog's content views are
            // only available once it has been displayed.
            Linkify.addLinks(messageView, Linkify.WEB_URLS);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // The delegate is torn down after the platform's own destroy handling.
        if (delegateActive) delegate.destroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (delegateActive && delegate.handleKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // The delegate is notified but its answer is ignored; the platform result is always
        // returned.
        if (delegateActive) delegate.handleKeyLongPress(keyCode, event);
        return super.onKeyLongPress(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (delegateActive && delegate.handleKeyUp(keyCode, event)) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    protected void onNewIntent(Intent intent) {
        // super is not called, so only the delegate sees the new intent, and only when active.
        if (delegateActive) delegate.handleNewIntent(intent);
    }

    protected void onPause() {
        super.onPause();
        if (delegateActive) delegate.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restoreState, saveState and start are called on the OnLiveAppDelegate class, not on the
        // delegate instance.
        if (delegateActive) OnLiveAppDelegate.restoreState();
    }

    protected void onResume() {
        super.onResume();
        if (delegateActive) delegate.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No Bundle is passed; only the delegate class's static state hook runs.
        if (delegateActive) OnLiveAppDelegate.saveState();
    }

    protected void onStart() {
        super.onStart();
        if (delegateActive) OnLiveAppDelegate.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (delegateActive && delegate.handleCreateOptionsMenu(menu)) {
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (delegateActive && delegate.handleOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void onStop() {
        super.onStop();
        if (delegateActive) delegate.stop();
    }

    /**
     * Created at construction, before onCreate has tried to load the native library.
     */
    protected OnLiveAppDelegate delegate = new OnLiveAppDelegate();
    protected boolean delegateActive = false;
    /**
     * Stays true unless System.loadLibrary returns normally.
     */
    protected boolean libraryMissing = true;
}
