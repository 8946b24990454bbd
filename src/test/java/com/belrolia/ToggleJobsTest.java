/*
 * Robolectric tests for the toggle features. Each test wipes three singletons and runs the
 * application's onCreate again. It then checks one of these: the notification that start posts,
 * toggles run through the receiver or HelperActivity, the more-toggles screen's pin and theme
 * lists, or the lock-screen action. Widget output is caught by swapping the widget service for a
 * proxy.
 */
package com.belrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;

import com.belrolia.db.DbAction;
import com.belrolia.librarywidget.R;
import com.belrolia.model.BrightnessAction;
import com.belrolia.model.LockScreenAction;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.model.SoundAction;
import com.belrolia.receiver.WidgetToggelActionReceiver;
import com.belrolia.util.MyUtil;
import com.belrolia.util.QuickSettingDeviceAdminReceiver;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.util.Config;
import com.root.uninstaller.activity.HelperActivity;
import com.root.uninstaller.activity.MoreToggleActionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Issue 10: the status notification, the quick toggles, the more-toggles screen and the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class ToggleJobsTest {

	private Application app;

	/** Drops the singletons made for an earlier test's application and starts this one again. */
	@Before
	public void setUp() throws Exception {
		// Order matters: the static fields are cleared before onCreate, so the singletons it
		// builds, and the notification it posts, belong to this test's application.
		app = RuntimeEnvironment.getApplication();
		clear(Config.class, "instance");
		clear(DbAction.class, "Instance");
		clear(NotificationUtilLib.class, "mInstance");
		app.onCreate();
	}

	/**
	 * Sets a static field to null by name; a misspelled name throws NoSuchFieldException and fails
	 * setUp.
	 */
	private static void clear(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Returns the notification held under this id, or null when none is posted.
	 */
	private Notification posted() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(101010101);
	}

	@Test
	public void notificationShowsPinnedTogglesOrTheFreeRam() {
		// The application's start posted the toggle bar (style "1") with its pinned actions.
		Notification toggles = posted();
		// The RemoteViews are inflated into real views so that the first text slot can be read.
		View bar = toggles.contentView.apply(app, new FrameLayout(app));
		List<SettingToggleAction> folder2 = MyUtil.getListToggle(2, app);
		assertEquals(1, folder2.get(0).getPin());
		assertEquals(folder2.get(0).getLabel(app), ((TextView) bar.findViewById(R.id.text1)).getText().toString());

		// With style "0" the posted notification carries text. Only its prefix is compared, found
		// by formatting notificationBar_ram with an empty argument, because the figure after it
		// depends on the machine.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.key_setting_style_notification), "0").commit();
		MyUtil.updateNotification(app);
		String text = posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.startsWith(app.getString(com.belrolia.ramboosterpro.R.string.notificationBar_ram, "")));
	}

	@Test
	public void aToggleDoesNotBringBackANotificationThatIsOff() {
		// With the preference off and the notification updated to match, running toggle "10" must
		// not post it again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationBar", false).commit();
		NotificationUtilLib.get(app).updateNotifMessage(false);
		new WidgetToggelActionReceiver().onReceive(app, new Intent(app, WidgetToggelActionReceiver.class).setAction("10"));
		assertNull(posted());
	}

	/**
	 * Only create() is called, because the whole toggle, or the permission request, happens inside
	 * onCreate.
	 */
	private void tapThroughHelper(int id) {
		Robolectric.buildActivity(HelperActivity.class, new Intent(app, HelperActivity.class).setAction(String.valueOf(id)))
				.create();
	}

	@Test
	public void wifiAndBluetoothTogglesFlipTheirState() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		boolean wifiBefore = wifi.isWifiEnabled();
		// Id 1 flips Wi-Fi from whatever state the shadow starts in.
		tapThroughHelper(1);
		assertEquals(!wifiBefore, wifi.isWifiEnabled());

		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is forced off first so that id 5 has a known state to switch on.
		shadowOf(bt).setState(BluetoothAdapter.STATE_OFF);
		tapThroughHelper(5);
		assertTrue(bt.isEnabled());
	}

	@Test
	public void soundToggleCyclesTheRingerAndItsIcon() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Action "10" moves the ringer from normal to vibrate, and the sound icon follows the new
		// mode.
		new WidgetToggelActionReceiver().onReceive(app, new Intent(app, WidgetToggelActionReceiver.class).setAction("10"));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(R.drawable.action_vibrate, new SoundAction().getIcon(app));
	}

	@Test
	public void brightnessToggleStepsUpAndItsIconFollows() {
		ContentResolver resolver = app.getContentResolver();
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// Manual mode at level 20 shows the low icon. Id 3 then steps it to 128, which shows the
		// medium icon.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 20);
		assertEquals(R.drawable.action_brightness_low, new BrightnessAction().getIcon(app));
		tapThroughHelper(3);
		assertEquals(128, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
		assertEquals(R.drawable.action_brightness_medium, new BrightnessAction().getIcon(app));
	}

	/** Catches the views the widget pushes to the widget service, which Robolectric does not keep. */
	private RemoteViews[] catchWidgetViews() throws Exception {
		// A one-slot array lets the anonymous handler hand back the last pushed views.
		final RemoteViews[] pushed = new RemoteViews[1];
		Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
		Object proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
				new InvocationHandler() {
					@Override
					public Object invoke(Object p, Method m, Object[] args) {
						// Only updateAppWidgetProvider is recorded, with its second argument taken
						// as the views. Every call on the service is answered with null.
						if (m.getName().equals("updateAppWidgetProvider")) {
							pushed[0] = (RemoteViews) args[1];
						}
						return null;
					}
				});
		// Replaces the service field of the instance that getInstance returns for the application.
		Field f = AppWidgetManager.class.getDeclaredField("mService");
		f.setAccessible(true);
		f.set(AppWidgetManager.getInstance(app), proxy);
		return pushed;
	}

	@Test
	public void moreTogglesListsTheFolderAndPinningReachesTheWidget() throws Exception {
		// The proxy goes in before the screen opens, so the push made by the refresh after the pin
		// tap is caught.
		RemoteViews[] widget = catchWidgetViews();
		MoreToggleActionActivity more = Robolectric.buildActivity(MoreToggleActionActivity.class,
				new Intent(app, MoreToggleActionActivity.class).putExtra("extra_parent", 1)).setup().get();
		List<SettingToggleAction> folder1 = DbAction.getInstance(app).getAllSettingActionByFolderId(app, 1);
		GridView actions = (GridView) more.findViewById(R.id.grid_more_action);
		assertEquals(folder1.size(), actions.getAdapter().getCount());

		GridView pins = (GridView) more.findViewById(R.id.grid_pin_action);
		// Finds the grid position of the Wi-Fi toggle, id 1; it stays -1 if the folder lacks it.
		int wifi = -1;
		for (int i = 0; i < pins.getAdapter().getCount(); i++) {
			if (((SettingToggleAction) pins.getAdapter().getItem(i)).getIdAction() == 1) {
				wifi = i;
			}
		}
		// The tap flips its pin, and refresh pushes new widget views; slot 1 must then show the
		// Wi-Fi icon.
		pins.performItemClick(null, wifi, wifi);

		View drawn = widget[0].apply(app, new FrameLayout(app));
		ImageView slot1 = (ImageView) drawn.findViewById(R.id.iv_Widget_ToggleAction_1);
		assertEquals(R.drawable.action_wifi, shadowOf(slot1.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void themeChoiceIsStoredForTheFolder() {
		MoreToggleActionActivity more = Robolectric.buildActivity(MoreToggleActionActivity.class,
				new Intent(app, MoreToggleActionActivity.class).putExtra("extra_parent", 2)).setup().get();
		ListView themes = (ListView) more.findViewById(R.id.list_theme_toggle);
		// Choosing theme 1 in folder 2 stores key 1 for folder 2 and must leave folder 1's key
		// other than 1.
		themes.performItemClick(null, 1, 1);
		assertEquals(1, DbAction.getInstance(app).getKeyThemeCurrent(2));
		assertNotEquals(1, DbAction.getInstance(app).getKeyThemeCurrent(1));
	}

	@Test
	public void lockScreenLocksAsAdminElseAsksForIt() {
		// Without admin rights the action shows the alert toast and starts the add-device-admin
		// screen. Once the shadow reports the receiver as an active admin, the same call locks the
		// keyguard.
		new LockScreenAction().execute(app, 0);
		assertEquals(app.getString(R.string.alert_not_admin), ShadowToast.getTextOfLatestToast());
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(app).getNextStartedActivity().getAction());

		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, QuickSettingDeviceAdminReceiver.class));
		new LockScreenAction().execute(app, 0);
		assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
	}
}
