/*
 * A lazily created singleton that drives native client startup and forwards UI requests to the
 * Android side. createAndroidClient runs the native initialization steps in a fixed order at most
 * once per startup cycle. It signals completion through startupLock and startupDone, which
 * waitForStartup blocks on and clearStartupState resets. Most show and hide methods forward to the
 * ServiceInterface when one is set, and otherwise to the AppDelegate. Some go only to the
 * AppDelegate, and setJoystickRumble only to the ServiceInterface. setAppDelegate must be called
 * before createAndroidClient, because the data directory and system info are read through the
 * delegate's activity.
 */
package com.brimetia.common;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;

import java.util.Date;
import java.util.TimeZone;

public class OnLiveBridge
{
    /**
     * Returns true when startup has not completed. The lock is kept while it exists, so waiters
     * already blocked on it are notified when startup ends.
     */
    private boolean tryBeginStartup()
    {
        // The lock is created lazily on first use. After clearStartupState nulls it, the next
        // startup gets a fresh lock.
        if (startupLock == null) {
            startupLock = new Object();
        }
        synchronized (startupLock) {
            if (startupDone) {
                return false;
            } else {
                return true;
            }
        }
    }

    // Singleton pattern.
	
    static public OnLiveBridge getBridge()
    {
        // Created on first request; later calls return the same object.
        if (instance == null) {
            instance = new OnLiveBridge();
        }

        return instance;
    }

    static public OnLiveBridge getBridgeInstance()
    {
    	
        // Returns null if getBridge has never been called.
        return instance;
    }

    public void clearStartupState()
    {
        // Resets to the no-startup state, so a later createAndroidClient runs the native steps
        // again and waitForStartup no longer blocks.
        startupLock = null;
        startupDone = false;
    }

    public boolean createAndroidClient(boolean ignoreEntitlements, boolean preloadOnly, int tag,
        String serverUrl)
    {
        boolean success = false;
        if (tryBeginStartup()) {
            // do-while(false) lets each failed step break out and skip the remaining steps,
            // leaving success false.
            do {
                // The data directory comes from appDelegate, so a delegate must already be set.
                if (!OnLiveLib.initializeUserEnv(getDataDirectory())) {
                    Log.e("OnLiveBridge", "couldn't initialize user env");
                    break;
                }
                ClientEnvironment ce = ClientEnvironment.get();
                if (!OnLiveLib.initializeSystemInfo(this, ce.isGtv(), ce.isLargeScreen(),
                                                    ce.isTouchEnabled(), ce.getDeviceId())) {
                    Log.e("OnLiveBridge", "couldn't initialize system info");
                    break;
                }

                InputSummary inputSummary = new InputSummary();
                int[] deviceIds = InputDevice.getDeviceIds();
                // The first matching branch wins, so each device is counted at most once, and
                // devices matching no branch are not counted.
                for (int i = 0; i < deviceIds.length; i++) {
                    InputDevice device = InputDevice.getDevice(deviceIds[i]);
                    if (device == null) {
                        continue;
                    } else if (device.getName().equals("OnLive OnLive Wireless Adapter")) {
                        ++inputSummary.numberOfOnLiveRfaGamepads;
                    } else if (device.getName().equals("OnLive, Inc. OnLive Wireless Controller")) {
                    	++inputSummary.numberOfOnLiveRfaGamepads;
                    } else if (device.getSources() == 0x80000101
                               && !(device.getName().equals("marvell_ucd_remote") ||
                               device.getName().equals("Bluetooth UCD Input")) ) {
                        ++inputSummary.numberOfKeyboards;
                    } else if (InputDevice.SOURCE_MOUSE == device.getSources()) {
                        ++inputSummary.numberOfMice;
                    } else if ( (device.getSources() & (InputDevice.SOURCE_CLASS_JOYSTICK | InputDevice.SOURCE_JOYSTICK)) ==
                               (InputDevice.SOURCE_CLASS_JOYSTICK | InputDevice.SOURCE_JOYSTICK)) {
                        ++inputSummary.numberOfGamepads;
                    } else if (device.getSources() == (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD)) {
                        ++inputSummary.numberOfTvRemotes;
                        inputSummary.tvRemoteDeviceId = device.getId();
                    }
                }
                inputSummary.numberOfTouchPoints = ClientEnvironment.get().getTouchPointCount();
                // The summary is pushed before initializeClient, so the native side has device
                // counts when the client starts.
                OnLiveLib.updateInputSummary(inputSummary);

                if (!OnLiveLib.initializeClient()) {
                    Log.e("OnLiveBridge", "couldn't initialize client");
                    break;
                }

                if (!OnLiveLib.initializeUserIoFrontend(this)) {
                    Log.e("OnLiveBridge", "couldn't initialize user io frontend");
                    break;
                }

                // Passes an empty service-properties array and an empty user lookup path, and
                // picks the decoder by device model.
                success =
                    OnLiveLib.startUserIoFrontend(ignoreEntitlements, preloadOnly, tag,
                                                  new String[] { }, serverUrl, "", getDesiredDecoder());
            } while (false);

            // startupDone is set and waiters are woken whether or not a step failed.
            synchronized (startupLock) {
                startupDone = true;
                startupLock.notifyAll();
            }
        }

        // Also false when startup had already finished, since no step runs in that case.
        return success;
    }

