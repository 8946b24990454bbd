/*
 * Receives system broadcasts (boot, screen on and off, configuration change, package install and
 * removal) and its own explicit actions from widgets and from alarms it arms itself. Most periodic
 * features use a pair of actions: the plain action only arms an AlarmManager alarm for its "_1"
 * twin, and the twin's handler does the work and re-arms itself while its Config switch stays on.
 * onReceive stores the context and Config in fields before dispatching, and the helpers read those
 * fields rather than parameters, so they depend on onReceive running first. A single handler field
 * is shared by the delayed screen-off boost and by toasts.
 */
package com.mivavan.rambooster.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivavan.rambooster.RunningAppActivity;
import com.mivavan.rambooster.appman.AppManBeta;
import com.mivavan.rambooster.dialog.UninstallDialogFragment;
import com.mivavan.rambooster.junkscanner.AppInfo;
import com.mivavan.rambooster.junkscanner.DialogCleanFolder;
import com.mivavan.rambooster.junkscanner.PackageUtil;
import com.mivavan.rambooster.junkscanner.PrefsUtil;
import com.mivavan.rambooster.junkscanner.ScannerFolderAlarm;
import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.service.ScanService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.CacheUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.FabricHelper;
import com.mivavan.rambooster.util.FormatUtil;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.NotificationUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.util.PrefUtils;
import com.belrolia.ramboosterpro.R;
import com.belrolia.util.MyUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;

public class SchedulerReceiver extends BroadcastReceiver {

    private Context mContext;
    private Config mConf;
    private Handler mHandler;

    /**
     * Posted by setDelay after screen-off. Any Throwable from the kill call is swallowed so a
     * failure cannot escape into the looper.
     */
    private Runnable mDelayTimeTask = new Runnable() {

        @Override
        public void run() {
            try {
                BoostUtil.killProcessV2(mContext, 5, false);
            } catch (Throwable e) {

            }
        }
    };

    /**
     * Lets showToast queue a toast as a message on mHandler instead of showing it inline.
     */
    public class DisplayToast implements Runnable {
        private final Context mContext;
        String mText;

        public DisplayToast(Context mContext, String mText) {
            this.mContext = mContext;
            this.mText = mText;
        }

