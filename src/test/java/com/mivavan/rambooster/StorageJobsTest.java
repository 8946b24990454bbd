/*
 * Robolectric tests for the storage features, each run against a mounted shadow external storage
 * with read and write permission. They cover the storage summary (FragmentWrapper "f" 10), the
 * StorageActivity analysis and its deletes, BrowserActivity, DetailFileStorageActivity and
 * ActivityJunkScanner. They also cover the DialogCleanFolder prompt that SchedulerReceiver starts
 * on PACKAGE_REMOVED, JunkReminderSettings ("f" 1), ActivityDetail and BoostService's reminder
 * scan. The last few tests call ProcessingString, FolderModel, PrefsUtil, Util and StorageUtil
 * directly. Each test writes its own files under root with write, or with sparse for large sizes.
 * It then drives the screen, pressing OK through confirm and using waitFor while background work
 * finishes.
 */
package com.mivavan.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrolia.ramboosterpro.R;
import com.mivavan.rambooster.junkscanner.ActivityDetail;
import com.mivavan.rambooster.junkscanner.ActivityJunkScanner;
import com.mivavan.rambooster.junkscanner.DialogCleanFolder;
import com.mivavan.rambooster.junkscanner.FolderEntry;
import com.mivavan.rambooster.junkscanner.FolderModel;
import com.mivavan.rambooster.junkscanner.PrefsUtil;
import com.mivavan.rambooster.junkscanner.ProcessingString;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.service.BoostService;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.settings.JunkReminderSettings;
import com.mivavan.rambooster.storage.BrowserActivity;
import com.mivavan.rambooster.storage.DetailFileStorageActivity;
import com.mivavan.rambooster.storage.FileEntry;
import com.mivavan.rambooster.storage.GroupItem;
import com.mivavan.rambooster.storage.StorageActivity;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.rambooster.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Issue 6: storage summary, storage analysis, file browser, file list, junk-folder scanner, the
 * prompt after an uninstall and the junk reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {
    private Application app;
    /**
     * The external storage root, where every test places its files.
     */
    private File root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow storage starts unmounted, so it is marked mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both storage permissions are granted so no screen stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Creates any missing parents and writes the given number of zero bytes. It returns the file
     * so callers can take its parents.
     */
    private static File write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        return file;
    }

    /** Runs the main looper while the worker threads finish. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 20 seconds: run the main looper's posted tasks, test the condition,
        // sleep 10 ms. A condition that never turns true ends in an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Registers the package with addPackage only, along with its PackageStats. The label is set
     * through nonLocalizedLabel so no resource lookup is needed. cacheSize is what the reminder
     * test sums.
     */
    private void installApp(String pkg, String label, long cacheSize) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(pkg);
        stats.cacheSize = cacheSize;
        shadowOf(app.getPackageManager()).addPackage(info, stats);
    }

    /** Presses OK in the confirm dialog the screen has just asked to show. */
    private void confirm(FragmentActivity activity, String tag) {
        // Idling first lets the pending fragment transaction that shows the dialog run, so
        // findFragmentByTag can see it. A missing dialog fails with the tag as the message.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        dialog.getView().findViewById(R.id.ok).performClick();
    }

    /** Ticks a row by clicking its own checkbox. */
    private void tick(ListView list, int position, int checkId) {
        // Builds a fresh row view through the adapter and clicks the checkbox with the given id,
        // so the adapter's own listener marks the row.
        list.getAdapter().getView(position, null, list).findViewById(checkId).performClick();
    }

    /**
     * setLength makes a file of the full length without writing any data. length() still reports
     * that size, so files of 110 MB cost next to nothing.
     */
    private static File sparse(File file, long length) throws Exception {
        file.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(length);
        raf.close();
        return file;
    }

    @Test
    public void summaryShowsEachVolumeAndLeadsToTheAnalysis() {
        // The arguments are block count, free blocks and available blocks. ShadowStatFs reports
        // 4096-byte blocks, which is why block is 4096 below.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 400);
        ShadowStatFs.registerStats(root, 2000, 500, 500);
        FragmentWrapper activity = Robolectric.buildActivity(FragmentWrapper.class,
                new Intent(app, FragmentWrapper.class).putExtra("f", 10)).setup().get();

        LinearLayout volumes = activity.findViewById(R.id.storage_volumes);
        // One entry for the data volume and one for external storage. The external entry is
        // second.
        assertEquals(2, volumes.getChildCount());
        View external = volumes.getChildAt(1);
        assertEquals(app.getString(R.string.external_storage),
                ((TextView) external.findViewById(R.id.name)).getText().toString());
        long block = 4096;
        // For the external volume, used is (2000 - 500) * 4096 = 6,144,000 bytes, total is 2000 *
        // 4096 and free is 500 * 4096, each formatted by Formatter.
        assertEquals(app.getString(R.string.storage_used_free, Formatter.formatFileSize(app, 1500 * block),
                Formatter.formatFileSize(app, 2000 * block), Formatter.formatFileSize(app, 500 * block)),
                ((TextView) external.findViewById(R.id.detail)).getText().toString());

        activity.findViewById(R.id.storage_analysis).performClick();
        assertEquals(StorageActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void analysisGroupsTheFilesAndDeletesTheTickedOnes() throws Exception {
        // One file for each group: a 100-byte .tmp, an 11 MB movie, a Backups folder holding 60 MB
        // and 50 MB zips, and the folder of a package that is not installed.
        File temp = write(new File(root, "Download/x.tmp"), 100);
        File big = sparse(new File(root, "Movies/big.mp4"), 11 * 1024 * 1024);
        File backups = sparse(new File(root, "Backups/one.zip"), 60 * 1024 * 1024).getParentFile();
        sparse(new File(backups, "two.zip"), 50 * 1024 * 1024);
        File orphan = write(new File(root, "Android/data/com.gone/files/a"), 50).getParentFile().getParentFile();

        final StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.progress_loadding).getVisibility() == View.GONE);
        ExpandableListView list = activity.findViewById(R.id.expandlv_storage);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The groups are listed in type order 0 to 4.
        assertEquals(5, adapter.getGroupCount());
        for (int i = 0; i < 5; i++)
            assertEquals(i, ((GroupItem) adapter.getGroup(i)).type);
        assertEquals(temp, ((FileEntry) adapter.getChild(0, 0)).path);
        assertEquals(orphan, ((FileEntry) adapter.getChild(1, 0)).path);
        // Group 2 holds the three files of at least 10 MB: big.mp4, one.zip and two.zip.
        assertEquals(3, adapter.getChildrenCount(2));
        assertEquals(backups, ((FileEntry) adapter.getChild(3, 0)).path);

        // The Backups folder goes with the temporary file, and its two files leave Big files.
        adapter.getChildView(0, 0, true, null, list).findViewById(R.id.check).performClick();
        adapter.getChildView(3, 0, true, null, list).findViewById(R.id.check).performClick();
        activity.findViewById(R.id.action_clear_all).performClick();
        confirm(activity, "DialogClearFile");
        // Deleting runs in the background. Waiting for both paths to vanish and then for the group
        // count ensures the adapter has been rebuilt.
        waitFor(() -> !temp.exists() && !backups.exists());
        // Two groups drop out, leaving three, with Big files (type 2) now at index 1.
        waitFor(() -> adapter.getGroupCount() == 3);
        GroupItem bigFiles = (GroupItem) adapter.getGroup(1);
        assertEquals(2, bigFiles.type);
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals(big, ((FileEntry) adapter.getChild(1, 0)).path);
        // The group's size follows its remaining children, so it now equals big.length(), about 11
        // MB.
        assertEquals(big.length(), bigFiles.size);
        assertTrue(big.exists());
        assertTrue(orphan.exists());
    }

    @Test
    public void folderDialogBroughtBackAfterRotationClosesOnOk() throws Exception {
        // 110 MB is enough for Backups to be listed among the folders. The loop below finds the
        // folders group by its type 3.
        File backups = sparse(new File(root, "Backups/one.zip"), 110 * 1024 * 1024).getParentFile();
        ActivityController<StorageActivity> controller = Robolectric.buildActivity(StorageActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.progress_loadding).getVisibility() == View.GONE);
        ExpandableListView list = controller.get().findViewById(R.id.expandlv_storage);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int folders = 0;
        while (((GroupItem) adapter.getGroup(folders)).type != 3)
            folders++;
        adapter.getChildView(folders, 0, true, null, list).findViewById(R.id.check).performClick();
        controller.get().findViewById(R.id.action_clear_all).performClick();
        // Idling shows the confirm dialog before recreate simulates a rotation.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        // The dialog brought back with the new activity carries the tag "DialogClearAlbum". After
        // its OK press, the Backups folder still exists.
        confirm(controller.get(), "DialogClearAlbum");
        assertTrue(backups.exists());
    }

    @Test
    public void browserListsAFolderOpensSubFoldersAndDeletesAFile() throws Exception {
        File folder = new File(root, "Browse");
        File a = write(new File(folder, "a.txt"), 10);
        write(new File(folder, "b.txt"), 20);
        write(new File(folder, "sub/c.txt"), 30);

        // Mode 1 with a path lists that folder's files and sub-folders.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).putExtra("path", folder.getPath()).putExtra("mode", 1))
                .setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());

        // sorted by size: sub (30), b (20), a (10)
        list.performItemClick(null, 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        // Back inside a sub-folder returns to the parent listing and does not finish the activity.
        activity.onBackPressed();
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(activity.isFinishing());

        // Row 2 is a.txt, the smallest item, and the only one ticked.
        tick(list, 2, R.id.check);
        activity.findViewById(R.id.action_clear_all).performClick();
        confirm(activity, "DialogClearFile");
        assertFalse(a.exists());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void fileListDeletesTheTickedFileAndReturnsTheRest() throws Exception {
        File a = write(new File(root, "big/a.bin"), 300);
        File b = write(new File(root, "big/b.bin"), 200);
        ArrayList<FileEntry> entries = new ArrayList<>();
        entries.add(FileEntry.from(a));
        entries.add(FileEntry.from(b));

        // Mode 2 shows the entries passed in FILE_ENTRY_ARRAY.
        DetailFileStorageActivity activity = Robolectric.buildActivity(DetailFileStorageActivity.class,
                new Intent(app, DetailFileStorageActivity.class).putExtra("extra_show_list_file_entry", 2)
                        .putParcelableArrayListExtra("FILE_ENTRY_ARRAY", entries)).setup().get();
        ListView list = activity.findViewById(R.id.list);
        tick(list, 0, R.id.check);
        activity.findViewById(R.id.action_clear_all).performClick();
        confirm(activity, "DialogClearFile");
        // finish is called so the result the activity set can be read back through its shadow.
        activity.finish();

        assertFalse(a.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the entries that are left: only b, still with its 200-byte size.
        ArrayList<FileEntry> left = shadowOf(activity).getResultIntent().getExtras()
                .getParcelableArrayList("FILE_ENTRY_ARRAY");
        assertEquals(1, left.size());
        assertEquals(b, left.get(0).path);
        assertEquals(200, left.get(0).size);
    }

    @Test
    public void junkScannerListsFoldersWithTheirAppSortsAndDeletesTheTickedOnes() throws Exception {
        installApp("com.whatsapp", "WhatsApp", 0);
        File appFolder = write(new File(root, "WhatsApp/Media/m.jpg"), 500).getParentFile().getParentFile();
        File junk = write(new File(root, "oldjunk/j.dat"), 300).getParentFile();
        // DCIM/p.jpg is written as well, but the scan lists only two folders, so DCIM is not among
        // them.
        write(new File(root, "DCIM/p.jpg"), 700);

        final ActivityJunkScanner activity = Robolectric.buildActivity(ActivityJunkScanner.class,
                new Intent(app, ActivityJunkScanner.class).putExtra(ActivityJunkScanner.EXTRA_PATH, root.getPath()))
                .setup().get();
        final ListView list = activity.findViewById(R.id.junkscanner_listview);
        // The folder scan runs in the background, so the test waits until both rows have arrived.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // sorted by app: the app's folder first
        FolderEntry first = (FolderEntry) list.getAdapter().getItem(0);
        assertEquals("com.whatsapp", first.getPackageName());
        assertEquals(500, first.getSize());
        assertTrue(((FolderEntry) list.getAdapter().getItem(1)).isJunk());
        // The app folder is also saved under "js" plus the package name, which is how the
        // uninstall prompt can later find it.
        assertEquals(appFolder.getPath(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("jscom.whatsapp", ""));

        // A Z sort puts "oldjunk" before "WhatsApp", so it is not plain case-sensitive String
        // order, where 'W' comes before 'o'.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.junscanner_sortAz));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("oldjunk", ((FolderEntry) list.getAdapter().getItem(0)).getFolderName());

        // After the re-sort, row 0 is the junk folder, and only it is ticked for the clean.
        tick(list, 0, R.id.cbDelete);
        activity.findViewById(R.id.btnClean).performClick();
        confirm(activity, "DialogDeleteFolder");
        // The delete runs in the background. The test waits for the folder to vanish and the list
        // to shrink to one row.
        waitFor(() -> !junk.exists() && list.getAdapter().getCount() == 1);
        assertTrue(appFolder.exists());
    }

    @Test
    public void removedAppPromptsForItsFoldersAndDeletesThem() throws Exception {
        // the app was installed (its name saved at PACKAGE_ADDED) and left two folders
        PrefsUtil.saveAppInfo(app, "com.example.viber", "Viber");
        File one = write(new File(root, "Viber/media/a.jpg"), 400).getParentFile().getParentFile();
        File other = write(new File(root, "junkfolder/x"), 10).getParentFile();

        // The receiver reads the package name from the "package:" data of the removed intent and
        // starts the prompt for the folder saved for that app.
        new SchedulerReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.example.viber")));
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogCleanFolder.class.getName(), prompt.getComponent().getClassName());
        // Only the Viber folder is offered. junkfolder does not match the app.
        assertEquals(one.getPath(), prompt.getStringExtra("path"));

        DialogCleanFolder activity = Robolectric.buildActivity(DialogCleanFolder.class, prompt).setup().get();
        assertEquals(app.getString(R.string.junkscanner_txtInfo, "Viber"),
                ((TextView) activity.findViewById(R.id.junkscanner_txtInfo)).getText().toString());
        ListView list = activity.findViewById(R.id.junkscanner_lv_dialog);
        View row = list.getAdapter().getView(0, null, list);
        // The single row reports one picture, the a.jpg inside media.
        assertEquals(app.getResources().getQuantityString(R.plurals.junkscanner_pictures, 1, 1),
                ((TextView) row.findViewById(R.id.txtTypeOfFolder)).getText().toString());

        // OK deletes the offered folder, finishes the activity and clears the saved "js" entry to
        // an empty string.
        activity.findViewById(R.id.ok).performClick();
        assertFalse(one.exists());
        assertTrue(other.exists());
        assertTrue(activity.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("jscom.example.viber", ""));
    }

    @Test
    public void reminderSettingsCancelTheRemindersAndStartTheJunkScan() throws Exception {
        installApp("com.example.viber", "Viber", 0);
        File folder = write(new File(root, "Viber/a"), 10).getParentFile();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // One reminder alarm set up front gives the disable step below something to cancel.
        SchedulerReceiver.setAlarm(app, 60000, SchedulerReceiver.ACTION_JUNKREMINDER_1);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        FragmentWrapper activity = Robolectric.buildActivity(FragmentWrapper.class,
                new Intent(app, FragmentWrapper.class).putExtra("f", 1)).setup().get();
        JunkReminderSettings settings = null;
        // The settings fragment is picked out of the wrapper's fragments by type. If none is
        // found, settings stays null and the next line throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof JunkReminderSettings)
                settings = (JunkReminderSettings) f;
        Preference enabled = settings.findPreference(app.getString(R.string.key_reminder_enabled));
        // The listener is called directly with false, as a switch change would deliver it. That
        // must leave no scheduled alarm at all.
        enabled.getOnPreferenceChangeListener().onPreferenceChange(enabled, false);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        Preference scanner = settings.findPreference(app.getString(R.string.key_junk_scanner));
        // Turning the junk scanner on saves the matching folder under "js" and the label under
        // "appname", then schedules a BoostService scan.
        scanner.getOnPreferenceChangeListener().onPreferenceChange(scanner, true);
        assertEquals(folder.getPath(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("jscom.example.viber", ""));
        assertEquals("Viber", PreferenceManager.getDefaultSharedPreferences(app).getString("appnamecom.example.viber", ""));
        Intent scan = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(BoostService.class.getName(), scan.getComponent().getClassName());
        assertEquals("com.mivavan.rambooster.ACTION_SCAN_JUNK", scan.getAction());

        ListPreference threshold = (ListPreference) settings.findPreference(
                app.getString(R.string.key_reminder_internal_cache_threshold));
        threshold.setValue("50");
        // The summary shows the chosen value followed by " MB", so "50" becomes "50 MB".
        assertEquals(app.getString(R.string.occupies__storage, "50 MB"), threshold.getSummary().toString());
    }

    @Test
    public void detailListsTheLeftoverFoldersOfTheAppsBeingUninstalled() throws Exception {
        installApp("com.example.viber", "Viber", 0);
        File one = write(new File(root, "Viber/a"), 10).getParentFile();
        File two = write(new File(root, "ViberBackup/b"), 10).getParentFile();
        // Two folders saved for the same package become the two rows the detail screen lists.
        PrefsUtil.saveAppInfoToDefaultPreference("com.example.viber", one.getPath(), null, app);
        PrefsUtil.saveAppInfoToDefaultPreference("com.example.viber", two.getPath(), null, app);
        Bundle bundle = new Bundle();
        // The bundle key "0" and the "size" extra of 1 describe a list holding one app.
        bundle.putParcelable("0", new App(app.getPackageManager(),
                app.getPackageManager().getPackageInfo("com.example.viber", 0)));

        ActivityDetail activity = Robolectric.buildActivity(ActivityDetail.class,
                new Intent(app, ActivityDetail.class).putExtra("size", 1).putExtra("bundle", bundle)).setup().get();
        ListView list = activity.findViewById(R.id.junkscanner_listview);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second saved folder, and clicking it opens the browser on that path.
        list.performItemClick(null, 1, 1);
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(two.getPath(), browse.getStringExtra("path"));
    }

    private boolean reminderPosted() throws Exception {
        // SCAN_DEVICE is the action under which the service checks cache sizes against the
        // reminder threshold.
        final Intent intent = new Intent(app, BoostService.class).setAction("com.mivavan.rambooster.SCAN_DEVICE");
        final BoostService service = Robolectric.buildIntentService(BoostService.class, intent).create().get();
        // onHandleIntent is protected, so it is reached by reflection and called with the same
        // intent.
        final Method onHandleIntent = BoostService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // the cache sizes come back on the main looper, so the scan runs on a worker as in the app
        final Thread worker = new Thread(() -> {
            try {
                onHandleIntent.invoke(service, intent);
            } catch (Exception e) {
                // Exceptions from the reflective call are rethrown unchecked, which ends the
                // worker thread.
                throw new RuntimeException(e);
            }
        });
        worker.start();
        waitFor(() -> !worker.isAlive());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The scan has finished when the worker dies. Notification id 1000 is the reminder.
        return shadowOf(nm).getNotification(1000) != null;
    }

    @Test
    public void reminderNotifiesWhenTheCacheIsOverTheThresholdOnly() throws Exception {
        // default threshold 15 MB
        installApp("com.test.small", "Small", 10L * 1024 * 1024);
        // 10 MB of cache alone stays under the 15 MB threshold, so no reminder is posted.
        assertFalse(reminderPosted());
        installApp("com.test.big", "Big", 6L * 1024 * 1024);
        // With both apps installed the total is 10 + 6 = 16 MB, over 15 MB. Since 6 MB alone would
        // be under it, the threshold applies to the sum.
        assertTrue(reminderPosted());
    }

    @Test
    public void folderNamesMatchAppsOnlyByLabelAndPackageTogether() {
        // Each pair adds a label score and a package score, and the pair counts as a match at a
        // total of 150 or more.
        assertTrue(ProcessingString.compareTwoStringInSemantic("WhatsApp", "WhatsApp")
                + ProcessingString.comparePackageNameAndFolderName("whatsapp", "WhatsApp") >= 150);
        // the label alone is not enough
        assertTrue(ProcessingString.compareTwoStringInSemantic("Camera", "Camera")
                + ProcessingString.comparePackageNameAndFolderName("example.photo", "Camera") < 150);
        // The package score also matches when the folder name is one segment of a longer package,
        // as in org.telegram.messenger.
        assertTrue(ProcessingString.compareTwoStringInSemantic("Telegram", "Telegram")
                + ProcessingString.comparePackageNameAndFolderName("org.telegram.messenger", "Telegram") >= 150);
    }

    @Test
    public void folderReportCountsKnownFilesAndMediaMakesItImportant() throws Exception {
        File folder = new File(root, "report");
        // Sizes 10 + 20 + 30 + 40 give 100. The sub-folder file and the unknown .xyz both count
        // toward folderSize.
        write(new File(folder, "a.JPG"), 10);
        write(new File(folder, "sub/b.png"), 20);
        write(new File(folder, "c.pdf"), 30);
        write(new File(folder, "d.xyz"), 40);
        FolderModel model = new FolderModel();
        model.calculateFolder(folder, app);
        assertEquals(100, model.folderSize);
        assertTrue(model.isImportantFolder());
        // Pictures count 2 because upper-case .JPG counts and sub-folders are scanned. .pdf counts
        // as a document, and .xyz is left out of the report.
        assertEquals(app.getResources().getQuantityString(R.plurals.junkscanner_pictures, 2, 2) + ", "
                + app.getResources().getQuantityString(R.plurals.junkscanner_documents, 1, 1),
                model.getReportTypeOfFile(app));

        FolderModel other = new FolderModel();
        // A single file of an unknown type is neither important nor reported, so the report is an
        // empty string.
        other.calculateFolder(new File(folder, "d.xyz"), app);
        assertFalse(other.isImportantFolder());
        assertEquals("", other.getReportTypeOfFile(app));
    }

    @Test
    public void savedFoldersAreJoinedOnceEach() {
        PrefsUtil.saveAppInfoToDefaultPreference("com.a", "/x/A", null, app);
        PrefsUtil.saveAppInfoToDefaultPreference("com.a", "/y/A", null, app);
        PrefsUtil.saveAppInfoToDefaultPreference("com.a", "/x/A", null, app);
        // The third save repeats /x/A and is skipped. Paths keep their first-save order, joined by
        // "@@" under "js" plus the package.
        assertEquals("/x/A@@/y/A", PreferenceManager.getDefaultSharedPreferences(app).getString("jscom.a", ""));
    }

    @Test
    public void openingAFileWithoutExtensionStartsAViewer() {
        FileEntry entry = new FileEntry();
        // The path does not need to exist. Without an extension there is no type to look up, yet a
        // viewer is still started on the file's Uri.
        entry.path = new File("/storage/notes/README");
        Util.openFile(entry, app);
        assertEquals(Uri.fromFile(entry.path), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void storageUtilSizesDeletesTreesAndKeepsExtensionCase() throws Exception {
        File folder = new File(root, "tree");
        write(new File(folder, "a/b/c.MOV"), 5);
        write(new File(folder, "d"), 7);
        // 5 + 7 = 12 bytes, summed through the nested folders.
        assertEquals(12, StorageUtil.calculateSize(folder));
        assertEquals("MOV", StorageUtil.getFileExtension(new File(folder, "a/b/c.MOV")));
        assertEquals("", StorageUtil.getFileExtension(new File(folder, "d")));
        // Delete removes the whole tree and returns true. A second call on the missing folder
        // returns false.
        assertTrue(StorageUtil.delete(folder));
        assertFalse(folder.exists());
        assertFalse(StorageUtil.delete(folder));
    }
}
