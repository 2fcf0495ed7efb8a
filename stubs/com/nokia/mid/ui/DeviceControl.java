/*
 * Stand-in for Nokia's com.nokia.mid.ui.DeviceControl (Nokia UI API), which no registry serves.
 * The backlight is a device the emulator does not have, so this does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
