/*
 * Drives the notification-bar settings screen: it loads preferences from XML, then reacts to user
 * edits through three entry points. Toggle changes go through mAutomaticPrefChangeListener, which
 * starts or cancels scheduled broadcasts via SchedulerReceiver and starts or stops
 * SystemViewService. Clicks open dialogs, screens or shortcuts, and stored value changes reach
 * onSharedPreferenceChanged, which rebuilds the notification and refreshes list summaries. Many
 * handlers use the context field, which is only assigned in onStart, so they rely on the fragment
 * having started.
 */
package com.mivavan.rambooster.fragment;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.QuickBarIntergrationActivity;
import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.ThemeUtil;
import com.mivavan.util.LocaleUtil;
import com.belrolia.ramboosterpro.R;
import com.belrolia.util.MyUtil;
import com.belrolia.util.QuickSettingDeviceAdminReceiver;

public class NotificationBarFragmentSetting extends
		ConstSettingFragment implements Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private CheckBoxPreference mNotificationBar;
	private Preference mNotificationStype;
	private CheckBoxPreference mNotificationTimeOnGoing;
	private ListPreference mNotificationTimeStamp, mNotificationStyle;
	private Preference mIntegrate;

	/**
	 * Casts newValue to Boolean, as a CheckBoxPreference supplies; always returns true so the new
	 * value is stored.
	 */
	private Preference.OnPreferenceChangeListener mAutomaticPrefChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			boolean nowOn = (Boolean) newValue;
			String key = preference.getKey();
			if (key.equals("automatic")) {
				String action = "com.mivavan.rambooster.action.START";
				String action2 = "com.mivavan.rambooster.action.START_2";

				// Turning on broadcasts only the first action, while turning off cancels both the
				// action and its _2 companion.
				if (nowOn) {
					SchedulerReceiver.broadcast(getActivity(), action);
				} else {
					SchedulerReceiver.removeBroadcastRefresh(getActivity(),
							action);
					SchedulerReceiver.removeBroadcastRefresh(getActivity(),
							action2);
				}
			} else if (key.equals("show_notification_memory")) {
				// When screen-on auto boost also needs SystemViewService, the service stays alive
				// and is only told to add or remove its view; otherwise it is started or stopped
				// outright.
				boolean autoBoostOnScreen = mConf.hasAutoBoosterWhenScreenOn();
				if (nowOn) {
					if (!autoBoostOnScreen) {
						SystemViewService.start(context);
					} else {
						SystemViewService.start(context,
								"com.mivavan.rambooster.update_view");
					}
				} else {
					if (!autoBoostOnScreen) {
						context.stopService(new Intent(context,
								SystemViewService.class));
					} else {
						SystemViewService.start(context,
								"com.mivavan.rambooster.remove_view");
					}
				}
			} else if (key.equals("clean_cache_auto_key")) {
				String action = "com.mivavan.rambooster.action.CLEAN_CACHE";
				String action2 = "com.mivavan.rambooster.action.CLEAN_CACHE_2";
				if (nowOn) {
					SchedulerReceiver.broadcast(context, action);
				} else {
					SchedulerReceiver.removeBroadcastRefresh(context, action);
					SchedulerReceiver.removeBroadcastRefresh(context, action2);
				}
			} else if (key.equals("action_booster_with_screen")) {
				// The service is started or stopped here only when the overlay widget is not
				// shown, because the overlay also keeps it running.
				boolean overlayWidgetShown = mConf.hasShowOverLayWidget();
				if (nowOn) {
					if (!overlayWidgetShown) {
						ContextCompat.startForegroundService(context,
								new Intent(context, SystemViewService.class));
					}
				} else {
					if (!overlayWidgetShown) {
						context.stopService(new Intent(context,
								SystemViewService.class));
					}
				}
			}
			return true;
		}
	};

	private void setThemeNotifiSummary(String value) {
		mNotificationStype.setSummary(value);
	}

	/**
	 * Shows an empty summary when the entry is null or empty.
	 */
	private void refreshReviewEntry(ListPreference list, CharSequence entry) {
		list.setSummary(TextUtils.isEmpty(entry) ? "" : entry);
	}

	private void setEntry(ListPreference list, CharSequence entry) {
		list.setSummary(entry);
	}

	/**
	 * The checked row comes from the stored notification theme; picking a row applies it through
	 * onThemeSelectedNotification and closes the dialog.
	 */
	private AlertDialog.Builder showThemeNotification(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.notificaton_stype))
				.setSingleChoiceItems(ThemeUtil.getAdapterNotificaton(context),
						ThemeUtil.setViewIconNotification(mConf
								.getThemeNotitification()),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onThemeSelectedNotification(which);
								dialog.dismiss();
							}

						});
		return builder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is set before inflating preferences so titles and summaries load in the
		// chosen language.
		LocaleUtil.setLocale(getActivity());
		AppUtil.setupAds(getActivity());
		addPreferencesFromResource(R.xml.notification_bar_preference);

		mConf = Config.get(getActivity());
		mNotificationBar = (CheckBoxPreference) findPreference("notificationBar");

		mNotificationStype = findPreference("list_notification_stype");

		mNotificationTimeStamp = (ListPreference) findPreference("notification_time_stamp");
		mNotificationTimeOnGoing = (CheckBoxPreference) findPreference("notification_ongoing");

		mNotificationBar
				.setOnPreferenceChangeListener(mAutomaticPrefChangeListener);
		mNotificationStype.setOnPreferenceClickListener(this);

		mNotificationTimeStamp.setOnPreferenceChangeListener(this);
		mNotificationTimeOnGoing.setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_setting_priority_notification))
				.setOnPreferenceClickListener(this);

		setEntry(mNotificationTimeStamp, mNotificationTimeStamp.getEntry());

		mNotificationStyle = (ListPreference) findPreference(getString(R.string.key_setting_style_notification));

		// Without CONST.API11 the style list is removed from its group; otherwise its summary
		// shows the current entry.
		if (!CONST.API11) {
			PreferenceGroup rootNotification = (PreferenceGroup) findPreference("root_notification_setting");
			rootNotification.removePreference(mNotificationStyle);
		} else {
			refreshReviewEntry(mNotificationStyle,
					mNotificationStyle.getEntry());
		}

		mIntegrate = findPreference("integrate_with_1tap_notification");
		mIntegrate.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		final String KEY = preference.getKey();
		if (KEY.equals("feedback_sensor")) {
			return true;
		} else if (KEY.equals("report_automatically")) {
			return true;
		} else if (KEY.equals("action_onclick_overlay_widget")) {
			SystemViewService.start(context,
					"com.mivavan.rambooster.update_view");
			return true;
		} else if (KEY.equals("action_longclick_overlay_widget")) {
			SystemViewService.start(context,
					"com.mivavan.rambooster.update_view");
			return true;
		} else if (KEY.equals("time_frequency_auto_cache")) {
			AppUtil.updateTimeRefreshAlarm(
					context,
					"com.mivavan.rambooster.action.CLEAN_CACHE",
					"com.mivavan.rambooster.action.CLEAN_CACHE_2");
			return true;
		} else if (KEY.equals("report_clean_cache")) {
			return true;
		} else if (KEY.equals("time_active_boosting")) {
			AppUtil.updateTimeRefreshAlarm(context,
					"com.mivavan.rambooster.action.START",
					"com.mivavan.rambooster.action.START_2");
			return true;
		} else if (KEY.equals("refresh_overlay_widget")) {
			AppUtil.updateTimeRefreshAlarm(context,
					"com.mivavan.rambooster.action.refesh_data",
					"com.mivavan.rambooster.action.refesh_data_2");
			return true;
		} else if (KEY.equals("recent_application_is_run_not_kill")) {
			return true;
		} else if (KEY.equals("time_booster-when_screen_off")) {
			return true;
		} else if (KEY.equals("hide_icon_facebook")) {
			return true;
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String KEY = preference.getKey();
		// Member preferences are matched by identity first, then the remaining preferences by key;
		// every click reports itself handled.
		if (mIntegrate.equals(preference)) {
			startActivity(new Intent(context, QuickBarIntergrationActivity.class));
		} else if (mNotificationStype.equals(preference)) {
			showThemeNotification(context).show();
			return true;
		} else if (mNotificationTimeOnGoing.equals(preference)) {
			MyUtil.updateNotification(getActivity());
			return true;
		} else if (ADD_SHORTCUT_KEY.equals(KEY)) {
			PackageUtil.createShortCut(getActivity());
		} else if ("junk_reminder".equals(KEY)) {
			FragmentWrapper.start(getActivity(), 1);
		} else if ("privacy_setting".equals(KEY)) {
			FragmentWrapper.start(getActivity(), 4);

		} else if (preference.getKey().equals(getString(R.string.key_uninstall))) {
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setMessage(R.string.uninstall_mes)
					.setTitle(R.string.uninstall)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The app's device-admin status is removed first, since
									// Android refuses to uninstall an active device admin, then
									// the system uninstall screen opens for this package.
									dialog.dismiss();
									ComponentName mDeviceAdmin = new ComponentName(
											context,
											QuickSettingDeviceAdminReceiver.class);
									DevicePolicyManager mDPM = (DevicePolicyManager) context
											.getSystemService(Context.DEVICE_POLICY_SERVICE);
									mDPM.removeActiveAdmin(mDeviceAdmin);
									Intent intent = new Intent(
											Intent.ACTION_DELETE);
									intent.setData(Uri.parse("package:"
											+ context.getPackageName()));
									startActivity(intent);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			dialog.show();
		}
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The new state is read back from Config rather than from the sharedPreferences argument.
		if ("notificationBar".equals(key)) {
			boolean show = Config.get(context).hasShowNotificationBar();
			NotificationUtilLib.get(context).updateNotifMessage(show);
		} else if (key.equals("notification_time_stamp")) {
			MyUtil.updateNotification(context);
			refreshReviewEntry(mNotificationTimeStamp,
					mNotificationTimeStamp.getEntry());
		} else if (key.equals("notification_ongoing")) {
			MyUtil.updateNotification(context);
		} else if (key.equals(getString(R.string.key_setting_style_notification))) {
			MyUtil.updateNotification(context);
			refreshReviewEntry(mNotificationStyle,
					mNotificationStyle.getEntry());
		} else if (getString(R.string.key_setting_priority_notification).equals(
				key)) {
			MyUtil.updateNotification(context);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		context = getActivity();
	}

	/**
	 * While ads are enabled only the first theme (position 0) may be applied; e.g. position 2
	 * shows the pro warning and leaves the theme unchanged.
	 */
	protected void onThemeSelectedNotification(int position) {
		if (RamBoosterApplication.hasAd(context) && position > 0) {
			Toast.makeText(context, R.string.theme_pro_warning,
					Toast.LENGTH_LONG).show();
		} else {
			ThemeUtil.setItemThemeNotification(position, context);
			setThemeNotifiSummary(ThemeUtil.getEntryNotifi(
					mConf.getThemeNotitification(), context));
			MyUtil.updateNotification(context);
		}
	}
}
