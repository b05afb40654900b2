/*
 * Keeps one gamepad state: a button bitmask, two triggers and two stick positions. Whenever any
 * part changes, the full state goes to native code through OnLiveLib.updateGamepadStatus. Two
 * input paths feed it: the on-screen panels, through set/reset methods keyed by
 * JoystickViewController constants, and the InputSink methods for the device's own controls. Every
 * change is made and sent while holding mStateChangeLock, so updates from different threads cannot
 * interleave and each send carries a consistent snapshot. Set and reset calls pair up: a set only
 * adds bits or values, and the matching reset clears them.
 */
package com.brimetia.client;

import com.brimetia.common.InputSink;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OnLiveJoystick implements InputSink {

  private final String LOG_TAG = "OnLiveJoystick";

  /**
   * Button bits are distinct powers of two, so several can be held at once in mButtons; for
   * example, A plus DPAD_UP gives 4096 | 1 = 4097.
   */
  private static final int XINPUT_STATUS_DPAD_UP              =   1;
  private static final int XINPUT_STATUS_DPAD_DOWN            =   2;
  private static final int XINPUT_STATUS_DPAD_LEFT            =   4;
  private static final int XINPUT_STATUS_DPAD_RIGHT           =   8;
  private static final int XINPUT_STATUS_START                =  16;
  private static final int XINPUT_STATUS_BACK                 =  32;
  private static final int XINPUT_STATUS_LEFT_THUMB           =  64;
  private static final int XINPUT_STATUS_RIGHT_THUMB          = 128;
  private static final int XINPUT_STATUS_LEFT_SHOULDER        = 256;
  private static final int XINPUT_STATUS_RIGHT_SHOULDER       = 512;
  private static final int XINPUT_STATUS_GUIDE_BUTTON         =1024;
  private static final int XINPUT_STATUS_A                    =4096;
  private static final int XINPUT_STATUS_B                    =8192;
  private static final int XINPUT_STATUS_X                    =16384;
  private static final int XINPUT_STATUS_Y                    =32768;

  /**
   * Trigger values and thumb positions are stored exactly as callers pass them, without range
   * checks, and sent as is on every update.
   */
  private int mButtons = 0;
  private int mLeftTrigger = 0;
  private int mRightTrigger = 0;
  private int mThumbLx = 0;
  private int mThumbLy = 0;
  private int mThumbRx = 0;
  private int mThumbRy = 0;
  /**
   * Guards all seven state fields and the native send together.
   */
  final Lock mStateChangeLock = new ReentrantLock();
  final Condition mStateChanged = mStateChangeLock.newCondition();

  private Thread mJoystickThread;
  private boolean mThreadKill;

  public void setDpadPanelState(int key){
    mStateChangeLock.lock();
    switch (key){
    // Directions accumulate: pressing UP then RIGHT without a reset leaves 1 | 8 = 9 in mButtons
    // until resetDpadPanelState clears all four bits.
    case JoystickViewController.DPAD_PANEL_UP:{
      mButtons |= XINPUT_STATUS_DPAD_UP;
      // Each send carries the full state, including triggers and sticks set by other panels.
      OnLiveLib.updateGamepadStatus(mButtons,
                                    mLeftTrigger,
                                    mRightTrigger,
                                    mThumbLx,
                                    mThumbLy,
                                    mThumbRx,
                                    mThumbRy);
      break;
    }
    case JoystickViewController.DPAD_PANEL_DOWN:{
      mButtons |= XINPUT_STATUS_DPAD_DOWN;
      OnLiveLib.updateGamepadStatus(mButtons,
                                    mLeftTrigger,
                                    mRightTrigger,
                                    mThumbLx,
                                    mThumbLy,
                                    mThumbRx,
                                    mThumbRy);
      break;
    }
    case JoystickViewController.DPAD_PANEL_LEFT:{
      mButtons |= XINPUT_STATUS_DPAD_LEFT;
      OnLiveLib.updateGamepadStatus(mButtons,
                                    mLeftTrigger,
                                    mRightTrigger,
                                    mThumbLx,
                                    mThumbLy,
                                    mThumbRx,
                                    mThumbRy);
      break;
    }
    case JoystickViewController.DPAD_PANEL_RIGHT:{
      mButtons |= XINPUT_STATUS_DPAD_RIGHT;
      OnLiveLib.updateGamepadStatus(mButtons,
                                    mLeftTrigger,
                                    mRightTrigger,
                                    mThumbLx,
                                    mThumbLy,
                                    mThumbRx,
                                    mThumbRy);
      break;
    }
    // Unlike the other panels, an unknown key here sends nothing, because the update calls sit
    // inside the cases.
    default:{
      break;
    }
    }

    mStateChangeLock.unlock();
  }

  public void resetDpadPanelState(){
    mStateChangeLock.lock();
    // Clears all four direction bits at once, whichever were set, and leaves every other button as
    // it was.
    mButtons &= ~(XINPUT_STATUS_DPAD_UP|
                  XINPUT_STATUS_DPAD_DOWN|
                  XINPUT_STATUS_DPAD_LEFT|
                  XINPUT_STATUS_DPAD_RIGHT);
    OnLiveLib.updateGamepadStatus(mButtons,
                                  mLeftTrigger,
                                  mRightTrigger,
                                  mThumbLx,
                                  mThumbLy,
                                  mThumbRx,
                                  mThumbRy);
    mStateChangeLock.unlock();
  }

  public void setAbxyPanelState(int key){
    mStateChangeLock.lock();
    switch (key){
    case JoystickViewController.ABXY_PANEL_A:{
      // Face bits are additive too, so two faces held at once both stay set until
      // resetAbxyPanelState.
      mButtons |= XINPUT_STATUS_A;
      break;
    }
    case JoystickViewController.ABXY_PANEL_B:{
      mButtons |= XINPUT_STATUS_B;
      break;
    }
    case JoystickViewController.ABXY_PANEL_X:{
      mButtons |= XINPUT_STATUS_X;
      break;
    }
    case JoystickViewController.ABXY_PANEL_Y:{
      mButtons |= XINPUT_STATUS_Y;
      break;
    }
    // An unknown key changes nothing but still resends the current state.
    default:{
      break;
    }
    }
    OnLiveLib.updateGamepadStatus(mButtons,
                                  mLeftTrigger,
                                  mRightTrigger,
                                  mThumbLx,
                                  mThumbLy,
                                  mThumbRx,
                                  mThumbRy);
    mStateChangeLock.unlock();
  }

  /**
   * Clears all four face bits in one call, regardless of which was pressed.
   */
  public void resetAbxyPanelState(){
    mStateChangeLock.lock();
    mButtons &= ~(XINPUT_STATUS_A|
                  XINPUT_STATUS_B|
                  XINPUT_STATUS_X|
                  XINPUT_STATUS_Y);
    OnLiveLib.updateGamepadStatus(mButtons,
                                  mLeftTrigger,
                                  mRightTrigger,
                                  mThumbLx,
                                  mThumbLy,
                                  mThumbRx,
                                  mThumbRy);
    mStateChangeLock.unlock();
  }
  
  public void setLeftStickPanelState(int key, int posx, int posy){
    mStateChangeLock.lock();
    switch (key){
    case JoystickViewController.LEFT_STICK_PANEL_BUMPER:{
      mButtons |= XINPUT_STATUS_LEFT_SHOULDER;
      break;
    }
    case JoystickViewController.LEFT_STICK_PANEL_TRIGGER:{
      // A trigger panel is all or nothing: 0xff while held, and 0 after resetLeftStickPanelState.
      mLeftTrigger = 0xff;
      break;
    }
    case JoystickViewController.LEFT_STICK_PANEL_CIRCLE:{
      // Positions are taken as the panel gives them; resetLeftStickPanelState returns both to 0.
      mThumbLx = posx;
      mThumbLy = posy;
      break;
    }
    default:{
      break;
    }
    }
    OnLiveLib.updateGamepadStatus(mButtons,
                                  mLeftTrigger,
                                  mRightTrigger,
                                  mThumbLx,
                                  mThumbLy,
                                  mThumbRx,
                                  mThumbRy);
    mStateChangeLock.unlock();
  }

  /**
   * Clears bumper, trigger and stick in one call, so it cannot release just one of them.
   */
  public void resetLeftStickPanelState(){
    mStateChangeLock.lock();
    mButtons &= ~XINPUT_STATUS_LEFT_SHOULDER;
    mLeftTrigger = 0;
    mThumbLx = 0;
    mThumbLy = 0;
    OnLiveLib.updateGamepadStatus(mButtons,
                                  mLeftTrigger,
                                  mRightTrigger,
                                  mThumbLx,
                                  mThumbLy,
                                  mThumbRx,
                                  mThumbRy);
    mStateChangeLock.unlock();
  }


  /**
   * Right-side counterpart of setLeftStickPanelState; its bumper, trigger and stick never touch
   * left-side fields.
   */
  public void setRightStickPanelState(int key, int posx, int posy){
    mStateChangeLock.lock();
    switch (key){
    case JoystickViewController.RIGHT_STICK_PANEL_BUMPER:{
      mButtons |= XINPUT_STATUS_RIGHT_SHOULDER;
      break;
    }
    case JoystickViewController.RIGHT_STICK_PANEL_TRIGGER:{
      mRightTrigger = 0xff;
      break;
    }
    case JoystickViewController.RIGHT_STICK_PANEL_CIRCLE:{
      mThumbRx = posx;
      mThumbRy = posy;
      break;
    }
    default:{
      break;
    }
    }
    OnLiveLib.updateGamepadStatus(mButtons,
                                  mLeftTrigger,
                                  mRightTrigger,
                                  mThumbLx,
                                  mThumbLy,
                                  mThumbRx,
                                  mThumbRy);
    mStateChangeLock.unlock();
  }

  /**
   * Right-side counterpart of resetLeftStickPanelState; left-side state is untouched.
   */
  public void resetRightStickPanelState(){
    mStateChangeLock.lock();
    mButtons &= ~XINPUT_STATUS_RIGHT_SHOULDER;
    mRightTrigger = 0;
    mThumbRx = 0;
    mThumbRy = 0;
    OnLiveLib.updateGamepadStatus(mButtons,
                                  mLeftTrigger,
                                  mRightTrigger,
                                  mThumbLx,
                                  mThumbLy,
                                  mThumbRx,
                                  mThumbRy);
    mStateChangeLock.unlock();
  }
  /**
   * Used by both the panel and beginHold; resetBackButtonState clears the bit whichever path set
   * it.
   */
  public void setBackButtonState(){
    mStateChangeLock.lock();
    mButtons |= XINPUT_STATUS_BACK;
    OnLiveLib.updateGamepadStatus(mButtons,
                                  mLeftTrigger,
                                  mRightTrigger,
                                  mThumbLx,
                                  mThumbLy,
                                  mThumbRx,
                                  mThumbRy);

    mStateChangeLock.unlock();
  }

  public void resetBackButtonState(){
    mStateChangeLock.lock();
    mButtons &= ~XINPUT_STATUS_BACK;
    OnLiveLib.updateGamepadStatus(mButtons,
                                  mLeftTrigger,
                                  mRightTrigger,
                                  mThumbLx,
                                  mThumbLy,
                                  mThumbRx,
                                  mThumbRy);

    mStateChangeLock.unlock();
  }
  /**
   * START is cleared only by resetStartButtonState, or by a release or setValue call whose mask
   * includes its bit.
   */
  public void setStartButtonState(){
    mStateChangeLock.lock();
    mButtons |= XINPUT_STATUS_START;
    OnLiveLib.updateGamepadStatus(mButtons,
                                  mLeftTrigger,
                                  mRightTrigger,
                                  mThumbLx,
                                  mThumbLy,
                                  mThumbRx,
                                  mThumbRy);

    mStateChangeLock.unlock();
  }

  public void resetStartButtonState(){
    mStateChangeLock.lock();
    mButtons &= ~XINPUT_STATUS_START;
    OnLiveLib.updateGamepadStatus(mButtons,
                                  mLeftTrigger,
                                  mRightTrigger,
                                  mThumbLx,
                                  mThumbLy,
                                  mThumbRx,
                                  mThumbRy);

    mStateChangeLock.unlock();
  }

  /*
   * InputSink: the device's own controls, in the same lock, change, send, unlock pattern.
   */

  public void press(int buttons){
    // Adds every bit in the mask, so pressing 4096 | 8192 holds A and B at once; bits already set
    // stay set.
    mStateChangeLock.lock();
    mButtons |= buttons;
    sendState();
    mStateChangeLock.unlock();
  }

  public void release(int buttons){
    mStateChangeLock.lock();
    // Clears only the given bits; other held buttons, triggers and sticks are kept.
    mButtons &= ~buttons;
    sendState();
    mStateChangeLock.unlock();
  }

  /**
   * Stick 2048 is the left stick, 16384 the right.
   */
  public void setAxis(int stick, int x, int y){
    mStateChangeLock.lock();
    // If both bits are set, both sticks get the same position. If neither is set, the state is
    // resent unchanged.
    if ((stick & 2048) != 0){
      mThumbLx = x;
      mThumbLy = y;
    }
    if ((stick & 16384) != 0){
      mThumbRx = x;
      mThumbRy = y;
    }
    sendState();
    mStateChangeLock.unlock();
  }

  /**
   * Zeroes each stick whose bit is in the mask.
   */
  public void resetAxis(int sticks){
    mStateChangeLock.lock();
    // A mask of 2048 | 16384 zeroes both sticks in a single send.
    if ((sticks & 2048) != 0){
      mThumbLx = 0;
      mThumbLy = 0;
    }
    if ((sticks & 16384) != 0){
      mThumbRx = 0;
      mThumbRy = 0;
    }
    sendState();
    mStateChangeLock.unlock();
  }

  /**
   * Control 1024 is the left trigger, 8192 the right; any other control is a button held while its
   * value is non-zero.
   */
  public void setValue(int control, int value){
    mStateChangeLock.lock();
    switch (control){
    // Traced: setValue(1024, 128) stores 128 as the left trigger and leaves mButtons untouched.
    // setValue(4096, 1) sets the A bit, and setValue(4096, 0) clears it.
    case 1024:{
      mLeftTrigger = value;
      break;
    }
    case 8192:{
      mRightTrigger = value;
      break;
    }
    default:{
      // Any non-zero value, negative included, counts as held.
      if (value != 0)
        mButtons |= control;
      else
        mButtons &= ~control;
      break;
    }
    }
    sendState();
    mStateChangeLock.unlock();
  }

  public void clearValue(int control){
    // Routes through setValue, so a trigger control goes back to 0 and any other control has its
    // bits cleared.
    setValue(control, 0);
  }

  public void beginTap(){
    // A tap keeps XINPUT_STATUS_GUIDE_BUTTON set from beginTap until endTap.
    press(XINPUT_STATUS_GUIDE_BUTTON);
  }

  public void endTap(){
    release(XINPUT_STATUS_GUIDE_BUTTON);
  }

  public void beginPress(){
    // Press and hold gestures reuse the panel start and back methods, which take the lock
    // themselves.
    setStartButtonState();
  }

  public void endPress(){
    resetStartButtonState();
  }

  public void beginHold(){
    setBackButtonState();
  }

  public void endHold(){
    resetBackButtonState();
  }

  /**
   * Callers must hold mStateChangeLock so the seven values read here belong to one state.
   */
  private void sendState(){
    OnLiveLib.updateGamepadStatus(mButtons,
                                  mLeftTrigger,
                                  mRightTrigger,
                                  mThumbLx,
                                  mThumbLy,
                                  mThumbRx,
                                  mThumbRy);
  }
}
