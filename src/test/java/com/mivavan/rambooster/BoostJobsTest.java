/*
 * Robolectric tests that drive the app's memory boosting through its receivers, home widgets,
 * activities and services, then check what was killed, toasted, broadcast, drawn, scheduled or
 * started. The nested KillShadow replaces ActivityManager so each kill is recorded in a static
 * list and adds to a shared MemoryInfo. setUp runs before every test: it empties cached
 * singletons, resets that shared state, installs four launchable packages, whitelists one of them
 * and sets six running processes with mixed importances. The tests then compare outcomes against
 * those fixed figures, such as 500 MB free of 2000 MB and 50 MB freed per kill.
 */
package com.mivavan.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrolia.db.DbAction;
import com.belrolia.ramboosterpro.R;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.runningapps.RunningAppFragment;
import com.mivavan.rambooster.runningapps.RunningAppFragmentCompat;
import com.mivavan.rambooster.service.BoostService;
import com.mivavan.rambooster.service.HintViewService;
import com.mivavan.rambooster.service.RamBoosterWidget;
import com.mivavan.rambooster.service.RamBoosterWidget_1x1;
import com.mivavan.rambooster.service.RamBoosterWidget_1x2;
import com.mivavan.rambooster.service.RamBoosterWidget_3x1;
import com.mivavan.rambooster.service.RamBoosterWidget_4x1;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.service.SmartBoostWidget;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Issues 3 and 11: Boost now, the running-apps and whitelist screens, the home widgets, smart
 * boost, the floating RAM widget, the schedules, the boost service and the floating hint.
 * Running processes, their memory and the kills go through the ActivityManager shadow below.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = { BoostJobsTest.KillShadow.class, BoostJobsTest.WidgetShadow.class })
public class BoostJobsTest {

	// Byte multiplier for the memory figures. Keeping it long keeps every product in long
	// arithmetic; 2000 * MB is already 2,097,152,000 bytes, close to the int limit.
	static final long MB = 1024L * 1024L;
	/** What each kill gives back, so the freed amount can be told. */
	static final long FREED_PER_KILL = 50 * MB;

	/** Records every package killed and frees memory for it; gives every process 20 MB of PSS. */
	@Implements(ActivityManager.class)
	public static class KillShadow extends ShadowActivityManager {
		/**
		 * Static because Robolectric creates the shadow instances, so the tests reach the kills
		 * only through the class. setUp clears it and some tests clear it partway through. Order
		 * is kept, so assertions on whole lists also check the order in which the code killed.
		 */
		static final List<String> killed = new ArrayList<String>();
		/**
		 * setUp passes this same object to setMemoryInfo. The boost test expects the home widget
		 * to show 500 MB plus two kills' worth afterwards, so reads of memory info must follow the
		 * changes made below.
		 */
		static ActivityManager.MemoryInfo memory;

		@Implementation
		protected void killBackgroundProcesses(String packageName) {
			// Records the kill before crediting memory. Two kills take availMem from 500 MB to 600
			// MB.
			killed.add(packageName);
			memory.availMem += FREED_PER_KILL;
		}

