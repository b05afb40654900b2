/*
 * Connects the native client to Android through one lazily created shared instance.
 * createAndroidClient runs the native setup stages in order and then starts the user io frontend.
 * A startup handshake lets other threads block in waitForStartup until startupComplete is called.
 * The static methods are entry points that fetch the shared instance and forward to the
 * application delegate, so setAppDelegate must run before any of them is used. getDeviceDimensions
 * also reports a fixed stream size alongside the display size.
 */
package com.brimetia.client;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.File;

/**
 * OnLive system bridge to Android OS and Java interfaces.
 *
 */

public class OnLiveBridge {

  private static final String LOG_TAG = "OnLiveBridge";
  /**
   * Created on the first getBridge call; every static entry point reads its state from this one
   * object.
   */
  private static OnLiveBridge theInstance = null;

  private OnLiveAppDelegate mAppDelegate = null;
  private Handler mMainThreadHandler = null;
  /**
   * Monitor for the startup handshake. While it is null, waitForStartup does not block.
   */
  private Object mStartupComplete = null;
  private boolean mIsComplete = false;
  private boolean mUseHdmi = false;
  
  /**
   * Returns the shared bridge instance, creating it on first use.
   */
  public static OnLiveBridge getBridge() {
    if (theInstance == null) {
      theInstance = new OnLiveBridge();
    }
    return theInstance;
  }
  
  /**
   * Must be called before a second createAndroidClient, because startupBegin refuses to start
   * while mIsComplete is still true from the previous run.
   */
  public void clearStartupState() {
    mStartupComplete = null;
    mIsComplete = false;
  }

  /**
   * Set application delegate.
   */
  public void setAppDelegate(OnLiveAppDelegate appDelegate) {
    mAppDelegate = appDelegate;
  }
  
  /**
   * Only stored for getMainThreadHandler; the bridge itself posts nothing to it.
   */
  public void setMainThreadHandler(Handler h) {
    mMainThreadHandler = h;
  }

  public Handler getMainThreadHandler() {
    return mMainThreadHandler;
  }
      
    /**
     * Method:     public boolean createAndroidClient(boolean clientUsesOpenGL, boolean allowTouchEvents, int startingBorderPercent, String startupUrl)
     * 
     * Description: Start OnLive android client
     */
    public boolean createAndroidClient(boolean clientUsesOpenGL, boolean allowTouchEvents, int startingBorderPercent, String startupUrl) {
        // Returns false without touching native code when startup already completed and was not
        // cleared.
        if (!startupBegin()) {
            return false;
        }

        Log.i(LOG_TAG, "initializing user env bridge");
        // Each stage runs only if the previous one succeeded. The first failure is logged and
        // reported as false, leaving the later stages uninitialized.
        if (!OnLiveLib.initializeUserEnv()) {
            Log.e(LOG_TAG, "couldn't initialize user env");
            return false;
        }
        
        Log.i(LOG_TAG, "initializing system info bridge");
        if (!OnLiveLib.initializeSystemInfo()) {
            Log.e(LOG_TAG, "couldn't initialize system info");
            return false;
        }
        
        Log.i(LOG_TAG, "initializing client bridge");
        if (!OnLiveLib.initializeClient()) {
            Log.e(LOG_TAG, "couldn't initialize client");
            return false;
        }

        Log.i(LOG_TAG, "initializing user io frontend");
        if (!OnLiveLib.initializeUserIoFrontend()) {
            Log.e(LOG_TAG, "couldn't initialize user io frontend");
            return false;
        }
        
        // The frontend is started with no client options and an empty device id. The result of
        // this call alone decides the return value.
        String[] clientOptions = {};

        String deviceId = "";
        boolean res = OnLiveLib.startUserIoFrontend(clientUsesOpenGL,
        									        allowTouchEvents,
        									        startingBorderPercent,
        									        clientOptions,
        									        startupUrl,
        									        deviceId);
        
        Log.e(LOG_TAG, "started user io frontend");
        return res;
    }
    
