/*
 * Static entry points into the native "OnLive" library, which OnLiveBaseActivity loads; calling a
 * native method before the library is loaded throws UnsatisfiedLinkError. handleTouchEvent is the
 * only method with a Java body. It splits an Android MotionEvent into one call per pointer, each
 * with a PointerAction ordinal as its phase, and sends them to emulatedMouseEvent or
 * nativeTouchEvent according to the emulateMouse flag.
 */
package com.brimetia.common;

import android.view.MotionEvent;
import android.view.Surface;

import com.brimetia.client.OnLiveLib.PointerAction;

import java.nio.ByteBuffer;

public class OnLiveLib {

    static public native boolean attachRendererSurface(Surface surface);

    static public native void cancelLogin();

    static public native void cancelUserRegistration();

    static public native int claimGamepadSlot();

    static public native void createNativeAudioEngine();
    static public native void createNativeBufferQueueAudioPlayer();

    static public native void destroyLegacyAudioData();

    static public native boolean detachRendererSurface(Surface surface);

    static public native void doNetworkShieldAutoExit();

    static public native void doNetworkShieldUserExit();

    static public native void doNetworkShieldUserRetry();

    static public native int doUserRegistration(String firstName, String lastName, String username,
        int month, int day, int year, boolean optionEnabled, String countryCode, String postalCode,
        String password, String password2);

    static public native int drawOpenGL();

    /**
     * The phase argument receives a PointerAction ordinal, and downTime receives the event time
     * truncated to int by handleTouchEvent.
     */
    static public native void emulatedMouseEvent(int downTime,
                                                 int motionEventId,
                                                 int phase,
                                                 float x,
                                                 float y);

    static public native String getClientVersion();

    static public native boolean getRqmBlockStatus();

    static public native boolean initializeClient();

    static public native ByteBuffer initializeLegacyAudioData(int size);

    static public native boolean initializeSystemInfo(Object activity, boolean gtv,
        boolean largeScreen, boolean touchEnabled, String deviceId);

    static public native boolean initializeUserEnv(String lookupPath);

    static public native boolean initializeUserIoFrontend(Object bridge);

    static public native boolean isConnected();

    static public native void keyboardEvent(int key, boolean pressed);

    static public native void mouseButtonEvent(int button, boolean pressed);

    static public native void mouseScrollEvent(int amount);

