package com.brimetia.common;

import android.view.MotionEvent;

/**
 * A screen that takes the device's own controls.
 */
public interface InputSurface
{
    boolean isReady();
    InputSink getSink();
    void setKeyboardHidden(boolean hidden);
    /**
     * Returns true when the event is consumed. handleGenericMotion hands this result to the
     * activity.
     */
    boolean dispatchMotion(MotionEvent event);
}
