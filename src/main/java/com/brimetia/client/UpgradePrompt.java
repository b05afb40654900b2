/*
 * Shows a dialog that offers to open an upgrade web page or to continue, and lets another thread
 * block until the user chooses. The upgrade button, the continue button and cancelling the dialog
 * each record a decision in shared state under a lock and wake any waiters. waitForDecision loops
 * until that state leaves unknown and returns true only for upgrade. show must run before dismiss,
 * which forces continue if nothing was chosen, so a blocked caller is always released.
 */
package com.brimetia.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class UpgradePrompt implements Modal {
	private static final String LOG_TAG = "UpgradePrompt";

	OnLiveAppDelegate mAppDelegate;
	private Dialog mDialog;
	/**
	 * Lock object that guards mDecisionState; setDecisionState notifies on it and waitForDecision
	 * waits on it.
	 */
	private Object mDecisionCondition;
	private UpgradeDecisionState mDecisionState;	

	public UpgradePrompt(OnLiveAppDelegate appDelegate) {
		mAppDelegate = appDelegate;
		mDialog = null;
		mDecisionCondition = new Object();
		mDecisionState = UpgradeDecisionState.UPGRADE_DECISION_UNKNOWN;
	}
	
	public void show() {
		mDialog = new Dialog(mAppDelegate);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.upgrade_prompt);
		TextView upgradeButton = (TextView)mDialog.findViewById(R.id.upgrade_button);
		if (upgradeButton != null) {
			upgradeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Log.i(LOG_TAG, "upgrade button clicked");
					doUpgradeClicked();
				}
			});
		}
		TextView continueButton = (TextView)mDialog.findViewById(R.id.continue_button);
		if (continueButton != null) {
			continueButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Log.i(LOG_TAG, "continue button clicked");
					doContinueClicked();
				}
			});
		}
		// Back or a touch outside cancels the dialog; that counts as continue, so a waiter is freed.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				doContinueClicked();
			}
		});
		mDialog.show();
	}
	
    private void doUpgradeClicked() {
    	// Use the Intent.ACTION_VIEW action to cause the user's default browser to be launched.
    	Intent openUpgradePageIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.game-portal.example/android/app/"));
    	mAppDelegate.startActivity(openUpgradePageIntent);
    	// The choice is recorded before clearModal, and dismiss only replaces an unknown state, so
    	// upgrade is kept if the dialog is dismissed afterward.
    	setDecisionState(UpgradeDecisionState.UPGRADE_DECISION_UPGRADE);
    	mAppDelegate.clearModal(this);
    }

    private void doContinueClicked() {
    	setDecisionState(UpgradeDecisionState.UPGRADE_DECISION_CONTINUE);
    	mAppDelegate.clearModal(this);
    }
    
    private void setDecisionState(UpgradeDecisionState newState) {
    	synchronized (mDecisionCondition) {
    		mDecisionState = newState;
    		mDecisionCondition.notifyAll();
    	}
    }
    
    /**
     * Returns only once a decision exists. An interrupt is swallowed and the loop checks the state
     * again, so an interrupt or a spurious wakeup never makes it return early.
     */
    public boolean waitForDecision() {
    	while (true) {
    		synchronized (mDecisionCondition) {
    			if (mDecisionState != UpgradeDecisionState.UPGRADE_DECISION_UNKNOWN)
    				return mDecisionState == UpgradeDecisionState.UPGRADE_DECISION_UPGRADE;
    			try {
    				mDecisionCondition.wait();
    			} catch (InterruptedException e) {}
    		}
    	}
    }

	public void dismiss() {
		// Only an undecided state is changed, so an earlier upgrade choice survives and a waiter
		// still wakes up. This needs show to have run first so that mDialog is set.
		if (mDecisionState == UpgradeDecisionState.UPGRADE_DECISION_UNKNOWN)
	    	setDecisionState(UpgradeDecisionState.UPGRADE_DECISION_CONTINUE);
		mDialog.dismiss();
	}
}