    public void destroyAndroidClient()
    {
        OnLiveLib.stopUserIoFrontend();
    }

    public void forceKeyboard()
    {
        appDelegate.showKeyboard();
    }

    public String getDataDirectory()
    {
        // getDir with mode 0 creates a private app directory on demand and returns its path.
        return appDelegate.getActivity().getDir("OnLive App", 0).getPath();
    }

    public String getDesiredDecoder()
    {
        	// Only that model at API level 17 or above gets "MediaCodec"; every other device gets
        	// "OLCodec".
        	if (Build.MODEL.equals("LG Google TV") && Build.VERSION.SDK_INT >= 17) {
                return "MediaCodec";
            }
        return "OLCodec";
    }

    //deviceName, screenRes, os name (arch), os version, putVersion, putSdkVersion, screenSizeMax, screenSizeMin, gmt offset, inDSTime, dstOffset, language, "appName"
    public String[] getSystemInfo()
    {
        // Thirteen entries, indexed as in the comment above.
        String[] systemInfo = new String[13];

        systemInfo[0] = Build.MODEL;

        DisplayMetrics dm = new DisplayMetrics();
        appDelegate.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        systemInfo[1] = dm.widthPixels + "x" + dm.heightPixels;
        systemInfo[2] = System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")";
        systemInfo[3] = System.getProperty("os.version");
        systemInfo[4] = Build.VERSION.RELEASE;
        systemInfo[5] = Integer.toString(Build.VERSION.SDK_INT);

        // Physical size in whole centimetres is pixels divided by dots per inch, times 2.54,
        // truncated: 1920 px at 160 dpi gives 30.48, so 30.
        int horizCm = (int)(dm.widthPixels * 2.54 / dm.xdpi);
        int vertCm = (int)(dm.heightPixels * 2.54 / dm.ydpi);
        if (isGTV())
        {
            // On Google TV the reported dpi values are not used; a fixed dpi is assumed instead.
            int real_display_dpi = 50;
            // With the fixed 50 dpi, 1920 px gives 1920 * 2.54 / 50 = 97.536, so 97.
            horizCm = (int)(dm.widthPixels * 2.54 / real_display_dpi);
            vertCm = (int)(dm.heightPixels * 2.54 / real_display_dpi);
        }
        // Index 6 always holds the larger dimension and index 7 the smaller, whatever the
        // orientation.
        systemInfo[6] = String.valueOf(horizCm < vertCm ? vertCm : horizCm);
        systemInfo[7] = String.valueOf(horizCm < vertCm ? horizCm : vertCm);

        TimeZone tz = TimeZone.getDefault();

        // The raw offset is converted from milliseconds to minutes, so -28800000 becomes -480.
        systemInfo[8] = Integer.toString(tz.getRawOffset() / 1000 / 60);
        // "1" if daylight saving is in effect at the current moment, otherwise "0".
        systemInfo[9] = tz.inDaylightTime(new Date()) ? "1" : "0";
        systemInfo[10] = Integer.toString(tz.getDSTSavings() / 1000 / 60);

        // The language is fixed rather than read from the device locale.
        systemInfo[11] = "en_US";
        systemInfo[12] = appDelegate.getActivity().getComponentName().getPackageName();

        return systemInfo;
    }

    public void hideRqmWarning()
    {
        // A set ServiceInterface takes priority; the same pattern is used by the other two-way
        // routing methods below.
        if (serviceInterface != null) {
            serviceInterface.hideRqmWarning();
        } else {
            appDelegate.hideRqmWarning();
        }
    }

    public boolean isGTV()
    {
        return ClientEnvironment.get().isGtv();
    }

    public void openUrl(String url)
    {
        appDelegate.openUrl(url);
    }

    public void requestRendering()
    {
        // Does nothing until setView has supplied a view.
        if (view != null) {
            view.requestRender();
        }
    }

