/*
 * Reports an uncaught exception to Crashlytics, tagged with the current language code, either by
 * forwarding it to the handler that FabricHelper captured or by logging it directly. When built
 * with kill set, it then schedules a relaunch of ActivityMain unless the previous crash was within
 * the last hour. It also records this crash time in preferences and ends the process. Any
 * exception raised during this work is printed and swallowed, so the handler itself does not
 * throw.
 */
package com.mivavan.rambooster;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;
import com.mivavan.util.LocaleUtil;
import com.mivavan.util.PrefUtils;

class FabricExceptionHandler implements Thread.UncaughtExceptionHandler {
    final FabricHelper helper;

	Context mContext = null;
    boolean shouldKill = false;

    public FabricExceptionHandler(FabricHelper helper, Context context, boolean kill) {
        this.helper = helper;
        mContext = context;
        shouldKill = kill;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        ex.printStackTrace();
        try {
            Crashlytics.setString("Language", " " + LocaleUtil.getLangCode(mContext));

            // Forwarding to the captured handler replaces the direct logException report. Exactly one of
            // the two runs.
            if (helper.mFabricHandler != null) {
                helper.mFabricHandler.uncaughtException(thread, ex);
            } else {
                Crashlytics.logException(ex);
            }

            if (shouldKill) {
                long lastCrashTimestamp = PrefUtils.getLong(mContext, "last_crash_timestamp", 0);
                // With the default of 0, a first crash passes this check; a crash 30 minutes after
                // the last one does not.
                if (System.currentTimeMillis() - lastCrashTimestamp > DateUtils.HOUR_IN_MILLIS) { // only restart if the last crash is more than one hour ago
                    Intent intent = new Intent(mContext, ActivityMain.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 123456, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                    AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                }

                // Written whether or not a relaunch was scheduled, so repeated crashes keep
                // pushing the one-hour window forward.
                PrefUtils.setLong(mContext, "last_crash_timestamp", System.currentTimeMillis());

                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
