package com.brimetia.common;

import android.os.Handler;

/**
 * The activity that hosts the engine: it prepares its window, gives the handler that screen work
 * runs on, and learns which screen takes the device's input.
 */
public interface EngineHost
{
    Handler createHandler();
    void bindInput(InputSurface inputSurface);
    /**
     * setHost calls this before createHandler.
     */
    void setupWindow();
}
