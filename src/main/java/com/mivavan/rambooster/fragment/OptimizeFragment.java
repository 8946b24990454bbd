/*
 * Builds a list of optimization entries for a booster screen by running scans in a fixed chain,
 * and lets the user open, review or run those entries. Building the view starts a cache scan. Its
 * onDone callback adds cache entries and starts APK loading, whose onApkLoaded callback adds an
 * APK entry and launches the background task. That task measures downloads, walks each reported
 * storage root for orphan and large files, and publishes one entry key per finding. Each published
 * key becomes an EventAction in the shared adapter, and the task's completion hides the progress
 * panel and may show the optimize button. The orphan and big file lists and their byte totals live
 * in fields, are saved to Config, and are replaced by results coming back from the detail screen.
 */
package com.mivavan.rambooster.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.ActivityMain;
import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.adapter.EventOptimizeAdapter;
import com.mivavan.rambooster.appman.AppManBeta;
import com.mivavan.rambooster.appman.UninstallTabActivity;
import com.mivavan.rambooster.cache.CacheMan;
import com.mivavan.rambooster.event.EventAction;
import com.mivavan.rambooster.model.ApkFileItem;
import com.mivavan.rambooster.storage.DetailFileStorageActivity;
import com.mivavan.rambooster.storage.FileEntry;
import com.mivavan.rambooster.storage.StorageInfo;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the listener for the cache scan, the APK loader, list item clicks and the optimize
 * button, so each callback below is one step of the chain that fills mListEventAction through
 * mAdapter.
 */
