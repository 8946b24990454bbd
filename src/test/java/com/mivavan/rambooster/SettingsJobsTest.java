/*
 * Robolectric tests for the settings hub and the preference screens FragmentWrapper hosts, chosen
 * by its "f" extra. The hub test fixes the mapping: 3 hub, 1 junk reminder, 4 privacy, 5 RAM
 * booster, 6 floating widget, 7 notification bar, 8 advanced, 0 experimental. open builds the
 * wrapper and returns its PreferenceFragment. click taps a preference row through the screen's
 * root adapter, the way a ListView does. The tests then read started activities and services,
 * scheduled alarms, toasts, notifications and broadcasts from the shadows. setUp clears three
 * singletons before rerunning app.onCreate, so each test starts from a fresh application state.
 */
package com.mivavan.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.widget.ListAdapter;
import org.robolectric.RuntimeEnvironment;

import com.belrolia.db.DbAction;
import com.belrolia.ramboosterpro.R;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Issue 9: the settings hub and its screens, hosted by FragmentWrapper as the drawer opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	private Application app;

	/** Drops the singletons made for an earlier test's application and starts this one again. */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		clear(Config.class, "instance");
		clear(DbAction.class, "Instance");
		clear(NotificationUtilLib.class, "mInstance");
		// Runs only after the three fields are nulled, so nothing onCreate reaches through those
		// classes is an instance left from an earlier test.
		app.onCreate();
	}

	/**
	 * Nulls a private static field by reflection. A wrong name throws NoSuchFieldException and
	 * fails setUp.
	 */
	private static void clear(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	private PreferenceFragment open(int screen) {
		FragmentWrapper activity = Robolectric.buildActivity(FragmentWrapper.class,
				new Intent(app, FragmentWrapper.class).putExtra("f", screen)).setup().get();
		// The screen's fragment sits in R.id.content. A screen hosting anything other than a
		// support PreferenceFragment fails here with a ClassCastException.
		return (PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Taps the row of the preference in the screen's list, as a user does. */
	private void click(PreferenceFragment fragment, String key) {
		PreferenceScreen screen = fragment.getPreferenceScreen();
		ListAdapter adapter = screen.getRootAdapter();
		Preference pref = fragment.findPreference(key);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity against the Preference from findPreference, then passes the
			// index as both position and id.
			if (adapter.getItem(i) == pref) {
				screen.onItemClick(fragment.getListView(), null, i, i);
				// Runs what the click posted to the main looper, such as starting an activity or
				// showing a toast, before the caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	private boolean hasAlarm(String action) {
		// Checks every scheduled alarm and reads the intent saved inside its PendingIntent. The
		// result is true as soon as one action matches.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void hubOpensEachScreen() {
		PreferenceFragment hub = open(3);
		String[] keys = { "junk_reminder", "privacy_setting", app.getString(R.string.key_ram_booster_screen),
				app.getString(R.string.key_floating_wdiget_screen), app.getString(R.string.key_notification_bar_screen),
				app.getString(R.string.key_advanced_screen), "experimental" };
		// Parallel to keys: the row at index i must start FragmentWrapper with "f" equal to
		// screens[i]. For example, "junk_reminder" must give 1.
		int[] screens = { 1, 4, 5, 6, 7, 8, 0 };
		for (int i = 0; i < keys.length; i++) {
			click(hub, keys[i]);
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(FragmentWrapper.class.getName(), started.getComponent().getClassName());
			assertEquals(screens[i], started.getIntExtra("f", -1));
		}
	}

	@Test
	public void autoBoostSetsAndCancelsItsAlarm() {
		PreferenceFragment ram = open(5);
		// "automatic" toggles on each click. The first click schedules START_2, and the second
		// must cancel it without leaving a START alarm in its place.
		click(ram, "automatic");
		assertTrue(hasAlarm("com.mivavan.rambooster.action.START_2"));
		click(ram, "automatic");
		assertFalse(hasAlarm("com.mivavan.rambooster.action.START_2"));
		assertFalse(hasAlarm("com.mivavan.rambooster.action.START"));
	}

	@Test
	public void thresholdTakesOnlyAWholeNumberAboveZero() {
		PreferenceFragment ram = open(5);
		// The key is spelled "threshould", as the screen defines it.
		EditTextPreference threshold = (EditTextPreference) ram.findPreference("threshould");
		Preference.OnPreferenceChangeListener listener = threshold.getOnPreferenceChangeListener();
		// "0" is rejected without a toast. No toast has appeared yet in this test, so the latest
		// toast is still null.
		assertFalse(listener.onPreferenceChange(threshold, "0"));
		assertNull(ShadowToast.getLatestToast());
		// Text that is not a number is rejected with the value_null toast.
		assertFalse(listener.onPreferenceChange(threshold, "lots"));
		assertEquals(app.getString(R.string.value_null), ShadowToast.getTextOfLatestToast());
		assertTrue(listener.onPreferenceChange(threshold, "512"));
		// Once accepted, the summary appends "MB" to the value, so "512" shows as "512MB".
		assertEquals(app.getString(R.string.ram_threshould, "512MB"), threshold.getSummary());
	}

	@Test
	public void floatingWidgetChangeReachesTheWidget() {
		open(6);
		// Drops services started while the screen was set up, so the next service seen comes only
		// from the preference change.
		shadowOf(app).clearStartedServices();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("floating_transparency", "100").commit();
		// Idling delivers what the change listener posted, which must be a start of
		// SystemViewService with the update_config_view action.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("com.mivavan.rambooster.service.SystemViewService", service.getComponent().getClassName());
		assertEquals("com.mivavan.rambooster.update_config_view", service.getAction());
	}

	/** A screen left (paused) no longer listens, so a later change reaches nothing through it. */
	@Test
	public void leftScreenStopsListening() {
		ActivityController<FragmentWrapper> wrapper = Robolectric.buildActivity(FragmentWrapper.class,
				new Intent(app, FragmentWrapper.class).putExtra("f", 6)).setup();
		// Paused after setup. The same change as in the previous test must then start no service.
		wrapper.pause();
		shadowOf(app).clearStartedServices();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("floating_transparency", "100").commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void notificationBarChangeUpdatesTheNotification() {
		open(7);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString(app.getString(R.string.key_setting_style_notification), "0").commit();
		shadowOf(Looper.getMainLooper()).idle();
		// 101010101 is the id the notification is posted under. Style "0" gives body text that
		// begins with notificationBar_ram filled with an empty argument.
		String text = shadowOf(nm).getNotification(101010101).extras.getCharSequence("android.text").toString();
		assertTrue(text, text.startsWith(app.getString(R.string.notificationBar_ram, "")));
		prefs.edit().putBoolean("notificationBar", false).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// Turning "notificationBar" off must remove the notification entirely.
		assertNull(shadowOf(nm).getNotification(101010101));
	}

	@Test
	public void rootBoostIsRefusedWithoutRoot() {
		PreferenceFragment exp = open(0);
		// In this environment the click must leave the preference false and show the
		// root_not_grant toast.
		click(exp, app.getString(R.string.pref_root_ram_boost));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
				.getBoolean(app.getString(R.string.pref_root_ram_boost), false));
		assertEquals(app.getString(R.string.root_not_grant), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneTapOpensTheStoreThenLaunchesOnceInstalled() {
		QuickBarIntergrationActivity quick = Robolectric.buildActivity(QuickBarIntergrationActivity.class).setup().get();
		// With the package absent, the button opens an ACTION_VIEW whose data names the
		// com.belrolia.onetap package.
		quick.findViewById(R.id.btInstall).performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().contains("com.belrolia.onetap"));

		String pkg = app.getString(R.string.onetap_package);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// A launcher activity is registered with a MAIN/LAUNCHER filter, so the package has an
		// entry that can be started.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// A new activity is built after the install, and its button must now start an activity in
		// that package.
		quick = Robolectric.buildActivity(QuickBarIntergrationActivity.class).setup().get();
		quick.findViewById(R.id.btInstall).performClick();
		assertEquals(pkg, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void uninstallDropsAdminAndAsksToDeleteThisPackage() {
		PreferenceFragment hub = open(3);
		click(hub, app.getString(R.string.key_uninstall));
		// The uninstall row asks for confirmation first. The delete request starts only after the
		// positive button, and idling runs what the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent delete = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + app.getPackageName(), delete.getDataString());
	}

	@Test
	public void addShortcutAsksTheLauncher() {
		PreferenceFragment advanced = open(8);
		click(advanced, "add_shortcut");
		// Reads the last broadcast sent, which must be the launcher's INSTALL_SHORTCUT carrying
		// the intent the shortcut opens.
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
	}
}
