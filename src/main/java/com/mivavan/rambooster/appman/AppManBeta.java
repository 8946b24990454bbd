/*
 * Keeps one shared catalogue of installed packages and of APK files on external storage, filled by
 * a chain of background tasks. loadApp starts ScanAppTask, which reads each package in turn, waits
 * for its size stats, works out its frozen, admin, auto-start, running and movable state, and
 * publishes it to the UI thread. There each App is sorted into the system, user, SD card, movable,
 * auto-start and hibernate lists. When the scan ends, LoadExternalCacheTask runs over the user
 * apps and then the system apps, adding each app's Android/data directory size. If asked,
 * ApkLoader then finds .apk files through MediaStore, and ApkInfoLoader reads each archive and
 * rates it against the installed version. Status fields let each stage run once until reset().
 * Listeners added later are told at once if a stage has already finished.
 */
package com.mivavan.rambooster.appman;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.model.ApkFileItem;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.storage.StorageInfo;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.util.AsyncTaskCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AppManBeta {
    /**
     * Status codes shared by mAppStatus, mApkStatus and mApkInfoStatus. The app scan moves INIT →
     * RUNNING → APP_DONE, the APK scan moves INIT → APK_DONE, and the APK info pass moves INIT →
     * RUNNING → APK_INFO_DONE. notifyAppLoaded reports an error with mStatusMsg only when the app
     * status is STATUS_ERR.
     */
    static int STATUS_INIT = 0;
    static int STATUS_ERR = 2;
    static int STATUS_RUNNING = 4;

    public static int STATUS_APP_DONE = 1;
    static int STATUS_APK_DONE = 3;
    static int STATUS_APK_INFO_DONE = 5;

    private static final String TAG = "AppManBeta";
    /**
     * The context passed to the first get() call; later get() calls return the same instance
     * whatever context they pass, until reset().
     */
    Context mContext;
    private int mAppStatus = STATUS_INIT;
    private int mApkStatus = STATUS_INIT;
    private String mStatusMsg;
    /**
     * Signatures of the "android" platform package, fetched on the first isThisASystemPackage call
     * and kept for every later call.
     */
    private PackageInfo mSysPackageInfo;
    /**
     * One observer reused for every package of a scan. Each package waits on its own latch before
     * the next starts, so its fields belong to one package at a time.
     */
    private SizeObserver mSizeObserver;

    /**
     * Kept so reset() can cancel them; cacheScanTask covers user apps and cacheSysScanTask covers
     * system apps, and the second starts only when the first finishes.
     */
    public LoadExternalCacheTask cacheScanTask;
    public LoadExternalCacheTask cacheSysScanTask;
    private ScanAppTask appTask;
    private ApkLoader apkTask;

    /**
     * Listener lists are guarded by synchronizing on the list itself, both when adding and when
     * looping to notify.
     */
    private ArrayList<OnAppLoaderListener> mAppListener;
    private ArrayList<OnApkLoaderListener> mApkListener;
    /**
     * The app lists are filled on the UI thread by ScanAppTask.onProgressUpdate and addPackage.
     * Each one is guarded by synchronizing on itself.
     */
    private final ArrayList<App> mSysApp;
    private final ArrayList<App> mUserApp;

    private final ArrayList<App> mSDcardApp;

    private final ArrayList<App> mAppsHasAutoStart;

    /**
     * Running byte totals. The user total includes SD card apps, which is why
     * getInternalUserAppStorageSize subtracts the SD total.
     */
    private long mUserAppStorageSize = 0;
    private long mSdCardAppStorageSize = 0;
    private long mSystemAppStorageSize = 0;
    private long mBackupAppStorageSize = 0;

    /**
     * Whether an SD card was present when the instance was built; when false, loadApp marks no app
     * as movable.
     */
    private Boolean mMovable;

    /**
     * Package name → App, written as each App is scanned. getApp, removePackage and the APK info
     * pass use it to find the installed app for a package.
     */
    private final HashMap<String, App> mAppMap;

    /**
     * System-wide default install location, read once at construction. checkMovable uses it for
     * apps whose own location is unspecified.
     */
    private int mInstallLocation;

    private static AppManBeta instance;
    /**
     * APK files found by the storage scan or added through addApkFile. ApkLoader holds this list's
     * lock for the whole scan.
     */
    private final ArrayList<ApkFileItem> mApks;
    private final ArrayList<App> mAppsCanMoveSdcard;
    private final ArrayList<App> mAppsHibernate;

    /**
     * Cancels with interruption. A null task is skipped, and any exception is only printed, so
     * reset() goes on to cancel the remaining tasks.
     */
    private void cancelTask(AsyncTaskCompat task) {
        try {
            if (task != null)
                task.cancel(true);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reached only through get(). SD card presence and the default install location are read once
     * here, so a later change is seen only after reset() and a new get().
     */
    private AppManBeta(Context cxt) {
        Logging.e("AppMan.start()");
        mContext = cxt;
        mAppListener = new ArrayList();
        mApkListener = new ArrayList();
        mSysApp = new ArrayList();
        mUserApp = new ArrayList();
        mSDcardApp = new ArrayList();
        mAppsHasAutoStart = new ArrayList();
        mAppMap = new HashMap();
        mApks = new ArrayList();
        mAppsCanMoveSdcard = new ArrayList();
        mAppsHibernate = new ArrayList();
        mMovable = StorageUtil.isSdcardPresent(cxt);
        mInstallLocation = getInstallLocation(cxt);
        Logging.e("Movable: %s", mMovable);
    }

    /**
     * Builds the singleton lazily under the class lock, the same lock reset() holds while clearing
     * it.
     */
    public static final AppManBeta get(Context cxt) {
        synchronized (AppManBeta.class) {
            if (instance == null)
                instance = new AppManBeta(cxt);
        }
        return instance;
    }

    /**
     * Fetches the "package" service binder through a reflective ServiceManager.getService call,
     * then calls getInstallLocation on the wrapped interface reflectively. Any failure is logged
     * and returns 0.
     */
    public static int getInstallLocation(Context cxt) {
        int loc = 0;
        try {
            IPackageManager pm = IPackageManager.Stub
                    .asInterface((IBinder) Class
                            .forName("android.os.ServiceManager")
                            .getMethod("getService", String.class)
                            .invoke(null, "package"));
            Method method = pm.getClass().getMethod(
                    "getInstallLocation");
            method.setAccessible(true);
            loc = ((Integer) method.invoke(pm));
        } catch (Throwable e) {
            Logging.e(e);
        }
        return loc;
    }

    /**
     * Reads the installLocation field of ApplicationInfo by reflection. On failure it returns 0,
     * which equals PackageInfo.INSTALL_LOCATION_AUTO, so checkMovable then treats a user app as
     * movable.
     */
    public static int getInstallLocation(ApplicationInfo app) {
        int loc = 0;
        try {
            Field f = app.getClass().getDeclaredField("installLocation");
            f.setAccessible(true);
            loc = f.getInt(app);
        } catch (Throwable e) {
            Logging.e(e);
        }
        return loc;
    }

    /**
     * The PackageInfo version of the lookup, used by checkMovable on its non-API9 path; it also
     * returns 0 on any failure.
     */
    public static int getInstallLocation(PackageInfo pi) {
        int result = 0;
        try {
            Field f = pi.getClass().getDeclaredField("installLocation");
            f.setAccessible(true);
            result = f.getInt(pi);
        } catch (Throwable e) {
            Logging.e(e);
        }
        return result;
    }

    /**
     * An app counts as core when its first signing certificate equals the platform package's first
     * one. A missing package, null or empty signatures, or any exception all give false.
     */
    private boolean isThisASystemPackage(PackageManager pm, App app) {
        boolean result = false;
        try {
            if (mSysPackageInfo == null)
                mSysPackageInfo = pm.getPackageInfo("android",
                        PackageManager.GET_SIGNATURES);
            PackageInfo piApp = pm.getPackageInfo(app.getPackage(),
                    PackageManager.GET_SIGNATURES);
            if ((piApp != null && piApp.signatures != null)
                    && (mSysPackageInfo.signatures[0]
                    .equals(piApp.signatures[0])))
                result = true;
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Receives the asynchronous package stats callback and wakes the scanning thread that waits on
     * the latch.
     */
    class SizeObserver extends IPackageStatsObserver.Stub {
        private PackageManager mPm;
        private CountDownLatch mCount;
        boolean succeeded;
        PackageStats stats;

        public SizeObserver(PackageManager pm) {
            mPm = pm;
        }

        /**
         * Must get a fresh latch for each package, since the callback counts down whichever latch
         * was set last.
         */
        public void invokeGetSize(String pkg, CountDownLatch count) {
            mCount = count;
            PackageUtil.getPackageSizeInfo(mPm, pkg, this);
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            // Both fields are stored before countDown, so the thread returning from await sees
            // them.
            this.succeeded = succeeded;
            stats = pStats;
            mCount.countDown();
        }

    };

    /**
     * Runs the package scan off the UI thread. When it finishes, it chains the external data scans
     * and, if requested, the APK loading.
     */
    class ScanAppTask extends AsyncTaskCompat<Void, App, Void> {
        private boolean mUserFirst;
        private boolean mLoadApk;

        public ScanAppTask(boolean userFirst, boolean loadApk) {
            mUserFirst = userFirst;
            mLoadApk = loadApk;
        }

        /**
         * Already on external storage means movable. When CONST.API9 is set, system apps are never
         * movable, and a user app is movable if its manifest asks for preferExternal or auto, or
         * is unspecified while the device default is preferExternal. For example, unspecified with
         * a default of preferExternal gives true, and internalOnly gives false.
         */
        private boolean checkMovable(ApplicationInfo app, PackageInfo pInfo) {
            if (CONST.API9) {
                if ((app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
                    return true;
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    int installLocation;
                    installLocation = AppManBeta.getInstallLocation(app);
                    if (installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL
                            || installLocation == PackageInfo.INSTALL_LOCATION_AUTO
                            || (installLocation == PackageInfo.INSTALL_LOCATION_UNSPECIFIED && mInstallLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL)) {
                        return true;
                    }
                }
                return false;
            }
            // On the older path, the install location is read from the PackageInfo instead of the
            // ApplicationInfo.
            if ((app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
                return true;
            // This path does not check FLAG_SYSTEM, so system apps go through the same
            // install-location test.
            int installLocation = AppManBeta.getInstallLocation(pInfo);
            if (installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL
                    || installLocation == PackageInfo.INSTALL_LOCATION_AUTO
                    || (installLocation == PackageInfo.INSTALL_LOCATION_UNSPECIFIED && mInstallLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL)) {
                return true;
            }
            return false;
        }

        /**
         * Handles one package completely before returning: size, freeze state, totals, core check,
         * movability, admin, auto-start and running flags, then publishes it. Any exception after
         * the size step drops the package without publishing it.
         */
        private void loadApp(PackageManager pm, PackageInfo pi,
                List<ResolveInfo> boot,
                List<ActivityManager.RunningAppProcessInfo> runApps,
                ArrayList<String> adminPackages) {
            App app = new App(pm, pi);
            try {
                // A one-count latch turns the asynchronous stats callback into a blocking wait on
                // this worker thread, so packages are measured one at a time.
                CountDownLatch count = new CountDownLatch(1);
                mSizeObserver.invokeGetSize(pi.packageName, count);
                try {
                    count.await();
                } catch (InterruptedException e) {
                    Log.i(TAG, "Failed computing size for pkg : " + pi.packageName);
                    // Restores the interrupt flag. The latch count stays 1, so the size check
                    // below leaves the App's default size in place.
                    Thread.currentThread().interrupt();
                }
                PackageStats ps = mSizeObserver.stats;
                // Size stays at App's own default if the wait was interrupted, the stats call
                // failed, returned nothing, or the package is this app itself.
                if (count.getCount() == 0 && mSizeObserver.succeeded && ps != null
                        && !pi.packageName.equals(mContext.getPackageName())) {
                    // Size is code + data + cache; for example 10 MB + 4 MB + 1 MB = 15 MB. The
                    // app's external Android/data size is added later by LoadExternalCacheTask.
                    app.mAppSize = (ps.codeSize + ps.dataSize + ps.cacheSize);
                }
            } catch (Throwable e) {
            }
            try {
                int appSetting = pm.getApplicationEnabledSetting(app
                        .getPackage());
                // Brings STATE_FREEZE into line with the package manager. It is added when the
                // package is disabled by default or by the user but not yet marked, and removed
                // when the package is enabled but still marked.
                if (!app.isFrozen()
                        && (appSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || appSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)) {
                    app.addState(App.STATE_FREEZE);
                } else if (app.isFrozen()
                        && (appSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED && appSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)) {
                    app.removeState(App.STATE_FREEZE);
                }
                // System apps add to the system total and get the core-signature check. User apps
                // add to the user total, and SD card apps also add to the SD total.
                if (app.isSystemApp()) {
                    mSystemAppStorageSize += app.getAppSize();
                    app.isCoreApp = isThisASystemPackage(pm, app);
                } else {
                    mUserAppStorageSize += app.getAppSize();
                    if (app.isSdCardApp()) {
                        setSdCardAppStorageSize(getSdCardAppStorageSize()
                                + app.getAppSize());
                    }
                }
                app.isCanMove = true;
                // Movable only when an SD card was present at construction and checkMovable
                // agrees.
                app.isCanMove = mMovable ? checkMovable(app.getAppInfo(), pi)
                        : false;
                if (adminPackages.contains(app.getPackage())) {
                    app.addState(App.STATE_DEVICE_ADMIN);
                }
                // Only the package's first BOOT_COMPLETED receiver is recorded. Its enabled
                // setting decides STATE_ENABLE_AUTO_START. If the lookup throws, status stays -1
                // and the receiver counts as enabled.
                for (ResolveInfo bootInfo : boot) {
                    if (!app.getPackage().equals(bootInfo.activityInfo.packageName))
                        continue;
                    app.addState(App.STATE_HAS_AUTO_START);
                    app.setComponent(new ComponentName(
                            bootInfo.activityInfo.packageName,
                            bootInfo.activityInfo.name));
                    int status = -1;
                    try {
                        status = pm.getComponentEnabledSetting(app.component);
                    } catch (Throwable e) {
                    }
                    if (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            || status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                        app.removeState(App.STATE_ENABLE_AUTO_START);
                    } else
                        app.addState(App.STATE_ENABLE_AUTO_START);
                    break;

                }
                // Running only when a process name equals the package name exactly; a process such
                // as "pkg:remote" does not match.
                for (ActivityManager.RunningAppProcessInfo process : runApps) {
                    if (app.getPackage().equals(process.processName)) {
                        app.addState(App.STATE_RUNNING);
                        break;
                    }
                }
                // publishProgress hands the App to onProgressUpdate on the UI thread for sorting,
                // while the map entry is written here on the worker thread.
                publishProgress(app);
                mAppMap.put(app.getPackage(), app);
            } catch (Throwable t) {
            }
        }

        /**
         * Gathers what every package needs once: the installed package list and BOOT_COMPLETED
         * receivers, including disabled ones so turned-off auto-start is still found. It also
         * gathers running processes and active device admin packages, then calls loadApp for each
         * package.
         */
        private void loadAppData() {
            PackageManager pm = mContext.getPackageManager();
            List<PackageInfo> listPackage = pm.getInstalledPackages(0);
            List<ResolveInfo> boot = pm.queryBroadcastReceivers(new Intent(
                    Intent.ACTION_BOOT_COMPLETED),
                    PackageManager.GET_DISABLED_COMPONENTS);

            ActivityManager am = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runApps = am
                    .getRunningAppProcesses();

            mSizeObserver = new SizeObserver(pm);
            ArrayList<PackageInfo> updatedApps = new ArrayList<PackageInfo>();
            ArrayList<PackageInfo> sysApps = new ArrayList<PackageInfo>();
            DevicePolicyManager devicePolicy = (DevicePolicyManager) mContext
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<ComponentName> admins = devicePolicy.getActiveAdmins();
            // Admin packages are deduplicated, so a package with two admin components is listed
            // once.
            ArrayList<String> adminPackages = new ArrayList();
            if (admins != null)
                for (ComponentName cn : admins) {
                    if (!adminPackages.contains(cn.getPackageName()))
                        adminPackages.add(cn.getPackageName());
                }
            // With mUserFirst, system apps are deferred until all user apps are loaded
            for (PackageInfo pi : listPackage) {
                if (isCancelled())
                    break;
                ApplicationInfo app = pi.applicationInfo;
                // In user-first mode, system packages are only collected here and loaded after all
                // user apps: plain system apps first, then updated system apps. Otherwise packages
                // load in the order the package manager returns them, and this app's own package
                // is skipped.
                if (mUserFirst) {
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                            updatedApps.add(pi);
                        else
                            sysApps.add(pi);
                        continue;
                    } else {
                        if (app.packageName
                                .equals(mContext.getPackageName()))
                            continue;
                        else
                            loadApp(pm, pi, boot, runApps, adminPackages);
                    }
                } else {
                    if (app.packageName.equals(mContext.getPackageName()))
                        continue;
                    loadApp(pm, pi, boot, runApps, adminPackages);
                }
            }
            for (PackageInfo pi : sysApps) {
                loadApp(pm, pi, boot, runApps, adminPackages);
            }
            for (PackageInfo pi : updatedApps) {
                loadApp(pm, pi, boot, runApps, adminPackages);
            }
            // Set on the worker thread before onPostExecute, so notifyAppLoaded there reports
            // completion.
            mAppStatus = STATUS_APP_DONE;
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadAppData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            synchronized (mAppListener) {
                for (OnAppLoaderListener listener : mAppListener) {
                    AppManBeta.this.notifyAppLoaded(listener);
                }
            }
            startExtCacheScannerTask();
        };

        @Override
        protected void onProgressUpdate(App... values) {
            App app = values[0];
            if (app.isSystemApp()) {
                synchronized (mSysApp) {
                    mSysApp.add(app);
                }
            } else {
                synchronized (mUserApp) {
                    mUserApp.add(app);
                }
                if (app.isSdCardApp()) {
                    synchronized (getSdcardApp()) {
                        getSdcardApp().add(app);
                    }
                } else if (app.isCanMove) {
                    synchronized (getAppCanMove()) {
                        getAppCanMove().add(app);
                    }
                }
                if (app.hasAutoStart()) {
                    synchronized (mAppsHasAutoStart) {
                        mAppsHasAutoStart.add(app);
                    }
                }
                if (app.canHibernate()) {
                    synchronized (mAppsHibernate) {
                        mAppsHibernate.add(app);
                    }
                }
            }
            synchronized (mAppListener) {
                for (OnAppLoaderListener listener : mAppListener) {
                    listener.onAppAdded(values[0]);
                }
            }
        };

        /**
         * Takes a snapshot of the user list at this moment. When the scan finishes, it notifies
         * listeners of completion again and starts the system-app scan.
         */
        protected void startExtCacheScannerTask() {
            cacheScanTask = new LoadExternalCacheTask() {
                @Override
                protected void onPostExecute(Void result) {
                    synchronized (mAppListener) {
                        for (OnAppLoaderListener listener : mAppListener) {
                            notifyAppLoaded(listener);
                        }
                    }
                    startExtCacheScannerTaskForSysApp();
                };
            };
            cacheScanTask.executeParalel(mUserApp
                    .toArray(new App[mUserApp.size()]));
        }

        /**
         * After the system-app data scan, runs ApkLoader(true, true) when APK loading was
         * requested. Its closing loadApp(false, false) returns at once because mAppStatus is no
         * longer STATUS_INIT.
         */
        protected void startExtCacheScannerTaskForSysApp() {
            cacheSysScanTask = new LoadExternalCacheTask() {
                @Override
                protected void onPostExecute(Void result) {
                    synchronized (mAppListener) {
                        for (OnAppLoaderListener listener : mAppListener) {
                            notifyAppLoaded(listener);
                        }
                    }
                    if (mLoadApk) {
                        apkTask = new ApkLoader(true, true);
                        apkTask.executeParalel();
                    }
                };
            };
            cacheSysScanTask.executeParalel(mSysApp
                    .toArray(new App[mSysApp.size()]));
        };
    }

    /**
     * Adds each app's <volume>/Android/data/<package> directory size across every storage volume
     * StorageUtil reports. For example, 30 MB on one volume and 5 MB on another publish 35 MB.
     * Apps with no such data publish nothing.
     */
    class LoadExternalCacheTask extends AsyncTaskCompat<App, Object, Void> {

        @Override
        protected Void doInBackground(App... params) {
            if (params == null)
                return null;
            ArrayList<StorageInfo> sdCards = StorageUtil
                    .getStorageInformation(mContext);
            for (App app : params) {
                try {
                    // Cancellation is checked per app, so reset() stops the loop between packages.
                    if (isCancelled())
                        break;
                    long size = 0;
                    for (StorageInfo info : sdCards) {
                        File dir = new File(info.path + "/Android/data/"
                                + app.getPackage());
                        if (dir.isDirectory()) {
                            size += StorageUtil.calculateSize(dir);
                        }
                    }
                    if (size != 0) {
                        publishProgress(app, size);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            App app = (App) values[0];
            Long extCache = (Long) values[1];
            if (app.isSystemApp()) {
                mSystemAppStorageSize += extCache;
            } else {
                mUserAppStorageSize += extCache;
                if (app.isSdCardApp()) {
                    setSdCardAppStorageSize(getSdCardAppStorageSize()
                            + extCache);
                }
            }
            app.mAppSize += extCache;
            app.resetAppSize();
            synchronized (mAppListener) {
                for (OnAppLoaderListener listener : mAppListener) {
                    listener.onAppChanged(app);
                }
            }
        };
    }

    /**
     * Reads each APK archive's manifest and fills in the file's label, version, package and icon.
     * It links the file as a backup item of the installed app with the same package, then rates
     * the archive against the installed version.
     */
    class ApkInfoLoader extends AsyncTaskCompat<ApkFileItem, Object, Void> {
        // Set by addApkFile: a loader for an added file always runs and leaves mApkInfoStatus,
        // the status of the pass over the whole list, as it is.
        boolean mAdded;

        @Override
        protected Void doInBackground(ApkFileItem... params) {
            // The pass over the whole list runs at most once while mApkInfoStatus is STATUS_INIT.
            // Any later instance returns at once until reset().
            if (!mAdded && mApkInfoStatus != STATUS_INIT)
                return null;
            if (!mAdded)
                mApkInfoStatus = STATUS_RUNNING;
            if (params != null) {
                PackageManager pm = mContext.getPackageManager();
                for (ApkFileItem file : params) {
                    try {
                        if (isCancelled())
                            return null;
                        String path = file.getFile().getAbsolutePath();
                        PackageInfo info = pm.getPackageArchiveInfo(path,
                                PackageManager.GET_ACTIVITIES);
                        // getPackageArchiveInfo returns null for an archive it cannot parse; the
                        // dereference then throws, and the file gets state 4.
                        ApplicationInfo appInfo = info.applicationInfo;
                        String pkg = appInfo.packageName;
                        // The link is made only if the app scan has already published this
                        // package; otherwise the file is listed without an app.
                        App app = mAppMap.get(pkg);
                        if (app != null) {
                            app.addBackupItem(file);
                            publishProgress(2, app);
                        }
                        // A parsed archive has no source path; pointing sourceDir and
                        // publicSourceDir at the file lets loadLabel and loadIcon read resources
                        // from the APK itself.
                        appInfo.sourceDir = path;
                        appInfo.publicSourceDir = path;
                        file.setLabel(appInfo.loadLabel(pm));
                        file.setVersion(info.versionName);
                        file.versionCode = info.versionCode;
                        file.setPkg(pkg);
                        file.setIcon(appInfo.loadIcon(pm));
                        // Compares the installed versionCode with the archive's: 1 means the
                        // installed one is newer, 3 means the archive is newer, and 2 means they
                        // are equal. For example, installed 12 and archive 10 give 1. If the
                        // package is not installed, getPackageInfo throws and the state becomes 4.
                        PackageInfo pi = pm.getPackageInfo(info.packageName, 0);
                        if (pi.versionCode > info.versionCode) {
                            file.setState(1);
                        } else if (pi.versionCode < info.versionCode) {
                            file.setState(3);
                        } else {
                            file.setState(2);
                        }
                    } catch (Throwable e) {
                        file.setState(4);
                    }
                    // Published even after a failure, so listeners also receive files left in
                    // state 4.
                    publishProgress(3, file);
                }
            }
            // Only the whole-list pass marks itself done; a single-file pass from addApkFile
            // leaves the status alone.
            if (!mAdded)
                mApkInfoStatus = STATUS_APK_INFO_DONE;
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            int type = (Integer) values[0];
            switch (type) {
            case 2:
                App app = (App) values[1];
                synchronized (mApkListener) {
                    for (OnAppLoaderListener listener : mAppListener) {
                        listener.onAppChanged(app);
                    }
                }
                break;
            case 3:
                ApkFileItem file = (ApkFileItem) values[1];
                synchronized (mApkListener) {
                    for (OnApkLoaderListener listener : mApkListener) {
                        listener.onApkChanged(file);
                    }
                }
                break;
            }

        }
    }

    /**
     * Finds APK files, then optionally runs the info pass and then the app scan, in that order.
     */
    class ApkLoader extends AsyncTaskCompat<Void, Object, Void> {
        private boolean mLoadApkInfo;
        private boolean mLoadApp;

        public ApkLoader(boolean loadApkInfo, boolean loadApp) {
            mLoadApkInfo = loadApkInfo;
            mLoadApp = loadApp;
        }

        /**
         * Queries MediaStore's external Files table for rows whose _data ends in .apk, sorted by
         * title. Rows whose file no longer exists are skipped, and each kept file's size is added
         * to the backup total.
         */
        private void loadApkHoneyComb() {
            ArrayList<ApkFileItem> apks = new ArrayList();
            try {
                Uri uri = android.provider.MediaStore.Files.getContentUri("external");
                Cursor cursor = mContext.getContentResolver().query(uri,
                        new String[] { "_id", "_data" },
                        "_data LIKE '%.apk'",
                        null, "title ASC ");
                if (cursor != null)
                    try {
                        // Checks the first row before the do-while, so an empty cursor adds
                        // nothing.
                        if (cursor.moveToNext()) {
                            do {
                                if (isCancelled())
                                    break;
                                String path = cursor.getString(1);
                                File file = new File(path);
                                if (file.exists()) {
                                    ApkFileItem apk = new ApkFileItem(cursor.getLong(0), file);
                                    apk.setNew(false);
                                    apks.add(apk);
                                    mBackupAppStorageSize += apk.getSize();
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
            } catch (Throwable e) {
                Logging.e(e);
            }
            // Files are added only after the whole query has finished, so mApks never exposes a
            // partial scan. Files addApkFile listed before the scan are not listed twice.
            apks.removeAll(mApks);
            mApks.addAll(apks);
            mApkStatus = STATUS_APK_DONE;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The scan runs only once until reset(). Later calls, also those started while it
            // runs, wait for it and go straight to onPostExecute with the existing list.
            synchronized (mApks) {
                if (mApkStatus != STATUS_INIT)
                    return null;
                // Before Honeycomb no storage scan is done; the list is simply marked done.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    loadApkHoneyComb();
                else
                    loadApkPreHoneyComb();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            synchronized (mApkListener) {
                for (OnApkLoaderListener listener : mApkListener) {
                    notifyApkLoaded(listener);
                }
            }
            if (mLoadApkInfo) {
                apkInfoLoader = new ApkInfoLoader() {
                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // loadApp(false, false) starts the scan only if it has not run yet;
                        // otherwise it returns without doing anything.
                        if (mLoadApp)
                            loadApp(false, false);
                    }
                };
                apkInfoLoader.executeParalel(mApks.toArray(new ApkFileItem[0]));
            } else {
                if (mLoadApp)
                    loadApp(false, false);
            }
        }

    }

    /**
     * Marks the APK scan done with an empty list, so listeners still receive onApkLoaded.
     */
    private void loadApkPreHoneyComb() {
        mApkStatus = STATUS_APK_DONE;
    }

    /**
     * The most recent info pass, replaced by each ApkLoader or addApkFile; reset() cancels only
     * this last one.
     */
    private ApkInfoLoader apkInfoLoader;
    /**
     * Package-level so every ApkInfoLoader instance can read and set it; it gates the whole-list
     * pass.
     */
    int mApkInfoStatus = STATUS_INIT;

    /**
     * Callbacks for the APK list, delivered on the UI thread by the tasks here or on the caller's
     * thread by addApkFile and removeApkFile.
     */
    public interface OnApkLoaderListener {
        public void onApkLoaded();

        public void onApkAdded(ApkFileItem item);

        public void onApkRemoved(ApkFileItem item);

        public void onApkChanged(ApkFileItem item);
    }

    /**
     * Callbacks for the installed app catalogue; onAppLoaded can arrive several times, once after
     * the scan and once after each external data pass.
     */
    public interface OnAppLoaderListener {
        public void onAppLoaded();

        public void onAppLoadError(String msg);

        public void onAppAdded(App app);

        public void onAppRemoved(App app);

        public void onAppChanged(App app);
    }

    /**
     * Reports nothing until the scan is done; a listener added earlier hears later from
     * ApkLoader.onPostExecute.
     */
    private void notifyApkLoaded(OnApkLoaderListener listener) {
        if (mApkStatus == STATUS_APK_DONE)
            listener.onApkLoaded();
    }

    /**
     * Reports nothing while the scan is still in the INIT or RUNNING state.
     */
    private void notifyAppLoaded(OnAppLoaderListener listener) {
        if (mAppStatus == STATUS_APP_DONE)
            listener.onAppLoaded();
        else if (mAppStatus == STATUS_ERR)
            listener.onAppLoadError(mStatusMsg);
    }

    /**
     * Adds the file if it is not already listed, judged by ApkFileItem's equals, and tells APK
     * listeners. An info pass for the file then runs in every case, so a file already listed is
     * read and rated again.
     */
    public void addApkFile(ApkFileItem item) {
        if (mApks != null && !mApks.contains(item)) {
            mApks.add(item);
            synchronized (mApkListener) {
                for (OnApkLoaderListener listener : mApkListener) {
                    listener.onApkAdded(item);
                }
            }
        }
        apkInfoLoader = new ApkInfoLoader();
        apkInfoLoader.mAdded = true;
        apkInfoLoader.executeParalel(item);
    }

    /**
     * Ignores a null item. Otherwise it removes the file from the list and, if its package is
     * installed and known, from that app's backup items, notifying both kinds of listener.
     */
    public void removeApkFile(ApkFileItem item) {
        if (mApks != null && item != null) {
            mApks.remove(item);
            synchronized (mApkListener) {
                for (OnApkLoaderListener listener : mApkListener) {
                    listener.onApkRemoved(item);
                }
            }
            App app = mAppMap.get(item.getPkg());
            if (app != null) {
                app.removeBackupItem(item);
                synchronized (mAppListener) {
                    for (OnAppLoaderListener listener : mAppListener) {
                        listener.onAppChanged(app);
                    }
                }
            }
        }
    }

    /**
     * The first call starts the scan. Later calls, if loadApk is set, only start ApkLoader(true,
     * false), which skips a scan that is already done but still notifies listeners.
     */
    public void loadApp(boolean userFirst, boolean loadApk) {
        if (mAppStatus != STATUS_INIT) {
            if (loadApk) {
                apkTask = new ApkLoader(true, false);
                apkTask.executeParalel();
            }
            return;
        }
        // Set on the calling thread before the task starts, so a second call made right away does
        // not start another scan.
        mAppStatus = STATUS_RUNNING;
        appTask = new ScanAppTask(userFirst, loadApk);
        appTask.executeParalel();
    }

    /**
     * Always starts a new loader; ApkLoader itself keeps the storage scan to once per reset.
     */
    public void loadApk(boolean loadApkInfo, boolean loadApp) {
        apkTask = new ApkLoader(loadApkInfo, loadApp);
        apkTask.executeParalel();
    }

    public App getApp(String pkg) {
        return mAppMap != null ? mAppMap.get(pkg) : null;
    }

    /**
     * Returns the live list that the tasks change, not a copy.
     */
    public ArrayList<ApkFileItem> getApks() {
        return mApks;
    }

    public int getApkStatus() {
        return mApkStatus;
    }

    /**
     * Adding and the immediate done-report happen under the same lock the notify loops use, so a
     * listener cannot miss the completion signal in between.
     */
    public void addApkLoadListener(OnApkLoaderListener listener) {
        synchronized (mApkListener) {
            mApkListener.add(listener);
            notifyApkLoaded(listener);
        }
    }

    public void removeApkLoadListener(OnApkLoaderListener listener) {
        synchronized (mApkListener) {
            mApkListener.remove(listener);
        }
    }

    public void addAppLoadListener(OnAppLoaderListener listener) {
        synchronized (mAppListener) {
            mAppListener.add(listener);
            notifyAppLoaded(listener);
        }
    }

    /**
     * User total minus SD total; for example 500 MB − 120 MB = 380 MB kept on internal storage.
     */
    public long getInternalUserAppStorageSize() {
        return mUserAppStorageSize - mSdCardAppStorageSize;
    }

    public long getSdCardAppStorageSize() {
        return mSdCardAppStorageSize;
    }

    public void setSdCardAppStorageSize(long sdCardAppStorageSize) {
        this.mSdCardAppStorageSize = sdCardAppStorageSize;
    }

    public long getSystemAppStorageSize() {
        return mSystemAppStorageSize;
    }

    public long getBackupAppStorageSize() {
        return mBackupAppStorageSize;
    }

    public ArrayList<App> getSdcardApp() {
        return mSDcardApp;
    }

    public ArrayList<App> getAppCanMove() {
        return mAppsCanMoveSdcard;
    }

    /**
     * Adds a package that is not yet in the map, typically after an install. It builds an App,
     * attaches and rates any listed APKs of the same package, puts the App at the front of its
     * list and in the map, and announces it. Unlike the scan, it computes no size or flags and
     * does not touch the side lists or totals.
     */
    public void addPackage(final String packageName) {
        if (TextUtils.isEmpty(packageName))
            return;
        new AsyncTaskCompat<Void, Object, App>() {
            @Override
            protected App doInBackground(Void... params) {
                PackageManager pm = mContext.getPackageManager();
                App app = AppManBeta.this.getApp(packageName);
                if (app == null && mApks != null) {
                    try {
                        PackageInfo pi = pm.getPackageInfo(packageName, 0);
                        app = new App(pm, pi);
                        for (ApkFileItem item : mApks) {
                            if (packageName.equals(item.getPkg())) {
                                app.addBackupItem(item);
                                try {
                                    PackageInfo installed = pm.getPackageInfo(app.getPackage(),
                                            0);
                                    if (installed.versionCode > item.versionCode) {
                                        item.setState(1);
                                    } else if (installed.versionCode < item.versionCode) {
                                        item.setState(3);
                                    } else {
                                        item.setState(2);
                                    }
                                    publishProgress(3, item);
                                } catch (Throwable t) {
                                    // If the installed version cannot be read, the file is rated
                                    // as the same version (state 2).
                                    item.setState(2);
                                }
                            }
                        }
                        if (app.isSystemApp()) {
                            synchronized (mSysApp) {
                                // Index 0 puts the newest package at the head of the list.
                                mSysApp.add(0, app);
                            }
                        } else {
                            synchronized (mUserApp) {
                                mUserApp.add(0, app);
                            }
                        }
                        mAppMap.put(packageName, app);
                        publishProgress(2, app);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                return app;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                int type = (Integer) values[0];
                if (type == 3) {
                    synchronized (mApkListener) {
                        ApkFileItem file = (ApkFileItem) values[1];
                        for (OnApkLoaderListener listener : mApkListener) {
                            listener.onApkChanged(file);
                        }
                    }
                } else if (type == 2) {
                    synchronized (mAppListener) {
                        App app = (App) values[1];
                        for (OnAppLoaderListener listener : mAppListener) {
                            listener.onAppAdded(app);
                        }
                    }
                }
            }
        }.executeParalel();
    };

    /**
     * Acts only on packages present in the map. The worker thread looks in mSysApp first, then
     * mUserApp, removes the match from both lists and the map. The UI thread then clears it from
     * the side lists and subtracts its size. For example, a 50 MB SD card user app lowers both the
     * user and SD totals by 50 MB.
     */
    public void removePackage(final String packageName) {
        if (TextUtils.isEmpty(packageName))
            return;
        new AsyncTaskCompat<Void, Void, App>() {
            @Override
            protected App doInBackground(Void... params) {
                App app = AppManBeta.this.getApp(packageName);
                App found = null;
                if (app != null) {
                    synchronized (mSysApp) {
                        for (App a : mSysApp) {
                            if (packageName.equals(a.getPackage())) {
                                found = a;
                            }
                        }
                    }
                    if (found == null) {
                        synchronized (mUserApp) {
                            for (App a : mUserApp) {
                                if (packageName.equals(a.getPackage())) {
                                    found = a;
                                }
                            }
                        }
                    } else {
                        synchronized (mSysApp) {
                            mSysApp.remove(found);
                        }
                    }
                    // A match from the system list is also removed from the user list; remove does
                    // nothing when the app is not there.
                    if (found != null) {
                        synchronized (mUserApp) {
                            mUserApp.remove(found);
                        }
                    }
                    mAppMap.remove(packageName);
                }
                return found;
            }

            @Override
            protected void onPostExecute(App result) {
                if (result != null) {
                    // The app also leaves the lists and totals the scan sorted it into.
                    getSdcardApp().remove(result);
                    getAppCanMove().remove(result);
                    mAppsHasAutoStart.remove(result);
                    mAppsHibernate.remove(result);
                    if (result.isSystemApp()) {
                        mSystemAppStorageSize -= result.getAppSize();
                    } else {
                        mUserAppStorageSize -= result.getAppSize();
                        if (result.isSdCardApp())
                            setSdCardAppStorageSize(getSdCardAppStorageSize() - result.getAppSize());
                    }
                    synchronized (mAppListener) {
                        for (OnAppLoaderListener listener : mAppListener) {
                            listener.onAppRemoved(result);
                        }
                    }
                }
            }

        }.executeParalel();
    };

    /**
     * Drops the singleton under the class lock, so the next get() builds a new instance. It also
     * puts this object's stages back to INIT, zeroes the user, system and backup totals, clears
     * listeners, lists and map, and cancels the running tasks. Listeners must register again
     * afterwards.
     */
    public void reset() {
        synchronized (AppManBeta.class) {
            instance = null;
            mAppStatus = STATUS_INIT;
            mApkStatus = STATUS_INIT;
            mApkInfoStatus = STATUS_INIT;

            mUserAppStorageSize = 0;
            mSystemAppStorageSize = 0;
            mBackupAppStorageSize = 0;

            mAppListener.clear();
            mApkListener.clear();
            mSysApp.clear();
            mUserApp.clear();
            mApks.clear();
            mAppMap.clear();

            // Cancels after clearing, so a task already running may still publish into the emptied
            // lists until its next cancellation check.
            cancelTask(apkInfoLoader);
            cancelTask(apkTask);
            cancelTask(appTask);
            cancelTask(cacheScanTask);
            cancelTask(cacheSysScanTask);
        }
    }
}
