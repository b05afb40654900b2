/*
 * Declares the JNI entry points into the native user io frontend and turns Android touch events
 * into per-pointer touchEvent calls. The native library loads when the class is first initialized,
 * so using any member, PointerAction included, loads it first. onTouchEvent reports a down or up
 * for the pointer that changed and a move or cancel for every other pointer. It always returns
 * true, which consumes every event.
 */
package com.brimetia.client;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

/**
 * OnLive JNI interface to user io frontend.
 */
public class OnLiveLib {

  /**
   * Only ordinals reach native code (DOWN 0, UP 1, MOVE 2, CANCEL 3), so reordering the constants
   * changes the values native code receives.
   */
  public enum PointerAction{
    POINTER_DOWN,
    POINTER_UP,
    POINTER_MOVE,
    POINTER_CANCEL,
    UNKNOWN
  }

  /**
   * load user io frontend library.
   */
  static {
    System.loadLibrary("OnLive");
  }
  
  public static native boolean initializeUserIoFrontend();

  public static native boolean stopUserIoFrontend();

  public static native boolean startUserIoFrontend(boolean clientUsesOpenGL,
                                      boolean allowTouchEvents,
                                      int aStartingBorderPercent,
                                      Object[] aClientArgs,
						                          String aStartupURL,
						                          String aDeviceId);

  /**
   * Returns a native-backed buffer of the requested size. OnLiveAudio rereads it after each
   * updateAudioData and calls destroyAudioData only after its reading thread has ended.
   */
  public static native ByteBuffer initializeAudioData(int size);

  public static native void updateAudioData();

  public static native void destroyAudioData();

  public static native boolean initializeUserEnv();
  
  public static native boolean waitFinished();

  public static native boolean getRqmBlockStatus();
  
  public static native boolean initializeClient();
  
  public static native boolean initializeSystemInfo();
  
  public static native String getClientVersion();

  public static native void doNetworkShieldUserRetry();
  
  public static native void doNetworkShieldAutoExit();
  
  public static native void doNetworkShieldUserExit();
  
  /**
   * OnLiveViewBitmap treats a 0 result as no new frame. Otherwise it takes the width from the high
   * 16 bits and the height from the low 15 bits.
   */
  public static native int drawBitmap(Bitmap bitmap);

  public static native int drawOpenGL();

  public static native int drawHdmi();

  public static native void keyboardEvent(int key, boolean isDown);

  public static native void touchEvent(int eventTime, int point, int action, float x, float y);
  
  /**
   * Takes the whole gamepad state at once; OnLiveJoystick always sends all seven fields, not just
   * the one that changed.
   */
  public static native void updateGamepadStatus(int buttons,
                                                int leftTrigger,
                                                int rightTrigger,
                                                int thumbLx,
                                                int thumbLy,
                                                int thumbRx,
                                                int thumbRy);
  
  public static boolean onTouchEvent(MotionEvent event) {
    // Event time is cast to int when sent, so only the low 32 bits of its milliseconds reach
    // native code.
    int action = event.getAction();
    int actionCode = action & MotionEvent.ACTION_MASK;
    
    // Pointer 0 is treated as the primary pointer.
    switch( actionCode ) {
      case MotionEvent.ACTION_DOWN:
        OnLiveLib.touchEvent((int)event.getEventTime(),
                             event.getPointerId(0),
                             PointerAction.POINTER_DOWN.ordinal(),
                             event.getX(0),
                             event.getY(0));
        return true;        
      case MotionEvent.ACTION_UP:
        OnLiveLib.touchEvent((int)event.getEventTime(),
                             event.getPointerId(0),
                             PointerAction.POINTER_UP.ordinal(),
                             event.getX(0),
                             event.getY(0));
        return true;
    }

    // For the other actions, get the particular pointer index and handle those.
    // All other pointers are reported as MOVE events, or as CANCEL events when the gesture is
    // cancelled.
    
    int index = -1;
    int others = PointerAction.POINTER_MOVE.ordinal();
    switch( actionCode ) {
      case MotionEvent.ACTION_POINTER_DOWN:
        // Traced: a second finger going down gives action 0x0105. Masking yields
        // ACTION_POINTER_DOWN (5), and shifting right by 8 yields index 1.
        index = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        OnLiveLib.touchEvent((int)event.getEventTime(),
                             event.getPointerId(index),
                             PointerAction.POINTER_DOWN.ordinal(),
                             event.getX(index),
                             event.getY(index));
        break;
      case MotionEvent.ACTION_POINTER_UP:
        index = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        OnLiveLib.touchEvent((int)event.getEventTime(),
                             event.getPointerId(index),
                             PointerAction.POINTER_UP.ordinal(),
                             event.getX(index),
                             event.getY(index));
        break;
      case MotionEvent.ACTION_CANCEL:
        others = PointerAction.POINTER_CANCEL.ordinal();
        break;
    }
    // Every pointer except the one just reported as down or up is sent as a move (a cancel for
    // ACTION_CANCEL). When index stays -1, as for ACTION_MOVE, all pointers are sent.
    for( int i = 0; i < event.getPointerCount(); i++ ) {
      // Skipping index keeps the changed pointer from being reported twice in one event.
      if( i == index )
        continue;
      OnLiveLib.touchEvent((int)event.getEventTime(),
                           event.getPointerId(i),
                           others,
                           event.getX(i),
                           event.getY(i));
    }
    return true;
  }
}
