/*
 * Robolectric tests cover the app's start and its main screens. They check the seeding done by
 * Application.onCreate, ActivityMain's RAM figures, buttons, drawer and first-run work, the
 * fragment FragmentWrapper hosts for each id, and PremiumActivity's purchase result. startFresh
 * must run before each test: it nulls the app's static singletons, fakes the app's own foreground
 * process and calls onCreate again on the new application. Navigation checks read the intents the
 * shadow application records for startActivity. Asynchronous work is awaited by idling the main
 * looper, with short sleeps where a background thread is involved.
 */
package com.mivavan.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.Menu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.vending.billing.BillingHelper;
import com.belrolia.db.DbAction;
import com.belrolia.ramboosterpro.R;
import com.mivavan.about.About;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.appman.AppManagerFragment;
import com.mivavan.rambooster.cache.CacheInfoFragment;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.fragment.OptimizeFragment;
import com.mivavan.rambooster.model.ActionBoostNow;
import com.mivavan.rambooster.model.ActionRunningApp;
import com.mivavan.rambooster.privacy.service.ScanService;
import com.mivavan.rambooster.privacy.ui.PrivacyScannerFragment;
import com.mivavan.rambooster.storage.StorageInfoFragment;
import com.mivavan.rambooster.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Issue 2: the application start, the main screen with its drawer and buttons, the screens
 * FragmentWrapper hosts and the premium screen without a store.
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	private Application app;

	/**
	 * The app keeps process-wide singletons; Robolectric gives every test a new application, so
	 * the ones made for an earlier test are dropped and the start runs again on this one.
	 */
	@Before
	public void startFresh() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each name is the static field holding that class's singleton; nulling it makes the next
		// get build one on this test's application instead of a stale one.
		clear(Config.class, "instance");
		clear(DbAction.class, "Instance");
		clear(DataHelper.class, "instance");
		clear(NotificationUtilLib.class, "mInstance");
		// As on a device, the app's own process is running.
		ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), Process.myPid(), new String[] { app.getPackageName() });
		self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// Only this one process is reported as running, so code that lists running processes finds
		// the app itself as on a device.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(self));
		// Runs the application's start on the fresh singletons; a test can call it again to
		// imitate a later start.
		app.onCreate();
	}

	/**
	 * Sets a static field to null by reflection; getDeclaredField throws if the name does not
	 * exist, which fails the test during setup.
	 */
	private static void clear(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Collects the int in column 0 of every action row stored under folder 2 and closes the
	 * cursor, so tests can see what the start seeded.
	 */
	private List<Integer> folder2Actions() {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = DbAction.getInstance(app).getAllCursorrActionByFolderId(2);
		while (cursor.moveToNext()) {
			ids.add(cursor.getInt(0));
		}
		cursor.close();
		return ids;
	}

	@Test
	public void appStartSeedsTheNotificationTogglesOnceAndPostsTheBarPerConfig() throws Exception {
		// After startFresh, folder 2 holds the boost-now and running-app actions and the
		// notification with id 101010101 is posted.
		List<Integer> ids = folder2Actions();
		assertTrue(ids.contains(new ActionBoostNow().getIdAction()));
		assertTrue(ids.contains(new ActionRunningApp().getIdAction()));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(101010101));

		// A later start with the bar turned off: nothing is seeded twice and the bar goes away.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationBar", false).commit();
		app.onCreate();
		// The same count after a second onCreate shows the seeding added no rows again.
		assertEquals(ids.size(), folder2Actions().size());
		assertNull(shadowOf(nm).getNotification(101010101));
	}

	private ActivityController<ActivityMain> startMain() {
		// setup creates, starts and resumes the activity; idling then runs what it posted during
		// those steps.
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void mainScreenShowsTheRamFiguresOfTheMemoryInfo() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 2048 MB total is shown as 2.00GB, and 512 MB gives the 0.50GB asserted for ram_used.
		info.totalMem = 2048L * 1024 * 1024;
		info.availMem = 512L * 1024 * 1024;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setMemoryInfo(info);

		ActivityMain main = startMain().get();

		String total = ((TextView) main.findViewById(R.id.total_ram)).getText().toString();
		String used = ((TextView) main.findViewById(R.id.ram_used)).getText().toString();
		assertTrue(total, total.startsWith(app.getString(R.string.information_memoryTotal)));
		assertTrue(total, total.contains("2.00GB"));
		assertEquals("0.50GB", used);
		// This is the pro build: the store and upgrade entries stay hidden.
		Menu menu = shadowOf(main).getOptionsMenu();
		assertFalse(menu.findItem(R.id.menu_store).isVisible());
		assertFalse(menu.findItem(R.id.menu_upgrade_pro).isVisible());
	}

	@Test
	public void mainScreenFirstStartSeedsTheWhitelistCountsTheCacheAndStartsTheScans() throws Exception {
		// An installed package with 5 MB of cache, so the main screen's cache button has a nonzero
		// figure to show.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.cached";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		other.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(other.packageName);
		stats.cacheSize = 5L * 1024 * 1024;
		shadowOf(app.getPackageManager()).addPackage(other, stats);

		ActivityMain main = startMain().get();
		// Advancing the main looper by a simulated second lets posts delayed after the first start
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// The first start puts the android package into the whitelist and clears the first-run
		// flag.
		assertTrue(DataHelper.getInstance(app).CheckData("android"));
		assertFalse(Config.get(app).isFirstRun());
		boolean scanStarted = false;
		// Drains every started service, since others may be started too, and flags any whose
		// explicit component is ScanService.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			scanStarted |= service.getComponent() != null
					&& ScanService.class.getName().equals(service.getComponent().getClassName());
		}
		assertTrue(scanStarted);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		boolean junkAlarm = false;
		// Looks for any scheduled alarm whose PendingIntent carries the junk-scan action.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			junkAlarm |= "com.mivavan.rambooster.ACTION_SCAN_JUNK".equals(
					shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		assertTrue(junkAlarm);

		String cache = app.getString(R.string.cache_, Formatter.formatFileSize(app, stats.cacheSize));
		TextView cacheButton = main.findViewById(R.id.btCleanCache);
		// The cache figure is computed off the main thread; up to 100 rounds of a 20 ms sleep and
		// an idle, about 2 seconds, give it time before the final assertion.
		for (int i = 0; i < 100 && !cache.equals(cacheButton.getText().toString()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(cache, cacheButton.getText().toString());
	}

	/**
	 * Clicks the view, runs what the click posts, and returns the next activity the app started,
	 * or null if it started none.
	 */
	private Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Drawer entries act once the drawer has closed. */
	private Intent clickInDrawer(ActivityMain main, int id) {
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		// Opening and closing without animation makes the close take effect at once; the idle
		// afterwards runs what the close triggers.
		drawer.openDrawer(Gravity.START, false);
		main.findViewById(id).performClick();
		drawer.closeDrawer(Gravity.START, false);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Checks the intent targets FragmentWrapper with the given f; the default of -1 makes a
	 * missing extra fail.
	 */
	private static void assertWrapper(int f, Intent intent) {
		assertEquals(FragmentWrapper.class.getName(), intent.getComponent().getClassName());
		assertEquals(f, intent.getIntExtra("f", -1));
	}

	@Test
	public void eachMainScreenButtonAndDrawerEntryOpensItsTarget() {
		// Read access is granted so the junk-file button goes straight to its screen instead of
		// asking.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityMain main = startMain().get();
		// Drops the activities started during the start, so each click returns only what that tap
		// opened.
		shadowOf(app).clearNextStartedActivities();

		// Each button opens FragmentWrapper with one of ids 9 to 13, which
		// fragmentWrapperHostsTheScreenOfEachId matches to their fragments.
		assertWrapper(9, click(main, R.id.btCleanCache));
		assertWrapper(10, click(main, R.id.btJunkFile));
		assertWrapper(11, click(main, R.id.btAppManager));
		assertWrapper(12, click(main, R.id.btRunningApps));
		assertWrapper(13, click(main, R.id.optimize_now));
		// The progress ring opens RunningAppActivity directly, with src set to Main.
		Intent running = click(main, R.id.progressBarTwo);
		assertEquals(RunningAppActivity.class.getName(), running.getComponent().getClassName());
		assertEquals("Main", running.getStringExtra("src"));

		assertWrapper(3, clickInDrawer(main, R.id.action_setting));
		assertWrapper(13, clickInDrawer(main, R.id.action_optimize));
		assertEquals(About.class.getName(), clickInDrawer(main, R.id.action_about_us).getComponent().getClassName());
		// The support entry starts an intent whose data string is the support_url resource.
		assertEquals(app.getString(R.string.support_url), clickInDrawer(main, R.id.action_support).getDataString());
	}

	@Test
	public void storageButtonAsksForStorageAccessFirst() {
		ActivityMain main = startMain().get();
		shadowOf(app).clearNextStartedActivities();

		// Without storage permission the tap starts the system permission request, and the request
		// code recorded is 16.
		Intent asked = click(main, R.id.btJunkFile);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
		assertEquals(16, shadowOf(main).getLastRequestedPermission().requestCode);
	}

	/** The screens the main screen's buttons open through FragmentWrapper (settings have theirs). */
	@Test
	public void fragmentWrapperHostsTheScreenOfEachId() {
		Class<?>[] screens = { CacheInfoFragment.class, StorageInfoFragment.class,
				AppManagerFragment.class, PrivacyScannerFragment.class, OptimizeFragment.class };
		for (int i = 0; i < screens.length; i++) {
			// f runs from 9 to 13 and is paired index by index with the screens array;
			// R.id.content holds the hosted fragment.
			int f = 9 + i;
			Intent intent = new Intent(app, FragmentWrapper.class).putExtra("f", f);
			FragmentActivity wrapper = Robolectric.buildActivity(FragmentWrapper.class, intent).setup().get();
			Fragment hosted = wrapper.getSupportFragmentManager().findFragmentById(R.id.content);
			assertEquals("f=" + f, screens[i], hosted.getClass());
		}
	}

	@Test
	public void premiumScreenWithoutAStoreStaysUnpaidUntilAPurchaseComesBack() {
		ActivityController<PremiumActivity> controller = Robolectric.buildActivity(PremiumActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		PremiumActivity premium = controller.get();
		shadowOf(app).clearNextStartedActivities();

		// With no store present the tap starts nothing and the premium SKU stays unpaid.
		premium.findViewById(R.id.btn_go_pro).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(BillingHelper.isAwesome(app, PremiumActivity.PREMIUM_SKU));

		// The purchase result as the store returns it: premium is stored and the app restarts.
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium\"}");
		// The result is fed straight to onActivityResult with request code 9001 and RESULT_OK,
		// carrying productId premium in INAPP_PURCHASE_DATA.
		premium.onActivityResult(9001, Activity.RESULT_OK, data);
		assertTrue(BillingHelper.isAwesome(app, PremiumActivity.PREMIUM_SKU));
		assertEquals(ActivityMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
