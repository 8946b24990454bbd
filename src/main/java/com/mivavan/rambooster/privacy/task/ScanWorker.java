/*
 * Builds one AppInfo per installed package that AppInfo.createAppInfo accepts, then brings the
 * apps table in line with that list. scan must run before addDataBaseWhenScanDone, because the
 * second call upserts each gathered app and deletes every stored row whose package was not
 * gathered; with an empty list it deletes every stored row. The two methods share only mApps,
 * which each scan call appends to and nothing clears.
 */
package com.mivavan.rambooster.privacy.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.util.PrivacyUtil;
import com.mivavan.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Scores every installed package (scan) and then stores the results in the apps table
 * (addDataBaseWhenScanDone), dropping rows of packages that are gone.
 */
public class ScanWorker {

    /**
     * Preference flag that is set to true only after the table matches the latest scan.
     */
    private static final String KEY_SCAN_DONE = "com.mivavan.smartbooster.privacy.action.SCAN_APP";

    private final Context mContext;

    /**
     * Filled by scan and read by addDataBaseWhenScanDone. A second scan on the same worker appends
     * the same packages again.
     */
    private final ArrayList<AppInfo> mApps = new ArrayList<AppInfo>();

    public ScanWorker(Context context) {
        mContext = context.getApplicationContext();
    }

    public void scan() {
        PackageManager pm = mContext.getPackageManager();
        PrivacyUtil pu = PrivacyUtil.getInstance(mContext);
        // The running flag covers the whole loop and is dropped in finally even if listing
        // packages throws. The PrivacyUtil is destroyed after that, so it is not used once scan
        // returns.
        pu.setRunning(true);
        try {
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (PackageInfo pkgInfo : packages) {
                AppInfo app = AppInfo.createAppInfo(pm, pkgInfo.packageName, pu);
                if (app != null) {
                    mApps.add(app);
                }
            }
        } finally {
            pu.setRunning(false);
            pu.destroy();
        }
    }

    public void addDataBaseWhenScanDone() {
        DbHelper db = DbHelper.getInstance(mContext);
        HashSet<String> scanned = new HashSet<String>();
        for (AppInfo app : mApps) {
            // keeps the trust the user set on an app already stored
            db.insertOrUpdateApp(app);
            scanned.add(app.pkg);
        }
        // Runs after every upsert, so a package that was just scanned is always in the set and its
        // row survives.
        for (AppInfo stored : db.queryAppInfos()) {
            if (!scanned.contains(stored.pkg)) {
                db.deleteApp(stored.pkg);
            }
        }
        PrefUtils.setBoolean(mContext, KEY_SCAN_DONE, true);
    }
}
