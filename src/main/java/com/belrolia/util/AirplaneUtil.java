/*
 * Reads and changes airplane mode. isActive reads the setting. The one-argument toggle requests
 * the opposite state, and the two-argument form applies a requested state by one of three routes:
 * root shell commands, the system airplane-mode settings screen, or a direct settings write plus
 * broadcast.
 */
package com.belrolia.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.mivavan.analytics.AnalyticApp;
import com.mivavan.util.PrefUtils;
import com.belrolia.librarywidget.R;
import com.belrolia.model.CONST;

public class AirplaneUtil implements CONST {
    /**
     * Uses the Global table when AnalyticApp.API17 is set and the System table otherwise. Any
     * nonzero value counts as on, and a missing entry reads as 0, meaning off.
     */
    public static boolean isActive(Context context) {
        boolean isAirMode = false;
        if (AnalyticApp.API17) {
            isAirMode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0 ? false
                    : true;
        } else {
            isAirMode = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0 ? false
                    : true;
        }
        return isAirMode;
    }

    private static void modifyAirplanemode(boolean on, Context context) {
        Settings.System.putInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);

        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // The "state" extra carries the new mode.
        intent.putExtra("state", on);
        context.sendBroadcast(intent);
    }

    public static void toggleAirPlaneMode(Context context) {
        // Active maps to type 0 (off); inactive maps to 1 (on).
        toggleAirPlaneMode(context, isActive(context) ? 0 : 1);
    }

    public static void toggleAirPlaneMode(Context context, int type) {
        // Any nonzero type means on.
        boolean on = type != 0;
        if (AnalyticApp.API16) {
            // With the root preference set, both commands go to RootTaskExecution in order: the
            // setting is written first, then the AIRPLANE_MODE broadcast carries the boolean
            // state. Type is written verbatim, so 1 gives "airplane_mode_on 1".
            if (PrefUtils.getBoolean(context, R.string.key_is_root_available, false)) {
                String cmd = "settings put global airplane_mode_on " + type;
                String cmd2 = "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state " + on;
                Log.e("   cmd: ", cmd);
                Log.e("   cmd: ", cmd2);
                new RootTaskExecution(context).execute(cmd, cmd2);


            } else {
                try {
                    Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    // NEW_TASK lets the settings screen start from a context that is not an
                    // activity; a missing settings screen is only logged.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {

            // The direct write happens only when the stored value differs from the requested one,
            // so asking for the current state sends no broadcast.
            int isAirplaneOn = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1 ? 1
                    : 0;
            switch (isAirplaneOn) {
                case 0:
                    if (on)
                        modifyAirplanemode(true, context);
                    break;
                case 1:
                    if (!on) {
                        modifyAirplanemode(false, context);
                    }
                    break;
            }
        }
    }
}
