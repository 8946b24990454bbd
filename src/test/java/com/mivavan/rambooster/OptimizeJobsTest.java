/*
 * Robolectric tests for the optimize screen, which FragmentWrapper opens when its "f" extra is 13.
 * setUp fills a shadow external storage with one case for each scan row: a Downloads file, a root
 * APK that the MediaIndex provider reports, an app with package cache stats and an external cache
 * file, and a data folder for a package that is not installed. openScanned waits for the scan,
 * then the tests read row keys, click rows or tick boxes. waitFor pumps the main looper so results
 * from worker threads arrive. MediaIndex.path is static, so setUp sets it again before every test.
 */
package com.mivavan.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;


import com.belrolia.ramboosterpro.R;
import com.mivavan.rambooster.adapter.EventOptimizeAdapter;
import com.mivavan.rambooster.appman.AppManBeta;
import com.mivavan.rambooster.cache.CacheMan;
import com.mivavan.rambooster.cache.ClearCacheActivity;
import com.mivavan.rambooster.event.EventAction;
import com.mivavan.rambooster.junkscanner.ActivityJunkScanner;
import com.mivavan.rambooster.storage.BrowserActivity;
import com.mivavan.rambooster.storage.DetailFileStorageActivity;
import com.mivavan.rambooster.storage.FileEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Issue 4: the Optimize screen (FragmentWrapper 13) scans, lists rows, hands each row's intent and
 * cleans the checked rows.
 */
@RunWith(RobolectricTestRunner.class)
public class OptimizeJobsTest {
    private Application app;
    /**
     * Files made in setUp and checked after a clean. downloads is the public Downloads folder,
     * which the Downloads row should empty.
     */
    private File downloads;
    private File apk;
    private File externalCache;
    private File orphan;

