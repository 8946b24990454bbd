/*
 * Robolectric tests run the screens of older versions: MainActivity behind its licence check,
 * GuideActivity, SettingActivity's preferences, KillRunningAppSucess and the help-desk
 * ConversationActivity. startFresh nulls five static singletons, TicketStore among them, fakes the
 * app's own foreground process and sets 1024 MB total with 256 MB free; unlike the main-screen
 * tests it does not call the application's onCreate. Helpers tap preference rows as a user would,
 * pick values in list dialogs, read the next started or stopped service and find alarms by action.
 * waitFor polls conditions that depend on background work.
 */
package com.mivavan.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belrolia.db.DbAction;
import com.belrolia.ramboosterpro.R;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.Config;
import com.ralrolor.mobihelp.activity.ConversationActivity;
import com.ralrolor.mobihelp.service.TicketStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Issue 13: the screens of older versions kept in the build: the old main screen behind its
 * licence check, the first-run guide, the old settings page, the boost result and the help-desk
 * conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

	private Application app;
	/**
	 * Kept so setMemory can change the memory figures its shadow reports in the middle of a test.
	 */
	private ActivityManager am;

	@Before
	public void startFresh() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each pair is a class and the name of its static singleton field, nulled so the next get
		// builds it on this test's application.
		for (Object[] singleton : new Object[][] { { Config.class, "instance" },
				{ DbAction.class, "Instance" }, { DataHelper.class, "instance" },
				{ NotificationUtilLib.class, "mInstance" }, { TicketStore.class, "sInstance" } }) {
			Field f = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// As on a device, the app's own process is running.
		ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), Process.myPid(), new String[] { app.getPackageName() });
		self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(am).setProcesses(Collections.singletonList(self));
		setMemory(1024, 256);
	}

	/**
	 * Takes figures in MB and stores bytes, so 1024 becomes 1073741824 in totalMem.
	 */
	private void setMemory(long totalMb, long availMb) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = totalMb * 1024 * 1024;
		info.availMem = availMb * 1024 * 1024;
		shadowOf(am).setMemoryInfo(info);
	}

	/**
	 * Runs everything posted to the main looper so far.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void oldMainScreenWorksUntilTheLicenceServerRefusesAndThenEnds() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The licence server's answer arrives: refused, so the user is told and the screen ends.
		idle();
		assertTrue(main.isFinishing());
		assertEquals(app.getString(R.string.main_license_refused), ShadowToast.getTextOfLatestToast());

		// Behind the check (the screen is still up while it ends): the pie shows the memory
		// figures, boost and clear cache do their work.
		assertEquals(1024.0 * 1024 * 1024, main.data.total, 0);
		assertEquals(256.0 * 1024 * 1024, main.data.avail, 0);
		// The old screen also started GuideActivity.
		assertEquals(GuideActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Free memory is raised to 600 MB before boost, so the new figure shows boost read the
		// memory info again.
		setMemory(1024, 600);
		main.findViewById(R.id.action_boost).performClick();
		assertEquals(600.0 * 1024 * 1024, main.data.avail, 0);

		// Clear cache confirms in an AlertDialog; after its positive button the stored cache size
		// is 0 and the label reads 0 B.
		main.findViewById(R.id.action_clear_cache).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(0, Config.get(app).getCacheSize());
		assertEquals(app.getString(R.string.cache_size_total, "0 B"),
				((TextView) main.findViewById(R.id.text_cache_info)).getText().toString());
	}

	@Test
	public void guidePagesThroughAndStartNowStoresItWasShown() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		idle();
		ViewPager pager = guide.findViewById(R.id.pager);
		// Five pages; selecting pages 1 to 4 in turn makes the pager create the last page, and any
		// child titled intro_slide5_title proves it was laid out.
		assertEquals(5, pager.getAdapter().getCount());
		for (int page = 1; page < 5; page++) {
			pager.setCurrentItem(page, false);
			idle();
		}
		boolean lastShown = false;
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView title = pager.getChildAt(i).findViewById(R.id.title);
			lastShown |= app.getString(R.string.intro_slide5_title).equals(title.getText().toString());
		}
		assertTrue(lastShown);

		// Start now finishes the guide and clears the first-run flag.
		guide.findViewById(R.id.start_now).performClick();
		assertTrue(guide.isFinishing());
		assertFalse(Config.get(app).isFirstRun());
	}

	/**
	 * Checks up to 200 times with an idle and a 20 ms sleep between, about 4 seconds, then asserts
	 * once more so a timeout fails instead of passing silently.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	@Test
	public void conversationSendsAReplyAndClosesTheTicket() throws Exception {
		final TicketStore store = TicketStore.get(app);
		// The ticket is created in the store before the screen opens, so the screen's list starts
		// with one row for it.
		final String id = store.createTicket("Widget does not update");
		Intent intent = new Intent(app, ConversationActivity.class).putExtra("ticket_id", id)
				.putExtra("ticket_desc", "Widget does not update").putExtra("tickt_time", 1L);
		ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, intent)
				.setup().get();
		final ListView list = conversation.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 1);

		((EditText) conversation.findViewById(R.id.mobihelp_conversation_reply_text)).setText("It works now");
		// Sending adds a second row, and the reply is stored as note 1 of the ticket.
		conversation.findViewById(R.id.mobihelp_conversation_send_image_view).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("It works now", store.getNotes(id).get(1).body);

		// The help desk marks the ticket resolved: the screen asks to close it, and "yes" closes it.
		store.setStatus(id, "4");
		final View confirm = conversation.findViewById(R.id.mobihelp_conversation_close_confirmation_group);
		waitFor(() -> confirm.getVisibility() == View.VISIBLE);
		// Yes sets the ticket to STATUS_CLOSED and shows the new-conversation view.
		conversation.findViewById(R.id.mobihelp_conversation_close_yes).performClick();
		assertEquals(TicketStore.STATUS_CLOSED, store.getTicket(id).getStatus());
		assertEquals(View.VISIBLE,
				conversation.findViewById(R.id.mobihelp_conversation_new).getVisibility());
	}

	@Test
	public void conversationOpenedWithOnlyATicketIdStarts() {
		// Only ticket_id is passed, with no description or time; the screen still starts and its
		// action bar title is empty.
		ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
				new Intent(app, ConversationActivity.class).putExtra("ticket_id", "1")).setup().get();
		assertEquals("", conversation.getSupportActionBar().getTitle().toString());
	}

	/** Clicks the preference's row in the settings list, as the user taps it. */
	private static void tap(SettingActivity settings, String key) {
		// Idles first so the settings list is filled, finds the row holding this very Preference
		// object and clicks it, then idles again so its effect runs; throws if no row holds it.
		idle();
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	/** Opens a list option and picks the row of the value in its dialog. */
	private static void choose(SettingActivity settings, String key, String value) {
		// findIndexOfValue maps the value to its row in the dialog list, and the final check shows
		// the click stored that value.
		tap(settings, key);
		ListPreference list = (ListPreference) settings.findPreference(key);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
				.performItemClick(null, list.findIndexOfValue(value), 0);
		idle();
		assertEquals(value, list.getValue());
	}

	/** The next service call the page made: explicit, as Android 5+ demands, and to SystemViewService. */
	private Intent nextServiceCall(boolean stop) {
		// Asserts the intent names a component or package, then resolves it through the package
		// manager to check it reaches SystemViewService.
		Intent intent = stop ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService();
		assertTrue(intent.getComponent() != null || intent.getPackage() != null);
		assertEquals(SystemViewService.class.getName(),
				app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		return intent;
	}

	/** When the alarm for the action goes off, or -1 if none is set. */
	private long alarmAt(String action) {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Returns the trigger time of the first scheduled alarm whose PendingIntent's saved intent
		// has that action.
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm.triggerAtTime;
			}
		}
		return -1;
	}

	@Test
	public void oldSettingsPageOptionsReachTheirEffects() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

		// Screens: the whitelist, the one-tap integration, the uninstall after its confirm.
		tap(settings, "white_list");
		assertEquals(WhitelistAppActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tap(settings, "integrate_with_1tap_notification");
		assertEquals(QuickBarIntergrationActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The uninstall key comes from a string resource; after the confirm's positive button,
		// ACTION_DELETE is started for this app's package.
		tap(settings, app.getString(R.string.key_uninstall));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + app.getPackageName(), uninstall.getDataString());

		// The notification bar goes away and comes back.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each tap toggles the notificationBar preference: the first removes notification
		// 101010101 and the second posts it again.
		tap(settings, "notificationBar");
		assertNull(shadowOf(nm).getNotification(101010101));
		tap(settings, "notificationBar");
		assertNotNull(shadowOf(nm).getNotification(101010101));

		// Floating widget: with the screen-off boost off the service is started and stopped;
		// with it on, the running service is told to update or remove its view.
		shadowOf(app).clearStartedServices();
		// The order of taps matters because each expected start or stop depends on both switches'
		// states at that moment: flipping the screen-off boost stops the service, and the memory
		// widget then starts it with no action and stops it again.
		tap(settings, "action_booster_with_screen");
		nextServiceCall(true);
		tap(settings, "show_notification_memory");
		assertNull(nextServiceCall(false).getAction());
		tap(settings, "show_notification_memory");
		nextServiceCall(true);
		// After the boost switch is flipped back, each widget change is sent as an action to the
		// service: update when shown, remove when hidden, update for a new click action.
		tap(settings, "action_booster_with_screen");
		nextServiceCall(false);
		tap(settings, "show_notification_memory");
		assertEquals(SystemViewService.ACTION_UPDATE_VIEW, nextServiceCall(false).getAction());
		tap(settings, "show_notification_memory");
		assertEquals(SystemViewService.ACTION_REMOVE_VIEW, nextServiceCall(false).getAction());
		choose(settings, "action_onclick_overlay_widget", "103");
		assertEquals(SystemViewService.ACTION_UPDATE_VIEW, nextServiceCall(false).getAction());
		// The launcher-only switch starts and then stops the service's app watch.
		tap(settings, app.getString(R.string.key_show_only_on_launcher));
		assertEquals(SystemViewService.ACTION_START_APP_WATCH, nextServiceCall(false).getAction());
		tap(settings, app.getString(R.string.key_show_only_on_launcher));
		assertEquals(SystemViewService.ACTION_STOP_APP_WATCH, nextServiceCall(false).getAction());

		// Auto cache clean: on schedules the clean, a new frequency schedules it again, off cancels it.
		tap(settings, "clean_cache_auto_key");
		// Turning auto clean on schedules ACTION_CLEAN_CACHE_1 one day ahead, 86400000 ms; the
		// 60-second tolerance covers time passed since the tap.
		assertEquals(System.currentTimeMillis() + 86400000L, alarmAt(SchedulerReceiver.ACTION_CLEAN_CACHE_1), 60000);
		// Choosing 21600000 ms reschedules the alarm six hours ahead; turning the option off
		// cancels it, so no alarm has that action.
		choose(settings, "time_frequency_auto_cache", "21600000");
		assertEquals(System.currentTimeMillis() + 21600000L, alarmAt(SchedulerReceiver.ACTION_CLEAN_CACHE_1), 60000);
		tap(settings, "clean_cache_auto_key");
		assertEquals(-1, alarmAt(SchedulerReceiver.ACTION_CLEAN_CACHE_1));

		// Report style: the chosen style is stored and shown.
		choose(settings, app.getString(R.string.key_style_show_report), "1");
		assertEquals("No report",
				settings.findPreference(app.getString(R.string.key_style_show_report)).getSummary().toString());
	}

	@Test
	public void boostResultShowsTheFreedAmountAndItsButtonsWork() {
		// 300 MB is passed as extra_ram_cleaned and expected back through the platform formatter.
		long freed = 300L * 1024 * 1024;
		Intent intent = new Intent(app, KillRunningAppSucess.class).putExtra("extra_ram_cleaned", freed);
		KillRunningAppSucess result = Robolectric.buildActivity(KillRunningAppSucess.class, intent).setup().get();
		assertEquals(Formatter.formatFileSize(app, freed),
				((TextView) result.findViewById(R.id.ram_cleaned)).getText().toString());
		result.findViewById(R.id.action_done).performClick();
		assertTrue(result.isFinishing());

		// A second instance is built because done finished the first; its settings button finishes
		// it too and opens the whitelist.
		result = Robolectric.buildActivity(KillRunningAppSucess.class, intent).setup().get();
		result.findViewById(R.id.action_setting).performClick();
		assertTrue(result.isFinishing());
		assertEquals(WhitelistAppActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