    public synchronized void setAppDelegate(AppDelegate delegate)
    {
        appDelegate = delegate;
        // Replacing the delegate also clears any ServiceInterface, so routing falls back to the
        // new delegate until setInServiceInterface is called again.
        serviceInterface = null;
    }

    public synchronized void setInServiceInterface(ServiceInterface serviceInterface)
    {
        this.serviceInterface = serviceInterface;
    }

    public void setJoystickRumble(int deviceId, int left, int right)
    {
        // Without a ServiceInterface the rumble request is dropped.
        if (serviceInterface != null) {
        	serviceInterface.setJoystickRumble(deviceId, left, right);
        }
    }

    public void setView(RenderView view)
    {
        this.view = view;
    }

    public void setVpadConfig(String config)
    {
        if (serviceInterface != null) {
        	serviceInterface.setVpadConfig(config);
        } else {
            appDelegate.setVpadConfig(config);
        }
    }

    public void showClient()
    {
        appDelegate.showClient();
    }

    public void showDeathMessage(String who, String reason, String key, String extraText1, String extraText2)
    {
        if (serviceInterface != null) {
        	// extraText1 and extraText2 are not forwarded to either target.
        	serviceInterface.showDeathMessage(who, reason, key);
        } else {
            appDelegate.showDeathMessage(who, reason, key);
        }
    }

    public boolean showEula()
    {
        return appDelegate.showEula();
    }

    public String[] showLoginForUser(String message, String beta, boolean showCancel,
        String hint, boolean complete)
    {
        return appDelegate.showLoginForUser(message, beta, showCancel, hint, complete);
    }

    public void showLoginScreenSpinnerNonblocking()
    {
        appDelegate.showLoginScreenSpinnerNonblocking();
    }

    public void showMotd(String message)
    {
        appDelegate.showMotd(message);
    }

    public void showOnConnectionReady(boolean usingRqm)
    {
        // usingRqm is not used; the static AppDelegate hook is called instead of the instance.
        AppDelegate.onConnectionReady();
    }

    public void showQueuingMessage(String message)
    {
        if (serviceInterface != null) {
        	serviceInterface.showQueuingMessage(message);
        } else {
            appDelegate.showQueuingMessage(message);
        }
    }

    public void showRqmBlock(int who, int blockType, boolean usbUsed)
    {
        if (serviceInterface != null) {
            // who is not forwarded.
            serviceInterface.showRqmBlock(blockType, usbUsed);
        } else {
            appDelegate.showRqmBlock(blockType, usbUsed);
        }
    }

    public void showRqmWarning()
    {
        if (serviceInterface != null) {
            serviceInterface.showRqmWarning();
        } else {
            appDelegate.showRqmWarning();
        }
    }

    public boolean showTos(String url, String version, String message, String callbackText) {
    	// url is not forwarded.
    	return appDelegate.showTos(version,message,callbackText) ;
    }

    public boolean showUpgradePrompt()
    {
        return appDelegate.showUpgradePrompt();
    }

    public boolean showYesNoMessageBox(String message, String beta1, String beta2,
        String title, String x)
    {
        if (serviceInterface != null) {
            // Only message and beta1 are forwarded; title and the other strings are dropped.
            return serviceInterface.showYesNoMessageBox(message,beta1);
        } else {
            return appDelegate.showYesNoMessageBox(message,beta1);
        }
    }

    public void waitFinished() {
        OnLiveLib.waitFinished();
    }

    public void waitForStartup() {
        // A null lock means no startup has begun, so the method marks startup done and returns
        // without waiting.
        if (startupLock != null) {
            // startupDone is rechecked after every wake, because wait can return without a notify.
            // Interrupts are swallowed, so the loop keeps waiting until startupDone is set.
            while (true) {
                synchronized (startupLock) {
                    if (startupDone) {
                        return;
                    }
                    try {
                        startupLock.wait();
                    } catch (InterruptedException e) {}
                }
            }
        } else {
            startupDone = true;
        }
    }

    private static OnLiveBridge instance = null;
    
    /**
     * While non-null, this takes precedence over appDelegate in the two-way routing methods.
     */
    private ServiceInterface serviceInterface = null;

    private AppDelegate appDelegate = null;
    /**
     * Created by tryBeginStartup and nulled by clearStartupState. It guards startupDone and
     * carries the completion notifyAll.
     */
    private Object startupLock = null;
    private boolean startupDone = false;

    /**
     * Stays null until setView; requestRendering checks for that.
     */
    private RenderView view;
}
