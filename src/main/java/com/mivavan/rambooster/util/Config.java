/*
 * Stores and reads the app's user settings and saved runtime values as key/value preferences
 * through PrefUtils, using one shared instance. Each getter supplies its own default, so a key
 * that was never written still gives a usable value. Some keys are literal strings and some are
 * string resources passed to PrefUtils. Numeric settings kept as strings are parsed on every read:
 * a few getters fall back to a fixed value on bad input, while the rest let the parse exception
 * reach the caller. Timing helpers pair up, one setter stamping the current time and one getter
 * comparing against it.
 */
package com.mivavan.rambooster.util;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.util.PrefUtils;
import com.belrolia.ramboosterpro.R;
import com.belrolia.util.LibraryConfig;

import java.util.Calendar;

/**
 * Process-wide settings facade with no cached values: every call goes straight to the preference
 * store, so a write is visible to the next read from any caller.
 */
public class Config {
    /**
     * Lazily created by get(Context) and kept for the rest of the process.
     */
    private static Config instance;
    /**
     * Preference key names held as instance fields; changing one orphans whatever was stored under
     * the old name.
     */
    private String IS_FIRST_ADD_DEFAULT_ACTION_NOTIFICATION = "IS_FIRST_ADD_DEFAULT_ACTION_NOTIFICATION";
    private Context context;
    private String LAST_CHECK_CLEAR_SYSTEM_CACHE = "LAST_CHECK_CLEAR_SYSTEM_CACHE";
    private String LAST_CHECK_CLEAR_EXTERNAL_CACHE = "LAST_CHECK_CLEAR_EXTERNAL_CACHE";
    private String LAST_TIME_REMIDER_NOTIFI = "LAST_TIME_REMIDER_NOTIFI";
    /**
     * Private so that instances come only from get(Context).
     */
    private Config(Context context) {
        this.context = context;

    }

    public static Config get(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the long-lived singleton
            // does not hold on to an Activity.
            instance = new Config(context.getApplicationContext());
        }

