/*
 * Installs crash reporting and a process-wide uncaught-exception handler that records the crash,
 * can schedule a relaunch of ActivityMain, and then kills the process. setup() must be called
 * once, early: it puts a do-nothing handler in place, lets Fabric initialise Crashlytics, stores
 * whatever default handler is then active in mFabricHandler, and finally replaces it with
 * FabricExceptionHandler, which forwards to that stored handler. A static report() sends a caught
 * exception tagged with a source label. Crash timestamps are kept in preferences so that restarts
 * are limited to one per hour.
 */
package com.mivavan.rambooster.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import io.fabric.sdk.android.Fabric;

import com.mivavan.rambooster.ActivityMain;
import com.mivavan.util.LocaleUtil;
import com.mivavan.util.PrefUtils;
import com.crashlytics.android.Crashlytics;

public class FabricHelper {
    /**
     * Created by getInstance under a class lock; the public constructor can also create separate
     * instances.
     */
    private static FabricHelper ourInstance;
    private Context context;
    /**
     * The default handler that was active right after Fabric.with; FabricExceptionHandler forwards
     * crashes to it.
     */
    private Thread.UncaughtExceptionHandler mFabricHandler;

    private FabricHelper() {
    }

    public FabricHelper(Context context) {
        super();
        this.context = context;
    }

    public static FabricHelper getInstance(Context context) {
        synchronized (FabricHelper.class) {
            if (ourInstance == null) {
                ourInstance = new FabricHelper(context);
            }
        }
        return ourInstance;
    }

    public static void report(String message, Throwable t) {
        // Sets the "Source" key before logging, so the key is attached to this exception's report.
        Crashlytics.setString("Source", message);
        Crashlytics.logException(t);
        t.printStackTrace();
    }

    public void setup() {
        // Installed before Fabric.with, so a handler that Fabric chains to would receive a handler
        // that does nothing.
        Thread.setDefaultUncaughtExceptionHandler(new DummyExceptionHandler());
        Fabric.with(context, new Crashlytics());
        // Must be read after Fabric.with and before the next line; in any other order it would
        // capture the dummy or the wrapper itself.
        mFabricHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new FabricExceptionHandler(context, true));
    }

    class FabricExceptionHandler implements Thread.UncaughtExceptionHandler {
        Context mContext = null;
        boolean shouldKill = false;

        public FabricExceptionHandler(Context context, boolean shouldKill) {
            this.mContext = context;
            this.shouldKill = shouldKill;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace();
            try {
                // Adds the current language code to the crash report before the crash is passed
                // on.
                Crashlytics.setString("Language", " " + LocaleUtil.getLangCode(mContext));
                if (mFabricHandler != null) {
                    mFabricHandler.uncaughtException(thread, ex);
                } else {
                    Crashlytics.logException(ex);
                }

                if (shouldKill) {
                    long lastCrash = PrefUtils.getLong(mContext, "last_crash_timestamp", 0);
                    // Schedules a relaunch only if the previous crash was more than an hour ago,
                    // so repeated crashes within the hour end without a restart.
                    if (System.currentTimeMillis() - lastCrash > DateUtils.HOUR_IN_MILLIS) {
                        Intent restartIntent = new Intent(mContext, ActivityMain.class);
                        PendingIntent intent = PendingIntent.getActivity(mContext, 123456,
                                restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        AlarmManager mgr = (AlarmManager) mContext
                                .getSystemService(Context.ALARM_SERVICE);
                        // An RTC alarm set 100 ms ahead, so the relaunch fires after this process
                        // has been killed.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
                    }

                    // The timestamp is updated on every crash, including crashes that scheduled no
                    // restart.
                    PrefUtils.setLong(mContext, "last_crash_timestamp", System.currentTimeMillis());
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            } catch (Exception anyError) {
                anyError.printStackTrace();
            }

        }
    }

    /**
     * Receives crashes by doing nothing; it is the default handler only while Fabric.with runs.
     */
    class DummyExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
        }

    }

}
