/*
 * Wraps a WebView in a titleless dialog that is built anew on every show. Page start and finish
 * events toggle a loading spinner. The back and forward buttons move through the WebView's
 * history. The done button hands the modal back to the delegate, whose clearModal calls dismiss
 * here.
 */
package com.brimetia.client;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Modal that shows a web page in a small browser with back, forward and done.
 */
public class MiniBrowser implements Modal {
	private static final String LOG_TAG = "MiniBrowser";

	OnLiveAppDelegate mAppDelegate;
	private String mUrl;
	private Dialog mDialog;

	public MiniBrowser(OnLiveAppDelegate appDelegate, String url) {
		mAppDelegate = appDelegate;
		mUrl = url;
		mDialog = null;
	}

	@Override
	public void show() {
		// The dialog's context is the delegate, whose base context is the activity it was attached
		// to.
		mDialog = new Dialog(mAppDelegate);
		// requestWindowFeature has to run before setContentView; Android rejects a feature request
		// once content has been added.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.mini_browser);

		final WebView webView = (WebView)mDialog.findViewById(R.id.web_view);
		final View spinner = mDialog.findViewById(R.id.waiting_for_page_spinner);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// INVISIBLE rather than GONE keeps the spinner's space, so the layout does not
				// shift between loads.
				spinner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				spinner.setVisibility(View.INVISIBLE);
			}
		});

		mDialog.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The canGoBack and canGoForward checks make a tap at either end of the history do
				// nothing.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		mDialog.findViewById(R.id.forward_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		mDialog.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(LOG_TAG, "done button clicked");
				// clearModal dismisses this dialog and forgets it only if it is still the
				// delegate's current modal.
				mAppDelegate.clearModal(MiniBrowser.this);
			}
		});

		webView.loadUrl(mUrl);
		mDialog.show();
	}

	@Override
	public void dismiss() {
		// Must follow show, because mDialog stays null until show builds it.
		mDialog.dismiss();
	}
}