  /**
   * Wait for OnLive Client to exit.
   */
  public void waitFinished() {
    Log.e(LOG_TAG, "wait for client to exit");
    // Delegates to the native wait; the boolean it returns is discarded.
    OnLiveLib.waitFinished();
  }
  
  /**
   * Destroy OnLive Android Client.
   */
  public void destroyAndroidClient() {
    OnLiveLib.stopUserIoFrontend();
    Log.e(LOG_TAG, "stopped user io frontend");
  }
  
  private boolean startupBegin() {
    // Replaces the monitor on every call; waitForStartup uses whichever object is current when it
    // reads the field.
    mStartupComplete = new Object();

    synchronized (mStartupComplete) {
      return !mIsComplete;
    }
  }
  
  /**
   * Marks startup complete and wakes every thread blocked in waitForStartup. startupBegin must
   * have run first, since this locks on mStartupComplete.
   */
  public static void startupComplete() {
    OnLiveBridge bridge = OnLiveBridge.getBridge();
    synchronized (bridge.mStartupComplete) {
      bridge.mIsComplete = true;
      bridge.mStartupComplete.notifyAll();
    }
  }
  
  public static void waitForStartup() {
    OnLiveBridge bridge = OnLiveBridge.getBridge();
    // With no handshake in progress, the call returns at once and records startup as complete. A
    // later startupBegin then returns false until clearStartupState runs.
    if (bridge.mStartupComplete != null) {
      // Loops because wait can return on interrupt or spuriously; only reading mIsComplete as true
      // under the lock ends the wait.
      for (;;) {
        synchronized (bridge.mStartupComplete) {
          if (bridge.mIsComplete) {
            return;
          }
          
          try {
            bridge.mStartupComplete.wait();
          } catch (InterruptedException ie) {
            // ignore the InterruptException, keep waiting instead
          }
        }
      }
    } else {
      bridge.mIsComplete = true;
    }
  }
  
  /************** OnLiveAppDelegate proxy methods ****************/
  
  public static String getDataDirectory() {
      OnLiveBridge bridge = OnLiveBridge.getBridge();
      return bridge.doGetDataDirectory();
  }
  
  private String doGetDataDirectory() {
      // Resolves a private app directory through the delegate's getDir and returns its path
      // string.
      File dir = mAppDelegate.getDir("OnLive App", Activity.MODE_PRIVATE);
      return dir.getPath();
  }
  
  public static String[] getSystemInfo() {
      OnLiveBridge bridge = OnLiveBridge.getBridge();
      return bridge.doGetSystemInfo();
  }
  
  private String[] doGetSystemInfo() {
      // Fixed four-slot layout: device model, screen size such as "1280x720", "os.name (os.arch)",
      // then os.version. Positions carry the meaning, so the order must not change.
      String[] info = new String[4];
      info[0] = Build.MODEL;
      DisplayMetrics dm = new DisplayMetrics();
      mAppDelegate.getWindowManager().getDefaultDisplay().getMetrics(dm);
      info[1] = dm.widthPixels + "x" + dm.heightPixels;
      info[2] = System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")";
      info[3] = System.getProperty("os.version");
      return info;
  }
    
  public static String[] showLoginForUser(String suggestedEmail, 
                                          String suggestedPassword, 
                                          boolean passwordIsSaved,
                                          String customBanner) {
      OnLiveBridge bridge = OnLiveBridge.getBridge();
      // The delegate's array is returned as is; its layout is defined by the delegate.
      return bridge.doShowLoginForUser(suggestedEmail, suggestedPassword, passwordIsSaved, customBanner);
  }
  
  private String[] doShowLoginForUser(String suggestedEmail, 
                                      String suggestedPassword, 
                                      boolean passwordIsSaved,
                                      String customBanner) {
      return mAppDelegate.showLoginForUser(suggestedEmail, suggestedPassword, passwordIsSaved, customBanner);
  }

