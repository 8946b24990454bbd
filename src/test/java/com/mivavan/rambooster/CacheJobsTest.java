/*
 * Robolectric tests drive the cache screens end to end: the summary that FragmentWrapper hosts for
 * id 9, the system-cache list in ClearCacheActivity and the external-cache folder list in
 * ClearCacheAdvancedActivity. Each test installs fake packages with cache sizes through the shadow
 * package manager and writes real files under the shadowed external storage. It then opens a
 * screen, waits for CacheMan's background scan or clean to finish, and checks both the views and
 * the sizes stored in Config. The reset, waitFor and write helpers come from OptimizeJobsTest.
 * setUp must run first so CacheMan's singleton is rebuilt on each test's application.
 */
package com.mivavan.rambooster;

import static com.mivavan.rambooster.OptimizeJobsTest.reset;
import static com.mivavan.rambooster.OptimizeJobsTest.waitFor;
import static com.mivavan.rambooster.OptimizeJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrolia.ramboosterpro.R;
import com.mivavan.rambooster.cache.CacheMan;
import com.mivavan.rambooster.cache.ClearCacheActivity;
import com.mivavan.rambooster.cache.ClearCacheAdvancedActivity;
import com.mivavan.rambooster.storage.GroupItem;
import com.mivavan.rambooster.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Issue 5: the cache summary and the system-cache and external-cache cleaners.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * The application Robolectric makes for the current test, replaced in setUp before each test
     * so that shadows, Config and CacheMan all use the same context.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // CacheMan keeps a static instance tied to the previous test's application; nulling it
        // makes CacheMan.get build a fresh one with no status or data left over.
        reset(CacheMan.class, "sInstance");
        app = RuntimeEnvironment.getApplication();
        // The external cleaner and the file writes need mounted storage and both storage
        // permissions; without them the cache folders would not be scanned or written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Registers the package three ways with the shadow package manager: as installed, with
     * PackageStats carrying the given cache size, and mapped from its uid. Lookups by package, by
     * stats and by uid then all find it, and a cacheSize of 0 gives an installed app with no
     * system cache.
     */
    private void addApp(String pkg, int uid, long cacheSize) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        PackageStats stats = new PackageStats(pkg);
        stats.cacheSize = cacheSize;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addPackage(info, stats);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
    }

    /**
     * Formats with the same platform formatter the screens use, so the expected text matches the
     * locale's units and rounding.
     */
    private String size(long bytes) {
        return Formatter.formatFileSize(app, bytes);
    }

    /** Presses OK in the confirm dialog the screen has just asked to show. */
    private void confirm(FragmentActivity activity, String tag) {
        // The dialog is added by a fragment transaction posted to the main looper; idling commits
        // it so findFragmentByTag can see it, and the assertion message names the missing tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        dialog.getView().findViewById(R.id.ok).performClick();
    }

    private ClearCacheActivity openSystemCache() throws Exception {
        // setup takes the activity to resumed, which starts CacheMan's scan; waiting for
        // STATUS_DONE means the list and totals are final before the test reads them.
        final ClearCacheActivity activity = Robolectric.buildActivity(ClearCacheActivity.class).setup().get();
        waitFor(() -> CacheMan.get(app).getStatus() == CacheMan.STATUS_DONE);
        return activity;
    }

    @Test
    public void summaryShowsTheSizesAndCleansBoth() throws Exception {
        // Stored sizes the summary shows without scanning: 3000 bytes for system cache and 7000
        // for external cache.
        Config.get(app).setCacheSystem(3000);
        Config.get(app).setCacheAdvanced(7000);
        // A 300-byte file in the external cache folder of com.test.a, which is installed below
        // with no system cache, gives clean-all something on disk to delete.
        File cache = write(new File(Environment.getExternalStorageDirectory(), "Android/data/com.test.a/cache/f"), 300);
        addApp("com.test.a", 10001, 0);
        // Both cleaners are ticked so the clean-all confirm acts on system and external cache
        // together.
        Config.get(app).setLastCheckClearSystemCache(true);
        Config.get(app).setLastCheckClearExternalCache(true);

        // Extra f=9 makes FragmentWrapper host the cache summary.
        ActivityController<FragmentWrapper> controller = Robolectric.buildActivity(FragmentWrapper.class,
                new Intent(app, FragmentWrapper.class).putExtra("f", 9)).setup();
        FragmentWrapper activity = controller.get();
        assertEquals(size(3000), ((TextView) activity.findViewById(R.id.cache_system_size)).getText().toString());
        assertEquals(size(7000), ((TextView) activity.findViewById(R.id.cache_external_size)).getText().toString());

        // Tapping the external row opens the advanced cleaner instead of cleaning anything.
        activity.findViewById(R.id.cache_external_layout).performClick();
        assertEquals(ClearCacheAdvancedActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.cache_clean_all).performClick();
        confirm(activity, "DialogConfirmClearCacheFragment");
        // The clean runs off the main thread, so the test polls for the file to disappear and for
        // the system label to read size(0) before checking that Config holds 0 for both sizes.
        waitFor(() -> !cache.exists());
        waitFor(() -> size(0).equals(((TextView) activity.findViewById(R.id.cache_system_size)).getText().toString()));
        assertEquals(0, Config.get(app).getSystemCacheSize());
        assertEquals(0, Config.get(app).getAdvancedCacheSize());

        // rotated while asking: the dialog comes back without its callback and closes
        activity.findViewById(R.id.cache_clean_all).performClick();
        // Idling before recreate commits the dialog so it is saved with the fragment state; idling
        // after recreate lets the restored dialog run its own dismissal.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("DialogConfirmClearCacheFragment"));
    }

    @Test
    public void systemCacheListsTheAppsAndClearsTheTickedOnes() throws Exception {
        // 4000 + 6000 bytes give the 10000 total asserted below, while com.test.none with 0 bytes
        // gets no row.
        addApp("com.test.a", 10001, 4000);
        addApp("com.test.b", 10002, 6000);
        addApp("com.test.none", 10003, 0);
        ClearCacheActivity activity = openSystemCache();
        ListView list = activity.findViewById(R.id.expandlv_cache_file);
        // the header row and the two apps with cache
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(10000, Config.get(app).getSystemCacheSize());
        assertEquals(size(10000), ((TextView) activity.findViewById(R.id.parallax)).getText().toString());

        // Clear-all asks for confirmation under the tag DialogClearCache; after OK the clean
        // empties CacheMan's data, sets Config to 0 and the header shows cache_empty.
        activity.findViewById(R.id.action_clear_all).performClick();
        confirm(activity, "DialogClearCache");
        waitFor(() -> CacheMan.get(app).getData().isEmpty());
        assertEquals(0, Config.get(app).getSystemCacheSize());
        assertEquals(app.getString(R.string.cache_empty), ((TextView) activity.findViewById(R.id.parallax)).getText().toString());
    }

    @Test
    public void systemCacheScreenClosesWhenThereIsNoCache() throws Exception {
        addApp("com.test.none", 10003, 0);
        ClearCacheActivity activity = openSystemCache();
        // With only a zero-cache app the scan finds nothing, so the screen finishes itself and
        // toasts no_cache.
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.no_cache), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appClearedElsewhereDropsOutOfTheList() throws Exception {
        addApp("com.test.a", 10001, 4000);
        addApp("com.test.b", 10002, 6000);
        ClearCacheActivity activity = openSystemCache();
        // ACTION_PACKAGE_DATA_CLEARED with com.test.a's uid stands for the system clearing that
        // app; once handled, only com.test.b's 6000 bytes remain in CacheMan and Config, and the
        // screen stays open because one app is left.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:com.test.a"))
                .putExtra(Intent.EXTRA_UID, 10001));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, CacheMan.get(app).getData().size());
        assertEquals(6000, CacheMan.get(app).getTotalSize());
        assertEquals(6000, Config.get(app).getSystemCacheSize());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void externalCacheListsTheFoldersAndDeletesTheTickedOnes() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // getParentFile returns the cache folder itself, so the existence checks below are on
        // folders: 1000 bytes in a and 3000 in b.
        File cacheA = write(new File(root, "Android/data/com.test.a/cache/a.tmp"), 1000).getParentFile();
        File cacheB = write(new File(root, "Android/data/com.test.b/cache/b.tmp"), 3000).getParentFile();
        // a folder of an app that is not installed is no app's cache
        write(new File(root, "Android/data/com.gone/cache/c.tmp"), 500);
        addApp("com.test.a", 10001, 0);
        addApp("com.test.b", 10002, 0);

        final ClearCacheAdvancedActivity activity = Robolectric.buildActivity(ClearCacheAdvancedActivity.class).setup().get();
        // The screen shows a progress view while scanning; once it is GONE the adapter holds its
        // groups.
        waitFor(() -> activity.findViewById(R.id.progress_loadding).getVisibility() == View.GONE);
        ExpandableListView list = activity.findViewById(R.id.expandlv_cache_file);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Two groups totalling 1000 + 3000 = 4000 bytes; the 500 bytes under com.gone are not
        // counted.
        assertEquals(2, adapter.getGroupCount());
        assertEquals(size(4000), ((TextView) activity.findViewById(R.id.parallax)).getText().toString());
        assertEquals(4000, Config.get(app).getAdvancedCacheSize());

        // groups are sorted by size: b first; tick a
        int a = ((GroupItem) adapter.getGroup(0)).name.equals("com.test.a") ? 0 : 1;
        activity.onGroupClick(list, null, a, 0);
        activity.findViewById(R.id.action_clear_all).performClick();
        confirm(activity, "DialogClearCache");
        // Deletion is asynchronous: wait for a's folder to go, then idle so the list and header
        // refresh on the main thread, leaving b's group and its 3000 bytes.
        waitFor(() -> !cacheA.exists());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(cacheB.exists());
        assertEquals(1, adapter.getGroupCount());
        assertEquals(size(3000), ((TextView) activity.findViewById(R.id.parallax)).getText().toString());
    }
}