    @Before
    public void setUp() throws Exception {
        // Nulls the static singletons by reflection, so each test gets fresh instances made
        // against its own application and files, not ones left from an earlier test.
        reset(CacheMan.class, "sInstance");
        reset(AppManBeta.class, "instance");
        app = RuntimeEnvironment.getApplication();
        // The shadow storage starts unmounted. Marking it mounted lets the code under test use the
        // external directories created below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // 4096 zero bytes give the Downloads row something to list and later delete. This stays
        // well under the 10 MB large-file row (key 107).
        write(new File(downloads, "movie.bin"), 4096);
        // an APK at the storage root, known to the media index the app queries
        apk = write(new File(Environment.getExternalStorageDirectory(), "tool.apk"), 2048);
        final String apkPath = apk.getAbsolutePath();
        // Registers the provider under authority "media". Robolectric creates the instance, so the
        // path is handed over through a static field that query reads on each call.
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        MediaIndex.path = apkPath;
        // one app with system cache, registered with its package stats, and external cache
        externalCache = write(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.test.cached/cache/img.tmp"), 1024);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.test.cached";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        PackageStats stats = new PackageStats(info.packageName);
        // A nonzero cache size (5000 bytes) gives the system-cache row something to report.
        stats.cacheSize = 5000;
        shadowOf(app.getPackageManager()).installPackage(info);
        // installPackage makes the package known as installed. addPackage attaches the
        // PackageStats that carry the cache size.
        shadowOf(app.getPackageManager()).addPackage(info, stats);
        // the data folder of an app that is no longer installed
        orphan = write(new File(Environment.getExternalStorageDirectory(), "Android/data/com.gone/files/a"), 512)
                .getParentFile().getParentFile();
    }

    /**
     * Fake media index. Every query gets the same single row, id 1 with _data set to the static
     * path, whatever the uri, projection, selection or order. The write methods change nothing and
     * return null or 0.
     */
    public static class MediaIndex extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Column names follow the MediaStore _id and _data columns that a media query reads.
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "_data"});
            c.addRow(new Object[] {1L, path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Sets a private static field to null by reflection. A renamed field makes getDeclaredField
     * throw NoSuchFieldException and fails setUp.
     */
    static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Creates any missing parent folders and writes the given number of zero bytes. It returns the
     * file so callers can chain getParentFile.
     */
    static File write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        return file;
    }

    /** Runs the main looper while the worker threads finish. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 20 seconds. Each pass runs the tasks posted to the main looper, checks
        // the condition, then sleeps 10 ms so worker threads can progress. A condition that never
        // turns true ends in an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private FragmentWrapper openScanned() throws Exception {
        // setup() drives the activity through create, start and resume. Extra "f" 13 selects the
        // optimize screen.
        final FragmentWrapper activity = Robolectric.buildActivity(FragmentWrapper.class,
                new Intent(app, FragmentWrapper.class).putExtra("f", 13)).setup().get();
        // The progress layout turning GONE is taken as the sign that the scan has finished and the
        // adapter holds its rows.
        waitFor(() -> activity.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Returns each row's key in adapter order. Tests check membership, so the order does not
     * matter.
     */
    private static List<Integer> keys(EventOptimizeAdapter adapter) {
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            keys.add(adapter.getItem(i).key);
        return keys;
    }

    /**
     * Looks a row up through a new EventAction built from the key, so the result depends on how
     * the adapter matches actions. optimizeRow treats -1 as the row having left the list.
     */
    private static int position(EventOptimizeAdapter adapter, int key) {
        return adapter.getPosition(new EventAction(key));
    }

    @Test
    public void scanListsTheRowsForWhatIsOnThePhone() throws Exception {
        FragmentWrapper activity = openScanned();
        ListView list = activity.findViewById(R.id.listOptimize);
        List<Integer> keys = keys((EventOptimizeAdapter) list.getAdapter());
        // system and external cache, the APK, Downloads and the orphaned app folder are found
        assertTrue(keys.toString(), keys.containsAll(java.util.Arrays.asList(0, 1, 12, 13, 14)));
        // rows offered on every scan
        assertTrue(keys.toString(), keys.containsAll(java.util.Arrays.asList(105, 101, 104, 106)));
        // no file over 10 MB
        assertFalse(keys.contains(107));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_optimize).getVisibility());
    }

    @Test
    public void tappingARowStartsItsScreen() throws Exception {
        FragmentWrapper activity = openScanned();
        ListView list = activity.findViewById(R.id.listOptimize);
        EventOptimizeAdapter adapter = (EventOptimizeAdapter) list.getAdapter();

        // A null view and id 0 are enough for the list's click listener. getNextStartedActivity
        // pops the oldest recorded start, so each click is checked in turn.
        list.performItemClick(null, position(adapter, 0), 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ClearCacheActivity.class.getName(), intent.getComponent().getClassName());

        list.performItemClick(null, position(adapter, 13), 0);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        // The Downloads row opens the browser on the Downloads folder in mode 1.
        assertEquals(downloads.getPath(), intent.getStringExtra("path"));
        assertEquals(1, intent.getIntExtra("mode", -1));

        list.performItemClick(null, position(adapter, 14), 0);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailFileStorageActivity.class.getName(), intent.getComponent().getClassName());
        // The orphan row opens the file list in mode 0 with one entry, the com.gone folder found
        // by setUp.
        assertEquals(0, intent.getIntExtra("extra_show_list_file_entry", -1));
        ArrayList<FileEntry> files = intent.getParcelableArrayListExtra("FILE_ENTRY_ARRAY");
        assertEquals(1, files.size());
        assertEquals(orphan, files.get(0).path);

        list.performItemClick(null, position(adapter, 106), 0);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityJunkScanner.class.getName(), intent.getComponent().getClassName());
        // The junk scanner row starts its scan at the external storage root.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                intent.getStringExtra(ActivityJunkScanner.EXTRA_PATH));

        list.performItemClick(null, position(adapter, 105), 0);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RunningAppActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void optimizeCleansOnlyTheCheckedRows() throws Exception {
        // tick the Downloads row's box
        EventOptimizeAdapter adapter = optimizeRow(13);

        assertEquals(0, downloads.listFiles().length);
        assertTrue(apk.exists());
        assertTrue(externalCache.exists());
        // The orphan row is still listed because it was not ticked.
        assertTrue(position(adapter, 14) >= 0);
    }

    @Test
    public void optimizeDeletesTheOrphanedAppFolderButNoFileAtTheRoot() throws Exception {
        // The APK sits at the same storage root as Android/data, yet only the unticked APK
        // survives while the orphan folder is removed.
        optimizeRow(14);

        assertFalse(orphan.exists());
        assertTrue(apk.exists());
    }

    /** Ticks the row of the given event, optimizes, confirms and waits until the row is gone. */
    private EventOptimizeAdapter optimizeRow(int event) throws Exception {
        FragmentWrapper activity = openScanned();
        ListView list = activity.findViewById(R.id.listOptimize);
        final EventOptimizeAdapter adapter = (EventOptimizeAdapter) list.getAdapter();
        // getView builds a fresh row view, and clicking its checkbox runs the adapter's own
        // listener, as a user tap would.
        adapter.getView(position(adapter, event), null, list).findViewById(R.id.cb_select).performClick();

        activity.findViewById(R.id.btn_optimize).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The adapter is captured final for the lambda. The clean runs off the main thread, so the
        // test waits until the row is gone.
        waitFor(() -> position(adapter, event) == -1);
        return adapter;
    }
}
