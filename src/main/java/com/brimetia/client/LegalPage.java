/*
 * Modal dialog that shows legal text from a raw resource and records whether the user agreed. The
 * buttons, back and the dialog's cancel all end in setDecisionState, which stores the answer under
 * a monitor and wakes any thread blocked in waitForDecision; agree and cancel then ask the
 * delegate to clear the modal. show must run before dismiss, because dismiss uses the dialog that
 * show creates.
 */
package com.brimetia.client;

import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LegalPage implements Modal {
	private static final String LOG_TAG = "LegalPage";
	
	OnLiveAppDelegate mAppDelegate;
	int mRawLegalTextResourceId;
	/**
	 * When false, the page is informational: agree becomes an always-enabled Done button and
	 * cancel is hidden.
	 */
	boolean mRequireAgree;
	private DialogWithCallbacks mDialog;
	
	
	/**
	 * Monitor that guards mDecisionState; waiters block on it until a decision is set.
	 */
	private Object mDecisionCondition;
	private DecisionState mDecisionState;
	
	public LegalPage(OnLiveAppDelegate appDelegate, int rawLegalTextResourceId, boolean requireAgree) {
		mAppDelegate = appDelegate;
		mRawLegalTextResourceId = rawLegalTextResourceId;
		mRequireAgree = requireAgree;
		mDialog = null;
		mDecisionCondition = new Object();
		mDecisionState = DecisionState.DECISION_UNKNOWN;
	}

	@Override
	public void show() {
		mDialog = new DialogWithCallbacks(mAppDelegate);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.legal_page);
		TextView legalText = (TextView)mDialog.findViewById(R.id.legal_text);
		
		// Reads the resource into memory one byte at a time; toString then decodes it with the
		// platform default charset.
		InputStream is = mAppDelegate.getResources().openRawResource(mRawLegalTextResourceId);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			while (true) {
				int b = is.read();
				if (b == -1) {
					break;
				}
				os.write(b);
			}
			is.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "error reading legal text from file");
			// A read failure still frees any waiter with a cancel, and the dialog is never shown.
			setDecisionState(DecisionState.DECISION_CANCEL);
			return;
		}
		legalText.setText(os.toString());

		
		final TextView agreeButton = (TextView)mDialog.findViewById(R.id.agree_button);
		if (agreeButton != null) {
			agreeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i(LOG_TAG, "agree button clicked");
					doAgreeClicked();
				}
			});
		}
		// Informational mode enables agree at once rather than waiting for a scroll to the end.
		if (!mRequireAgree) {
			agreeButton.setText("Done");
			agreeButton.setTextColor(Color.WHITE);
			agreeButton.setEnabled(true);
			agreeButton.setBackgroundResource(R.drawable.button_medium_enabled);
		}

		final TextView cancelButton = (TextView)mDialog.findViewById(R.id.cancel_button);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i(LOG_TAG, "cancel button clicked");
					doCancelClicked();
				}
			});
		}
		if (!mRequireAgree) {
			cancelButton.setVisibility(View.INVISIBLE);
		}

		DetectorScrollView detectorScrollView = (DetectorScrollView)mDialog.findViewById(R.id.scroll_container);
		if (detectorScrollView != null) {
			// Reaching the bottom enables and restyles agree; repeated calls set the same state
			// again.
			detectorScrollView.setMaxScrollListener(new MaxScrollListener() {
				@Override
				public void onMaxScrollReached() {
					agreeButton.setTextColor(Color.WHITE);
					agreeButton.setEnabled(true);
					agreeButton.setBackgroundResource(R.drawable.button_medium_enabled);
				}
			});
		}

		if (!mRequireAgree) {
			// hide the scroll to agree bar
			TextView scrollToAgreeBar = (TextView)mDialog.findViewById(R.id.scroll_to_agree_bar);
			if (scrollToAgreeBar != null) {
				scrollToAgreeBar.setText("");
			}
		}
		
		// Back is routed to cancel, so leaving with back counts as declining.
		mDialog.setBackPressedListener(new BackPressedListener() {
			@Override
			public void onBackPressed() {
				doCancelClicked();
			}
		});

		// A touch outside cancels the dialog; that counts as cancel, so a waiter is freed.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				doCancelClicked();
			}
		});

		mDialog.show();
	}
	
	private void doAgreeClicked() {
		setDecisionState(DecisionState.DECISION_AGREE);
		// The answer is recorded before clearing, so if dismiss runs as part of that, it finds a
		// known answer and keeps it.
		mAppDelegate.clearModal(this);
	}
	
	private void doCancelClicked() {
		setDecisionState(DecisionState.DECISION_CANCEL);
		mAppDelegate.clearModal(this);
	}
	
	private void setDecisionState(DecisionState newState) {
		// notifyAll wakes every waiting thread, and each one rechecks the state in its loop.
		synchronized (mDecisionCondition) {
			mDecisionState = newState;
			mDecisionCondition.notifyAll();
		}
	}

	/**
	 * Blocks the calling thread until a decision exists and returns true only for agree. It must
	 * not run on the thread that delivers the button clicks, or no click could ever set the state.
	 */
	public boolean waitForDecision() {
		while (true) {
			synchronized (mDecisionCondition) {
				if (mDecisionState != DecisionState.DECISION_UNKNOWN) {
					return (mDecisionState == DecisionState.DECISION_AGREE);
				}
				try {
					mDecisionCondition.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public void dismiss() {
		if (mDecisionState == DecisionState.DECISION_UNKNOWN) {
			// dismissed without an answer; treat it as a cancel
			setDecisionState(DecisionState.DECISION_CANCEL);
		}
		mDialog.dismiss();
	}
}
