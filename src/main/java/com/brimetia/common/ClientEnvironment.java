package com.brimetia.common;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Facts about the device that the client is started with; initialize runs once the native library
 * has loaded.
 */
public class ClientEnvironment
{
    private static ClientEnvironment theEnvironment = null;

    private final boolean touchEnabled;

    /**
     * Touch support is read once, when this object is built.
     */
    private ClientEnvironment(Activity activity) {
        touchEnabled = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * Each call replaces the previous environment. Until the first call, get() returns null.
     */
    public static void initialize(Activity activity) {
        theEnvironment = new ClientEnvironment(activity);
    }

    public static ClientEnvironment get() {
        return theEnvironment;
    }

    /**
     * True when the device has a touch screen.
     */
    public boolean isTouchEnabled() {
        return touchEnabled;
    }
}