  public static void showLoginScreenSpinnerNonblocking() {
    OnLiveBridge bridge = OnLiveBridge.getBridge();
    bridge.doShowLoginScreenSpinnerNonblocking();
  }

  private void doShowLoginScreenSpinnerNonblocking() {
    mAppDelegate.showSpinner();
  }

  public static boolean showEula() {
    OnLiveBridge bridge = OnLiveBridge.getBridge();
    return bridge.doShowEula();
  }

  private boolean doShowEula() {
    return mAppDelegate.showEula();
  }
  
  public static boolean showTos() {
    OnLiveBridge bridge = OnLiveBridge.getBridge();
    return bridge.doShowTos();
  }

  private boolean doShowTos() {
    return mAppDelegate.showTos();
  }
  
  public static boolean showUpgradePrompt() {
    OnLiveBridge bridge = OnLiveBridge.getBridge();
    return bridge.doShowUpgradePrompt();
  }

  private boolean doShowUpgradePrompt() {
    return mAppDelegate.showUpgradePrompt();
  }

  public static void showClient() {
      Log.e(LOG_TAG, "showing client");
    OnLiveBridge bridge = OnLiveBridge.getBridge();
    bridge.doShowClient();
  }
  
  private void doShowClient() {
    mAppDelegate.showClient();
  }

  public static void showRqmWarning() {
    OnLiveBridge bridge = OnLiveBridge.getBridge();
    bridge.doShowRqmWarning();
  }

  private void doShowRqmWarning() {
    mAppDelegate.showRqmWarning();
  }
  
  public static void hideRqmWarning() {
    OnLiveBridge bridge = OnLiveBridge.getBridge();
    bridge.doHideRqmWarning();
  }

  private void doHideRqmWarning() {
    mAppDelegate.hideRqmWarning();
  }

  public static void showRqmBlock(int timeUntilDisconnectionEndTimeMSec) {
      OnLiveBridge bridge = OnLiveBridge.getBridge();
      bridge.doShowRqmBlock(timeUntilDisconnectionEndTimeMSec);
  }

  private void doShowRqmBlock(int timeUntilDisconnectionEndTimeMSec) {
    mAppDelegate.showRqmBlock(timeUntilDisconnectionEndTimeMSec);
  }

  public static void showDeathMessage(String message, String clientCode, String clientMessage, String clientUrlHumanReadable, String clientUrl) {
      OnLiveBridge bridge = OnLiveBridge.getBridge();
      bridge.doShowDeathMessage(message, clientCode, clientMessage, clientUrlHumanReadable, clientUrl);
  }

  private void doShowDeathMessage(String message, String clientCode, String clientMessage, String clientUrlHumanReadable, String clientUrl) {
    mAppDelegate.showDeathMessage(message, clientCode, clientMessage, clientUrlHumanReadable, clientUrl);
  }

  // Returns the stream width (832) and its 16:9 height, both rounded down
  // to a multiple of 16, followed by the display width and height
  public static int[] getDeviceDimensions() {
      OnLiveBridge bridge = OnLiveBridge.getBridge();
      return bridge.doGetDeviceDimensions();
  }

  private int[] doGetDeviceDimensions() {
      int[] dim = new int[4];

      // Traced: 832 & ~15 stays 832, 832*9/16 = 468, and 468 & ~15 = 464, so the stream is
      // 832x464.
      dim[0] = 832;
      dim[0] &= ~15;
      dim[1] = (dim[0] * 9) / 16;
      dim[1] &= ~15; 

      Display display = mAppDelegate.getWindowManager().getDefaultDisplay();

      // Without HDMI, the last two slots are the default display's current width and height as
      // reported by Display.
      if(mUseHdmi == false){
        dim[2] = display.getWidth();
        dim[3] = display.getHeight();
      }else{
        // Fixed HDMI output size
        dim[2] = 1024;
        dim[3] = 576;
      }
      return dim;
  }
}
