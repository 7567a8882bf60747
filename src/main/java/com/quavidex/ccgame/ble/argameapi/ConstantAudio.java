/*
 * Intent action names and extra keys for color and alarm broadcasts, each string equal to its own
 * name.
 */
package com.quavidex.ccgame.ble.argameapi;

public class ConstantAudio {
    public final static String ACTION_COLOR = "ACTION_COLOR";
    public final static String EXTRAC_COLOR = "EXTRAC_COLOR";

    public final static String ACTION_ALARM = "ACTION_ALARM";
    public final static String EXTRAC_ALARM = "EXTRAC_ALARM";
}
