/*
 * A ScrollView that calls the listener on each scroll change that leaves the bottom edge of its
 * content in view.
 */
package com.brimetia.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;

/*
 * ScrollView that notifies a listener when it is scrolled to the bottom
 */
public class DetectorScrollView extends ScrollView {
    private static final String TAG = "DetectorScrollView";

    public final void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public DetectorScrollView(Context context) {
        super(context);
    }
    
    public DetectorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectorScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);

        // Bottom is reached when the viewport height plus the top offset t covers the single
        // child's height. For example, with height 800, child 2000 and t 1200, 800 + 1200 >= 2000,
        // so it fires, and it fires again on every later change that stays at the bottom.
        if (getHeight() + t >= getChildAt(0).getHeight()) {
            Log.d(TAG, "scroll reached maximum position");
            
            if (scrollListener != null) {
                scrollListener.onScrolledToBottom();
            }
        }
    }
    
    /**
     * Null until setScrollListener is called, so reaching the bottom only logs.
     */
    private ScrollListener scrollListener;
}