        public void run() {
            Toast.makeText(mContext, mText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Widget actions handled directly in onReceive; the 4x1 kill action carries its target package
     * in the intent.
     */
    public static final String ACTION_REFRESH_WIDGET_3_1 = "com.mivavan.rambooster.action.REFRESH_WIDGET_3.1";
    public static final String ACTION_REFRESH_WIDGET_4_1 = "com.mivavan.rambooster.action.REFRESH_WIDGET_4.1";
    public static final String ACTION_KILL_APP_4_1 = "com.mivavan.rambooster.action.KILL_APP_4.1";

    /**
     * Each plain action here that has a "_1" twin only arms an alarm for the twin. The twin's
     * branch does the actual work.
     */
    public static final String ACTION_BOOSTER = "com.mivavan.rambooster.action.START";
    public static final String ACTION_BOOSTER_1 = "com.mivavan.rambooster.action.START_2";
    public static final String ACTION_CLEAN_CACHE = "com.mivavan.rambooster.action.CLEAN_CACHE";
    public static final String ACTION_CLEAN_CACHE_1 = "com.mivavan.rambooster.action.CLEAN_CACHE_2";
    public static final String ACTION_JUNKREMINDER = "com.mivavan.rambooster.action.junk_reminder";
    public static final String ACTION_JUNKREMINDER_1 = "com.mivavan.rambooster.action.junk_reminder_2";
    public static final String ACTION_BOOSTER_BY_WIDGET = "com.mivavan.rambooster.action.BOOSTER_BY_WIDGET";
    public static final String ACTION_REFRESHDATARAM = "com.mivavan.rambooster.action.refesh_data";
    public static final String ACTION_REFRESHDATARAM_1 = "com.mivavan.rambooster.action.refesh_data_2";
    public static final String ACTION_SHOW_RUNNING_APP_BY_WIDGET = "com.mivavan.rambooster.action.SHOW_RUNNING_APP_BY_WIDGET";

    /**
     * The intent names this class explicitly, so the broadcast reaches only this receiver and runs
     * through onReceive just as an alarm would.
     */
    public static void broadcast(Context context, String action) {
        Intent intent = new Intent(context, SchedulerReceiver.class);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * With screen-off boosting enabled, a kill is queued after the configured delay. The screen-on
     * branch clears it through removeHandler if it has not yet run.
     */
    private void actionWhenScreenOff(Context context) {
        if (mConf.hasAutoBoosterWhenScreenOn()) {
            setDelay(context);
        }

        AppUtil.removeAlarm(context, ACTION_REFRESHDATARAM, ACTION_REFRESHDATARAM_1);
    }

    /**
     * Refreshes the memory data at once, then arms ACTION_REFRESHDATARAM, whose branch starts the
     * self-repeating ACTION_REFRESHDATARAM_1 cycle.
     */
    private void bootActionWhenScreenOn(Context context) {
        SystemViewService.setResfreshDataRam(context);
        setAlarm(context, mConf.getRefreshDataFrequency(), ACTION_REFRESHDATARAM);
    }

    /**
     * Kills processes only when free memory, compared in megabytes, is under the configured
     * threshold. It reads mConf, so mConf must already be set.
     */
    public void actionBoostAutomatic(Context context) {
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mMemoryInfo = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mMemoryInfo);
        long avaiRam = mMemoryInfo.availMem;

        // A reading of 0 is skipped. Example: availMem 314,572,800 bytes divides to 300; a
        // threshold of 400 triggers the kill, a threshold of 256 does not.
        if (avaiRam != 0)
            if ((avaiRam / (1024 * 1024)) < mConf.getRamThreshould()) {
                BoostUtil.killProcessV2(context, 1, true);
            }
    }

    ActivityManager mActivityManager;
    ActivityManager.MemoryInfo mMemoryInfo;

    /**
     * Removes every pending callback and message on the handler, including a queued screen-off
     * boost. If no handler was created yet, the call on null throws inside the try and is ignored.
     */
    public void removeHandler(Handler handler) {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {

        }
    }

    /**
     * Builds a new Handler on the calling thread's looper each time and replaces the field.
     * postDelayed treats the configured value as milliseconds.
     */
    private void setDelay(Context context) {
        mHandler = new Handler();
        mHandler.postDelayed(mDelayTimeTask, mConf.getTimeBoosterWhenScreenOn());
    }

    /**
     * Decides whether to suggest moving a fresh install to the SD card: true only for apps that
     * are neither on external storage nor system apps and whose install location allows external
     * storage. Any exception, such as a failed lookup, yields false.
     */
    private boolean checkNotifyMove(String packageName) {
        try {
            ApplicationInfo applicationInfo = AppUtil.getMyApplicationInfo(mContext, packageName);

            boolean isRemovable = (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
            if (isRemovable) return false;

            boolean isSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (isSystemApp) return false;

            int installLocation = AppManBeta.getInstallLocation(applicationInfo);
            if (installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL
                    || installLocation == PackageInfo.INSTALL_LOCATION_AUTO) {
                return true;
            } else if (installLocation == -1) {
                // Unspecified: fall back to the device default location
                int defLoc = AppManBeta.getInstallLocation(mContext);
                return (defLoc == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL);
            }
            return false;
        } catch (Throwable ignore) {
        }
        return false;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Set before any branch, because the handlers, checkNotifyMove and showToast read these
        // fields.
        mConf = Config.get(context);
        mContext = context;

        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {

            // On a configuration change, the overlay service is told to update its view only when
            // the overlay widget is enabled.
            if (mConf.hasShowOverLayWidget()) {
                SystemViewService.startSystemViewService(context, "com.mivavan.rambooster.update_view");
            }

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            handleBootCompleted(context);

        } else if (ACTION_BOOSTER.equals(action)){
            // getTimeActionBoost is multiplied by 1000, so a value of 60 arms ACTION_BOOSTER_1
            // 60,000 ms from now.
            setAlarm(context, mConf.getTimeActionBoost() * 1000, ACTION_BOOSTER_1);

        } else if (ACTION_BOOSTER_1.equals(action)) {
            handleActionStart(context, intent);

        } else if (ACTION_JUNKREMINDER.equals(action)) {
            // FormatUtil supplies the milliseconds from now until the next reminder time.
            setAlarm(mContext, FormatUtil.getDurationInMiliSecondToNextReminder(), ACTION_JUNKREMINDER_1);

        } else if (ACTION_JUNKREMINDER_1.equals(action)) {
            handleActionJunkReminder(context);

        } else if (ACTION_CLEAN_CACHE.equals(action)) {
            setAlarm(mContext, mConf.getTimeClearCacheFrequency(), ACTION_CLEAN_CACHE_1);

        } else if (ACTION_CLEAN_CACHE_1.equals(action)) {
            // Any Throwable from handleCleanCache, including the reflection exceptions it
            // declares, becomes a cache-clear-failed toast instead of propagating.
            try {
                handleCleanCache(context, intent);
            } catch (Throwable e) {
                this.showToast(mContext, context.getResources().getString(R.string.app_cache_clear_fail));
            }
        } else if (ACTION_REFRESHDATARAM.equals(action)) {
            setAlarm(mContext, mConf.getRefreshDataFrequency(), ACTION_REFRESHDATARAM_1);

        } else if (ACTION_REFRESHDATARAM_1.equals(action)) {
            // Re-arms itself before refreshing, so the data refresh repeats at
            // getRefreshDataFrequency until the alarm is cancelled elsewhere.
            setAlarm(mContext, mConf.getRefreshDataFrequency(), ACTION_REFRESHDATARAM_1);
            SystemViewService.setResfreshDataRam(context);

        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            actionWhenScreenOff(context);


            // When isShowOnlyOnLaunchers is set, SystemViewService gets STOP_APP_WATCH on
            // screen-off; screen-on always sends START_APP_WATCH.
            if (mConf.isShowOnlyOnLaunchers()) {
                SystemViewService.setAction(context, "com.mivavan.rambooster.STOP_APP_WATCH");
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            bootActionWhenScreenOn(context);
            // Cancels the boost queued by setDelay, as long as this receiver instance still holds
            // that handler.
            removeHandler(this.mHandler);

            SystemViewService.setAction(context, "com.mivavan.rambooster.START_APP_WATCH");


        } else if (ACTION_BOOSTER_BY_WIDGET.equals(action)) {
            // A widget boost runs only when canBoost allows it. The boost time is recorded before
            // the kill; otherwise the user gets a not-boost toast.
            if (mConf.canBoost()) {
                mConf.setTimeBoostRecent();
                BoostUtil.killProcessV2(context, 3, true);
            } else {
                try {
                    this.showToast(context, mContext.getResources().getString(R.string.not_boost));
                } catch (Exception ex) {

                }
            }
        } else if (ACTION_SHOW_RUNNING_APP_BY_WIDGET.equals(action)) {
            // show running app
            Intent intentAppRunning = new Intent(context, RunningAppActivity.class);
            // NEW_TASK is required to start an activity from a receiver context. The "src" extra
            // marks this launch as coming from here.
            intentAppRunning.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("src", "Scheduler");
            context.startActivity(intentAppRunning);
        } else if (ACTION_REFRESH_WIDGET_4_1.equals(action)) {
            // Passes the BoostUtil value unchanged, with the 4x1 icon limit; the 3x1 branch below
            // differs only in MaxIcon3x1.
            long avaiRamM = BoostUtil.getAvailMemory(context);
            AppRamBoosterWidget.updateWidgetInfo(context, avaiRamM, AppRamBoosterWidget.MaxIcon4x1);

        } else if (ACTION_KILL_APP_4_1.equals(action)) {
            // The target package comes from the intent's package field, and its label from an
            // extra keyed by that same package name. A missing extras bundle throws inside the
            // try, which skips the toast, but the widget is still refreshed below.
            String packageName = intent.getPackage();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            try {
                activityManager.restartPackage(packageName);
                Bundle extras = intent.getExtras();
                String label = extras.getString(packageName);
                this.showToast(mContext, context.getResources().getString(R.string.killed, label));
            } catch (Exception ex) {
            }
            long avaiRamM = BoostUtil.getAvailMemory(context);
            AppRamBoosterWidget.updateWidgetInfo(context, avaiRamM, AppRamBoosterWidget.MaxIcon4x1);

        } else if (ACTION_REFRESH_WIDGET_3_1.equals(action)) {
            long avaiRamM = BoostUtil.getAvailMemory(context);
            AppRamBoosterWidget.updateWidgetInfo(context, avaiRamM, AppRamBoosterWidget.MaxIcon3x1);


        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            // PACKAGE_CHANGED also enters this branch but does nothing.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                handlePackageAdded(context, intent, action);
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            handlePackageRemove(context, intent, action);
        }
    }


    /**
     * One automatic boost, then ACTION_BOOSTER_1 is re-armed. Once auto boost is turned off,
     * nothing re-arms the alarm and the loop stops after its next firing.
     */
    private void handleActionStart(Context context, Intent intent) {
        if (mConf.hasBoostAutomatic()) {
            actionBoostAutomatic(context);
            setAlarm(context, mConf.getTimeActionBoost() * 1000, ACTION_BOOSTER_1);

        }
    }

    private void handleActionJunkReminder(Context context) {
        if (mConf.hasJunkReminder()) {
            setAlarm(mContext, mConf.getTimeJunkReminder(), ACTION_JUNKREMINDER_1);
            // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms (three days), which still fits in int. The
            // alarm keeps firing at getTimeJunkReminder, but a scan starts at most once per three
            // days.
            if (System.currentTimeMillis() - mConf.getLastTimeJunkReminder() > 3 * 24 * 60 * 60 * 1000) {

                BoostService.start(context, "com.mivavan.rambooster.SCAN_DEVICE");
                mConf.setLastTimeJunkReminder(System.currentTimeMillis());
            }
        }
    }

    private void handleCleanCache(Context context, Intent intent) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The alarm is re-armed before clearing, so the schedule continues even when clearing
        // throws into onReceive's catch.
        if (mConf.hasAutoClearCache()) {
            setAlarm(context, mConf.getTimeClearCacheFrequency(), ACTION_CLEAN_CACHE_1);
            CacheUtil.clearAllCache(context);
        }
    }


    /**
     * Cancels leftover second-stage alarms for the refresh and boost loops, then re-arms only the
     * enabled features through their first-stage actions.
     */
    private void handleBootCompleted(Context context) {
        removeBroadcastRefresh(context, SchedulerReceiver.ACTION_REFRESHDATARAM_1);
        removeBroadcastRefresh(context, SchedulerReceiver.ACTION_BOOSTER_1);

        if (mConf.hasBoostAutomatic()) { // Boost automatic
            setAlarm(context, mConf.getTimeActionBoost() * 1000, ACTION_BOOSTER);
        }

        if (mConf.hasAutoClearCache()) {
            setAlarm(context, mConf.getTimeClearCacheFrequency(), ACTION_CLEAN_CACHE);
        }

        SystemViewService.startSystemViewService(context, null);

        boolean hasJunkReminder = mConf.hasJunkReminder();
        // Existing reminder alarms are cleared first. The first-stage action is then broadcast
        // right away, and its branch arms ACTION_JUNKREMINDER_1 for the next reminder time.
        AppUtil.removeAlarm(context, ACTION_JUNKREMINDER, ACTION_JUNKREMINDER_1);
        if (hasJunkReminder) {
            context.sendBroadcast(new Intent(context, SchedulerReceiver.class).setAction(ACTION_JUNKREMINDER));
        }

        ScanService.startScanApp(context, false);

        MyUtil.updateNotification(context);
    }

    /**
     * Runs the permission-database cleanup first. For a true removal with the junk-scanner setting
     * on (default true), it reads the stored folder path ("js" + package) and name ("appname" +
     * package). It rescans when neither is stored, then may delete the folders and show
     * DialogCleanFolder. One catch-all wraps everything, so any failure silently ends the cleanup.
     */
    private void handlePackageRemove(Context context, Intent intent, String action) {
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        try {
            handlePackageRemoved(context, intent);

            if (replacing) {
                // Then I don't care
                return;
            }
            // getDataString() is "package:" plus the name, and substring(8) drops those eight
            // characters, so "package:com.example.app" gives "com.example.app".
            String packageName = intent.getDataString().substring(8);
            if (!PrefUtils.getBoolean(context, mContext.getResources().getString(R.string.key_junk_scanner), true)) {
                return;
            }

            String key = "js" + packageName;
            String appNameKey = "appname" + packageName;
            String path = PrefUtils.getString(context, key, "");
            String appName = PrefUtils.getString(context, appNameKey, "");

            // Neither key is stored, so the name saved in the PrefsUtil prefs is tried. If none is
            // found, both values stay empty and nothing happens below.
            if (appName.equals("") && path.equals("")) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(PrefsUtil.PREFS_NAME, Context.MODE_MULTI_PROCESS);
                String savedName = sharedPreferences.getString(packageName, "");
                if (!savedName.equals("")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove(packageName);
                    editor.commit();

                    ScannerFolderAlarm scannerFolderAlarm = new ScannerFolderAlarm();
                    AppInfo info = new AppInfo();
                    info.setAppName(savedName);
                    info.setPackageName(packageName);

                    scannerFolderAlarm.appInfos.add(info);
                    scannerFolderAlarm.scan(context);

                    // Read again after the scan, so any path or name the scan stored for this
                    // package is used from here on.
                    path = PrefUtils.getString(context, key, "");
                    appName = PrefUtils.getString(context, appNameKey, "");

                    // The path key is cleared here, and cleared again at the end if a path
                    // survives the checks below.
                    PrefUtils.clearPref(context, key);

                    if (!path.equals("")) {
                        ScannerFolderAlarm scannerFolderAlarm1 = new ScannerFolderAlarm();
                        scannerFolderAlarm1.appInfos.add(info);
                        // Folders are joined with "@@", and each is rescanned and kept only if
                        // scannerSDCard attributes it to this package. isSdCard stays true until
                        // the first folder is kept, so only later folders get the "@@" prefix:
                        // "A@@B@@C" with A and C matching becomes "A@@C".
                        if (path.contains("@@")) {// local and sdcard
                            String split[] = path.split("@@");
                            boolean isSdCard = true;
                            String newPath = "";
                            for (int i = 0; i < split.length; i++) {
                                scannerFolderAlarm1.mustAdd = true;
                                String pack = scannerFolderAlarm1.scannerSDCard(context, new File(split[i]));
                                if (packageName.equals(pack)) {
                                    if (isSdCard) {
                                        isSdCard = false;
                                        newPath += split[i];
                                    } else {
                                        newPath += "@@" + split[i];
                                    }

                                    // Falls back to the saved name when the scan stored none.
                                    if (appName.equals("")) {
                                        appName = savedName;
                                    }
                                }
                            }
                            path = newPath;
                        } else {
                            scannerFolderAlarm1.mustAdd = true;
                            String pack = scannerFolderAlarm1.scannerSDCard(context, new File(path));
                            if (packageName.equals(pack)) {
                                if (TextUtils.isEmpty(appName))
                                    appName = savedName;
                            } else {
                                // A single folder not attributed to this package is dropped, so
                                // neither deletion nor the dialog follows.
                                path = "";
                            }
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(appName))
                PrefUtils.clearPref(context, appNameKey);

            if (!TextUtils.isEmpty(path)) {
                PrefUtils.clearPref(context, key);

                // Static flags on UninstallDialogFragment: STATE_CLEAN deletes the folders here,
                // and STATE_IN_APP returns before the dialog is launched.
                if (UninstallDialogFragment.STATE_CLEAN) {
                    if (path.contains("@@")) {// local and sdcard
                        String split[] = path.split("@@");
                        for (int i = 0; i < split.length; i++) {
                            StorageUtil.delete(new File(split[i]));
                        }
                    } else {
                        StorageUtil.delete(new File(path));
                    }
                }

                if (UninstallDialogFragment.STATE_IN_APP) {
                    return;
                }
                // Otherwise DialogCleanFolder gets the key, path and name. NEW_TASK is needed
                // because this starts from a receiver context.
                Intent i = new Intent(context, DialogCleanFolder.class);
                i.putExtra("key", key);
                i.putExtra("path", path);
                i.putExtra("appname", appName);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Only fresh installs, not replacements, record the app name and may trigger the SD-card
     * notification. Every added package, replacements included, then goes to ScanService for
     * permission examination.
     */
    private void handlePackageAdded(Context context, Intent intent, String action) {
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        try {
            if (!replacing) {
                // Save the new app's name under its package name
                String packageName = intent.getDataString().substring(8);
                String appName = PackageUtil.getAppNameByPackageName(packageName, context);

                PrefsUtil.saveAppInfo(context, packageName, appName);

                // create notify here
                if (Config.get(mContext).isReminderMoveToSdcard()) {
                    // Both conditions must hold, and && skips the app lookup when no SD card is
                    // present.
                    boolean canNotify = StorageUtil.isSdcardPresent(mContext) && checkNotifyMove(packageName);
                    if (canNotify)
                        NotificationUtil.notifyMoveAppSdCard(mContext, packageName);
                }
            }

            handlePermissionScaning(context, intent.getDataString().substring(8));
        } catch (Throwable e) {

        }
    }

    /**
     * Deletes the app's permission-database record only after a non-replacing removal, and only
     * when the package manager can no longer find the package. A lookup that throws leaves
     * packageInfo null, which counts as removed.
     */
    private void handlePackageRemoved(Context context, Intent intent) {
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        Logging.e("SchedulerReceiver remove %s", replacing);
        if (!replacing) {
            String packageName = intent.getDataString().substring(8);
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (Throwable t) {
            }
            if (packageInfo == null) {
                // Try to delete our permission packageInfo here. I believe App is removed
                DbHelper.getInstance(context).deleteApp(packageName);
            }
        }
    }

    private void handlePermissionScaning(Context context, String packageName) {
        ScanService.startExamineApp(context, packageName);
    }

    /**
     * Arms a one-shot RTC_WAKEUP alarm at the current wall-clock time plus time milliseconds,
     * which broadcasts the action back here. With request code and flags fixed, the action alone
     * tells PendingIntents apart, so arming the same action again replaces its pending alarm
     * instead of adding a second one. For example, 60,000 fires one minute after the call.
     */
    public static void setAlarm(Context context, long time, String action) {
        try {
            AlarmManager mngr = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            long timeTrigger = calendar.getTimeInMillis() + time;
            Intent intent = new Intent(context, SchedulerReceiver.class);
            intent.setAction(action);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            mngr.set(AlarmManager.RTC_WAKEUP, timeTrigger, pi);
        } catch (Throwable e) {
            FabricHelper.report("setAlarm", e);
        }
    }

    /**
     * Rebuilds the same PendingIntent setAlarm makes for this action, so cancel matches and
     * removes that alarm. Errors are ignored.
     */
    public static void removeBroadcastRefresh(Context context, String action) {
        try {
            AlarmManager mngr = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, SchedulerReceiver.class);
            intent.setAction(action);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            mngr.cancel(pi);
        } catch (Throwable ex) {
        }
    }

    /**
     * Creates the handler lazily on first use and posts the toast through it, reusing any handler
     * setDelay already made.
     */
    void showToast(Context context, String text) {
        if (mHandler == null)
            mHandler = new Handler();
        mHandler.post(new DisplayToast(context, text));
    }
}