        return instance;
    }
    public boolean canBoost (){
        // True once more than 10,000 ms have passed since setTimeBoostRecent() last stamped the
        // time. With the default of 0 it is true until the first stamp: for example, a boost at
        // t=1,000,000 blocks calls until t is above 1,010,000.
        return (Calendar.getInstance().getTimeInMillis() - getTimeBoostRecent()) > 10 * 1000;
    }

    public void createPrefrenceLanucher(String key, boolean value) {
        PrefUtils.setBoolean(context, key, value);
    }

    public String getActionOnClickOverlayWidget() {
        return PrefUtils.getString(context, "action_onclick_overlay_widget", "101");
    }

    public String getActionOnLongClickOverlayWidget() {
        return PrefUtils.getString(context, "action_longclick_overlay_widget", "102");
    }

    public long getAdvancedCacheSize() {
        return PrefUtils.getLong(context, "advanced_cache_size", 0l);
    }

    public int getExternalStorageLowThreshold() {
        try {
            // The preference stores a percentage that is subtracted from 100: the default "15"
            // gives 85, and a stored "20" gives 80.
            return 100 - Integer.parseInt(PrefUtils.getString(context,
                    R.string.key_reminder_low_external_storage_threshold, "15"));
        } catch (Throwable t) {
            // A missing resource or an unparseable value gives 85, the same result as the default.
            return 85;
        }
    }

    public int getInternalCacheThreshold() {
        try {
            // Unlike the two storage thresholds, this value is returned as stored, not subtracted
            // from 100; a bad value falls back to 15.
            return Integer.parseInt(PrefUtils.getString(context,
                    R.string.key_reminder_internal_cache_threshold, "15"));
        } catch (Throwable t) {
            return 15;
        }
    }

    public int getInternalStorageLowThreshold() {
        try {
            return 100 - Integer.parseInt(PrefUtils.getString(context,
                    R.string.key_reminder_low_internal_storage_threshold, "15"));
        } catch (Throwable t) {
            return 85;
        }
    }

    public boolean getIsFirstAddDefaultAction() {
        return PrefUtils.getBoolean(context, IS_FIRST_ADD_DEFAULT_ACTION_NOTIFICATION, false);
    }

    public int getKeyReportCache() {
        // Parsed without a fallback, so a stored non-numeric string throws NumberFormatException
        // to the caller; the same is true of every other getter here that calls Integer.parseInt
        // outside a try block.
        return Integer.parseInt(PrefUtils.getString(context, "report_clean_cache", "200"));
    }

    public int getKeyStyleNotification() {
        // The style value comes from LibraryConfig as a string and is parsed here, so it must hold
        // an integer.
        return Integer.parseInt(LibraryConfig.getLibKeyStyleNotification(context));
    }

    public boolean getLastCheckClearExternalCache() {
        return PrefUtils.getBoolean(context, LAST_CHECK_CLEAR_EXTERNAL_CACHE, false);
    }

    public boolean getLastCheckClearSystemCache() {
        // The system-cache flag defaults to true, but the external-cache flag defaults to false.
        return PrefUtils.getBoolean(context, LAST_CHECK_CLEAR_SYSTEM_CACHE, true);
    }

    public long getLastInterstitialShown() {
        // Checks the default SharedPreferences directly, so that a key that was never written can
        // be told apart from a stored 0.
        boolean contains = PreferenceManager.getDefaultSharedPreferences(context).contains("LAST_INTERTISTIAL_SHOWN");
        if (!contains) {
            // On first read, the key is seeded with a time one day (86,400,000 ms) in the past, so
            // comparisons against it treat the last interstitial as a day old.
            PrefUtils.setLong(context, "LAST_INTERTISTIAL_SHOWN", System.currentTimeMillis() - (24 * 3600 * 1000));

        }
        return PrefUtils.getLong(context, "LAST_INTERTISTIAL_SHOWN", 0);
    }

    public long getLastScanDate() {
        return PrefUtils.getLong(context, "last_scan_date", -1);
    }

    public long getLastTimeJunkReminder() {
        return PrefUtils.getLong(context, LAST_TIME_REMIDER_NOTIFI, 0);
    }

    public String getLevelBoost() {
        return PrefUtils.getString(context, "level_memory", "40");
    }

    public String getListNewApp() {
        return PrefUtils.getString(context, "list_new_app", "");
    }

    public String getListShowApp() {
        return PrefUtils.getString(context, "list_show_app", "");
    }

    public void setListShowApp(String list) {
        PrefUtils.setString(context, "list_show_app", list);
    }

    public int getNumberIgnoreAppBooster() {
        return Integer.parseInt(PrefUtils.getString(context, "recent_application_is_run_not_kill", "1"));
    }

    public int getOverlayFloatHeight() {
        return PrefUtils.getInt(context, "location_height", 0);
    }

    public int getOverlayFloatHeightNew1(int DisplayOrient) {
        return PrefUtils.getInt(context, "location_height_new1", 0);
    }

    public float getOverlayFloatTranparency() {
        // The legacy int setting, default 150, serves as the fallback for the newer string
        // setting.
        int i = PrefUtils.getInt(context, "com.mivavan.rambooster.config.transparency", 150);
        try {
            // The string preference defaults to the legacy int in text form, so a missing key
            // gives 150.0f.
            String floatTranparency = PrefUtils.getString(context, "floating_transparency", String.valueOf(i));
            return Float.parseFloat(floatTranparency);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached only when parsing fails, for example a stored "abc", and then returns the legacy
        // int as a float.
        return i;
    }

    public int getOverlayFloatWidth() {
        return PrefUtils.getInt(context, "location_width", 0);
    }

    public int getOverlayFloatWidthNew1(int DisplayOrient) {
        return PrefUtils.getInt(context, "location_width_new1", 4900);
    }

    public float getOverlayWidgetSize() {
        try {
            // A size string that is not a number gives 1.0f; other exceptions are not caught here.
            return Float.parseFloat(PrefUtils.getString(context, "size_notification", "1"));
        } catch (NumberFormatException e) {
        }
        return 1.0f;
    }

    public int getRamThreshould() {
        // If nothing is stored, the default is 30% of BoostUtil.readTotalRam, using long integer
        // division: 2048 gives 2048 * 30 / 100 = 614, and the result is then parsed back into an
        // int.
        return Integer.parseInt(
                PrefUtils.getString(context, "threshould",
                        (BoostUtil.readTotalRam(context) * 30L / 100L) + ""));
    }

    public int getRefreshDataFrequency() {
        // The default is 5 * 60 * 1000 = 300,000; a stored value that cannot be parsed keeps this
        // default.
        int refresh_overlay_widget = 5 * 60 * 1000;
        try {
            String frequency = PrefUtils.getString(context,
                    "refresh_overlay_widget", String.valueOf(refresh_overlay_widget));
            refresh_overlay_widget = Integer.parseInt(frequency);
        } catch (Throwable e) {
        }
        return refresh_overlay_widget;
    }

    public boolean getShowAppBackgroup() {
        return PrefUtils.getBoolean(context, "show_app_backgroup", true);
    }

    public boolean getShowAppEmpty() {
        return PrefUtils.getBoolean(context, "show_app_empty", true);
    }

    public boolean getShowAppForgroup() {
        return PrefUtils.getBoolean(context, "show_app_fore_group", true);
    }

    public boolean getShowAppPerce() {
        return PrefUtils.getBoolean(context, "show_app_perce", true);
    }

    public boolean getShowAppService() {
        return PrefUtils.getBoolean(context, "show_app_service", true);
    }

    public boolean getShowAppVisiable() {
        return PrefUtils.getBoolean(context, "show_app_visiable", true);
    }

    public void setShowAppBackgroup(boolean show) {
        PrefUtils.setBoolean(context, "show_app_backgroup", show);
    }

    public void setShowAppEmpty(boolean show) {
        PrefUtils.setBoolean(context, "show_app_empty", show);
    }

    public void setShowAppForgroup(boolean show) {
        PrefUtils.setBoolean(context, "show_app_fore_group", show);
    }

    public void setShowAppPerce(boolean show) {
        PrefUtils.setBoolean(context, "show_app_perce", show);
    }

    public void setShowAppService(boolean show) {
        PrefUtils.setBoolean(context, "show_app_service", show);
    }

    public void setShowAppVisiable(boolean show) {
        PrefUtils.setBoolean(context, "show_app_visiable", show);
    }

    public long getSizeApk() {
        return PrefUtils.getLong(context, "size_apk", 0l);
    }

    public long getSizeBigFile() {
        return PrefUtils.getLong(context, "size_big_file", 0l);
    }

    public long getSizeDonwloadFile() {
        return PrefUtils.getLong(context, "size_file_downloaded", 0l);
    }

    public long getSizeOrphanFile() {
        return PrefUtils.getLong(context, "size_orphan_file", 0l);
    }

    public int getSortSysApp() {
        return PrefUtils.getInt(context, R.string.key_sort_sysapp, 4);
    }

    public int getSortUserApp() {
        return PrefUtils.getInt(context, R.string.key_sort_userapp, 1);
    }

    public boolean getStatusHideOverlayWidget() {
        return PrefUtils.getBoolean(context, "key_hide_overlay_widget_when_full_screen", false);
    }

    public long getSystemCacheSize() {
        return PrefUtils.getLong(context, "system_cache_size", 0);
    }

    public String getThemeFloatingWidget() {
        String theme = PrefUtils.getString(context, "com.rambooster.theme.key",
                "com.rambooster.theme.default");
        return theme;
    }

    public String getThemeNotitification() {
        String theme = PrefUtils.getString(context, "com.rambooster.theme.key.notification",
                RamBoosterApplication.API21 ? "com.rambooster.theme.default.notification.transparency"
                        : "com.rambooster.theme.default.notification");
        return theme;
    }

    public int getTimeActionBoost() {
        // Parsed from a string preference with default "1800".
        return Integer.parseInt(PrefUtils.getString(context, "time_active_boosting", "1800"));
    }

    public long getTimeBoostRecent() {
        // 0 until setTimeBoostRecent() is called, which makes canBoost() true.
        return PrefUtils.getLong(context, "time_dont_boost",0);
    }

    public int getTimeBoosterWhenScreenOn() {
        return Integer.parseInt(PrefUtils.getString(context, "time_booster-when_screen_off", "1"));
    }

    public int getTimeClearCacheFrequency() {
        // The default "86400000" equals 24 * 3600 * 1000, one day in milliseconds.
        return Integer.parseInt(PrefUtils.getString(context, "time_frequency_auto_cache",
                "86400000"));
    }

    public long getTimeJunkReminder() {
        // One day in milliseconds is the result for choice 0, for any unlisted choice, and
        // whenever the parse fails.
        long time = 24 * 3600 * 1000;
        try {
            int frequency = Integer.parseInt(PrefUtils.getString(context,
                    R.string.key_reminder_frequency, String.valueOf(0)));
            // Maps the stored choice to an interval: 1 gives 3 days (259,200,000 ms), 2 gives 7
            // days and 3 gives 14 days.
            switch (frequency) {
                case 0:
                    break;
                case 1:
                    time = 3l * 24l * 3600 * 1000;
                    break;
                case 2:
                    time = 7l * 24l * 3600 * 1000;
                    break;
                case 3:
                    time = 14l * 24l * 3600 * 1000;
                    break;
            }
        } catch (Throwable t) {
        }
        return time;
    }

    public int getValueReportFloatingWidget() {
        return Integer.parseInt(PrefUtils.getString(context, R.string.key_style_show_report,
                String.valueOf(2)));
    }

    public boolean hasAutoBoosterWhenScreenOn() {
        return PrefUtils.getBoolean(context, "action_booster_with_screen", true);
    }

    public boolean hasAutoClearCache() {
        return PrefUtils.getBoolean(context, "clean_cache_auto_key", false);
    }

    public boolean hasAutoRefinePositionFloatingWidget() {
        return PrefUtils.getBoolean(context, R.string.key_auto_align_to_border, true);
    }

    public boolean hasBoostAutomatic() {
        return PrefUtils.getBoolean(context, "automatic", false);
    }

    public boolean hasJunkReminder() {
        return PrefUtils.getBoolean(context, R.string.key_reminder_enabled, true);
    }

    public boolean hasLockPositionFloatingWidget() {
        return PrefUtils.getBoolean(context, R.string.key_lock_position_floating_widget, false);
    }

    public boolean hasNewStyleWidget() {
        return PrefUtils.getBoolean(context, R.string.key_use_new_style_widget, false);
    }

    public boolean hasShowNotificationBar() {
        return PrefUtils.getBoolean(context, "notificationBar", true);
    }

    public boolean hasShowOverLayWidget() {
        // With nothing stored, the overlay defaults to shown only on API levels below 23 (Android
        // M).
        return PrefUtils.getBoolean(context, "show_notification_memory",
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.M));
    }

    public boolean hasStyleCircleFloatingWidget() {
        // Derived from the stored theme key, so it changes only through setThemeFloatingWidget.
        return getThemeFloatingWidget().equals("com.rambooster.theme.style_circle");
    }

    public boolean isAlertOnPermissionChangeAppUpdate() {
        return PrefUtils.getBoolean(context, R.string.key_alert_app_update_permission_change, true);
    }

    public boolean isAlertOnWarningAppInstalled() {
        return PrefUtils.getBoolean(context, R.string.key_alert_warning_app_installed, true);
    }

    public boolean isClearRecentTasks() {
        return PrefUtils.getBoolean(context, R.string.pref_clear_recent_tasks, false);
    }

    public boolean isEnableRealtimeScan() {
        return PrefUtils.getBoolean(context, R.string.pa_enable_realtime_scan, true);
    }

    public boolean isFirstRun() {
        return PrefUtils.getBoolean(context, "show_guide", true);
    }

    public boolean isReminderMoveToSdcard() {
        return PrefUtils.getBoolean(context, R.string.key_reminder_move_sdcard, true);
    }

    public boolean isRootRamBoost() {
        return PrefUtils.getBoolean(context, R.string.pref_root_ram_boost, false);
    }

    public boolean isScanSystemApp() {
        return false;
    }

    public boolean isShowHelpMove() {
        return PrefUtils.getBoolean(context, "show_guide_move_to_sdcard", true);
    }

    public boolean isShowOnlyOnLaunchers() {
        return PrefUtils.getBoolean(context, R.string.key_show_only_on_launcher, false);
    }

    public boolean isUpgradeToV3() {
        return PrefUtils.getBoolean(context, "upgradev3", true);
    }

    public boolean isUpgradeToV4() {
        return PrefUtils.getBoolean(context, "upgradev4", true);
    }

    public boolean isVersion2OrOlder() {
        return PrefUtils.getBoolean(context, "v2older", false);
    }

    public void markNextInterstitial() {
        // Shares the key with martLastInterstitialShown but stamps now plus 259,200,000 ms (3
        // days), so getLastInterstitialShown returns a time in the future until then.
        PrefUtils.setLong(context, "LAST_INTERTISTIAL_SHOWN",
                System.currentTimeMillis() + 259200000L);
    }

    public void martLastInterstitialShown() {
        // Stamps the current time under the same key that getLastInterstitialShown reads and
        // markNextInterstitial writes.
        PrefUtils.setLong(context, "LAST_INTERTISTIAL_SHOWN", System.currentTimeMillis());
    }

    public void setAverageUsedRAM(long ram) {
        PrefUtils.setLong(context, "averager_memory_value", ram);
    }

    public void setCacheAdvanced(long cache) {
        PrefUtils.setLong(context, "advanced_cache_size", cache);
    }

    public void setCacheSystem(long cache) {
        PrefUtils.setLong(context, "system_cache_size", cache);
    }

    /** The system cache total under the old screen's name; -1 while none was counted yet. */
    public long getCacheSize() {
        return PrefUtils.getLong(context, "system_cache_size", -1);
    }

    public void setCacheSize(long cache) {
        // Writes through setCacheSystem, so getCacheSize and getSystemCacheSize both read this
        // value.
        setCacheSystem(cache);
    }

    public boolean isClearCacheConfirm() {
        return PrefUtils.getBoolean(context, "clear_cache_confirm", true);
    }

    public void setFirstRun(boolean isFirstRun) {
        PrefUtils.setBoolean(context, "show_guide", isFirstRun);
    }

    public void setIsFirstAddDefaultAction(boolean isFirst) {
        PrefUtils.setBoolean(context, IS_FIRST_ADD_DEFAULT_ACTION_NOTIFICATION, isFirst);
    }

    public void setLastCheckClearExternalCache(Boolean lastCheck) {
        PrefUtils.setBoolean(context, LAST_CHECK_CLEAR_EXTERNAL_CACHE, lastCheck);
    }

    public void setLastCheckClearSystemCache(Boolean lastCheck) {
        PrefUtils.setBoolean(context, LAST_CHECK_CLEAR_SYSTEM_CACHE, lastCheck);
    }

    public void setLastScanDate(long time) {
        PrefUtils.setLong(context, "last_scan_date", time);
    }

    public void setLastTimeJunkReminder(long time) {
        PrefUtils.setLong(context, LAST_TIME_REMIDER_NOTIFI, time);
    }

    public void setListNewApp(String list) {
        PrefUtils.setString(context, "list_new_app", list);
    }

    public void setOverlayFloatHeightNew1(int height) {
        PrefUtils.setInt(context, "location_height_new1", height);
    }

    public void setOverlayFloatWidthNew1(int width) {
        PrefUtils.setInt(context, "location_width_new1", width);
    }

    public void setShowHelpMove(boolean isShow) {
        PrefUtils.setBoolean(context, "show_guide_move_to_sdcard", isShow);
    }

    public void setShowOnlyOnLaunchers(boolean isShow) {
        PrefUtils.setBoolean(context, R.string.key_show_only_on_launcher, isShow);
    }

    public void setShowOverLayWidget(boolean isShow) {
        PrefUtils.setBoolean(context, "show_notification_memory", isShow);
    }

    public void setSizeApk(long size) {
        PrefUtils.setLong(context, "size_apk", size);
    }

    public void setSizeBigFile(long size) {
        PrefUtils.setLong(context, "size_big_file", size);
    }

    public void setSizeDonwloadFile(long size) {
        PrefUtils.setLong(context, "size_file_downloaded", size);
    }

    public void setSizeOrphanFile(long size) {
        PrefUtils.setLong(context, "size_orphan_file", size);
    }

    public void setSortSysApp(int sort) {
        PrefUtils.setInt(context, R.string.key_sort_sysapp, sort);
    }

    public void setSortUserApp(int sort) {
        PrefUtils.setInt(context, R.string.key_sort_userapp, sort);
    }

    public void setThemeFloatingWidget(String theme) {
        PrefUtils.setString(context, "com.rambooster.theme.key", theme);
    }

    public void setTimeBoostRecent() {
        // Records the moment that canBoost() measures its 10-second gap from.
        PrefUtils.setLong(context, "time_dont_boost", Calendar.getInstance().getTimeInMillis());
    }

    public void setUpgradeToV3(boolean isUpgrade) {
        PrefUtils.setBoolean(context, "upgradev3", isUpgrade);
    }

    public void setUpgradeToV4(boolean isUpgrade) {
        PrefUtils.setBoolean(context, "upgradev4", isUpgrade);
    }

    public void setVersion2OrOlder(boolean isUpgrade) {
        PrefUtils.setBoolean(context, "v2older", isUpgrade);
    }

}
