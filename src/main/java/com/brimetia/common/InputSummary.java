/*
 * A mutable record of how many input devices of each kind are attached. OnLiveBridge fills it in
 * and hands it to the native updateInputSummary.
 */
package com.brimetia.common;

public class InputSummary
{
    public int numberOfKeyboards;
    public int numberOfMice;
    public int numberOfGamepads;
    public int numberOfTvRemotes;
    public int numberOfOnLiveRfaGamepads;
    public int numberOfOnLiveUsbGamepads;
    /**
     * -1 means no TV remote was recorded. When several remotes are seen, the last one's id is
     * kept.
     */
    public int tvRemoteDeviceId;
    public int numberOfTouchPoints;

    public InputSummary() {
        numberOfKeyboards = 0;
        numberOfMice = 0;
        numberOfGamepads = 0;
        numberOfTvRemotes = 0;
        numberOfOnLiveRfaGamepads = 0;
        numberOfOnLiveUsbGamepads = 0;
        tvRemoteDeviceId = -1;
        numberOfTouchPoints = 0;
    }

    /**
     * Copies every field one by one, so later changes to either object do not affect the other.
     */
    public InputSummary(InputSummary copy) {
        numberOfKeyboards = copy.numberOfKeyboards;
        numberOfMice = copy.numberOfMice;
        numberOfGamepads = copy.numberOfGamepads;
        numberOfTvRemotes = copy.numberOfTvRemotes;
        numberOfOnLiveRfaGamepads = copy.numberOfOnLiveRfaGamepads;
        numberOfOnLiveUsbGamepads = copy.numberOfOnLiveUsbGamepads;
        tvRemoteDeviceId = copy.tvRemoteDeviceId;
        numberOfTouchPoints = copy.numberOfTouchPoints;
    }

    public boolean hasRFA()
    {
        return numberOfOnLiveRfaGamepads > 0;
    }

    public boolean isRemotePresent()
    {
        return numberOfTvRemotes > 0;
    }
}
