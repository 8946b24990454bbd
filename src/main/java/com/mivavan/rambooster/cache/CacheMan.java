/*
 * Runs one scan at a time and keeps its results in the singleton. The background task visits the
 * installed apps in turn and blocks on a latch until the size callback for each package arrives.
 * It then publishes every app that has a cache, and onProgressUpdate appends that app to the list
 * and the total on the UI thread. A generation counter ties each task to the reset that started
 * it, so a later reset makes an older task stop its loop and drop its pending results. When the
 * system pass ends, the total goes to Config. With the external option, a second scanner runs
 * before done() marks the scan finished.
 */
package com.mivavan.rambooster.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import com.mivavan.rambooster.storage.FileEntry;
import com.mivavan.rambooster.storage.GroupItem;
import com.mivavan.rambooster.util.Config;
import com.mivavan.util.AsyncTaskCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Shared scanner of the apps' system (internal) cache. Each installed app's cache size is read
 * through the hidden getPackageSizeInfo, one package at a time as ActivityMain does; apps with a
 * cache are listed as CacheData. scan(true) then also measures the external cache
 * (CacheManAdvanced). Listener callbacks run on the UI thread.
 */
public class CacheMan {
    public static int STATUS_INIT = 0;
    public static int STATUS_RUNNING = 2;
    public static int STATUS_DONE = 3;

    private static CacheMan sInstance;

    private final Context mContext;
    private final ArrayList<FileEntry> mData = new ArrayList<FileEntry>();
    private long mTotalSize = 0;
    /**
     * Goes from INIT to RUNNING in scan and from RUNNING to DONE in done; reset puts it back to
     * INIT.
     */
    private int status = STATUS_INIT;
    // bumped by reset, so the results of a scan started before it are dropped
    private int mGeneration = 0;
    private OnCacheListener listener;

    private CacheMan(Context context) {
        mContext = context;
    }

    public static synchronized CacheMan get(Context context) {
        if (sInstance == null) {
            // The application context is kept, so the singleton does not hold on to the activity
            // that first asked for it.
            sInstance = new CacheMan(context.getApplicationContext());
        }
        return sInstance;
    }

    public void reset() {
        // Bumping the counter first makes a running ScanTask see a stale generation at its next
        // check.
        mGeneration++;
        mData.clear();
        mTotalSize = 0;
        status = STATUS_INIT;
    }

    public ArrayList<FileEntry> getData() {
        return mData;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public int getStatus() {
        return status;
    }

    public void setListener(OnCacheListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a new scan unless one is running. withAdvanced also measures the external cache
     * before onDone.
     */
    public void scan(boolean withAdvanced) {
        // A scan already running is left alone; this call neither restarts it nor changes its
        // withAdvanced choice.
        if (status == STATUS_RUNNING)
            return;
        // reset bumps the generation, so the task created below carries the new value.
        reset();
        status = STATUS_RUNNING;
        if (listener != null) {
            listener.onInit();
        }
        new ScanTask(mGeneration, withAdvanced).executeParalel();
    }

    /**
     * Removes the entry (a CacheData matches by package) and takes its size off the total.
     */
    public void removeItem(FileEntry entry) {
        int index = mData.indexOf(entry);
        // An entry not in the list leaves the total and Config unchanged.
        if (index < 0)
            return;
        FileEntry removed = mData.remove(index);
        // Example: a total of 500 minus an entry of 120 leaves 380, which is stored as the system
        // cache size.
        mTotalSize -= removed.size;
        Config.get(mContext).setCacheSystem(mTotalSize);
    }

    private void done() {
        status = STATUS_DONE;
        if (listener != null) {
            listener.onDone();
        }
    }

    class ScanTask extends AsyncTaskCompat<Void, FileEntry, Long> {
        private final int generation;
        private final boolean withAdvanced;

        ScanTask(int generation, boolean withAdvanced) {
            this.generation = generation;
            this.withAdvanced = withAdvanced;
        }

        @Override
        protected Long doInBackground(Void... params) {
            PackageManager pm = mContext.getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(0);
            // One observer serves every package. The loop waits on each package's own latch before
            // making the next call, so callbacks for two packages never overlap in it.
            SizeObserver observer = new SizeObserver();
            long total = 0;
            for (ApplicationInfo app : apps) {
                // Checked before each package, so a reset stops the scan after at most one more
                // wait.
                if (generation != mGeneration)
                    break;
                CountDownLatch latch = new CountDownLatch(1);
                observer.invokeGetSize(pm, app.packageName, latch);
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // An interrupted wait skips this package, and the loop goes on with the next
                    // one.
                    continue;
                }
                // Packages whose call failed, or that report no cache, are left out of the list
                // and the total.
                if (observer.succeeded && observer.stats != null && observer.stats.cacheSize > 0) {
                    total += observer.stats.cacheSize;
                    publishProgress(CacheData.from(mContext, observer.stats.cacheSize, app, true));
                }
            }
            return total;
        }

        @Override
        protected void onProgressUpdate(FileEntry... values) {
            // Items from a task made stale by reset are dropped, so they do not mix into the new
            // scan's list.
            if (generation != mGeneration)
                return;
            mData.add(values[0]);
            mTotalSize += values[0].size;
            if (listener != null) {
                listener.onItemAdded(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Long total) {
            // A stale task neither stores its total nor finishes the current scan.
            if (generation != mGeneration)
                return;
            Config.get(mContext).setCacheSystem(mTotalSize);
            if (!withAdvanced) {
                done();
                return;
            }
            // A new advanced scanner is made for each pass. Its onDone checks the same generation,
            // so a reset during that pass suppresses the callback.
            final CacheManAdvanced advanced = new CacheManAdvanced(mContext, CacheManAdvanced.TASK_LOAD_SIZE);
            advanced.setListener(new CacheManAdvanced.OnCacheListener() {
                @Override
                public void onGroupUpdated(GroupItem item) {
                }

                @Override
                public void onDone() {
                    if (generation != mGeneration)
                        return;
                    // CacheManAdvanced has stored its total in Config already
                    if (listener != null) {
                        listener.onCacheAdvancedUpdate(advanced.getTotalSize());
                    }
                    // done runs only after the external pass, so listeners see STATUS_DONE once
                    // both totals are known.
                    done();
                }
            });
            advanced.scan();
        }
    }

    static class SizeObserver extends IPackageStatsObserver.Stub {
        PackageStats stats;
        boolean succeeded;
        private CountDownLatch mLatch;

        void invokeGetSize(PackageManager pm, String pkgName, CountDownLatch latch) {
            mLatch = latch;
            try {
                // getPackageSizeInfo is not public API, so it is found by reflection; its result
                // comes back through onGetStatsCompleted.
                PackageManager.class
                        .getDeclaredMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
                        .invoke(pm, pkgName, this);
            } catch (Throwable e) {
                // Any failure, a missing method included, releases the latch so the loop does not
                // wait for a callback that will not come.
                succeeded = false;
                mLatch.countDown();
            }
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
            succeeded = pSucceeded;
            stats = pStats;
            // The fields are set before countDown, so the scan thread sees them once await
            // returns.
            mLatch.countDown();
        }
    }

    public interface OnCacheListener {
        void onInit();

        void onItemAdded(FileEntry item);

        void onDone();

        /**
         * With these defaults, a listener needs to implement only the three core callbacks.
         */
        default void onGroupUpdated(GroupItem item) {
        }

        default void onItemUpdated(FileEntry item) {
        }

        default void onCacheAdvancedUpdate(long size) {
        }
    }
}