		/**
		 * Returns one entry per requested pid, in pid order.
		 */
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				// otherPss is counted in kilobytes, so 20 * 1024 kB gives the 20 MB named in the
				// class comment.
				infos[i].otherPss = 20 * 1024;
			}
			return infos;
		}
	}

	/** Lets updates sent by provider reach the widgets placed for it, as the home screen does. */
	@Implements(AppWidgetManager.class)
	public static class WidgetShadow extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up the ids placed for the provider and calls the id-based overload, so
			// getViewFor on any of those widgets shows the new views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private Application app;
	private ActivityManager am;
	// Built in setUp after its singleton field has been cleared, so each test gets a fresh helper
	// for the current application.
	private DataHelper db;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// These four reflective resets empty the cached singletons. Without them, an instance
		// built in an earlier test, tied to that test's application and data, would be reused.
		// They must run before DataHelper.getInstance below.
		clear(Config.class, "instance");
		clear(DbAction.class, "Instance");
		clear(DataHelper.class, "instance");
		clear(NotificationUtilLib.class, "mInstance");
		// AsyncTasks run inline on the calling thread, so their results exist as soon as the
		// triggering call returns. tearDown undoes this.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		KillShadow.killed.clear();
		KillShadow.memory = new ActivityManager.MemoryInfo();
		// A quarter of memory is free: 500 of 2000 MB. Later figures rely on this, such as the
		// 1500 progress on the 3x1 widget and the threshold checks at 400 and 600.
		KillShadow.memory.availMem = 500 * MB;
		KillShadow.memory.totalMem = 2000 * MB;
		am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setMemoryInfo(KillShadow.memory);
		// Later calls in this method and in the tests use this helper to add and check whitelist
		// entries.
		db = DataHelper.getInstance(app);

		install("com.bg.one", "Background One");
		install("com.service.two", "Service Two");
		install("com.white.app", "White App");
		install("com.fore.app", "Foreground App");
		// Whitelists com.white.app. Boosts are expected to spare it, while kill-all and fast
		// reboot still take it.
		db.CreateData("com.white.app");
		// Importances are 100 for the foreground app, 300 for the service and 400 for background
		// processes. The core package and this app's own package are included so the tests can
		// check that boosts skip them.
		shadowOf(am).setProcesses(Arrays.asList(
				process("com.bg.one", 400),
				process("com.service.two", 300),
				process("com.white.app", 400),
				process("com.fore.app", 100),
				process("android", 400),
				process(app.getPackageName(), 400)));
	}

	@After
	public void tearDown() {
		// Undoes the inline executor set in setUp so later tests start from the default.
		ShadowPausedAsyncTask.reset();
	}

	// Sets a static field to null through reflection. If the field is missing, getDeclaredField
	// throws and setUp fails, rather than the test running with a stale singleton.
	private static void clear(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	// Registers the package with a plain label and a MAIN/LAUNCHER activity named pkg + ".Main".
	// Code that lists labelled or launchable apps therefore finds it.
	private void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	private static RunningAppProcessInfo process(String name, int importance) {
		// The pid is the name's length, for example 10 for com.bg.one. The package list holds the
		// part before any colon, so "com.white.app:remote" counts as com.white.app and stays
		// whitelisted.
		RunningAppProcessInfo info = new RunningAppProcessInfo(name, name.length(), new String[] { name.split(":")[0] });
		info.importance = importance;
		return info;
	}

	private void setPref(String key, String value) {
		// commit writes synchronously, so code run right after the call already sees the value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	private void setPref(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	private void idle() {
		// Runs every task already posted to the main looper, such as toasts or list loads that the
		// code under test schedules.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Drains the queue of started services and returns the last one, or null if none was started.
	// Because the queue is emptied, each later call sees only new starts; some tests call it once
	// just to discard earlier starts.
	private Intent lastService() {
		Intent last = null, next;
		while ((next = shadowOf(app).getNextStartedService()) != null)
			last = next;
		return last;
	}

	// Same draining rule as lastService, applied to started activities.
	private Intent lastActivity() {
		Intent last = null, next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			last = next;
		return last;
	}

	// Fails the test at once when the view is absent, instead of letting a later cast throw a
	// NullPointerException.
	private View find(View root, int id) {
		View v = root.findViewById(id);
		assertNotNull(v);
		return v;
	}

	// ---- issue 3 ----

	@Test
	public void boostNowKillsTheNonWhitelistedProcessesAboveTheThresholdAndReportsTheFreedMemory() {
		// Copies the six set-up processes and appends a second process of the whitelisted package,
		// to show the whitelist matches by package and not by process name.
		List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>(am.getRunningAppProcesses());
		processes.add(process("com.white.app:remote", 400));
		shadowOf(am).setProcesses(processes);
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// The widget is placed before the boost so that WidgetShadow has an id to route the
		// provider-wide update to.
		int id = shadowOf(awm).createWidget(RamBoosterWidget.class, R.layout.main_widget);
		new RamBoosterWidget().onReceive(app, new Intent(RamBoosterWidget.ACTION_WIDGET_RECEIVER));

		// Level "40" (the default) kills importance 300 and up; the whitelisted app (with its
		// remote process), the foreground app, the core package and this app are spared.
		assertEquals(Arrays.asList("com.bg.one", "com.service.two"), KillShadow.killed);
		View toast = ShadowToast.getLatestToast().getView();
		// Two kills at 50 MB each: the custom toast's recovered field must read the formatted 100
		// MB.
		assertEquals(Formatter.formatFileSize(app, 2 * FREED_PER_KILL),
				((TextView) toast.findViewById(R.id.memory_recovered)).getText().toString());
		// Scans every broadcast sent during the test, not just the last one, since other
		// broadcasts may follow the refresh.
		boolean refreshSent = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			refreshSent |= "com.rambooster.broad_cast_smart_booster_refesh_view".equals(i.getAction());
		assertTrue(refreshSent);
		// The home widget follows the freed memory.
		assertEquals(Formatter.formatShortFileSize(app, 500 * MB + 2 * FREED_PER_KILL),
				((TextView) find(shadowOf(awm).getViewFor(id), R.id.textViewRam)).getText().toString());
	}

	@Test
	public void boostLevelSetsTheImportanceThreshold() {
		// With level "0" the foreground app (importance 100) is also killed. Level "80" leaves
		// only com.bg.one (400), because the whitelisted app, the core package and this app are
		// spared.
		setPref("level_memory", "0");
		com.mivavan.rambooster.util.BoostUtil.killProcessV2(app, 0, false);
		assertEquals(Arrays.asList("com.bg.one", "com.service.two", "com.fore.app"), KillShadow.killed);

		KillShadow.killed.clear();
		setPref("level_memory", "80");
		com.mivavan.rambooster.util.BoostUtil.killProcessV2(app, 0, false);
		assertEquals(Arrays.asList("com.bg.one"), KillShadow.killed);
	}

	@Test
	public void widgetBoostIsRefusedWithinTenSecondsOfTheLastBoost() {
		// The first boost kills the two background candidates and stamps the time. The second,
		// sent straight after, is refused.
		Intent boost = new Intent(app, SchedulerReceiver.class).setAction(SchedulerReceiver.ACTION_BOOSTER_BY_WIDGET);
		new SchedulerReceiver().onReceive(app, boost);
		assertEquals(2, KillShadow.killed.size());

		KillShadow.killed.clear();
		new SchedulerReceiver().onReceive(app, boost);
		// Lets the posted refusal toast appear before it is read.
		idle();
		assertTrue(KillShadow.killed.isEmpty());
		assertEquals(app.getString(R.string.not_boost), ShadowToast.getTextOfLatestToast());

		// Eleven seconds later the gate opens again.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("time_dont_boost", System.currentTimeMillis() - 11000).commit();
		new SchedulerReceiver().onReceive(app, boost);
		assertEquals(2, KillShadow.killed.size());
	}

	@Test
	public void runningAppsScreenListsTheProcessesAndBoostKillsTheCheckedOnes() {
		// On this API level the screen hosts the /proc based list.
		RunningAppActivity screen = Robolectric.buildActivity(RunningAppActivity.class).setup().get();
		// Checks only which fragment class is hosted; the compat fragment is then tested in a bare
		// host activity.
		assertTrue(screen.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof RunningAppFragment);

		// The ActivityManager based list, as older devices get it.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new RunningAppFragmentCompat()).commitNow();
		// Lets the list finish loading before its adapter and counter are read.
		idle();
		View root = host.findViewById(android.R.id.content);
		ListView list = (ListView) find(root, R.id.listViewRunning);
		// Every set-up app process except the core one and this app.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("4", ((TextView) find(root, R.id.count_app)).getText().toString());

		find(root, R.id.action_boost_ram).performClick();
		// Rows of labelled, non-whitelisted apps come checked.
		assertEquals(Arrays.asList("com.bg.one", "com.service.two", "com.fore.app"), KillShadow.killed);
		// The screen closes itself after boosting.
		assertTrue(host.isFinishing());
	}

	@Test
	public void killAllKillsEveryRowIncludingUncheckedOnes() {
		// Same bare host as above. Kill-all takes all four rows, including com.white.app, which
		// boost leaves alone.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new RunningAppFragmentCompat()).commitNow();
		idle();
		find(host.findViewById(android.R.id.content), R.id.action_kill_all).performClick();
		assertEquals(4, KillShadow.killed.size());
		assertTrue(KillShadow.killed.contains("com.white.app"));
	}

	@Test
	public void whitelistScreenAddsAndRemovesAppsButKeepsCorePackages() {
		install("com.android.settings", "Settings");
		install("com.launcher.home", "Home");
		// Marks the home package as a launcher and whitelists it up front, so that the click below
		// removes it.
		Config.get(app).createPrefrenceLanucher("com.launcher.home", true);
		db.CreateData("com.launcher.home");
		WhitelistAppActivity screen = Robolectric.buildActivity(WhitelistAppActivity.class).setup().get();
		idle();
		ListView list = (ListView) screen.findViewById(R.id.listView1);

		// Each click toggles the whitelist entry: the first adds com.bg.one and the second removes
		// it.
		click(list, "com.bg.one");
		assertTrue(db.CheckData("com.bg.one"));
		click(list, "com.bg.one");
		assertFalse(db.CheckData("com.bg.one"));

		// A core package can be added, never removed.
		click(list, "com.android.settings");
		// The second click on Settings tries to remove it. The entry stays and the refusal toast
		// names the app by its label.
		click(list, "com.android.settings");
		assertTrue(db.CheckData("com.android.settings"));
		assertEquals(app.getString(R.string.app_should_inside_whitelist, "Settings"), ShadowToast.getTextOfLatestToast());

		// Removing a launcher goes through, with a warning.
		click(list, "com.launcher.home");
		assertFalse(db.CheckData("com.launcher.home"));
		assertEquals(app.getString(R.string.launcher_should_inside_whitelist, "Home"), ShadowToast.getTextOfLatestToast());
	}

	// Finds the row by its package field and clicks it with a null view, which the item-click
	// listener receives. A missing package fails the test with an AssertionError that names it.
	private void click(ListView list, String pkg) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			com.mivavan.rambooster.model.AppDetail app = (com.mivavan.rambooster.model.AppDetail) list.getAdapter().getItem(i);
			if (pkg.equals(app.mPakge_name)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(pkg + " not listed");
	}

	// ---- issue 11 ----

	@Test
	public void homeWidgetsShowTheMemoryFiguresAndSendTheirActions() {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		int id = shadowOf(awm).createWidget(RamBoosterWidget.class, R.layout.main_widget);
		View widget = shadowOf(awm).getViewFor(id);
		// Both the full and the 1x2 widget show this short-formatted 500 MB.
		String free = Formatter.formatShortFileSize(app, 500 * MB);
		assertEquals(free, ((TextView) find(widget, R.id.textViewRam)).getText().toString());
		find(widget, R.id.imageViewWidget).performClick();
		// The broadcast is explicit, addressed to RamBoosterWidget itself, whose onReceive is what
		// the boost test calls directly.
		Intent sent = last(shadowOf(app).getBroadcastIntents());
		assertEquals(RamBoosterWidget.ACTION_WIDGET_RECEIVER, sent.getAction());
		assertEquals(RamBoosterWidget.class.getName(), sent.getComponent().getClassName());

		id = shadowOf(awm).createWidget(RamBoosterWidget_1x2.class, R.layout.main_widget_1x2);
		widget = shadowOf(awm).getViewFor(id);
		// The 1x2 counter shows five of the six set-up processes, one more than the running-apps
		// list.
		assertEquals("5", ((TextView) find(widget, R.id.txtAppRunning_1x2)).getText().toString());
		assertEquals(free, ((TextView) find(widget, R.id.txtRamFree_1x2)).getText().toString());
		find(widget, R.id.imViewRunning_1x2).performClick();
		assertEquals(SchedulerReceiver.ACTION_SHOW_RUNNING_APP_BY_WIDGET, last(shadowOf(app).getBroadcastIntents()).getAction());

		id = shadowOf(awm).createWidget(RamBoosterWidget_1x1.class, R.layout.main_widget_1x1);
		shadowOf(awm).getViewFor(id).findViewById(R.id.imagefastReboot).performClick();
		// The 1x1 button starts a service rather than broadcasting; lastService also empties the
		// queue for later checks.
		Intent service = lastService();
		assertEquals("com.mivavan.rambooster.FAST_REBOOT", service.getAction());

		id = shadowOf(awm).createWidget(SmartBoostWidget.class, R.layout.main_smart_widget);
		shadowOf(awm).getViewFor(id).findViewById(R.id.action_boost).performClick();
		// The smart widget's button opens ActivityToLaunch directly.
		assertEquals(ActivityToLaunch.class.getName(), lastActivity().getComponent().getClassName());
	}

	@Test
	public void appWidgetsShowKillableAppsAndTheMemoryBar() {
		// Adaptive icons, as current devices give, still show in the slots.
		for (String pkg : new String[] { "com.bg.one", "com.service.two", "com.fore.app" })
			shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(pkg,
					new AdaptiveIconDrawable(new ColorDrawable(Color.RED), new ColorDrawable(Color.BLUE)));
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		int id = shadowOf(awm).createWidget(RamBoosterWidget_3x1.class, R.layout.main_widget_3x1);
		View widget = shadowOf(awm).getViewFor(id);
		// com.bg.one, com.service.two and com.fore.app: not whitelisted and launchable.
		assertEquals(View.VISIBLE, find(widget, R.id.icon_app_3).getVisibility());
		// The slot holds a BitmapDrawable, so the widget turns the adaptive icon into a bitmap
		// before drawing it.
		assertNotNull(((BitmapDrawable) ((ImageView) find(widget, R.id.icon_app_1)).getDrawable()).getBitmap());
		// Only three apps qualify, so the fourth slot stays invisible.
		assertEquals(View.INVISIBLE, find(widget, R.id.icon_app_4).getVisibility());
		// The bar counts in megabytes: max 2000 is total memory and progress 1500 is used memory,
		// 2000 - 500.
		ProgressBar bar = (ProgressBar) find(widget, R.id.memory_level);
		assertEquals(2000, bar.getMax());
		assertEquals(1500, bar.getProgress());
		assertEquals(Formatter.formatShortFileSize(app, 500 * MB) + "/" + Formatter.formatShortFileSize(app, 2000 * MB),
				((TextView) find(widget, R.id.totalMemory)).getText().toString());

		find(widget, R.id.icon_app_1).performClick();
		Intent kill = last(shadowOf(app).getBroadcastIntents());
		assertEquals(SchedulerReceiver.ACTION_KILL_APP_4_1, kill.getAction());
		// Feeding the broadcast back into the receiver must kill exactly the package it carries,
		// and nothing else.
		new SchedulerReceiver().onReceive(app, kill);
		assertEquals(Arrays.asList(kill.getPackage()), KillShadow.killed);

		id = shadowOf(awm).createWidget(RamBoosterWidget_4x1.class, R.layout.main_widget_4x1);
		widget = shadowOf(awm).getViewFor(id);
		// The 4x1 buttons broadcast to SchedulerReceiver; only the actions are checked here, not
		// their effect.
		find(widget, R.id.refresh_memory).performClick();
		assertEquals(SchedulerReceiver.ACTION_REFRESH_WIDGET_4_1, last(shadowOf(app).getBroadcastIntents()).getAction());
		find(widget, R.id.kill_all_app_wg).performClick();
		assertEquals(SchedulerReceiver.ACTION_BOOSTER_BY_WIDGET, last(shadowOf(app).getBroadcastIntents()).getAction());
	}

	private static Intent last(List<Intent> intents) {
		// Throws IndexOutOfBoundsException on an empty list, which fails the test when nothing was
		// broadcast.
		return intents.get(intents.size() - 1);
	}

	@Test
	public void smartBoostFromTheNotificationBoostsAndCloses() {
		Intent intent = new Intent(app, ActivityToLaunch.class).putExtra("BOOST_ON_NOTIFICATON", true);
		// Only create() runs, so the boost and finish() must both happen in onCreate.
		ActivityToLaunch activity = Robolectric.buildActivity(ActivityToLaunch.class, intent).create().get();
		assertEquals(2, KillShadow.killed.size());
		assertTrue(activity.isFinishing());
		// Source 4 always reports.
		assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.memory_recovered));
	}

	@Test
	public void floatingWidgetShowsTheLevelIconMovesAndGoesAway() {
		setPref("show_notification_memory", true);
		// With this stored value, the tap further down opens the running-apps screen.
		setPref("action_onclick_overlay_widget", "103");
		ServiceController<SystemViewService> controller = Robolectric.buildService(SystemViewService.class).create()
				.startCommand(0, 1);
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		ShadowWindowManagerImpl windows = Shadow.extract(wm);
		// Exactly one overlay view is added when the service starts.
		assertEquals(1, windows.getViews().size());
		ImageView icon = (ImageView) windows.getViews().get(0);
		// 500 MB free of 2000 MB: the 20% icon of the default theme.
		assertEquals(R.drawable.memory_20, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// A drag to the right half snaps to the right border and is stored.
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
		// The drag moves half a screen right, so the icon ends in the right half. For example,
		// with a 1000 px screen and a 100 px icon, x snaps to 900 and 9000 is stored, which is x
		// in ten-thousandths of the width.
		int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
		touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
		touch(icon, MotionEvent.ACTION_MOVE, 10 + screenWidth / 2, 60);
		touch(icon, MotionEvent.ACTION_UP, 10 + screenWidth / 2, 60);
		assertEquals(screenWidth - params.width, params.x);
		assertEquals((screenWidth - params.width) * 10000 / screenWidth, Config.get(app).getOverlayFloatWidthNew1(0));

		// A tap runs the chosen click action: the running-apps screen.
		touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
		touch(icon, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(RunningAppActivity.class.getName(), lastActivity().getComponent().getClassName());

		// The older config screen's seek bars move it.
		OverlayWidget config = Robolectric.buildActivity(OverlayWidget.class).setup().get();
		SeekBar vertical = (SeekBar) config.findViewById(R.id.sbVertical1);
		((SeekBar) config.findViewById(R.id.sbHorizontal1)).setProgress(30);
		controller.withIntent(lastService()).startCommand(0, 2);
		assertEquals(30, params.x);
		// The vertical bar is inverted: y is the bar's max minus its progress.
		assertEquals(vertical.getMax() - vertical.getProgress(), params.y);

		controller.withIntent(new Intent(app, SystemViewService.class).setAction("com.mivavan.rambooster.remove_view"))
				.startCommand(0, 3);
		// The remove action takes the icon out of the window manager.
		assertFalse(windows.getViews().contains(icon));
	}

	@Test
	public void floatingWidgetShowsOnlyOverTheLauncherWhenAsked() {
		setPref("show_notification_memory", true);
		setPref(app.getString(R.string.key_show_only_on_launcher), true);
		ComponentName home = new ComponentName("com.launcher.home", "com.launcher.home.Home");
		// Registers a home-category activity so the service can tell which package is the
		// launcher.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
		android.app.usage.UsageStatsManager usage = (android.app.usage.UsageStatsManager) app
				.getSystemService(Context.USAGE_STATS_SERVICE);
		// com.bg.one came to the foreground a second ago, so the icon is first expected to be
		// hidden.
		shadowOf(usage).addEvent("com.bg.one", System.currentTimeMillis() - 1000,
				android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND);

		ServiceController<SystemViewService> controller = Robolectric.buildService(SystemViewService.class).create()
				.startCommand(0, 1);
		idle();
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		View icon = windows.getViews().get(0);
		assertEquals(View.GONE, icon.getVisibility());

		shadowOf(usage).addEvent("com.launcher.home", System.currentTimeMillis(),
				android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND);
		// After the launcher comes to the foreground, one second of looper time must be enough for
		// the service to notice and show the icon.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// Destroys the service once the check is done.
		controller.destroy();
	}

	private void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Built with meta state 0. setLocation then sets the coordinates the view's listener
		// reads.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		event.setLocation(x, y);
		view.dispatchTouchEvent(event);
	}

	@Test
	public void bootReArmsTheSchedulesAndStartsTheServiceForTheScreenOffBoost() {
		setPref("automatic", true);
		setPref("clean_cache_auto_key", true);
		// Discards any services started before the boot broadcast, so the loop below sees only
		// boot's starts.
		lastService(); // drops what the app's start asked for
		new SchedulerReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<String> actions = new ArrayList<String>();
		// Reads the action of each armed PendingIntent, so the order of the alarms does not
		// matter.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		assertTrue(actions.contains(SchedulerReceiver.ACTION_BOOSTER));
		assertTrue(actions.contains(SchedulerReceiver.ACTION_CLEAN_CACHE));
		boolean screenService = false;
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null)
			screenService |= started.getComponent() != null
					&& SystemViewService.class.getName().equals(started.getComponent().getClassName());
		assertTrue(screenService);
	}

	@Test
	public void autoBoostRunsOnlyWhenFreeRamIsUnderTheThreshold() {
		setPref("automatic", true);
		Intent timer = new Intent(app, SchedulerReceiver.class).setAction(SchedulerReceiver.ACTION_BOOSTER_1);
		// With 500 MB free, a 400 threshold is not reached and nothing dies; with 600 it is, and
		// the usual two are killed.
		setPref("threshould", "400");
		new SchedulerReceiver().onReceive(app, timer);
		assertTrue(KillShadow.killed.isEmpty());

		setPref("threshould", "600");
		new SchedulerReceiver().onReceive(app, timer);
		assertEquals(2, KillShadow.killed.size());
	}

	@Test
	public void screenOffBoostRunsAfterTheDelayUnlessTheScreenComesBackOn() {
		SchedulerReceiver receiver = new SchedulerReceiver();
		// Screen-on arriving before the delay ends cancels the pending boost.
		receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
		receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(KillShadow.killed.isEmpty());

		receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
		// Without screen-on, the boost runs within one second of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(2, KillShadow.killed.size());
	}

	@Test
	public void junkReminderScansTheDeviceOnlyAfterThreeDays() {
		Intent timer = new Intent(app, SchedulerReceiver.class).setAction(SchedulerReceiver.ACTION_JUNKREMINDER_1);
		long now = System.currentTimeMillis();
		// Two days ago: 2 * 24 * 3600 * 1000 = 172,800,000 ms. The L suffix keeps the product in
		// long. Less than three days have passed, so no scan service starts.
		Config.get(app).setLastTimeJunkReminder(now - 2 * 24 * 3600 * 1000L);
		lastService();
		new SchedulerReceiver().onReceive(app, timer);
		assertEquals(null, lastService());

		Config.get(app).setLastTimeJunkReminder(now - 4 * 24 * 3600 * 1000L);
		new SchedulerReceiver().onReceive(app, timer);
		assertEquals("com.mivavan.rambooster.SCAN_DEVICE", lastService().getAction());
		// A scan moves the stored stamp to the current time, which restarts the three-day wait.
		assertTrue(Config.get(app).getLastTimeJunkReminder() >= now);
		// The next day's check is armed either way.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(SchedulerReceiver.ACTION_JUNKREMINDER_1,
				shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
	}

	@Test
	public void packageAddedSavesTheNameAndExaminesItsPermissions() {
		install("com.new.app", "New App");
		new SchedulerReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.new.app")));
		// The label is stored under the package name in the junk scanner's preferences.
		assertEquals("New App", app.getSharedPreferences(com.mivavan.rambooster.junkscanner.PrefsUtil.PREFS_NAME,
				Context.MODE_PRIVATE).getString("com.new.app", ""));
		Intent examine = lastService();
		// The last started service carries the new package under "pkg".
		assertEquals("com.new.app", examine.getStringExtra("pkg"));
	}

	@Test
	public void widgetRunningAppsActionOpensTheRunningAppsScreen() {
		new SchedulerReceiver().onReceive(app,
				new Intent(app, SchedulerReceiver.class).setAction(SchedulerReceiver.ACTION_SHOW_RUNNING_APP_BY_WIDGET));
		Intent started = lastActivity();
		assertEquals(RunningAppActivity.class.getName(), started.getComponent().getClassName());
		// An activity started from a receiver's context, not an activity, must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void boostServiceRunsItsActions() {
		// Fast reboot without root restarts every running package but this app.
		Robolectric.buildIntentService(BoostService.class,
				new Intent(app, BoostService.class).setAction("com.mivavan.rambooster.FAST_REBOOT")).create().handleIntent();
		// Five kills: all six processes except this app's own, including the whitelisted app and
		// the core package.
		assertEquals(5, KillShadow.killed.size());
		assertFalse(KillShadow.killed.contains(app.getPackageName()));

		// Report setting 3: the notification tap opens smart boost.
		setPref(app.getString(R.string.key_style_show_report), "3");
		Robolectric.buildIntentService(BoostService.class,
				new Intent(app, BoostService.class).setAction("com.mivavan.rambooster.NOTIFICATION_BOOST")).create().handleIntent();
		Intent smart = lastActivity();
		assertEquals(ActivityToLaunch.class.getName(), smart.getComponent().getClassName());
		// The opened activity carries the same extra that the notification smart-boost test uses.
		assertTrue(smart.getBooleanExtra("BOOST_ON_NOTIFICATON", false));

		// The quick-bar boost keeps the 10-second gate.
		KillShadow.killed.clear();
		// Stamps a boost as just done, so the quick-bar boost below falls inside the ten-second
		// gate.
		Config.get(app).setTimeBoostRecent();
		new com.mivavan.rambooster.model.ActionBoostNow().execute(app, 0);
		// ActionBoostNow only starts the service; its intent is handled here by hand, then idle
		// lets the refusal toast post.
		Robolectric.buildIntentService(BoostService.class, lastService()).create().handleIntent();
		idle();
		assertTrue(KillShadow.killed.isEmpty());
		assertEquals(app.getString(R.string.not_boost), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hintIsDrawnOverOtherScreensAndRemoved() {
		// show starts the service with the text; lastService hands that intent to the controller.
		HintViewService.show(app, "Move it");
		ServiceController<HintViewService> controller = Robolectric.buildService(HintViewService.class,
				lastService()).create().startCommand(0, 1);
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		assertEquals(1, windows.getViews().size());
		assertEquals("Move it", ((TextView) windows.getViews().get(0).findViewById(R.id.text_guild)).getText().toString());

		HintViewService.hide(app);
		// hide starts the service again, and handling that second command removes the hint view.
		controller.withIntent(lastService()).startCommand(0, 2);
		assertTrue(windows.getViews().isEmpty());
	}
}
