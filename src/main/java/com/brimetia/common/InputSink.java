package com.brimetia.common;

/**
 * Receives the device's controls as gamepad state: buttons by bit, sticks and triggers by control.
 */
public interface InputSink
{
    /**
     * Takes a bit mask, so one call can press or release several buttons.
     */
    void press(int buttons);
    void release(int buttons);
    void setAxis(int stick, int x, int y);
    void resetAxis(int sticks);
    void setValue(int control, int value);
    void clearValue(int control);
    void beginTap();
    void endTap();
    void beginPress();
    void endPress();
    void beginHold();
    void endHold();
}
