/*
 * Finds apps whose cache folder under each storage volume's Android/data folder has content, and
 * groups the results per app. scan() starts ScanTask once, from STATUS_INIT. ScanTask sends each
 * found group through publishProgress to onProgressUpdate, which appends it to the shared groups
 * list and reports it to the listener. When mTaskKey is TASK_DELETE the scan ends there. Otherwise
 * ScanSizeTask sizes every entry, sorts groups, stores the total through Config and calls onDone.
 */
package com.mivavan.rambooster.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.mivavan.rambooster.storage.FileEntry;
import com.mivavan.rambooster.storage.GroupItem;
import com.mivavan.rambooster.storage.StorageInfo;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.util.AsyncTaskCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class CacheManAdvanced {
    private Context mContext;
    private long mTotalSize = 0;
    /**
     * TASK_DELETE makes the work stop after the folders are collected, without sizing them; any
     * other value also runs ScanSizeTask. The constructor always overwrites this default.
     */
    private int mTaskKey = TASK_LOAD_SIZE;

    /**
     * Compared only against mTaskKey in ScanTask.onPostExecute.
     */
    public static int TASK_LOAD_SIZE = 2;
    public static int TASK_DELETE = 1;

    /**
     * status moves from STATUS_INIT to STATUS_RUNNING in scan() and to STATUS_DONE when the work
     * ends. Nothing in this class sets it back, so an instance scans only once.
     */
    public static int STATUS_INIT = 0;
    public static int STATUS_RUNNING = 2;
    public static int STATUS_DONE = 3;

    public CacheManAdvanced(Context context, int taskKey) {
        mContext = context;
        mTaskKey = taskKey;
    }

    /**
     * Sums every sized entry in ScanSizeTask. It stays 0 when mTaskKey is TASK_DELETE.
     */
    public long getTotalSize() {
        return mTotalSize;
    }

    public void setTotalSize(long size) {
        mTotalSize = size;
    }

    /**
     * One list, filled by ScanTask, sized and sorted by ScanSizeTask. getData returns this live
     * list, not a copy.
     */
    private final ArrayList<GroupItem> groups = new ArrayList<>();

    private int status = STATUS_INIT;

    public ArrayList<GroupItem> getData() {
        return groups;
    }

    public int getStatus() {
        return status;
    }

    public void scan() {
        // A second call while running or after finishing does nothing.
        if (status != STATUS_INIT)
            return;

        status = STATUS_RUNNING;

        new ScanTask().executeParalel();
    }

    private OnCacheListener listener;

    public void setListener(OnCacheListener listener) {
        this.listener = listener;
        // A listener attached after the work has finished still receives onDone at once.
        if (listener != null && status == STATUS_DONE) {
            listener.onDone();
        }
    }

    class ScanTask extends AsyncTaskCompat<Void, GroupItem, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            final ArrayList<StorageInfo> infos = StorageUtil
                    .getStorageInformation(mContext);

            // Each storage path is checked for its own Android/data folder.
            for (StorageInfo info : infos) {
                File file = new File(info.path);
                scanAndroidFolder(file);

            }
            return null;
        }

        private void scanAndroidFolder(File directory) {
            if (!directory.isDirectory()) {
                return;
            }

            File dataDir = new File(directory, "Android/data");
            if (!dataDir.isDirectory()) {
                return;
            }

            // listFiles returns null when the folder cannot be read, and the volume is then
            // skipped.
            File[] dataFiles = dataDir.listFiles();
            if (dataFiles == null)
                return;

            for (File file : dataFiles) {
                // Only subfolders count, and each folder name is treated as a package name.
                if (!file.isFile() && file.isDirectory()) {
                    final String packageName = file.getName();

                    ApplicationInfo applicationInfo = PackageUtil.getApplicationInfo(mContext,
                            packageName);
                    // Folders for which PackageUtil finds no ApplicationInfo are skipped.
                    if (applicationInfo == null) {
                        continue;
                    }

                    // ignore self
                    if (packageName.equals(mContext.getPackageName())) {
                        continue;
                    }

                    addCacheItem(file, applicationInfo);
                }
            }
        }

        private void addCacheItem(File packageDir, ApplicationInfo app) {
            final FileEntry entry = FileEntry.fromAppNoSize(mContext, packageDir,
                    app);
            final GroupItem item = new GroupItem(entry);
            // Taken before this item is published, so it is -1 unless groups already holds an
            // equal GroupItem.
            int position = groups.indexOf(item);

            File cacheDir = new File(packageDir, "cache");
            if (!cacheDir.exists() || !cacheDir.isDirectory()) {
                return;
            }

            // The entry is repointed from the package folder to its cache folder, so its name
            // becomes "cache".
            entry.name = cacheDir.getName();
            entry.path = cacheDir;
            entry.selectable = true;
            entry.isFile = cacheDir.isFile();
            entry.selected = false;
            FileEntry entryChild = FileEntry.fromNoSize(cacheDir);
            entryChild.position_group = position;

            boolean shouldAdd = false;

            // only the first few entries are checked for non-empty content
            File[] files = cacheDir.listFiles();
            if (null == files) {
                shouldAdd = false;
            } else {
                // At most 10 listed children are examined. If a cache folder holds 15 empty files
                // and only the 12th one has data, the app is not added.
                final int MAX = 10;
                int len = files.length > MAX ? MAX : files.length;
                for (int i = 0; i < len; i++) {
                    // Any subfolder counts as content, without looking inside it.
                    if (files[i].isDirectory()) {
                        shouldAdd = true;
                        break;
                    }

                    if (files[i].isFile() && files[i].length() > 0) {
                        shouldAdd = true;
                        break;
                    }
                }
            }

            if (shouldAdd) {
                item.addItem(entryChild);
                publishProgress(item);
            }
        }

        @Override
        protected void onProgressUpdate(GroupItem... values) {
            // Each published group is appended to groups here and handed to the listener.
            GroupItem item = values[0];
            groups.add(item);
            if (listener != null && values != null && values.length > 0) {
                listener.onGroupUpdated(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The delete flow ends without sizing, so the total saved is whatever mTotalSize
            // holds.
            if (mTaskKey == TASK_DELETE) {
                status = STATUS_DONE;
                Config.get(mContext).setCacheAdvanced(mTotalSize);
                if (listener != null) {
                    listener.onDone();
                }
            } else {
                new ScanSizeTask().executeParalel();
            }
        }

    }

    class ScanSizeTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            for (GroupItem item : groups) {
                for (int i = 0; i < item.items.size(); i++) {
                    FileEntry entry = item.items.get(i);
                    // Each entry's size comes from StorageUtil.calculateSize and is added to both
                    // its group's size and the running total.
                    entry.size = StorageUtil.calculateSize(entry.path);

                    item.size += entry.size;
                    setTotalSize(getTotalSize() + entry.size);
                }
                // One update per sized group. The listener receives null rather than a group.
                publishProgress();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (listener != null) {
                listener.onGroupUpdated(null);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            status = STATUS_DONE;

            try {
                // Any failure while sorting is ignored, so the total is still saved and onDone
                // still fires.
                Collections.sort(groups);
            } catch (Throwable e) {
            }

            Config.get(mContext).setCacheAdvanced(mTotalSize);

            if (listener != null) {
                listener.onDone();
            }
        }
    }

    /**
     * onGroupUpdated receives a newly found group, or null after a group has been sized. onDone
     * comes at the end of the work, or from setListener once the work is done.
     */
    public interface OnCacheListener {
        public void onGroupUpdated(GroupItem item);

        public void onDone();
    }

}