public class OptimizeFragment extends BaseFragment implements AdapterView.OnItemClickListener, CacheMan.OnCacheListener,
        AppManBeta.OnApkLoaderListener, View.OnClickListener {
    private Context mContext;
    private TextView detail_progress;
    private EventOptimizeAdapter mAdapter;
    /**
     * Backing list of mAdapter; scanDone reads it directly to decide whether any entry with a key
     * below 100 is present.
     */
    private ArrayList<EventAction> mListEventAction = new ArrayList<>();
    private CacheMan mCacheData = null;
    private View mLayoutProgress;
    /**
     * Set when an entry with key 101 is tapped on API 21+ without usage access; onResume checks it
     * to open the uninstall screen once access has been granted.
     */
    private boolean hasResult = false;
    private AppManBeta mAppMan;
    private View btOptimize;
    /**
     * Filled by the background scan and replaced by the detail screen's result; the optimize
     * action deletes every path in it when the key 14 entry is checked.
     */
    private ArrayList<FileEntry> mListFileOrphan = new ArrayList<>();
    private ArrayList<FileEntry> mListBigFile = new ArrayList<>();
    /**
     * Running byte totals of the two lists, summed as entries are added and recomputed from
     * scratch when the detail screen returns a list.
     */
    private long size_orphan_file = 0;
    private long size_big_file = 0;
    /**
     * Threshold for a large file: 10 * 1024 * 1024 = 10,485,760 bytes; scanFile counts a file only
     * when its length is strictly greater.
     */
    public static long MB10 = 10 * 1024 * 1024L;
    /**
     * True once scanDone has run, so onResume knows it may hide the progress panel rather than
     * leave it up during a scan.
     */
    private boolean scandone = false;
    private ListView mListView;
    private Config mConf;

    /**
     * Records a large file and adds its size to the running total that is later stored with
     * setSizeBigFile.
     */
    private void addBigFile(File file) {
        FileEntry entry = FileEntry.from(file);
        mListBigFile.add(entry);
        size_big_file += entry.size;

    }

    /**
     * Records an orphan candidate and grows size_orphan_file; called for loose files in
     * Android/data and for data folders with no installed package.
     */
    private void addOrphanItem(File file) {
        FileEntry entry = FileEntry.from(file);
        mListFileOrphan.add(entry);
        size_orphan_file += entry.size;
    }

    private void addTemporaryFile(File file) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are handled; request codes 1001 and 1003 match the ones onItemClick uses
        // for the orphan and big file detail screens, and any other code falls to the default
        // branch.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case 1001:
                ArrayList<FileEntry> listFiles = null;
                // Any exception while reading the extras is swallowed and leaves listFiles null,
                // which returns without touching the current list.
                try {
                    listFiles = data.getExtras().getParcelableArrayList(
                            "FILE_ENTRY_ARRAY");
                } catch (Throwable e1) {
                }
                if (listFiles == null)
                    return;
                // The returned list replaces the old one and the total is summed again, e.g.
                // entries of 3 MB and 2 MB give 5 MB; a total of zero removes the key 14 entry
                // from the adapter.
                mListFileOrphan.clear();
                mListFileOrphan.addAll(listFiles);
                size_orphan_file = 0;
                for (FileEntry fileEntry : mListFileOrphan) {
                    size_orphan_file += fileEntry.size;
                }
                mConf.setSizeOrphanFile(size_orphan_file);
                if (mConf.getSizeOrphanFile() <= 0) {
                    mAdapter.remove(new EventAction(14));
                }
                mAdapter.notifyDataSetChanged();
                break;
            case 1003:
                listFiles = null;
                try {
                    listFiles = data.getExtras().getParcelableArrayList(
                            "FILE_ENTRY_ARRAY");
                } catch (Throwable e2) {
                }
                if (listFiles == null)
                    return;
                // Same handling for the big file screen: an empty returned list makes the total 0
                // and removes the key 107 entry.
                mListBigFile.clear();
                mListBigFile.addAll(listFiles);
                size_big_file = 0;
                for (FileEntry fileEntry : mListBigFile) {
                    size_big_file += fileEntry.size;
                }
                mConf.setSizeBigFile(size_big_file);
                if (mConf.getSizeBigFile() <= 0) {
                    mAdapter.remove(new EventAction(107));
                }
                mAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    @Override
    public void onApkAdded(ApkFileItem item) {
    }

    @Override
    public void onApkChanged(ApkFileItem item) {
    }

    @Override
    public void onApkLoaded() {
        // Runs after loadApk started in onDone; the key 12 entry is added only when at least one
        // APK was found, and the background scan starts only here, once APK loading reports in.
        try {
            if (mAppMan.getApks().size() > 0) {
                mAdapter.add(new EventAction(12));
                mConf.setSizeApk(mAppMan.getBackupAppStorageSize());
            }
            new AyncEventAction().executeParalel();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onApkRemoved(ApkFileItem item) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onClick(View v) {
        // With no checked entries only a toast is shown; otherwise a confirmation dialog runs the
        // selected actions on a background task.
        if (v.getId() == R.id.btn_optimize) {
            if (mAdapter.getListcheck().isEmpty()) {
                Toast.makeText(mContext, R.string.no_item_seclted, Toast.LENGTH_SHORT).show();
            } else {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.clear)
                        .setMessage(R.string.optimize_mes)
                        .setPositiveButton(R.string.clear,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new AsyncTaskCompat<Void, Void, Void>() {

                                            private ProgressDialog progressDialog;

                                            protected Void doInBackground(Void... params) {
                                                try {
                                                    // Key 14 is handled here rather than by the entry:
                                                    // the stored orphan size is zeroed and each path in
                                                    // mListFileOrphan is deleted, while every other
                                                    // entry runs its own actionExcuteOptimize. Any
                                                    // exception ends the loop quietly.
                                                    for (EventAction item : mAdapter
                                                            .getListcheck()) {
                                                        if (item.key == 14) {
                                                            Config.get(mContext).setSizeOrphanFile(0);
                                                            for (FileEntry fileEntry : mListFileOrphan) {
                                                                StorageUtil.delete(fileEntry.path);
                                                            }
                                                        } else {
                                                            item.actionExcuteOptimize(mContext);
                                                        }
                                                    }
                                                } catch (Throwable e) {
                                                }
                                                return null;

                                            }

                                            @Override
                                            protected void onPostExecute(Void result) {
                                                // Runs on the UI thread after the work: each checked
                                                // entry is removed from the list, and for the cache
                                                // entries (keys 0 and 1) the main activity is told
                                                // to update its cache button with false.
                                                for (EventAction item : mAdapter
                                                        .getListcheck()) {
                                                    mAdapter.remove(item);
                                                    switch (item.key) {
                                                        case 1:
                                                        case 0:
                                                            try {
                                                                ((ActivityMain) getActivity())
                                                                        .updateCacheButton(false);
                                                            } catch (Throwable e) {
                                                            }
                                                            break;

                                                        default:
                                                            break;
                                                    }
                                                }
                                                try {
                                                    progressDialog.dismiss();
                                                } catch (Throwable e) {
                                                }
                                            }

                                            protected void onPreExecute() {
                                                // Not cancelable, so the user waits on this dialog
                                                // until onPostExecute dismisses it.
                                                progressDialog = new ProgressDialog(mContext);
                                                progressDialog.setCancelable(false);
                                                progressDialog
                                                        .setMessage(getString(R.string.optimizing));
                                                progressDialog.show();
                                            }
                                        }.executeParalel();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets all scan state each time the view is built, so a recreated view starts with empty
        // file lists, zero totals and scandone false.
        mConf = Config.get(mContext);
        View view = View.inflate(mContext, R.layout.fragment_optimize, null);
        btOptimize = view.findViewById(R.id.btn_optimize);
        // Stays hidden until scanDone finds an entry with a key below 100.
        btOptimize.setVisibility(View.INVISIBLE);
        btOptimize.setOnClickListener(this);
        mListView = ((ListView) view.findViewById(R.id.listOptimize));
        mAdapter = new EventOptimizeAdapter(mContext, mListEventAction);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        initProgress(view);
        showProgressBar();
        mCacheData = CacheMan.get(mContext);
        mAppMan = AppManBeta.get(mContext);
        scandone = false;
        mListFileOrphan.clear();
        mListBigFile.clear();
        size_orphan_file = size_big_file = 0;
        // The listener must be set before scan(true) so that onDone is delivered here and the
        // chain continues.
        mCacheData.setListener(this);
        mCacheData.scan(true);
        // The progress line shows the key 0 entry's action text while the cache scan runs.
        updateProgress(new EventAction(0).getTextAction(mContext));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Calls scanDone so the flag is set and the views are updated even if the view goes away
        // mid scan; any exception is ignored.
        try {
            scanDone();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onDone() {
        // Entries for the two caches are added only when Config holds a positive size for each;
        // the fragment then registers for APK callbacks and starts loadApk, which leads to
        // onApkLoaded.
        showProgressBar();
        try {
            if (mConf.getSystemCacheSize() > 0) {
                mAdapter.add(new EventAction(0));
            }
            if (mConf.getAdvancedCacheSize() > 0) {
                mAdapter.add(new EventAction(1));
            }
            updateProgress(new EventAction(101).getTextAction(mContext));
            mAppMan.addApkLoadListener(this);
            mAppMan.loadApk(true, false);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onItemAdded(FileEntry entry) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Entries with keys 14 and 107 open DetailFileStorageActivity with their list and a mode
        // extra of 0 or 2, and the result comes back to onActivityResult under 1001 or 1003; every
        // other key runs its own actionExcute.
        EventAction item = mAdapter.getItem(position);
        int startActivityCode = 0;
        Intent intent;
        // For key 101 on API 21+, missing usage access sets hasResult; the entry still runs
        // actionExcute in the default branch below.
        if (item.key == 101) {
            if (RamBoosterApplication.API21) {
                if (!AppUtil.hasEnableAppwithUsage(mContext)) {
                    hasResult = true;
                }
            }
        }
        switch (item.key) {
            case 14:
                startActivityCode = 1001;
                intent = new Intent(mContext, DetailFileStorageActivity.class)
                        .putExtra(
                                "extra_show_list_file_entry",
                                0)
                        .putParcelableArrayListExtra(
                                "FILE_ENTRY_ARRAY",
                                mListFileOrphan);
                startActivityForResult(intent, startActivityCode);
                break;
            case 107:
                startActivityCode = 1003;
                intent = new Intent(mContext, DetailFileStorageActivity.class)
                        .putExtra(
                                "extra_show_list_file_entry",
                                2)
                        .putParcelableArrayListExtra(
                                "FILE_ENTRY_ARRAY",
                                mListBigFile);
                startActivityForResult(intent, startActivityCode);
                break;
            default:
                item.actionExcute(mContext);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Backup APK and downloads folder sizes are measured again on every resume, and entries 12
        // and 13 are dropped when their size is zero or less.
        mConf.setSizeApk(mAppMan.getBackupAppStorageSize());
        if (mConf.getSizeApk() <= 0) {
            mAdapter.remove(new EventAction(12));
        }
        mConf.setSizeDonwloadFile(StorageUtil.calculateSize(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
        if (mConf.getSizeDonwloadFile() <= 0) {
            mAdapter.remove(new EventAction(13));
        }
        // The progress panel is hidden here only once the scan has finished, so returning mid scan
        // keeps it visible.
        if (scandone)
            hideProgressBar();
        mAdapter.notifyDataSetChanged();
        // Usage access is checked again here; once it is granted the flag is cleared before the
        // uninstall screen opens with sort extra 7, so the screen opens once per request.
        if (hasResult) {
            if (AppUtil.hasEnableAppwithUsage(mContext)) {
                hasResult = false;
                mContext.startActivity(new Intent(mContext, UninstallTabActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("extra_sort", 7));
            }
        }
    }

    private void scanAndroidFolder(File file) {
        // Looks only at direct children of Android/data under the given root; loose files there
        // always count as orphans, and a null listing just returns.
        if (!file.isDirectory())
            return;
        File android = new File(file, "Android/data");
        if (!android.isDirectory())
            return;
        File[] list = android.listFiles();
        if (list == null)
            return;
        for (File file2 : list) {
            if (file2.isFile()) {
                addOrphanItem(file2);
            } else if (file2.isDirectory()) {
                // a data folder whose package is no longer installed
                String name = file2.getName();
                if (PackageUtil.getApplicationInfo(mContext, name) == null) {
                    addOrphanItem(file2);
                }
            }

        }
    }

    private void scanDone() {
        try {
            // The button is shown only if some entry has a key below 100, so a list holding only
            // keys of 100 and up keeps it hidden.
            scandone = true;
            hideProgressBar();
            btOptimize.setVisibility(View.INVISIBLE);
            for (EventAction item : mListEventAction) {
                if (item.key < 100) {
                    btOptimize.setVisibility(View.VISIBLE);
                    break;
                }

            }
        } catch (Throwable e) {
        }
    }

    private void scanExternalStorage(File file) {
        // Scans the top level of a storage root, skipping the Android folder that
        // scanAndroidFolder covers; loose files are checked against a throwaway FileEntry, folders
        // go through scanFolderLevel1.
        if (!file.isDirectory())
            return;

        File[] list = file.listFiles();
        if (list == null)
            return;
        for (File file2 : list) {
            if ("Android".equals(file2.getName()))
                continue;
            if (file2.isFile()) {
                scanFile(new FileEntry(), file2);
            } else {
                scanFolderLevel1(file2);
            }
        }
    }

    private void scanFile(FileEntry parent, File file) {
        // Zero-length files are skipped and add nothing to the parent. A file that passes the tmp
        // or log check goes to addTemporaryFile and is never counted as big, so a 20 MB .log is
        // not listed while a 20 MB .zip is; files with no extension are not classified, but every
        // non-empty file adds its length to parent.size.
        if (file.length() == 0)
            return;
        String ext = StorageUtil.getFileExtension(file);
        if (!TextUtils.isEmpty(ext)) {
            if ("tmp".startsWith(ext) || "log".equals(ext)) {
                addTemporaryFile(file);
            } else if (file.length() > MB10) {
                addBigFile(file);
            }
        }
        parent.size += file.length();
    }

    private void scanFolderLevel1(File file) {
        // Each top-level folder gets its own selectable FileEntry, whose size collects the lengths
        // of files found beneath it.
        FileEntry entry = new FileEntry();
        entry.name = file.getName();
        entry.path = file;
        entry.selectable = true;
        scanFolder(entry, file);
    }

    public void scanFolder(FileEntry parent, File file) {
        // Starts the depth counter at 0; a one-element array lets every recursive call share and
        // update the same counter.
        scanFolderInternal(parent, file, new int[] {
            0
        });
    }

    // level[0] tracks the current directory depth; recursion stops at 15 levels
    public void scanFolderInternal(FileEntry parent, File file, int[] level) {
        // The counter goes up before a folder's children are listed and down after, so it equals
        // the nesting depth, and a folder reached with the counter at 15 is not listed; input that
        // is not a directory is scanned as a single file.
        if (file.isDirectory()) {
            if (level[0] >= 15) {
                return;
            }
            level[0]++;
            File[] list = file.listFiles();
            if (list != null) {
                for (File file2 : list) {
                    if (file2.isFile()) {
                        scanFile(parent, file2);
                    } else {
                        scanFolderInternal(parent, file2, level);
                    }

                }
            }
            level[0]--;
        } else {
            scanFile(parent, file);
        }
    }

    public void scanOrphanFile(File file) {
        // Runs both passes over one storage root, orphan detection in Android/data and then the
        // size scan of everything else, both feeding the shared lists and totals.
        scanAndroidFolder(file);
        scanExternalStorage(file);
    }

    private void showProgressBar() {
        mLayoutProgress.setVisibility(View.VISIBLE);
    }

    private void initProgress(View v) {
        mLayoutProgress = v.findViewById(R.id.progress_layout);
        detail_progress = ((TextView) v.findViewById(R.id.progress_optimize_detail));
    }

    private void hideProgressBar() {
        mLayoutProgress.setVisibility(View.GONE);
    }

    public void updateProgress(final String des) {
        // also called from the scan's worker thread, so the text is set on the UI thread
        detail_progress.post(new Runnable() {
            @Override
            public void run() {
                detail_progress.setText(des);
            }
        });
    }

    /**
     * Background scan whose doInBackground publishes entry keys; onProgressUpdate turns each key
     * into an EventAction on the UI thread, so the adapter is changed only there.
     */
    class AyncEventAction extends AsyncTaskCompat<Void, Integer, Void> {
        private ArrayList<StorageInfo> storages;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mConf.setSizeDonwloadFile(StorageUtil.calculateSize(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
                // Key 13 is published only when the downloads folder has a positive size.
                if (mConf.getSizeDonwloadFile() > 0)
                    publishProgress(13);

                updateProgress(new EventAction(14).getTextAction(mContext));
                storages = StorageUtil.getStorageInformation(mContext);
                // First storage pass: each root is sized and scanned for orphan and big files, and
                // a failure on one root is ignored so the loop moves on to the next.
                for (StorageInfo storageInfo : storages) {
                    try {
                        storageInfo.setSize(StorageUtil.getStorageSize(storageInfo.path));
                        scanOrphanFile(new File(storageInfo.path));
                    } catch (Throwable e) {
                    }
                }
                // Totals are saved once, after all roots are scanned; key 14 follows only for a
                // positive orphan total, while key 107 waits until after the fixed entries.
                mConf.setSizeOrphanFile(size_orphan_file);
                mConf.setSizeBigFile(size_big_file);
                if (mConf.getSizeOrphanFile() > 0) {
                    publishProgress(14);
                }
                // -1 goes through onProgressUpdate like any other key.
                publishProgress(-1);
                // The second pass reads the storages again and publishes 102 for each one whose
                // used percentage exceeds the configured threshold, e.g. total 1000 and avail 200
                // give 800*100/1001 = 79 by integer division; the +1 keeps a total of 0 from
                // dividing by zero.
                storages = StorageUtil.getStorageInformation(mContext);
                for (StorageInfo storageInfo : storages) {
                    try {
                        storageInfo.setSize(StorageUtil.getStorageSize(storageInfo.path));
                        if ((int) ((storageInfo.getSize().total - storageInfo.getSize().avail)
                                * 100 / (storageInfo.getSize().total + 1L)) > mConf
                                .getInternalStorageLowThreshold())
                            publishProgress(102);
                    } catch (Throwable e) {
                    }
                }
                // Keys 105, 101, 104 and 106 are published unconditionally, in this order.
                publishProgress(105);
                publishProgress(101);
                publishProgress(104);
                publishProgress(106);
                if (mConf.getSizeBigFile() > 0)
                    publishProgress(107);
                // Key 100 is added only when getRemainBattery reports below 90.
                if (BoostUtil.getRemainBattery(mContext) < 90) {
                    publishProgress(100);
                }
            } catch (Throwable e2) {
            }
            return null;
        }

        /**
         * Ends the chain by calling scanDone on the UI thread.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            scanDone();
        }

        protected void onPreExecute() {
            updateProgress(new EventAction(13).getTextAction(mContext));
            super.onPreExecute();
        }

        protected void onProgressUpdate(Integer... values) {
            try {
                // values[0] is the single key passed to publishProgress; the entry's text is shown
                // in the progress line and the entry is appended to the adapter.
                EventAction item = new EventAction(values[0]);
                updateProgress(item.getTextAction(mContext));
                mAdapter.add(item);
            } catch (Throwable e) {
            }
            super.onProgressUpdate(values);
        }
    }
}
