package com.mivavan.rambooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belrolia.db.DbAction;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScratchSetfixTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		clear(Config.class, "instance");
		clear(DbAction.class, "Instance");
		clear(DataHelper.class, "instance");
		clear(NotificationUtilLib.class, "mInstance");
		app.onCreate();
	}

	private static void clear(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	private void change(SharedPreferences p) {
		p.edit().putString("time_booster-when_screen_off", "5").putString("time_active_boosting", "30")
				.putString("report_automatically", "1").putString("recent_application_is_run_not_kill", "2")
				.putBoolean("notification_ongoing", true).putString("floating_transparency", "50")
				.putString("size_notification", "1").putString("time_frequency_auto_cache", "1")
				.putString("report_clean_cache", "1").putString("notification_time_stamp", "1")
				.putBoolean("notificationBar", false).commit();
		p.edit().putBoolean("notificationBar", true).commit();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int indexOf(android.support.v4.preference.PreferenceFragment f, Object pref) {
		android.widget.ListAdapter a = f.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) == pref) return i;
		throw new AssertionError();
	}

	@Test
	public void shown() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		for (int f = 5; f <= 8; f++) {
			System.err.println("SCRATCH shown f=" + f);
			Robolectric.buildActivity(FragmentWrapper.class, new Intent(app, FragmentWrapper.class).putExtra("f", f)).setup();
			shadowOf(Looper.getMainLooper()).idle();
			change(p);
		}
	}

	@Test
	public void pausedDestroyed() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		for (int f = 5; f <= 8; f++) {
			System.err.println("SCRATCH paused f=" + f);
			ActivityController<FragmentWrapper> c = Robolectric.buildActivity(FragmentWrapper.class, new Intent(app, FragmentWrapper.class).putExtra("f", f)).setup();
			c.pause();
			change(p);
			c.destroy();
			change(p);
		}
	}

	@Test
	public void fromMainThenHub() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		Robolectric.buildActivity(ActivityMain.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		FragmentWrapper hub = Robolectric.buildActivity(FragmentWrapper.class, new Intent(app, FragmentWrapper.class).putExtra("f", 3)).setup().get();
		change(p);
		android.support.v4.preference.PreferenceFragment hf = (android.support.v4.preference.PreferenceFragment) hub.getSupportFragmentManager().findFragmentById(com.belrolia.ramboosterpro.R.id.content);
		String[] keys = { app.getString(com.belrolia.ramboosterpro.R.string.key_ram_booster_screen),
				app.getString(com.belrolia.ramboosterpro.R.string.key_floating_wdiget_screen), app.getString(com.belrolia.ramboosterpro.R.string.key_notification_bar_screen),
				app.getString(com.belrolia.ramboosterpro.R.string.key_advanced_screen) };
		for (String k : keys) {
			System.err.println("SCRATCH main " + k);
			android.preference.Preference pref = hf.findPreference(k);
			hf.getPreferenceScreen().onItemClick(hf.getListView(), null, indexOf(hf, pref), 0);
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedActivity();
			Robolectric.buildActivity(FragmentWrapper.class, started).setup();
			shadowOf(Looper.getMainLooper()).idle();
			change(p);
		}
	}
}