    /**
     * Always returns true, so every touch event counts as consumed.
     */
    static public boolean handleTouchEvent(MotionEvent event, boolean emulateMouse)
    {
        int action = event.getAction();
        // The index of the pointer that changed, so the move loop below can skip it.
        int skipPointerIndex = -1;
        // The mask strips the pointer-index bits, leaving only the action kind.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A first finger down is always at index 0.
                int ptId = event.getPointerId(0);
                if (emulateMouse) {
                    emulatedMouseEvent((int)event.getEventTime(),
                                       ptId,
                                       PointerAction.POINTER_DOWN.ordinal(),
                                       event.getX(0),
                                       event.getY(0));
                } else {
                    nativeTouchEvent((int)event.getEventTime(),
                                     ptId,
                                     PointerAction.POINTER_DOWN.ordinal(),
                                     event.getX(0),
                                     event.getY(0));
                }
                // Returns at once, so no move reports are sent for the other pointers.
                return true;
            case MotionEvent.ACTION_UP:
                //fall-through
            case MotionEvent.ACTION_CANCEL:
                //fall-through
            case MotionEvent.ACTION_OUTSIDE:
                // Without masking, the shift keeps only the index bits. For ACTION_UP and
                // ACTION_CANCEL these are zero, so the pointer at index 0 is the one reported up.
                int idxUp = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (emulateMouse) {
                    emulatedMouseEvent((int)event.getEventTime(),
                                       event.getPointerId(idxUp),
                                       PointerAction.POINTER_UP.ordinal(),
                                       event.getX(idxUp),
                                       event.getY(idxUp));
                } else {
                    nativeTouchEvent((int)event.getEventTime(),
                                     event.getPointerId(idxUp),
                                     PointerAction.POINTER_UP.ordinal(),
                                     event.getX(idxUp),
                                     event.getY(idxUp));
                }
                // Like the down case, this returns before the move loop, so remaining pointers get
                // no move report.
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // For example, action 0x0105 masks to ACTION_POINTER_DOWN (5), and the shift gives
                // pointer index 1.
                int idx2Down = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                skipPointerIndex = idx2Down;
                if (emulateMouse) {
                    emulatedMouseEvent((int)event.getEventTime(),
                            event.getPointerId(idx2Down),
                            PointerAction.POINTER_DOWN.ordinal(),
                            event.getX(idx2Down),
                            event.getY(idx2Down));
                } else {
                    nativeTouchEvent((int)event.getEventTime(),
                            event.getPointerId(idx2Down),
                            PointerAction.POINTER_DOWN.ordinal(),
                            event.getX(idx2Down),
                            event.getY(idx2Down));
                }
                // break, not return, so the move loop still reports the other fingers.
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The same index extraction as for a secondary down, applied to the finger being
                // lifted.
                int idx2Up = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                skipPointerIndex = idx2Up;
                if (emulateMouse) {
                    emulatedMouseEvent((int)event.getEventTime(),
                            event.getPointerId(idx2Up),
                            PointerAction.POINTER_UP.ordinal(),
                            event.getX(idx2Up),
                            event.getY(idx2Up));
                } else {
                    nativeTouchEvent((int)event.getEventTime(),
                            event.getPointerId(idx2Up),
                            PointerAction.POINTER_UP.ordinal(),
                            event.getX(idx2Up),
                            event.getY(idx2Up));
                }
                // break here too, so the move loop reports the fingers still down.
                break;
            // ACTION_MOVE and other kinds send nothing here. skipPointerIndex stays -1, so the
            // loop reports every pointer as a move.
            default:
                break;
        }
        // Report all other pointers as moves
        for (int i=0; i < event.getPointerCount(); i++) {
            // The pointer whose state changed has already been reported with its own phase, so it
            // is not also sent as a move.
            if (i != skipPointerIndex) {
                int ptIdEach = event.getPointerId(i);
                if (emulateMouse) {
                    emulatedMouseEvent((int)event.getEventTime(),
                                       ptIdEach,
                                       PointerAction.POINTER_MOVE.ordinal(),
                                       event.getX(i),
                                       event.getY(i));
                } else {
                    nativeTouchEvent((int)event.getEventTime(),
                                     ptIdEach,
                                     PointerAction.POINTER_MOVE.ordinal(),
                                     event.getX(i),
                                     event.getY(i));
                }
            }
        }
        return true;
    }

    static public native void nativeTouchEvent(int downTime,
                                                int motionEventId,
                                                int phase,
                                                float x,
                                                float y);

    static public native void onSizeChanged(int x,
                                             int y,
                                             int prevX,
                                             int prevY);

    static public native void pauseNativeAudio();

    static public native void releaseGamepadSlot(int slot);

    static public native boolean releaseRenderer();

    static public native void resumeNativeAudio();

    static public native void sendServiceCommand(int command);

    static public native void setExternalGamepad(boolean isSet);

    static public native boolean setNativeAudioVolume(float left, float right);

    static public native boolean setPaused(boolean paused);

    static public native int setSurfaceTransparent(Surface surface);

    static public native void shutdownNativeAudio();
    static public native void startNativeAudio();

    /**
     * createAndroidClient passes the server URL as userLookupCookieDescriptor and an empty string
     * as userLookupPath.
     */
    static public native boolean startUserIoFrontend(boolean ignoreEntitlements, boolean preloadOnly, int tag, Object[] serviceProperties, String userLookupCookieDescriptor, String userLookupPath, String desiredDecoder);

    static public native boolean stopUserIoFrontend();

    static public native void updateGamepadStatus(int slot,
                                                   int buttons,
                                                   int leftX,
                                                   int leftY,
                                                   int rightX,
                                                   int rightY,
                                                   int leftTrigger,
                                                   int rightTrigger,
                                                   int hat);

    /**
     * Fed by OnLiveBridge.createAndroidClient after it counts the attached input devices.
     */
    static public native void updateInputSummary(InputSummary summary);

    static public native void updateLegacyAudioData();

    static public native boolean waitFinished();
}
