/*
 * Reads notification settings from preferences as strings, with defaults from resources or
 * constants; callers parse them to ints.
 */
package com.belrolia.util;

import android.content.Context;

import com.mivavan.analytics.AnalyticApp;
import com.mivavan.util.PrefUtils;
import com.belrolia.librarywidget.R;

public class LibraryConfig {
    public static String getLibKeyStyleNotification(Context context) {
        // The integer resource default is turned into a string to match the stored string
        // preference; getNotification treats "1" as the custom-layout style.
        String defaultVal = context.getResources().getInteger(R.integer.style_default_notification) + "";
        defaultVal = PrefUtils.getString(context, context.getResources().getString(R.string.key_setting_style_notification), defaultVal);
        return defaultVal;
    }

    public static String getPriorityNotification(Context context) {
        // "-2" equals Notification.PRIORITY_MIN and is used when nothing is stored.
        String defaultVal = "-2";
        String valKey = context.getResources().getString(R.string.key_setting_priority_notification);
        if (AnalyticApp.API21) {

        }
        defaultVal = PrefUtils.getString(context, valKey, defaultVal);
        return defaultVal;
    }
}
