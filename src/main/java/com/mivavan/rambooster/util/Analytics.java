/*
 * Static helpers that send app events to the com.mivavan.analytics.Analytics library. Each send
 * method fixes a category and passes through sendAnalytics, which forwards only when given an
 * Application and swallows any Throwable, so a failing analytics call never reaches the caller.
 */
package com.mivavan.rambooster.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

public class Analytics {

    public static void start(Activity activity) {
        com.mivavan.analytics.Analytics.sendScreen(activity);
    }

    /**
     * The category is the activity's simple class name and the action is the "src" extra. A
     * missing intent gives an empty action; an intent without that extra gives null, since
     * getStringExtra returns null for an absent key.
     */
    public static void sendActivitySrc(Activity activity) {
        Intent intent = activity.getIntent();
        String src = "";

        if (intent != null) {
            src = intent.getStringExtra("src");
        }

        // The Application is passed rather than the activity so that the instanceof check in
        // sendAnalytics succeeds.
        sendAnalytics(activity.getApplication(), activity.getClass().getSimpleName(), src, "");
    }
    public static void sendBoostAction(Context context, String action) {
        sendAnalytics(context, "BOOST", action, "");
    }

    public static void sendMainAction(Context context, String action, String pkg) {
        sendAnalytics(context, "Main", action, pkg);
    }

    /**
     * The action is always "Open"; the caller's string becomes the label.
     */
    public static void sendMainFragmentAction(Context context, String action) {
        sendAnalytics(context, "Fragment", "Open", action);
    }

    public static void sendOptionFragmentButton(Context context, String action) {
        sendAnalytics(context, "Action optimize", "Button optimize ", action);
    }

    public static void sendOptionFragmentAction(Context context, String action) {
        sendAnalytics(context, "Action optimize", "Manual ", action);
    }

    public static void sendInstallerAction(Context context, String action) {
        sendAnalytics(context, "Installer", action, "");
    }

    public static void sendJunkScanner(Activity activity, String type, String action) {
        sendAnalytics(activity.getApplication(), activity.getClass().getSimpleName(), type, action);
    }

    /**
     * Any Context that is not an Application, such as an Activity or Service, is dropped without
     * sending anything.
     */
    public static void sendAnalytics(Context context, String type, String action, String pkg) {
        try {
            if (context instanceof Application) {
                com.mivavan.analytics.Analytics.sendEvent((Application) context, type, action,
                        pkg);
            }
        } catch (Throwable throwable) {
            // just ignore
        }
    }
}
