/*
 * Holds one running process's fields parsed from /proc and resolves, on demand, the Android
 * application behind it. The icon and label lookups both call init first. init fetches the
 * ApplicationInfo for the package name before any ':' in package_name and caches it. If that
 * lookup fails, the cache stays empty, so later calls retry, and the icon and label fall back to
 * null and an empty string.
 */
package com.mivavan.rambooster.process;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.mivavan.rambooster.task.IconLoadable;

public class ProcessInfo implements IconLoadable, Comparable {

    public int pid;                // The process ID
    public String state;           // The process state
    public long utime;             // User-only time used by this process.
    public int priority;           // The priority (niceness) of this process
    public long starttime;         // The time in jiffies this process was started after system boot.
    public long rss;               // number of pages in real memory
    public String package_name;
    public String cpuSubsystem;

    private ApplicationInfo appInfo;
    /**
     * Set only after a successful lookup, so if getApplicationInfo throws, appInfo stays null and
     * the next call to init tries again.
     */
    private boolean init = false; // use for lazy loading

    public void init(Context context) {
        if (init) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            appInfo = packageManager.getApplicationInfo(getFirstPackage(), 0);
            init = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public ApplicationInfo getApplicationInfo(Context context) {
        init(context);
        return appInfo;
    }

    /**
     * Returns the text before the first ':', so "com.foo:remote" gives "com.foo"; a null or empty
     * package_name gives "", for which the lookup in init then fails.
     */
    public String getFirstPackage() {
        if (!TextUtils.isEmpty(package_name)) {
            String[] split = package_name.split(":");
            if (split.length > 0) {
                return split[0];
            }
        }
        return "";
    }

    @Override
    public Drawable getIcon(Context context) {
        init(context);
        if (appInfo != null) {
            return context.getPackageManager().getApplicationIcon(appInfo);
        }

        return null;
    }

    public String getLabel(Context context) {
        init(context);
        if (appInfo != null) {
            // Concatenating with "" turns the CharSequence label returned by PackageManager into a
            // String.
            return "" + context.getPackageManager().getApplicationLabel(appInfo);
        }
        return "";
    }

    @Override
    public String toString() {
        return "ProcessInfo{" +
                "pid=" + pid +
                ", state='" + state + '\'' +
                ", utime=" + utime +
                ", priority=" + priority +
                ", starttime=" + starttime +
                ", rss=" + rss +
                ", package_name='" + package_name + '\'' +
                ", cpuSubsystem=" + cpuSubsystem +
                '}';
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
