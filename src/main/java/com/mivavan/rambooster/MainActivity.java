/*
 * Main screen of a RAM booster that shows total and available memory in a UsageView, kills
 * processes, clears app caches, opens settings, and launches other apps or their store pages.
 * onCreate wires the views, migrates stored overlay positions, seeds DataHelper whitelist rows
 * once through preference flags, and starts SystemViewService. It also starts two background
 * threads: TaskRunner, which adds up every installed app's cache size one package at a time
 * through SizeObserver and a CountDownLatch, and one that records home launchers and average RAM
 * use. Config is the shared state: TaskRunner and onClearCache write the cache size and
 * updateCacheSizeView reads it. The memory refresh loop is started by setViewMain from onCreate
 * and onResume, and cancelled in onPause.
 */
package com.mivavan.rambooster;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.about.About;
import com.mivavan.common.licensing.DefaultLicenseCheckerCallback;
import com.mivavan.common.licensing.MarketLicensingWrapper;
import com.mivavan.common.pref.MCBooleanPreference;
import com.mivavan.common.pref.MCLongPreference;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Intents;
import com.mivavan.util.LocaleUtil;
import com.mivavan.rambooster.util.ThemeUtil;
import com.mivavan.rambooster.util.Util;
import com.mivavan.rambooster.view.UsageView;
import com.belrolia.rambooster.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MainActivity extends Activity implements View.OnClickListener {

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Dialog ids that showDialog passes to onCreateDialog's switch, together with
     * DIALOG_CLEAR_CACHE, so the two values must stay distinct.
     */
    private static final int DIALOG_BUY_PRO = 2;
    /**
     * Defaults to true so the guide opens on first launch; onCreate then stores false so it opens
     * only once.
     */
    private static final String GUIDE_KEY = "show_guide";
    private static final String PRESS_ICON_FB_THE_FIRST = "press_icon_fb_the_first";
    private static final String PRESS_ICON_RATE_THE_FIRST = "press_icon_rate_the_first";
    private Config mConf;
    SharedPreferences mSharePreference;
    ActivityManager mAm;
    Handler handler = new Handler();
    /**
     * One UsageStat shared by the refresh loop and the boost button and mutated in place; a clone
     * is handed to setOldData before each change so the view keeps the previous reading.
     */
    UsageView.UsageStat data;
    ArrayList<UsageView> mListMemory;
    private UsageView mView;
    DataHelper mDB;
    NotificationManager mNotificationManager;
    Notification mNotification;
    TextView mMemoryTotal;
    TextView mTitleBarMain;
    TextView mTextCacheSize;
    private View linearMainBG;
    private int mWidth;
    private int mHeight;
    /**
     * One-shot flags that default to true; after the whitelist rows are seeded they are stored as
     * false, so each seeding step runs once per install.
     */
    private final String ADD_NEW_DATABASE_TO_WHITELIST = "add_data_new_to_white_list";
    private final String ADD_DEEP_SLEEP_TO_WHITELIST = "add_deep_sleep_to_white_list";
    private static final int DIALOG_CLEAR_CACHE = 1;
    private TaskRunner mCacheSizeThread;

    /**
     * Recomputes the average used RAM whenever any started activity returns, whatever the request
     * or result code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mConf.setAverageUsedRAM(Util.calMemoryAverage(this));
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LocaleUtil.setLocale(this);
        setContentView(R.layout.main);

        mDB = DataHelper.getInstance(this);

        Util.setupAds(this);
        mConf = Config.get(this);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        mAm = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

        mView = (UsageView)findViewById(R.id.usageview);
        mTextCacheSize = (TextView)findViewById(R.id.text_cache_info);

        mMemoryTotal = (TextView)findViewById(R.id.totalMemory);
        mTitleBarMain = (TextView)findViewById(R.id.titleBarMain);
        linearMainBG = findViewById(R.id.linearBGMain);
        mMemoryTotal.setText(getString(R.string.information_memoryTotal) + " "
                + Util.readTotalRam(this) + "MB");

        // Set up event handling
        findViewById(R.id.text_adv).setOnClickListener(this);
        findViewById(R.id.ad_app1).setOnClickListener(this);
        findViewById(R.id.ad_app2).setOnClickListener(this);
        findViewById(R.id.ad_app3).setOnClickListener(this);
        findViewById(R.id.ad_app4).setOnClickListener(this);

        findViewById(R.id.action_boost).setOnClickListener(this);
        findViewById(R.id.action_settings).setOnClickListener(this);
        findViewById(R.id.action_clear_cache).setOnClickListener(this);
        View btnBuyPro = findViewById(R.id.action_buy_pro);
        btnBuyPro.setOnClickListener(this);
        // The buy-pro button is shown only when hasAd is true.
        btnBuyPro.setVisibility(RamBoosterApplication.hasAd(this) ? View.VISIBLE : View.GONE);
        // Migrate stored absolute location into screen-relative values
        readDisplaySize();
        mSharePreference = PreferenceManager.getDefaultSharedPreferences(this);
        if (mSharePreference.contains("location_width")
                && mSharePreference.contains("location_height")) {
            // Stored absolute positions are turned into per-mille of the screen size, so 540 px on
            // a 1080 px wide screen becomes 500. Multiplying before dividing keeps integer
            // precision. This needs mWidth and mHeight, so readDisplaySize() must run first, or the
            // division is by zero.
            Util.setPreferenceInt(this, "location_width_new1", Util.getPreferenceInt(this,
                    "location_width", 0) * 1000 / mWidth);
            Util.setPreferenceInt(this, "location_height_new1", Util.getPreferenceInt(this,
                    "location_height", 0) * 1000 / mHeight);

            // Removing the old keys stops the migration from running again on the next onCreate.
            mSharePreference.edit().remove("location_width").commit();
            mSharePreference.edit().remove("location_height").commit();
        }
        // setViewMain reads mSharePreference, so it must come after the preferences are fetched
        // above.
        setViewMain();
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), RunningAppActivity.class);
                startActivity(myIntent);
            }
        });

        data = new UsageView.UsageStat();
        // The total is read in MB (the label above shows it with "MB") and converted to bytes
        // here; 512 MB becomes 536,870,912.
        data.total = Util.readTotalRam(this) * 1024 * 1024;
        data.label = "";
        data.avail = Util.getAvailMemory(this);
        mView.setData(data);

        // Both preferences default to true, so the service starts unless the user has turned off
        // both of them.
        if (mSharePreference.getBoolean("show_notification_memory", true)
                || mSharePreference.getBoolean("action_booster_with_screen", true))
            startService(new Intent(MainActivity.this, SystemViewService.class));

        if (mSharePreference.getBoolean(GUIDE_KEY, true)) {
            startActivity(new Intent(this, GuideActivity.class));
            mSharePreference.edit().putBoolean(GUIDE_KEY, false).commit();
        }

        checkLicense();

        // Called with true before TaskRunner starts, so the stored size is shown with the updating
        // wording, or the plain updating text if no size is stored yet.
        updateCacheSizeView(true);
        // The installed-app list is read here on the UI thread and then walked on the worker
        // thread.
        mCacheSizeThread = new TaskRunner(getPackageManager().getInstalledApplications(0));
        mCacheSizeThread.start();

        if (mSharePreference.getBoolean(ADD_NEW_DATABASE_TO_WHITELIST, true)) {
            setWhiteListItem();
            mSharePreference.edit().putBoolean(ADD_NEW_DATABASE_TO_WHITELIST, false).commit();
        }

        if (mSharePreference.getBoolean(ADD_DEEP_SLEEP_TO_WHITELIST, true)) {
            setDeepSleepToWhiteList();
            mSharePreference.edit().putBoolean(ADD_DEEP_SLEEP_TO_WHITELIST, false).commit();
        }

        // Runs off the UI thread because it queries the package manager and the database once for
        // each launcher, then computes the RAM average.
        Thread mThreadRunCheckLaucher = new Thread(new Runnable() {
            @Override
            public void run() {
                setCheckLaucher();
                mConf.setAverageUsedRAM(Util.calMemoryAverage(getApplicationContext()));
            }
        });
        mThreadRunCheckLaucher.start();

        setupAdViews();
    }

    private void setupAdViews() {
        Calendar cal = Calendar.getInstance();
        long time = cal.getTimeInMillis();
        // Stores the current time once, on the first run only, under the first-install key.
        MCBooleanPreference firstTime = new MCBooleanPreference(this,
                "is_first_time_save_day");
        if (firstTime.getValue(true)) {
            firstTime.setValue(false);
            MCLongPreference save = new MCLongPreference(this, "is_time_first_install");
            save.setValue(time);
        }

        // Without ads the four promo buttons are hidden; their click handlers stay attached but
        // cannot be reached.
        if (!RamBoosterApplication.hasAd(this)) {
            findViewById(R.id.ad_app1).setVisibility(View.GONE);
            findViewById(R.id.ad_app2).setVisibility(View.GONE);
            findViewById(R.id.ad_app3).setVisibility(View.GONE);
            findViewById(R.id.ad_app4).setVisibility(View.GONE);
        }
    }

    protected void checkLicense() {
        checkLicense(this);
    }

    @Override
    public void onBackPressed() {

        if (RamBoosterApplication.hasAd(this)) {
        }

        super.onBackPressed();
    }

    /**
     * Resolves every activity that handles the home intent. For each package with no preference
     * entry yet, it makes sure a DataHelper row exists and copies the CheckData result into a
     * boolean preference named after the package. A package that already has a preference is
     * skipped.
     */
    private void setCheckLaucher() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> acts = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo act : acts)
            if (!Util.getPreferenceStringExist(this, act.activityInfo.packageName)) {
                if (!mDB.CheckData(act.activityInfo.packageName))
                    mDB.CreateData(act.activityInfo.packageName);
                Util.setPreferenceBoolean(this, act.activityInfo.packageName,
                        mDB.CheckData(act.activityInfo.packageName));
            }

    }

    /**
     * Adds core system process names to DataHelper; onCreate calls this only while
     * ADD_NEW_DATABASE_TO_WHITELIST is still true.
     */
    private void setWhiteListItem() {
        mDB.CreateData("android");
        mDB.CreateData("system");
        mDB.CreateData("android.process.acore");
        mDB.CreateData("com.android.bluetooth");
        mDB.CreateData("android.process.media");
        mDB.CreateData("com.android.phone");
    }

    private void setDeepSleepToWhiteList() {
        mDB.CreateData(getString(R.string.pkg_dsbs_pro));
        mDB.CreateData(getString(R.string.pkg_dsbs_free));
    }

    /**
     * A stored size of -1 means no total has been computed yet. Any other value is shown as a
     * short file size, with updating selecting the "still updating" wording over the final total.
     */
    private void updateCacheSizeView(boolean updating) {
        long size = mConf.getCacheSize();
        if (size == -1) {
            mTextCacheSize.setText(R.string.cache_updating);
        } else {
            String sizeStr = Formatter.formatShortFileSize(this, size);
            if (updating == true)
                mTextCacheSize.setText(getString(R.string.cache_size_updating, sizeStr));
            else
                mTextCacheSize.setText(getString(R.string.cache_size_total, sizeStr));
        }
    }

    /**
     * Static so other activities can run the same check; it runs only when hasAd is false.
     */
    public static void checkLicense(Activity context) {
        if (!RamBoosterApplication.hasAd(context)) {
            MarketLicensingWrapper mML = MarketLicensingWrapper.getInstance(context);
            mML.doCheck(BASE64_PUBLIC_KEY, SALT, new DefaultLicenseCheckerCallback(context));

        }
    }

    @Override
    protected void onResume() {
        // Re-applied on every resume so changes made in settings to the refresh preference or the
        // theme take effect.
        setViewMain();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clears every pending callback on the shared handler, which stops the refresh loop while
        // the activity is paused.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    // view memory, text memory
    private void handleRepeat(final Handler handler) {
        // The runnable reposts itself every 1500 ms after a first delay of 1000 ms, so it keeps
        // running until the handler's callbacks are removed.
        final Runnable repeatTask = new Runnable() {
            @Override
            public void run() {
                mView.setOldData(data.clone());
                data.avail = Util.getAvailMemory(getApplicationContext());
                mView.setData(data);

                handler.postDelayed(this, 1500);
            }
        };

        handler.postDelayed(repeatTask, 1000);
    }

    // read display size
    private void readDisplaySize() {
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Pixel sizes used as divisors in the location migration in onCreate.
        mWidth = display.getWidth();
        mHeight = display.getHeight();
    }

    private void setViewMain() {
        // Clearing the handler before starting the loop keeps repeated onResume calls from
        // stacking several loops.
        if (mSharePreference.getBoolean("refresh", true)) {
            handler.removeCallbacksAndMessages(null);
            handleRepeat(handler);
        } else {
            handler.removeCallbacksAndMessages(null);
        }
        linearMainBG.setBackgroundColor(ThemeUtil.getValueColor(ThemeUtil.getThemeView(this), 0));
        int textColor = ThemeUtil.getValueColor(ThemeUtil.getThemeView(this), 5);
        mMemoryTotal.setTextColor(textColor);
        mTextCacheSize.setTextColor(textColor);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_boost) {
            // After killing processes, the reading is refreshed at once instead of waiting for the
            // next loop tick.
            Util.killProcess(getApplicationContext(), 0);
            mView.setOldData(data.clone());
            data.avail = Util.getAvailMemory(this);
            mView.setData(data);
        } else if (id == R.id.action_settings) {
            Intents.startActivity(this, SettingActivity.class);
        } else if (id == R.id.text_adv) {
            About.show(this, Util.hasAds(this));
        } else if (id == R.id.action_clear_cache) {
            // Asks for confirmation only when Config requires it; otherwise the caches are cleared
            // right away.
            if (mConf.isClearCacheConfirm()) {
                showDialog(DIALOG_CLEAR_CACHE);
            } else {
                onClearCache();
            }

        } else if (id == R.id.action_buy_pro) {
            showDialog(DIALOG_BUY_PRO);
        }else if (id == R.id.ad_app1) {
            launchAppOrMarketPage(R.string.pkg_dsbs_pro, R.string.pkg_dsbs_free);
        }else if (id == R.id.ad_app2) {
            launchAppOrMarketPage(R.string.pkg_explorer);
        }else if (id == R.id.ad_app3) {
            launchAppOrMarketPage(R.string.pkg_taskbar);
        }else if (id == R.id.ad_app4) {
            Intents.openMivaVanStore(this);
        }
    }

    /**
     * Resolves the string ids to package names in the order given. If checkInstall accepts them,
     * all of them go to handleLaunch; otherwise the store page of the last name opens. For ad_app1
     * that is the pkg_dsbs_free package.
     */
    private void launchAppOrMarketPage(int... pkgsId) {
        String[] pkgs = new String[pkgsId.length];
        int i =0;
        for (int id : pkgsId) pkgs[i++] = getString(id);
        if (Util.checkInstall(this, pkgs)) {
            Util.handleLaunch(this, pkgs);
        } else {
            Intents.startMarketAppActivity(this, pkgs[pkgs.length - 1]);
        }
    }

    /**
     * Any Throwable from clearing is turned into a toast, and the stored size is reset to 0 and
     * shown as final only when clearing succeeds.
     */
    private void onClearCache() {
        try {
            Util.clearAllCache(this);
            mConf.setCacheSize(0);
            updateCacheSizeView(false);
        } catch (Throwable t) {
            Toast.makeText(this, R.string.app_cache_clear_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The legacy showDialog mechanism calls this once per id and reuses the dialog it returns.
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_CLEAR_CACHE:
                builder.setTitle(R.string.clear_cache);
                builder.setMessage(R.string.clear_cache_confirm_msg);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClearCache();
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                dialog = builder.create();
                break;
            case DIALOG_BUY_PRO:
                builder.setTitle(R.string.buy_pro);
                builder.setMessage(R.string.buy_pro_message);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store page of the package named by the target_package string.
                        Intents.startMarketAppActivity(MainActivity.this, getString(R.string.target_package));
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Walks the package list one package at a time, waiting on a fresh latch after each request.
     * SizeObserver keeps a single stats field, so the wait makes the values read afterwards belong
     * to the current package.
     */
    class TaskRunner extends Thread {
        private static final String TAG = "TASK";
        private List<ApplicationInfo> mPkgList;
        private SizeObserver mSizeObserver;
        volatile boolean abort = false;
        /**
         * Written only on this thread and published through Config once the whole list is done.
         */
        long totalSize = 0;

        static final int MSG_PKG_SIZE = 8;

        TaskRunner(List<ApplicationInfo> pkgs) {
            mPkgList = pkgs;
            mSizeObserver = new SizeObserver(getPackageManager());
        }

        public void setAbort() {
            abort = true;
        }

        @Override
        public void run() {
            int size = mPkgList.size();
            for (int i = 0; i < size; i++) {
                CountDownLatch count = new CountDownLatch(1);
                final String packageName = mPkgList.get(i).packageName;
                mSizeObserver.invokeGetSize(packageName, count);
                try {
                    // If interrupted, the loop logs and goes on to read whatever the observer
                    // currently holds.
                    count.await();
                } catch (InterruptedException e) {
                    Log.i(TAG, "Failed computing size for pkg : " + packageName);
                }
                // A failed call or null stats adds nothing, so unreadable packages count as zero
                // cache.
                final PackageStats pStats = mSizeObserver.stats;
                final boolean succeeded = mSizeObserver.succeeded;
                if (succeeded && pStats != null) {
                    totalSize += pStats.cacheSize;
                }
            }
            mConf.setCacheSize(totalSize);
            // updateCacheSizeView touches views, so it is posted back to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCacheSizeView(false);
                }
            });
        }
    }

    /**
     * Binder callback object; one instance is reused for every package, and its fields are
     * overwritten on each request.
     */
    class SizeObserver extends IPackageStatsObserver.Stub {
        private PackageManager mPm;

        public SizeObserver(PackageManager pm) {
            mPm = pm;
        }

        PackageStats stats;
        boolean succeeded;
        private CountDownLatch mCount;

        public void invokeGetSize(String packageName, CountDownLatch count) {
            mCount = count;
            try {
                // getPackageSizeInfo is not in the public SDK, so it is looked up by reflection.
                // Any failure in the lookup or the call lands in the catch block.
                Method getPackageSizeInfo = PackageManager.class.getDeclaredMethod(
                        "getPackageSizeInfo", String.class,
                        Class.forName("android.content.pm.IPackageStatsObserver"));
                getPackageSizeInfo.invoke(mPm, packageName, this);
            } catch (Throwable t) {
                succeeded = false;
                // Counting down on failure is essential; without it the await in TaskRunner would
                // block forever, because no callback will arrive.
                mCount.countDown();
                t.printStackTrace();
            }
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
            succeeded = pSucceeded;
            stats = pStats;
            mCount.countDown();
        }
    }
}
