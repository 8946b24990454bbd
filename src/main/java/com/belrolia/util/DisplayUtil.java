/*
 * Reads and cycles display settings. getBrightness and getTimeOff reduce raw system values to a
 * few coarse levels. toggleScreenTimeOff steps the timeout through a 15 → 60 → 300 → 15 second
 * cycle, and toggleScreenRotation flips auto-rotate.
 */
package com.belrolia.util;

import android.content.Context;
import android.provider.Settings;

public class DisplayUtil {


    /**
     * Returns -1 in automatic mode; otherwise maps the raw 0–255 value to three bands: up to 26
     * gives 0, up to 128 gives 1, and anything above gives 2 (for example, 100 gives 1). A missing
     * setting also gives 0.
     */
    public static int getBrightness(Context context) {
        try {
            if (isAutoBrightness(context)) {
                return -1;
            }
            int def = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            if (def <= 26)
                return 0;
            if (def <= 128)
                return 1;
            return 2;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The timeout is stored in milliseconds and divided down to seconds, then snapped to 15, 60 or
     * 300. Up to 60 s gives 15, 61–120 s gives 60, and above 120 s gives 300. For example, 30000
     * ms becomes 30 and then 15, and 600000 ms becomes 600 and then 300.
     */
    public static int getTimeOff(Context context) {
        int current = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 0) / 1000;
        switch (current) {
            case 15:
                return 15;
            case 60:
                return 60;
            case 300:
                return 300;
            default: {
                if (current <= 60) {
                    return 15;
                }
                if (current > 60 && current <= 120) {
                    return 60;
                }
                if (current > 120) {
                    return 300;
                }
            }
        }
        return 15;
    }

    public static boolean isAutoBrightness(Context context) {
        try {
            if (Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Only the values 0 and 1 are flipped; a missing setting reads as -1 and returns false without
     * writing. Otherwise the result is putInt's success.
     */
    public static boolean toggleScreenRotation(Context context) {
        switch (Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, -1)) {
            case 0:// off
                return Settings.System.putInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 1);
            case 1:// on
                return Settings.System.putInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0);
        }
        return false;
    }

    public static void toggleScreenTimeOff(Context context) {
        // Because getTimeOff snaps first, an off-cycle timeout such as 30 s is treated as 15 and
        // advances to 60 s.
        int type = getTimeOff(context);
        switch (type) {
            case 15:
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60 * 1000);
                break;
            case 60:
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 300 * 1000);
                break;
            case 300:
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15 * 1000);
                break;
        }
    }

}
