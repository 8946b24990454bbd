/*
 * Turns an integer key into one suggested action: a label, an icon, a detail line, a screen to
 * open and, for some keys, a cleanup run on the spot. getTextAction and getIcon map keys to
 * resources, while getDetailAction reads byte counts stored in Config or asks the activity manager
 * for the number of running processes. actionExcute mostly builds an intent and starts it in one
 * shared step at the end, but some keys start something themselves, show a dialog or do nothing.
 * actionExcuteOptimize deletes data directly for keys 0, 1 and 13 and resets the matching Config
 * values to 0. The only mutable state is the dialog field, which the storage chooser fills so that
 * a tapped storage tile can close it.
 */
package com.mivavan.rambooster.event;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavan.about.Intents;
import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.RunningAppActivity;
import com.mivavan.rambooster.appman.MoveAppTabActivity;
import com.mivavan.rambooster.appman.TabManageAppActivity;
import com.mivavan.rambooster.appman.UninstallTabActivity;
import com.mivavan.rambooster.cache.CacheManAdvanced;
import com.mivavan.rambooster.cache.ClearCacheActivity;
import com.mivavan.rambooster.cache.ClearCacheAdvancedActivity;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.junkscanner.ActivityJunkScanner;
import com.mivavan.rambooster.privacy.ui.AppListActivityByDangerousLevel;
import com.mivavan.rambooster.storage.BrowserActivity;
import com.mivavan.rambooster.storage.GroupItem;
import com.mivavan.rambooster.storage.StorageActivity;
import com.mivavan.rambooster.storage.StorageInfo;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.BetaUtil;
import com.mivavan.rambooster.util.CacheUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.rambooster.view.ProgressWheel;
import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EventAction implements CONST {

    /**
     * Selects the branch in every switch below; a key with no case, such as 5, falls back to the
     * app name as label and detail, the default launcher icon, and no action when executed.
     */
    public final int key;

    /**
     * Holds the storage chooser built in actionExcute for key 106, so the tile click listener in
     * getViewStorage can dismiss it; it stays null until that chooser is first shown and is
     * replaced each time the chooser is rebuilt.
     */
    private AlertDialog dialog;

    public EventAction(int key) {
        this.key = key;
    }

    /**
     * Records the key through the shared DataHelper instance; no EventAction object is needed for
     * this.
     */
    public static void addEvent(Context context, int key) {
        DataHelper.getInstance(context).addEventData(key);
    }

    /**
     * Maps the key to a string resource; keys 2 and 102 return the storage label straight away,
     * and any unlisted key leaves textId at the app name.
     */
    public String getTextAction(Context context) {
        int textId = R.string.app_name;
        switch (key) {
            case -1:
                textId = R.string.manual_clear;
                break;
            case 0:
                textId = R.string.system_cache;
                break;
            case 1:
                textId = R.string.external_cache;
                break;
            case 2:
                return context.getString(R.string.storage);
            case 3:
                textId = R.string.uninstall_and_backup;
                break;
            case 4:
                textId = R.string.move_app;
                break;
            case 6:
                textId = R.string.disable;
                break;
            case 7:
                textId = R.string.auto_start;
                break;
            case 8:
                textId = R.string.install;
                break;
            case 9:
                textId = R.string.recommned_apps;
                break;
            case 10:
                textId = R.string.app_warning;
                break;
            case 11:
                textId = R.string.app_normal;
                break;
            case 12:
                textId = R.string.apk_file_detail;
                break;
            case 13:
                textId = R.string.donwload_file;
                break;
            case 14:
                textId = R.string.orphan_files;
                break;
            case 15:
                textId = R.string.optimize;
                break;
            case 100:
                textId = R.string.battery_low;
                break;
            case 101:
                textId = R.string.app_manager;
                break;
            case 102:
                return context.getString(R.string.storage);
            case 104:
                textId = R.string.hibernate;
                break;
            case 105:
                textId = R.string.running_list_app;
                break;
            case 106:
                textId = R.string.advance_storage;
                break;
            case 107:
                textId = R.string.big_files;
                break;
        }
        return context.getString(textId);
    }

    /**
     * Maps each key straight to a drawable id; keys 2, 102 and 106 share the small storage icon,
     * keys 8 and 12 share the install icon, and unlisted keys get the default launcher icon.
     */
    public int getIcon(Context context) {
        switch (key) {
            case -1:
                return R.drawable.ic_launcher_default;
            case 0:
                return R.drawable.systemcache_ic;
            case 1:
                return R.drawable.cache_ic;
            case 2:
                return R.drawable.ic_storage_small;
            case 12:
                return R.drawable.install_ic;
            case 13:
                return R.drawable.downloadfiles_ic;
            case 100:
                return R.drawable.ic_ds;
            case 14:
                return R.drawable.ic_orphanfiles;
            case 102:
                return R.drawable.ic_storage_small;
            case 105:
                return R.drawable.ic_runningapp_dark;
            case 104:
                return R.drawable.hibernate_ic;
            case 101:
                return R.drawable.ic_appsmanager_small;
            case 6:
                return R.drawable.disable_icon;
            case 4:
                return R.drawable.move_ic;
            case 3:
                return R.drawable.uninstall_ic;
            case 7:
                return R.drawable.autostart_ic;
            case 8:
                return R.drawable.install_ic;
            case 9:
                return R.drawable.recomendapp_ic;
            case 107:
                return R.drawable.ic_bigfiles;
            case 10:
                return R.drawable.privacywarning_ic;
            case 11:
                return R.drawable.ic_privacy_small;
            case 15:
                return R.drawable.ic_optimization_pressed_96;
            case 106:
                return R.drawable.ic_storage_small;
        }
        return R.drawable.ic_launcher_default;
    }

    /**
     * Builds the secondary line: size keys format a byte count stored in Config into short text
     * such as a few MB, while the other keys return fixed strings.
     */
    public String getDetailAction(Context context) {
        switch (key) {
            case -1:
                return context.getString(R.string.app_name);
            case 0:
                return Formatter.formatFileSize(context, Config.get(context).getSystemCacheSize());
            case 1:
                return Formatter.formatFileSize(context, Config.get(context).getAdvancedCacheSize());
            case 12:
                long apksize = Config.get(context).getSizeApk();
                // A stored APK size of 0 gives an empty string rather than a formatted zero, so no
                // size text is shown.
                if (apksize == 0)
                    return "";
                return Formatter.formatFileSize(context, apksize);
            case 13:
                return Formatter.formatFileSize(context, Config.get(context).getSizeDonwloadFile());
            case 100:
                return context.getString(R.string.battery_detail);
            case 14:
                return Formatter.formatFileSize(context, Config.get(context).getSizeOrphanFile());
            case 102:
                return context.getString(R.string.low_storage);
            case 105:
                // Reports how many processes the activity manager returns; any exception on the
                // way becomes an empty string instead of reaching the caller.
                try {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    final List<RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
                    return context.getString(R.string.running_app, runningAppProcesses.size());
                } catch (Throwable e) {
                    return "";
                }

            case 101:
                // The text for key 101 is chosen by the API21 flag of the application class,
                // matching the split that actionExcute makes for the same key.
                if (RamBoosterApplication.API21) {
                    return context.getString(R.string.app_manager_detail_21);
                }
                return context.getString(R.string.app_manager_detail_under_21);
            case 6:
                return context.getString(R.string.disable);
            case 10:
                return context.getString(R.string.app_warning);
            case 11:
                return context.getString(R.string.app_normal);
            case 9:
                return context.getString(R.string.recommned_apps);
            case 7:
                return context.getString(R.string.auto_start);
            case 3:
                return context.getString(R.string.uninstall_and_backup);
            case 4:
                return context.getString(R.string.move_app);
            case 8:
                return context.getString(R.string.install);
            case 104:
                return context.getString(R.string.hibernate_detail);
            case 15:
                return context.getString(R.string.optimize);
            case 2:
                return context.getString(R.string.storage);
            // Key 106 deliberately shows no detail text.
            case 106:
                return "";
            case 107:
                return Formatter.formatFileSize(context, Config.get(context).getSizeBigFile());

        }
        return context.getString(R.string.app_name);
    }

    /**
     * Two actions are equal exactly when their keys match; null or any other type fails the
     * instanceof test and gives false.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof EventAction && ((EventAction) o).key == key;
    }

    /**
     * Most branches only build an intent and break to the shared start at the end, which adds
     * FLAG_ACTIVITY_NEW_TASK; branches that start something themselves, show a dialog or do
     * nothing return early and skip that step.
     */
    public void actionExcute(Context context) {
        Intent intent = null;
        switch (key) {

            case 0:
                // NEW_TASK is added here and again before the shared start; adding the same flag
                // twice has no further effect.
                intent = new Intent(context, ClearCacheActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case 1:
                intent = new Intent(context, ClearCacheAdvancedActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;

            case 2:
            case 102:
                intent = new android.content.Intent(context, StorageActivity.class);
                break;
            case 9:
                // Keys 9 and 15 both go through FragmentWrapper, with 2 and 13 as the screen
                // number, and return without the shared start.
                FragmentWrapper.start(context, 2);
                return;
            case 100:
                // Prefers the first installed package, then the second; when neither is installed,
                // the second package name goes to Intents.startMarketAppActivity and the method
                // returns. Both package names come from string resources.
                if (AppUtil.checkInstall(context, context.getString(R.string.pkg_dsbs_pro))) {
                    intent = context.getPackageManager().getLaunchIntentForPackage(context.getString(R.string.pkg_dsbs_pro)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if (AppUtil.checkInstall(context, context.getString(R.string.pkg_dsbs_free))) {
                    intent = context.getPackageManager().getLaunchIntentForPackage(context.getString(R.string.pkg_dsbs_free)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    Intents.startMarketAppActivity(context, context.getString(R.string.pkg_dsbs_free));
                    return;
                }
                break;

            case 105:
                intent = new android.content.Intent(context, RunningAppActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case 104:
                // the hibernate screen is opened without FLAG_ACTIVITY_NEW_TASK
                context.startActivity(new android.content.Intent(context, TabManageAppActivity.class).putExtra("EXTRA_action", 3));
                return;
            case 101:

                // Without the API21 flag the connection decides: online, a fixed package name goes
                // to Intents.startMarketAppActivity and the method returns; offline, the uninstall
                // tab opens instead.
                if (!RamBoosterApplication.API21) {
                    if (AppUtil.checkInternetConnection(context)) {
                        Intents.startMarketAppActivity(context, "com.belrolia.free");
                        return;
                    }
                    intent = new android.content.Intent(context, UninstallTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                }

                // With API21 set, the uninstall tab opens directly only when AppUtil reports usage
                // access; otherwise a dialog offers the usage access settings screen, and its
                // cancel button opens the uninstall tab anyway.
                if (!AppUtil.hasEnableAppwithUsage(context)) {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.enable_apps_usage)
                            .setMessage(R.string.enable_apps_usage_messager)
                            .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Any failure to start the settings screen is swallowed, so
                                    // the button never crashes the app.
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                        context.startActivity(intent);
                                    } catch (Throwable e) {
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel still takes the user to the uninstall tab, only
                                    // without usage access granted.
                                    context.startActivity(new Intent(context, UninstallTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    // This dialog is a local variable, not the field, so getViewStorage never
                    // dismisses it; its buttons decide what opens next.
                    dialog.show();
                    return;
                }

                intent = new android.content.Intent(context, UninstallTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                break;
            case 3:
                intent = new android.content.Intent(context, UninstallTabActivity.class);
                break;
            case 4:
                intent = new android.content.Intent(context, MoveAppTabActivity.class);
                break;
            case 6:
                // TabManageAppActivity gets its mode through EXTRA_action: 1 for key 8, 2 for key
                // 7, 3 for key 104 and 4 for key 6.
                intent = new android.content.Intent(context, TabManageAppActivity.class).putExtra("EXTRA_action", 4);
                break;
            case 7:
                intent = new android.content.Intent(context, TabManageAppActivity.class).putExtra("EXTRA_action", 2);
                break;
            case 8:
                intent = new android.content.Intent(context, TabManageAppActivity.class).putExtra("EXTRA_action", 1);
                break;
            case 12:
                // Starting the installer is left to BetaUtil, and the method returns without the
                // shared start.
                BetaUtil.startInstaller(context);
                return;
            case 10: {
                intent = new Intent(context, AppListActivityByDangerousLevel.class);
                // The list screen filters by EXTRA_DANGEROUS_LEVEL: 1 for key 10 and 0 for key 11.
                intent.putExtra("EXTRA_DANGEROUS_LEVEL", 1);
                break;
            }
            case 11: {
                intent = new Intent(context, AppListActivityByDangerousLevel.class);
                intent.putExtra("EXTRA_DANGEROUS_LEVEL", 0);
                break;
            }
            case 106: {
                // The number of volumes decides the flow: none does nothing, one or two scan a
                // single path directly, and more than two show a chooser dialog.
                ArrayList<StorageInfo> storages = StorageUtil.getStorageInformation(context);
                if (storages.size() == 1 || storages.size() == 2) {
                    // with two volumes the second one is scanned
                    StorageInfo info = storages.get(storages.size() - 1);
                    try {
                        // Any exception from starting the scanner is ignored, leaving the user on
                        // the current screen.
                        context.startActivity(new Intent(context, ActivityJunkScanner.class).putExtra(ActivityJunkScanner.EXTRA_PATH, info.path));
                    } catch (Throwable e) {
                    }
                } else if (storages.size() > 2) {
                    // an emulated external storage duplicates the device storage, so it is skipped
                    int start = StorageUtil.isExternalStorageEmulated() ? 1 : 0;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    LinearLayout layout = new LinearLayout(context);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    layout.setGravity(Gravity.CENTER);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    // Every tile gets width 0 and weight 1, so the tiles share the horizontal row
                    // equally.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    // Example: with three volumes and emulated external storage, start is 1, so
                    // indexes 1 and 2 are sized and both labelled external storage; without
                    // emulation, index 0 is also shown and labelled device storage.
                    for (int i = start; i < storages.size(); i++) {
                        StorageInfo info = storages.get(i);
                        try {
                            // Each volume is sized before it is shown; a total of 0 hides it, and
                            // an exception skips only that tile after printing the trace.
                            info.setSize(StorageUtil.getStorageSize(info.path));
                            if (info.getSize().total != 0) {
                                String name = start == 0 && i == 0 ? context.getString(R.string.device_storage)
                                        : context.getString(R.string.external_storage);
                                layout.addView(getViewStorage(context, name, info), params);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // The chooser is kept in the field so the tile click can dismiss it after
                    // starting the scanner; it has no buttons of its own.
                    dialog = builder.setTitle(R.string.selecte_storage).setView(layout).create();
                    dialog.show();
                }
                return;
            }
            case 13:
                // Opens the public Downloads folder in BrowserActivity; mode 1 is passed through
                // unchanged.
                String pathDownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                intent = new Intent(context, BrowserActivity.class).putExtra("path", pathDownloadFolder).putExtra("mode", 1);
                break;
            case 15:
                FragmentWrapper.start(context, 13);
                return;
            // Key 14 has a label, icon and detail text but starts nothing here.
            case 14:
                return;
            default:
                return;
        }
        // Every branch that builds an intent ends here; the null check guards only the flag, not
        // the start.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Caches the progress wheel and name label of one inflated storage tile, looked up by id once
     * per tile.
     */
    class ViewHolderStorage {

        ProgressWheel progress;

        TextView name;

        ViewHolderStorage(View contentView) {
            progress = (ProgressWheel) contentView.findViewById(R.id.progress_storage);
            name = (TextView) contentView.findViewById(R.id.name);
        }
    }

    /**
     * Builds one chooser tile showing the used share of a volume: per is used*100/(total+1), where
     * the +1 keeps the divisor above zero. Example: total 1000 and avail 250 give 75000/1001, so
     * per is 74, drawn as 74*360/100 = 266 degrees of the wheel.
     */
    private View getViewStorage(final Context context, String status, final StorageInfo si) {
        final View contentView = LayoutInflater.from(context).inflate(R.layout.storage_item_advance, null);
        int per = (int) ((si.getSize().total - si.getSize().avail) * 100 / (si.getSize().total + 1));
        ViewHolderStorage holder = new ViewHolderStorage(contentView);
        holder.progress.setProgress(per * 360 / 100);
        holder.progress.setText("\n" + per + "%");
        // Above the low-storage threshold from Config the bar takes the full colour, otherwise the
        // used colour; a per equal to the threshold counts as not full.
        if (per > Config.get(context).getInternalStorageLowThreshold()) {
            holder.progress.setBarColor(context.getResources().getColor(R.color.color_storage_full), false);
        } else {
            holder.progress.setBarColor(context.getResources().getColor(R.color.color_storage_used), false);
        }
        holder.name.setText(status);

        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the junk scanner on this tile's path, then closes the chooser held in the
                // dialog field; errors from dismissing are ignored.
                context.startActivity(new android.content.Intent(context, ActivityJunkScanner.class).putExtra(ActivityJunkScanner.EXTRA_PATH, si.path));
                try {
                    if (dialog != null)
                        dialog.dismiss();
                } catch (Throwable e) {

                }

            }
        });

        return contentView;
    }

    /**
     * Runs the cleanup for keys 1, 0 and 13 in place without opening a screen; other keys do
     * nothing. Each branch resets a stored Config value to 0.
     */
    public void actionExcuteOptimize(Context context) {
        switch (key) {

            case 1:
                // The manager runs in delete mode, and the listener below deletes whatever the
                // scan collects.
                final CacheManAdvanced mCacheExternalData = new CacheManAdvanced(context, CacheManAdvanced.TASK_DELETE);

                // The stored value is cleared before the scan and again in onDone, so it reads 0
                // both while the scan runs and after it ends.
                Config.get(context).setCacheAdvanced(0);
                mCacheExternalData.setListener(new CacheManAdvanced.OnCacheListener() {
                    @Override
                    public void onGroupUpdated(GroupItem group) {

                    }

                    @Override
                    public void onDone() {
                        // Walks every collected group and deletes each item path, then sets the
                        // manager's total size to 0.
                        ArrayList<GroupItem> mList = mCacheExternalData.getData();
                        for (int i = 0; i < mList.size(); i++) {
                            GroupItem group = mList.get(i);
                            for (int k = 0; k < group.items.size(); k++) {
                                StorageUtil.delete(group.items.get(k).path);
                            }
                        }
                        mCacheExternalData.setTotalSize(0);
                        Config.get(context).setCacheAdvanced(0);
                    }
                });
                // The listener is attached before scan is called, so it is already in place for
                // the scan's callbacks.
                mCacheExternalData.scan();
                break;
            case 0:
                // The Config value is set to 0 before clearing, so it stays 0 even when
                // clearAllCache throws and the error is swallowed.
                try {
                    Config.get(context).setCacheSystem(0);
                    CacheUtil.clearAllCache(context);
                } catch (Throwable e) {

                }

                break;

            case 13:
                try {
                    // Deletes each entry directly inside Downloads but keeps the folder itself;
                    // the size is set to 0 first, and any exception stops the loop and is ignored.
                    File pathDownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    Config.get(context).setSizeDonwloadFile(0);
                    if (pathDownloadFolder.isDirectory()) {
                        File[] childers = pathDownloadFolder.listFiles();
                        for (File f : childers) {
                            StorageUtil.delete(f);
                        }
                    }

                } catch (Throwable e) {

                }
                break;
        }
    }
}
