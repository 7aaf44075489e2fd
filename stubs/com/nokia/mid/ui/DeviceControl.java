/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, written for this project on
 * MIDP 2.0 from how GameCanvas and GameScreen use it (startVibra, stopVibra).
 * MIDP 2.0 vibrates only through Display.vibrate, which needs the MIDlet's Display; this package
 * has no MIDlet to reach, so the stand-in does not vibrate. It keeps the requested state, and its
 * calls always succeed, so the game's vibra probe finds vibration available.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    // last startVibra request; both 0 while the vibra is off
    private static int vibraFrequency;
    private static long vibraDuration;

    private DeviceControl() {
    }

    public static void startVibra(int freq, long duration) {
        vibraFrequency = freq;
        vibraDuration = duration;
    }

    public static void stopVibra() {
        vibraFrequency = 0;
        vibraDuration = 0L;
    }
}
