/*
 * Scroll view that notifies a listener whenever its scroll position reaches the bottom of its
 * content; the legal page uses this to unlock its agree button.
 */
package com.brimetia.client;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;

public class DetectorScrollView extends ScrollView {
	private MaxScrollListener mMaxScrollListener;

	public DetectorScrollView(Context context) {
		super(context);
	}

	public DetectorScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetectorScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMaxScrollListener(MaxScrollListener maxScrollListener) {
		mMaxScrollListener = maxScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Bottom is reached when the viewport height plus the top offset covers the first child.
		// For example, with height 800 and a child of 2000, this fires once t is 1200 or more, and
		// again on every later scroll event there.
		if (getHeight() + t >= getChildAt(0).getHeight()) {
			Log.d("DetectorScrollView", "scroll reached maximum position");
			if (mMaxScrollListener != null) {
				mMaxScrollListener.onMaxScrollReached();
			}
		}
	}
}
