/*
 * Robolectric tests drive the privacy feature end to end on packages registered in the shadow
 * package manager. They cover a full scan and a per-package examine through ScanService, the
 * notifications these post, the dashboard, group tabs, app lists and per-app detail screens, and
 * the settings that gate alerts. The last tests cover the scores AppInfo computes with
 * PrivacyUtil. Each test starts from cleared app singletons, installs fake packages with
 * install(), and seeds earlier scan results with row(). It then reads back the database, Config or
 * the intents the screens start. Background work runs inline, so assertions can follow the
 * triggering call directly.
 */
package com.mivavan.rambooster.privacy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrolia.ramboosterpro.R;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.fragment.AppListFragment;
import com.mivavan.rambooster.privacy.fragment.PrivacyGroupFragment;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.model.PrivacyGroup;
import com.mivavan.rambooster.privacy.ui.AppDetailPermissionActivity;
import com.mivavan.rambooster.privacy.ui.AppListActivityByDangerousLevel;
import com.mivavan.rambooster.privacy.ui.AppListActivityByGroup;
import com.mivavan.rambooster.privacy.ui.AppListAllSortRiskScore;
import com.mivavan.rambooster.privacy.ui.MainPrivacyAdvisorActivity;
import com.mivavan.rambooster.privacy.util.PrivacyUtil;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.util.Config;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Issue 8: the privacy scan and realtime examine, the dashboard, the group tabs, the lists, the
 * per-app detail and the privacy settings, on packages installed through the shadow package
 * manager; then the scoring rules of PrivacyUtil.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyJobsTest {

    /**
     * Bit masks as stored in AppInfo.permIndex: the tests expect READ_PHONE_STATE at bit 2 and
     * INTERNET at bit 11, so both together give 4 + 2048 = 2052.
     */
    private static final int PHONE_STATE = 1 << 2;
    private static final int INTERNET = 1 << 11;

    /**
     * Gives every install() its own empty folder to use as sourceDir; JUnit deletes these folders
     * after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private PackageManager pm;

    @Before
    public void setUp() throws Exception {
        // singletons of the app keep the context of an earlier test
        clearStatic(DbHelper.class, "mDbHelper");
        clearStatic(PrivacyUtil.class, "instance");
        clearStatic(Config.class, "instance");
        clearStatic(DataHelper.class, "instance");
        // AsyncTasks started by the screens run at once on the calling thread, so lists and counts
        // are already filled when the test reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
    }

    /**
     * Nulls a private static field by reflection so that the next getInstance or get call builds a
     * fresh object; a wrong field name throws NoSuchFieldException and fails setUp instead of
     * leaving a stale instance.
     */
    private static void clearStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Registers a package whose requested permissions are exactly perms; with no perms given, the
     * varargs array is empty rather than null. The PackageInfo is returned so a test can add
     * activities or metadata and install it again.
     */
    private PackageInfo install(String pkg, String label, String... perms) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = 1;
        pi.versionName = "1.0";
        pi.requestedPermissions = perms;
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        // a folder, not an APK: the ad and API checks go through the package manager
        ai.sourceDir = tmp.newFolder().getPath();
        pi.applicationInfo = ai;
        shadowOf(pm).installPackage(pi);
        return pi;
    }

    /**
     * Writes a row straight into the privacy database, as an earlier scan would have left it, and
     * returns it; a row for a package that is not installed stands for an app removed since that
     * scan.
     */
    private AppInfo row(String pkg, int permIndex, int risk, int level, int trust) {
        AppInfo a = new AppInfo();
        a.pkg = pkg;
        a.permIndex = permIndex;
        a.riskscore = risk;
        a.dangerousLevel = level;
        a.trust = trust;
        DbHelper.getInstance(app).insertOrUpdateApp(a);
        return a;
    }

    /** Runs the intent ScanService was started with, as its worker thread does. */
    private void runStartedScanService() {
        // Building and creating the service gives it a context; onHandleIntent then runs on the
        // test thread, so database and notification writes are done when it returns.
        Intent started = nextScanIntent();
        ScanService service = Robolectric.buildService(ScanService.class, started).create().get();
        service.onHandleIntent(started);
    }

    /** The next start of ScanService, skipping services other screens started. */
    private Intent nextScanIntent() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
            // Fails the test, instead of looping on null, when the queue of started services runs
            // out before a ScanService start is found.
            assertNotNull(started);
        } while (started.getComponent() == null
                || !ScanService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    private Notification privacyNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing was posted under this id, which is the id every notification test here
        // expects the privacy alerts to use.
        return shadowOf(nm).getNotification(1000001);
    }

    private static void idle() {
        // Runs queued main-looper work, such as posted list updates, before views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        // Returns the first attached fragment of the requested type.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // The AssertionError fails the calling test and names the missing fragment type.
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void scanScoresInstalledPackagesIntoDb() throws Exception {
        // The third, non-android permission sets no bit, as the permIndex assertion shows: only
        // the phone state and internet bits are expected.
        install("com.example.spy", "Spy", "android.permission.READ_PHONE_STATE", "android.permission.INTERNET",
                "com.example.permission.OWN");
        install("com.example.cam", "Cam", "android.permission.CAMERA");
        // Cam already has a row with trust 1 and stale scores; the scan must rescore it but keep
        // the trust flag.
        row("com.example.cam", 0, 0, 1, 1);
        // A row for a package that is not installed; the scan is expected to delete it.
        row("com.example.gone", 0, 0, 0, 0);

        // Only queues a start of ScanService; runStartedScanService then performs the work.
        ScanService.startScanApp(app, true);
        runStartedScanService();

        DbHelper db = DbHelper.getInstance(app);
        AppInfo spy = db.getAppInfo("com.example.spy");
        assertEquals(PHONE_STATE | INTERNET, spy.permIndex);
        assertEquals(100 + 8 + 1, spy.riskscore);
        assertEquals(1, spy.dangerousLevel);
        AppInfo cam = db.getAppInfo("com.example.cam");
        // Camera alone is expected to score 10 and stay at level 0.
        assertEquals(10, cam.riskscore);
        assertEquals(0, cam.dangerousLevel);
        assertEquals(1, cam.trust);
        assertNull(db.getAppInfo("com.example.gone"));
        assertTrue(Config.get(app).getLastScanDate() > 0);
    }

    @Test
    public void realtimeExamineOfRiskyInstallPostsNotification() throws Exception {
        install("com.example.spy", "Spy", "android.permission.READ_PHONE_STATE", "android.permission.INTERNET");

        // the install broadcast to SchedulerReceiver (Robolectric drops the manifest filter's data
        // scheme, so the receiver is called directly) asks ScanService to examine the package
        new SchedulerReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.spy")));
        runStartedScanService();

        // Examining the new package stores it as dangerous and posts a notification whose tap
        // opens its detail page.
        assertEquals(1, DbHelper.getInstance(app).getAppInfo("com.example.spy").dangerousLevel);
        Notification n = privacyNotification();
        assertNotNull(n);
        // getSavedIntent returns the intent wrapped inside the notification's PendingIntent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppDetailPermissionActivity.class.getName(), open.getComponent().getClassName());
        ArrayList<AppInfo> list = open.getParcelableArrayListExtra(AppDetailPermissionActivity.LIST_APP_INFO);
        // The detail page gets a list plus a position, and the position must point at the newly
        // installed package.
        assertEquals("com.example.spy", list.get(open.getIntExtra(AppDetailPermissionActivity.POSITION_APP, -1)).pkg);
    }

    @Test
    public void updateWithMorePermissionsPostsCompareNotification() throws Exception {
        // The stored row knows only INTERNET, while the installed package also asks for phone
        // state, so the update gains a permission.
        row("com.example.spy", INTERNET, 8, 0, 0);
        install("com.example.spy", "Spy", "android.permission.READ_PHONE_STATE", "android.permission.INTERNET");

        ScanService.startExamineApp(app, "com.example.spy");
        runStartedScanService();

        Intent open = shadowOf(privacyNotification().contentIntent).getSavedIntent();
        // The notification intent carries cp set to true and, under pi, the mask from before the
        // update (2048 here), while the database already holds the new mask, 2052.
        assertTrue(open.getBooleanExtra("cp", false));
        assertEquals(INTERNET, open.getIntExtra("pi", -1));
        assertEquals(PHONE_STATE | INTERNET, DbHelper.getInstance(app).getAppInfo("com.example.spy").permIndex);
    }

    @Test
    public void settingsChangeWhatTheScanAlertsOn() throws Exception {
        // With f set to 4, FragmentWrapper shows the preference list whose rows are clicked below.
        FragmentWrapper screen = Robolectric.buildActivity(FragmentWrapper.class,
                new Intent(app, FragmentWrapper.class).putExtra("f", 4)).setup().get();
        ListView prefs = screen.findViewById(android.R.id.list);
        // rows: realtime scan, alert on risky install, alert on permission change
        prefs.performItemClick(null, 1, 1);
        prefs.performItemClick(null, 2, 2);
        // Each click flips one option; both alert options read false afterwards.
        assertFalse(Config.get(app).isAlertOnWarningAppInstalled());
        assertFalse(Config.get(app).isAlertOnPermissionChangeAppUpdate());

        // One new risky app and one update that gains phone state: both are cases that alerted in
        // the earlier tests.
        install("com.example.spy", "Spy", "android.permission.READ_PHONE_STATE", "android.permission.INTERNET");
        row("com.example.upd", INTERNET, 8, 0, 0);
        install("com.example.upd", "Upd", "android.permission.READ_PHONE_STATE", "android.permission.INTERNET");
        ScanService.startExamineApp(app, "com.example.spy");
        runStartedScanService();
        ScanService.startExamineApp(app, "com.example.upd");
        runStartedScanService();
        // With alerts off, examining still stores the app; only the notification is left out.
        assertNotNull(DbHelper.getInstance(app).getAppInfo("com.example.spy"));
        assertNull(privacyNotification());

        // Turning realtime scan off makes the examine store nothing, so the late package gets no
        // row.
        prefs.performItemClick(null, 0, 0);
        assertFalse(Config.get(app).isEnableRealtimeScan());
        install("com.example.late", "Late", "android.permission.CAMERA");
        ScanService.startExamineApp(app, "com.example.late");
        runStartedScanService();
        assertNull(DbHelper.getInstance(app).getAppInfo("com.example.late"));
    }

    @Test
    public void dashboardShowsCountsAndOpensListsAndRescan() throws Exception {
        install("com.example.spy", "Spy");
        install("com.example.cam", "Cam");
        install("com.example.mic", "Mic");
        // Spy is level 1 and untrusted, cam is level 0, and mic is level 1 but trusted. The
        // dashboard counts one warning (spy) and two normal (cam and mic), so trust moves an app
        // out of the warning count.
        row("com.example.spy", PHONE_STATE | INTERNET, 108, 1, 0);
        row("com.example.cam", 1 << 8, 10, 0, 0);
        row("com.example.mic", PHONE_STATE | INTERNET, 108, 1, 1);
        Config.get(app).setLastScanDate(System.currentTimeMillis());

        // With f set to 12, FragmentWrapper hosts the dashboard.
        FragmentWrapper screen = Robolectric.buildActivity(FragmentWrapper.class,
                new Intent(app, FragmentWrapper.class).putExtra("f", 12)).setup().get();
        idle();
        assertEquals("1", ((TextView) screen.findViewById(R.id.text_warning_count)).getText().toString());
        assertEquals("2", ((TextView) screen.findViewById(R.id.text_normal_count)).getText().toString());

        screen.findViewById(R.id.layout_warning_apps).performClick();
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppListActivityByDangerousLevel.class.getName(), list.getComponent().getClassName());
        // The warning tile opens the level list filtered to level 1.
        assertEquals(1, list.getIntExtra("EXTRA_DANGEROUS_LEVEL", -1));

        screen.findViewById(R.id.bt_all_apps).performClick();
        Intent all = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppListAllSortRiskScore.class.getName(), all.getComponent().getClassName());
        // All apps receives every stored row, three here, under the extra al.
        assertEquals(3, all.getParcelableArrayListExtra("al").size());

        screen.findViewById(R.id.bt_rescan).performClick();
        Intent scan = nextScanIntent();
        // Rescan goes through ScanService with force set to true.
        assertTrue(scan.getBooleanExtra("force", false));
    }

    @Test
    public void groupTabsListGroupsWithCountsAndOpenTheirApps() throws Exception {
        install("com.example.spy", "Spy");
        install("com.example.cam", "Cam");
        // Spy sets bits 2, 8 and 11 and cam only bit 8: three distinct bits give three groups, and
        // the shared bit-8 group holds both apps.
        row("com.example.spy", PHONE_STATE | INTERNET | (1 << 8), 118, 1, 0);
        row("com.example.cam", 1 << 8, 10, 0, 0);

        MainPrivacyAdvisorActivity tabs = Robolectric.buildActivity(MainPrivacyAdvisorActivity.class).setup().get();
        idle();
        PrivacyGroupFragment permissions = null;
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            // Only the tab whose category argument is 1 holds the permission groups used below.
            if (f.getArguments().getInt("EXTRA_CATEGORY_PRIVACY_GROUP") == 1) {
                permissions = (PrivacyGroupFragment) f;
            }
        }
        ListView groups = permissions.getView().findViewById(R.id.lv_listPermission);
        ListAdapter adapter = groups.getAdapter();
        String[] names = app.getResources().getStringArray(R.array.permission_name);
        assertEquals(3, adapter.getCount());
        PrivacyGroup camera = (PrivacyGroup) adapter.getItem(1);
        // Bit 8 of permIndex maps to entry 8 of the permission_name array, so group names follow
        // bit positions.
        assertEquals(names[8], camera.name);
        assertEquals(2, camera.appList.size());

        // Clicking position 1 starts the group list for result, passing the clicked position and
        // the tab's category.
        groups.performItemClick(null, 1, 1);
        Intent open = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(AppListActivityByGroup.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("EXTRA_CURRENT_ITEM", -1));
        assertEquals(1, open.getIntExtra("EXTRA_CATEGORY", -1));

        AppListActivityByGroup byGroup = Robolectric.buildActivity(AppListActivityByGroup.class, open).setup().get();
        idle();
        // The group page takes its title from the same names entry.
        assertEquals(names[8], byGroup.getTitle().toString());
    }

    @Test
    public void listsSortAsAskedAndLongPressOpensAppInfo() throws Exception {
        install("com.example.b", "Bravo");
        install("com.example.a", "Alpha");
        install("com.example.c", "Charlie");
        // Risk scores 10, 1 and 108 run in a different order from the labels, so the name sort and
        // the risk sort give different orders.
        row("com.example.b", 1 << 8, 10, 0, 0);
        row("com.example.a", 1 << 10, 1, 0, 0);
        row("com.example.c", PHONE_STATE | INTERNET, 108, 1, 1);
        Config.get(app).setLastScanDate(System.currentTimeMillis());

        ActivityController<AppListActivityByDangerousLevel> normalCtl = Robolectric.buildActivity(
                AppListActivityByDangerousLevel.class,
                new Intent(app, AppListActivityByDangerousLevel.class).putExtra("EXTRA_DANGEROUS_LEVEL", 0))
                .setup();
        AppListActivityByDangerousLevel normal = normalCtl.get();
        idle();
        assertEquals(app.getString(R.string.app_normal), normal.getTitle().toString());
        AppListFragment list = fragment(normal, AppListFragment.class);
        // The level-0 list holds all three rows, including c at level 1, because c is trusted.
        assertEquals(3, list.mAppInfos.size());
        // The menu sort reorders the same fragment's mAppInfos by label.
        shadowOf(normal).clickMenuItem(R.id.menu_sort_by_name);
        assertEquals("Alpha", list.mAppInfos.get(0).label);
        assertEquals("Bravo", list.mAppInfos.get(1).label);
        assertEquals("Charlie", list.mAppInfos.get(2).label);

        ListView lv = list.getView().findViewById(R.id.lv_AppListFragment);
        // Position 1 is the first app, Alpha, because position 0 holds a header; a long press
        // opens the system app details page for that package.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        Intent info = shadowOf(normal).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.a", info.getDataString());

        // The fragment's list is copied into an ArrayList so it can travel as a parcelable extra.
        ArrayList<AppInfo> al = new ArrayList<AppInfo>(list.mAppInfos);
        ActivityController<AppListAllSortRiskScore> allCtl = Robolectric.buildActivity(AppListAllSortRiskScore.class,
                new Intent(app, AppListAllSortRiskScore.class).putExtra("al", al).putExtra("name", "All")
                        .putExtra("desc", "by risk")).setup();
        AppListAllSortRiskScore all = allCtl.get();
        idle();
        AppListFragment byRisk = fragment(all, AppListFragment.class);
        // Descending risk: c at 108, b at 10, a at 1.
        assertEquals("com.example.c", byRisk.mAppInfos.get(0).pkg);
        assertEquals("com.example.b", byRisk.mAppInfos.get(1).pkg);
        assertEquals("com.example.a", byRisk.mAppInfos.get(2).pkg);
        ListView riskRows = byRisk.getView().findViewById(R.id.lv_AppListFragment);
        // Row 1 is the top app, c, and the risk list shows its score.
        View first = riskRows.getAdapter().getView(1, null, riskRows);
        TextView score = first.findViewById(R.id.text_risk_score);
        assertEquals(View.VISIBLE, score.getVisibility());
        assertEquals("108", score.getText().toString());

        // a rotation restores both lists with what their factories were given
        normalCtl.recreate();
        idle();
        assertEquals(3, fragment(normalCtl.get(), AppListFragment.class).mAppInfos.size());
        allCtl.recreate();
        idle();
        riskRows = fragment(allCtl.get(), AppListFragment.class).getView().findViewById(R.id.lv_AppListFragment);
        score = riskRows.getAdapter().getView(1, null, riskRows).findViewById(R.id.text_risk_score);
        assertEquals(View.VISIBLE, score.getVisibility());
        // The description passed under desc must also survive the recreate.
        TextView desc = allCtl.get().findViewById(R.id.text_desc_fragmentAppList);
        assertEquals("by risk", desc.getText().toString());
    }

    @Test
    public void detailShowsPermissionsTrustBoxWritesDbAndUninstalledAppLeavesList() throws Exception {
        install("com.example.spy", "Spy", "android.permission.READ_PHONE_STATE", "android.permission.INTERNET");
        // Registers labels for both permissions so the detail page can resolve them; each label is
        // the part after the last dot, such as INTERNET.
        for (String name : new String[] {"android.permission.READ_PHONE_STATE", "android.permission.INTERNET"}) {
            PermissionInfo p = new PermissionInfo();
            p.name = name;
            p.packageName = "android";
            p.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
            shadowOf(pm).addPermissionInfo(p);
        }
        row("com.example.spy", PHONE_STATE | INTERNET, 108, 1, 0);
        Config.get(app).setLastScanDate(System.currentTimeMillis());
        AppListActivityByDangerousLevel warning = Robolectric.buildActivity(AppListActivityByDangerousLevel.class,
                new Intent(app, AppListActivityByDangerousLevel.class).putExtra("EXTRA_DANGEROUS_LEVEL", 1))
                .setup().get();
        idle();
        AppListFragment list = fragment(warning, AppListFragment.class);
        ListView lv = list.getView().findViewById(R.id.lv_AppListFragment);
        // Position 1 is spy, the only level-1 row, after the list header.
        lv.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult open = shadowOf(warning).getNextStartedActivityForResult();
        assertEquals(AppDetailPermissionActivity.class.getName(), open.intent.getComponent().getClassName());

        ActivityController<AppDetailPermissionActivity> controller =
                Robolectric.buildActivity(AppDetailPermissionActivity.class, open.intent).setup();
        Activity detail = controller.get();
        idle();
        assertEquals("Spy", detail.getTitle().toString());
        TextView count = detail.findViewById(R.id.app_detail);
        // The count text uses the plural form for two permissions.
        assertEquals(app.getResources().getQuantityString(R.plurals.permisson_count, 2, 2), count.getText().toString());
        ListView rows = detail.findViewById(R.id.listViewPermissionAppDetailFragment);
        // list header, section header, then the two permissions
        assertEquals(4, rows.getAdapter().getCount());

        CheckBox trust = detail.findViewById(R.id.trust_app);
        assertFalse(trust.isChecked());
        // Checking trust writes trust 1 to the row and sets result code 1, which differs from
        // RESULT_OK (-1).
        trust.performClick();
        assertEquals(1, DbHelper.getInstance(app).getAppInfo("com.example.spy").trust);
        assertEquals(1, shadowOf(detail).getResultCode());

        // uninstalled while away from the page: the page closes and gives the app back to the list
        shadowOf(pm).deletePackage("com.example.spy");
        // The resume, after the package is gone, is what makes the page finish with RESULT_OK.
        controller.pause().resume();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Delivering the detail page's result back into the warning list drops the removed app
        // from mAppInfos.
        shadowOf(warning).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(0, list.mAppInfos.size());
    }

    @Test
    public void dangerousLevelFollowsInstallerAndPermissionGroups() throws Exception {
        install("com.example.store", "Store", "android.permission.READ_PHONE_STATE", "android.permission.INTERNET");
        // Both store apps name the store as installer. With only phone state and internet, store
        // stays at level 0. Storeall also asks for boot, fine location, SMS and contacts, and
        // reaches level 1.
        pm.setInstallerPackageName("com.example.store", "com.android.vending");
        install("com.example.storeall", "StoreAll", "android.permission.READ_PHONE_STATE",
                "android.permission.INTERNET", "android.permission.RECEIVE_BOOT_COMPLETED",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_SMS",
                "android.permission.READ_CONTACTS");
        pm.setInstallerPackageName("com.example.storeall", "com.android.vending");
        // Caller has no installer set and asks only for CALL_PHONE; it is expected at level 1 with
        // score 10.
        install("com.example.caller", "Caller", "android.permission.CALL_PHONE");
        install("com.example.none", "None");
        PrivacyUtil pu = PrivacyUtil.getInstance(app);

        assertEquals(0, AppInfo.createAppInfo(pm, "com.example.store", pu).dangerousLevel);
        assertEquals(1, AppInfo.createAppInfo(pm, "com.example.storeall", pu).dangerousLevel);
        AppInfo caller = AppInfo.createAppInfo(pm, "com.example.caller", pu);
        assertEquals(1, caller.dangerousLevel);
        assertEquals(10, caller.riskscore);
        AppInfo none = AppInfo.createAppInfo(pm, "com.example.none", pu);
        // A package with no permissions gets an empty mask and a zero score.
        assertEquals(0, none.permIndex);
        assertEquals(0, none.riskscore);

        // a user-trusted app is never dangerous
        caller.trust = 1;
        // Recalculating after setting trust keeps the trust and lowers the level to 0.
        caller.calculatePrivacyIndexes(pm, pu);
        assertEquals(0, caller.dangerousLevel);
    }

    @Test
    public void riskScoreAddsAdsAndApisAndDividesTrustedProducts() throws Exception {
        PackageInfo pi = install("com.android.fake", "Fake", "android.permission.READ_PHONE_STATE",
                "android.permission.INTERNET", "com.example.permission.OWN");
        // An activity under the ads SDK class name and a metadata key of the Facebook SDK; the
        // test expects adIndex1 to be 1 and bit 2 of apiIndex to be set.
        ActivityInfo ad = new ActivityInfo();
        ad.name = "com.google.android.gms.ads.AdActivity";
        ad.packageName = "com.android.fake";
        pi.activities = new ActivityInfo[] {ad};
        Bundle meta = new Bundle();
        meta.putString("com.facebook.sdk.ApplicationId", "12345");
        pi.applicationInfo.metaData = meta;
        // Installing the changed PackageInfo again replaces the first registration, so
        // createAppInfo sees the activity and the metadata.
        shadowOf(pm).installPackage(pi);
        PrivacyUtil pu = PrivacyUtil.getInstance(app);

        AppInfo fake = AppInfo.createAppInfo(pm, "com.android.fake", pu);
        assertEquals(1, fake.adIndex1);
        assertEquals(1 << 2, fake.apiIndex);
        // 100 + 8 + 1, then +5 for ads and +5 for an API, then a third for the trusted prefix
        assertEquals((109 + 5 + 5) / 3, fake.riskscore);
    }
}
