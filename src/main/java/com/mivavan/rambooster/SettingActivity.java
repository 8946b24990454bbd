/*
 * Builds the app's settings screen from a preference XML resource and keeps each control's summary
 * and the app's background work in step with the stored values. onCreate looks up every preference
 * by key, attaches listeners and fills summaries from the current entries, so the XML must be
 * loaded before any lookup. A change reaches the code twice. First the OnPreferenceChangeListener
 * callbacks run before the value is saved; they start or stop SystemViewService, schedule or
 * cancel SchedulerReceiver broadcasts and reschedule alarms, and returning true lets the value be
 * stored. Then onSharedPreferenceChanged runs after the save, redraws summaries and rebuilds the
 * notification. Config (mConf) and the default SharedPreferences are the state shared by these
 * paths.
 */
package com.mivavan.rambooster;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.mivavan.about.Intents;
import com.mivavan.common.pref.MCStringPreference;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.ThemeUtil;
import com.mivavan.rambooster.util.Util;
import com.mivavan.util.LocaleUtil;
import com.mivavan.util.LocaleUtil.Callback;
import com.belrolia.rambooster.R;
import com.belrolia.util.MyUtil;
import com.belrolia.util.QuickSettingDeviceAdminReceiver;

import java.util.ArrayList;

/**
 * Serves as its own click, change and shared-preference listener. Calls are told apart by
 * comparing the preference object or its key, so a new preference needs a branch here and a
 * listener set in onCreate.
 */
public class SettingActivity extends PreferenceActivity implements
		OnPreferenceClickListener, OnPreferenceChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Refers to this activity, so the anonymous listeners and dialog callbacks can start services
	 * and build dialogs without qualifying the outer instance.
	 */
	Context context = this;
	public static final String LIST_TIME_BOOSTER_WHEN_SCREEN_OFF_KEY = "time_booster-when_screen_off";
	private ListPreference mTimeAutoCleanCache;
	private ListPreference mReportCleanCache;
	private Preference mWhiteList;
	private CheckBoxPreference mBoostAutomatic;
	private CheckBoxPreference mNotificationBar;
	private EditTextPreference mRAMthreshould;
	private CheckBoxPreference mShowRAMNotifi;
	private CheckBoxPreference mFloatingShowOnlyLauncher;
	private ListPreference mTimeInterval;
	private Preference mChangeTheme;
	private Preference mMivavanStore;
	private ListPreference mBoosterLevel;
	private ListPreference mFeedBack;
	private ListPreference mReportAutomatically;
	private ListPreference mAppIgnoreWhenBooster;
	private ListPreference mListTimeBoosterWhenScreenOff;
	private ListPreference mShowRAMPrefView;
	private ListPreference mSetActionOnclick;
	private ListPreference mSetActionLongclick;
	private CheckBoxPreference mAutoCleanCache;
	private CheckBoxPreference mAutoBoostWithSreen;
	/**
	 * Read only as a null check in the NOTIFICATION_BAR branch of onSharedPreferenceChanged; the
	 * notification itself is posted through NotificationUtilLib.
	 */
	private NotificationManager mNotificationManager;

	private CheckBoxPreference mHideOverlayWidget;

	private Preference mIntegrate;

	private ListPreference mFloatingTransPref;
	private ListPreference mStyleReportFloatingWg;
	private ListPreference mNotificationStyle;

	private ListPreference mFloatingSizePref;

	/**
	 * Cached once in onCreate and read by the listeners to decide which service intent to send, so
	 * it must be set before any listener can fire.
	 */
	private Config mConf;

	/**
	 * Holds the registration made in onCreate so that onDestroy can remove the same listener.
	 */
	private SharedPreferences mPreference;

	/**
	 * The same default preferences as mPreference, read only for the stored RAM threshold.
	 */
	SharedPreferences mSharePreference;

	public static final String ACTIVE_NOTIFICATION = "com.mivavan.rambooster.action.BOOST";

	public static final String DEFAULT_VALUE_TIME_CLEAN_CACHE = "86400000";

	private static final int LOCATION_DIALOG = 0;

	/**
	 * Preferences which are stored in settings
	 * */
	public static final String WIDTH = "location_width";

	public static final String HEIGHT = "location_height";

	public static final String WIDTH_NEW1 = "location_width_new1";

	public static final String HEIGHT_NEW1 = "location_height_new1";

	public static final String THRESHOULD = "threshould";

	public static final String TIME_ACTION_BOOSTING = "time_active_boosting";

	public static final String SHOW_RAM_NOTIF = "show_notification_memory";

	public static final String REFRESH_AUTO_DATA = "refresh_overlay_widget";

	public static final String FLOATING_TRANSPARENCY = "floating_transparency";
	public static final String OVERLAY_WIDGET_SIZE = "size_notification";

	public static final String NOTIFICATION_BAR = "notificationBar";

	public static final String ACTION_ONCLICK_KEY = "action_onclick_overlay_widget";

	public static final String ACTION_LONGCLICK_KEY = "action_longclick_overlay_widget";

	public static final String AUTO_CHECKBOX_CLEAN_CACHE_KEY = "clean_cache_auto_key";

	public static final String AUTO_CLEAN_CACHE_REPORT_KEY = "report_clean_cache";

	public static final String AUTO_CLEAN_FREQUENCY_TIME_KEY = "time_frequency_auto_cache";

	public static final String LIST_NOTIFICATON_TIME_STAMP = "notification_time_stamp";

	public static final String AUTO_BOOST_WITH_SREEN_KEY = "action_booster_with_screen";

	public static final String APP_IGNORE_WHEN_BOOSTER_KEY = "recent_application_is_run_not_kill";

	public static final String HIDE_ICON_MAIN_KEY = "hide_icon_facebook";

	public static final String KEY_HIDE_OVERLAY_WIDGET = "key_hide_overlay_widget_when_full_screen";

	public static final String LIST_NOTIFICATON_ON_GOING = "notification_ongoing";

	public static final String FEEDBACK_NOTIFICATON_RAM = "feedback_sensor";

	public static final String DEFAULT_FEEDBACK_NOTIFICATON_RAM = "2000";

	public static final String REPORT_AUTOMATICALLY_KEY = "report_automatically";

	public static final String REPORT_WIDGET_KEY = "report_widget";

	public static final String TRANSPARENCY_ALPHA = "com.mivavan.rambooster.config.transparency";

	private static final String CONFIG_TRANSPARENCY = "config_transparency";

	public static final String AVERAGE_MEMORY = "level_memory";

	public static final String AUTOMATIC = "automatic";

	public static final String WHITE_LIST = "white_list";

	public static final String LIST_NOTIFICATON_STYPE = "list_notification_stype";

	private static final String CHANGE_THEME_KEY = "change_theme";

	private static final String MIVAVAN_STORE = "mivavan_store";

	private static final String INTEGRATE_WITH_1TAP_NOTIFICATION_KEY = "integrate_with_1tap_notification";

	private static final CharSequence LOCATION_NOTIFI = "location_notifi";

	private static final CharSequence ADD_SHORTCUT_KEY = "add_shortcut";

	private static final String KEY_JUNK_REMINDER = "junk_reminder";

	private Preference mNotificationStype;

	private CheckBoxPreference mNotificationTimeOnGoing;

	private ListPreference mNotificationTimeStamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is applied before the layout and preferences are inflated, so their titles
		// and summaries load in the chosen language.
		LocaleUtil.setLocale(this);
		setContentView(R.layout.activity_settings);
		Util.setupAds(this);

		// All findPreference lookups below depend on this XML being loaded first; without it they
		// would return null and the casts and listener calls would throw.
		addPreferencesFromResource(R.xml.setting_activity_preference);
		// Picking a new language restarts the whole app, because a restart is the only point at
		// which strings already on screen are reloaded.
		LocaleUtil.locale(this, new Callback() {

			@Override
			public void onLanguageSelected(String langcode) {
				Util.restartApp(getApplicationContext());
			}
		});

		mPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// Paired with the unregister call in onDestroy, so saved changes stop reaching this
		// activity once it is gone.
		mPreference.registerOnSharedPreferenceChangeListener(this);

		mConf = Config.get(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mWhiteList = findPreference(WHITE_LIST);
		mBoostAutomatic = (CheckBoxPreference) findPreference(AUTOMATIC);
		// Ram threshould
		mRAMthreshould = (EditTextPreference) findPreference(THRESHOULD);
		mTimeInterval = (ListPreference) findPreference(TIME_ACTION_BOOSTING);
		mNotificationBar = (CheckBoxPreference) findPreference(NOTIFICATION_BAR);
		mShowRAMNotifi = (CheckBoxPreference) findPreference(SHOW_RAM_NOTIF);
		mFloatingShowOnlyLauncher = (CheckBoxPreference) findPreference(getString(R.string.key_show_only_on_launcher));

		mBoosterLevel = (ListPreference) findPreference(AVERAGE_MEMORY);
		mFeedBack = (ListPreference) findPreference(FEEDBACK_NOTIFICATON_RAM);
		findPreference(KEY_JUNK_REMINDER).setOnPreferenceClickListener(this);
		
		mChangeTheme = findPreference(CHANGE_THEME_KEY);
		mMivavanStore = findPreference(MIVAVAN_STORE);

		mIntegrate = findPreference(INTEGRATE_WITH_1TAP_NOTIFICATION_KEY);

		mNotificationStype = findPreference(LIST_NOTIFICATON_STYPE);
		mNotificationTimeStamp = (ListPreference) findPreference(LIST_NOTIFICATON_TIME_STAMP);
		mNotificationTimeOnGoing = (CheckBoxPreference) findPreference(LIST_NOTIFICATON_ON_GOING);

		findPreference(ADD_SHORTCUT_KEY).setOnPreferenceClickListener(this);

		// Floating widget transparency
		mFloatingTransPref = (ListPreference) findPreference(FLOATING_TRANSPARENCY);
		mFloatingSizePref = (ListPreference) findPreference(OVERLAY_WIDGET_SIZE);
		// floating widget onchangeListener
		mFloatingTransPref.setOnPreferenceChangeListener(this);
		mFloatingSizePref.setOnPreferenceChangeListener(this);
		// Shows the readable label of the chosen entry, not its stored value, as the summary.
		refreshReviewEntry(mFloatingTransPref, mFloatingTransPref.getEntry());

		// Floating widget Boost Interval
		mTimeInterval.setOnPreferenceChangeListener(this);
		mIntegrate.setOnPreferenceClickListener(this);
		mWhiteList.setOnPreferenceClickListener(this);
		mChangeTheme.setOnPreferenceClickListener(this);
		// The floating-widget theme is stored under its own key through MCStringPreference, not in
		// the XML preferences, so its summary is looked up by hand and mapped to a display label
		// by ThemeUtil.
		setThemeSummary(ThemeUtil.getEntry(new MCStringPreference(context,
				"com.rambooster.theme.key").getValue("com.rambooster.theme.default"), this));

		mMivavanStore.setOnPreferenceClickListener(this);

		// Automatic Changelistener mShowRAMNotifi
		mShowRAMNotifi.setOnPreferenceChangeListener(mAutomaticPrefChangeListener);
		mFloatingShowOnlyLauncher.setOnPreferenceChangeListener(this);
		
		mBoostAutomatic.setOnPreferenceChangeListener(mAutomaticPrefChangeListener);
		// Notification bar Changelistener
		mNotificationBar.setOnPreferenceChangeListener(mAutomaticPrefChangeListener);

		mNotificationStype.setOnPreferenceClickListener(this);
		mNotificationTimeStamp.setOnPreferenceChangeListener(this);
		mNotificationTimeOnGoing.setOnPreferenceClickListener(this);
		// setEntry passes the entry through unchanged, so a list with no selection gets a null
		// summary rather than the empty string that refreshReviewEntry would set.
		setEntry(mNotificationTimeStamp, mNotificationTimeStamp.getEntry());
		// Set new RAM threshold
		mRAMthreshould.setOnPreferenceChangeListener(mDefineThreShouldPrefChangListener);

		mSharePreference = PreferenceManager.getDefaultSharedPreferences(this);
		// With no stored value, the summary shows 30% of total RAM using integer math. For
		// example, a total of 2048 gives 2048 * 30 / 100 = 614, shown as "614MB". This default is
		// only displayed and is never written back.
		mRAMthreshould.setSummary(getString(
				R.string.ram_threshould,
				mSharePreference
						.getString(SettingActivity.THRESHOULD, ((Util
								.readTotalRam(this) * 30L) / 100L)
								+ "")
						+ "MB"));
		mShowRAMPrefView = (ListPreference) findPreference(REFRESH_AUTO_DATA);

		refreshReviewEntry(mShowRAMPrefView, mShowRAMPrefView.getEntry());
		mShowRAMPrefView.setOnPreferenceChangeListener(this);

		// refreshBoostInterval substitutes the default time string when no entry is selected, so
		// the summary is never blank.
		refreshBoostInterval(mTimeInterval.getEntry());

		mBoosterLevel.setOnPreferenceChangeListener(this);

		String level = mBoosterLevel.getValue();
		// The boost level summary is set here and in onPreferenceChange only, because
		// onSharedPreferenceChanged has no branch for this key.
		setBoostLevel(level);

		mFeedBack.setOnPreferenceChangeListener(this);
		refreshReviewEntry(mFeedBack, mFeedBack.getEntry());

		mReportAutomatically = (ListPreference) findPreference(REPORT_AUTOMATICALLY_KEY);
		refreshReviewEntry(mReportAutomatically,
				mReportAutomatically.getEntry());
		mReportAutomatically.setOnPreferenceChangeListener(this);

		mSetActionOnclick = (ListPreference) findPreference(ACTION_ONCLICK_KEY);
		refreshReviewEntry(mSetActionOnclick, mSetActionOnclick.getEntry());
		mSetActionLongclick = (ListPreference) findPreference(ACTION_LONGCLICK_KEY);
		refreshReviewEntry(mSetActionLongclick, mSetActionLongclick.getEntry());
		mSetActionOnclick.setOnPreferenceChangeListener(this);
		mSetActionLongclick.setOnPreferenceChangeListener(this);

		mAutoCleanCache = (CheckBoxPreference) findPreference(AUTO_CHECKBOX_CLEAN_CACHE_KEY);
		mTimeAutoCleanCache = (ListPreference) findPreference(AUTO_CLEAN_FREQUENCY_TIME_KEY);
		mReportCleanCache = (ListPreference) findPreference(AUTO_CLEAN_CACHE_REPORT_KEY);
		mAutoBoostWithSreen = (CheckBoxPreference) findPreference(AUTO_BOOST_WITH_SREEN_KEY);
		mAutoCleanCache.setOnPreferenceChangeListener(mAutomaticPrefChangeListener);
		mTimeAutoCleanCache.setOnPreferenceChangeListener(this);
		mReportCleanCache.setOnPreferenceChangeListener(this);

		mAutoBoostWithSreen.setOnPreferenceChangeListener(mAutomaticPrefChangeListener);
		mHideOverlayWidget = (CheckBoxPreference) findPreference(KEY_HIDE_OVERLAY_WIDGET);

		// In the ad-supported build, four options are disabled and marked " (PRO)". The titles
		// come fresh from the XML on every onCreate, so the suffix is added only once per screen.
		if (RamBoosterApplication.hasAd(this)) {
			mSetActionOnclick.setEnabled(false);
			mSetActionLongclick.setEnabled(false);
			mAutoCleanCache.setEnabled(false);
			mHideOverlayWidget.setEnabled(false);
			mSetActionOnclick.setTitle(mSetActionOnclick.getTitle() + " (PRO)");
			mSetActionLongclick.setTitle(mSetActionLongclick.getTitle() + " (PRO)");
			mAutoCleanCache.setTitle(mAutoCleanCache.getTitle() + " (PRO)");
			mHideOverlayWidget.setTitle(mHideOverlayWidget.getTitle() + " (PRO)");
		}
		// Unlike refreshBoostInterval, an empty entry leaves the summary defined in the XML as it
		// is.
		cleanCacheInterval(mTimeAutoCleanCache.getEntry());
		refreshReviewEntry(mReportCleanCache, mReportCleanCache.getEntry());

		mListTimeBoosterWhenScreenOff = (ListPreference) findPreference(LIST_TIME_BOOSTER_WHEN_SCREEN_OFF_KEY);
		mAppIgnoreWhenBooster = (ListPreference) findPreference(APP_IGNORE_WHEN_BOOSTER_KEY);
		mListTimeBoosterWhenScreenOff.setOnPreferenceChangeListener(this);
		mAppIgnoreWhenBooster.setOnPreferenceChangeListener(this);
		// For this list the chosen entry goes into the title through a format string, not into the
		// summary.
		setTitle(mAppIgnoreWhenBooster, mAppIgnoreWhenBooster.getEntry());

		setEntry(mListTimeBoosterWhenScreenOff,
				mListTimeBoosterWhenScreenOff.getEntry());

		mStyleReportFloatingWg = (ListPreference) findPreference(getString(R.string.key_style_show_report));
		refreshReviewEntry(mStyleReportFloatingWg, mStyleReportFloatingWg.getEntry());
		mNotificationStyle = (ListPreference) findPreference(getString(R.string.key_setting_style_notification));
		// When CONST.API11 is false, the notification style list is removed from its group so it
		// is not shown. The field still points to the detached preference.
		if (CONST.API11) {
			refreshReviewEntry(mNotificationStyle, mNotificationStyle.getEntry());
		}else{
			PreferenceGroup root = (PreferenceGroup) findPreference("root_notification_setting");
			root.removePreference(mNotificationStyle);
		}

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// Overlay size is disabled while the circle style widget is selected; onThemeSelected
		// re-runs this check after each theme change.
		enableSizePreference(!mConf.hasStyleCircleFloatingWidget());
		
		findPreference(getString(R.string.key_uninstall)).setOnPreferenceClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops preference changes made elsewhere from
		// updating views that no longer exist.
		mPreference.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private void enableSizePreference(boolean enabled) {
		mFloatingSizePref.setEnabled(enabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item belongs to the action bar, which exists only from Honeycomb on. Finishing
		// the activity acts as the up button, and the item is still passed on to super.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (item.getItemId() == android.R.id.home)
				finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs before the new value is saved and always returns true so the checkbox keeps the user's
	 * choice. newValue is cast to Boolean, so this listener may only be attached to two-state
	 * preferences.
	 */
	private Preference.OnPreferenceChangeListener mAutomaticPrefChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			boolean enable = (Boolean) newValue;
			// Turning on auto boost schedules the START broadcast. Turning it off cancels both
			// START and START_2, so neither scheduled action keeps running.
			if (preference.getKey().equals(AUTOMATIC)) {
				if (enable) {
					SchedulerReceiver.broadcast(SettingActivity.this
							.getApplicationContext(),
							"com.mivavan.rambooster.action.START");
				} else {
					SchedulerReceiver.removeBroadcastRefresh(
							SettingActivity.this.getApplicationContext(),
							"com.mivavan.rambooster.action.START");
					SchedulerReceiver.removeBroadcastRefresh(SettingActivity.this
							.getApplicationContext(),
							"com.mivavan.rambooster.action.START_2");
				}
			} else if (preference.getKey().equals(SHOW_RAM_NOTIF)) {

				// SystemViewService also serves the screen-on auto booster. When that feature is
				// on, the service is sent update_view or remove_view instead of being started or
				// stopped, and stopService is called only when the booster is off.
				if (enable) {
					if (!mConf
							.hasAutoBoosterWhenScreenOn()) {
						startService(new Intent(context,
								SystemViewService.class));
					} else {
						// The package is set on this action intent so that Android 5.0 and later,
						// which reject implicit service intents, accept it.
						startService(new Intent("com.mivavan.rambooster.update_view").setPackage(getPackageName()));
					}
				} else {

					if (mConf
							.hasAutoBoosterWhenScreenOn()) {
						startService(new Intent(
								"com.mivavan.rambooster.remove_view").setPackage(getPackageName()));
					} else {
						stopService(new Intent(context,
								SystemViewService.class));
					}
				}
			} else if (preference.getKey().equals(AUTO_CHECKBOX_CLEAN_CACHE_KEY)) {
				// Cache cleaning follows the same pattern as auto boost: one broadcast is
				// scheduled on enable, and both CLEAN_CACHE actions are cancelled on disable.
				if (enable) {
					SchedulerReceiver.broadcast(context,
							"com.mivavan.rambooster.action.CLEAN_CACHE");
				} else {
					SchedulerReceiver.removeBroadcastRefresh(context,
							"com.mivavan.rambooster.action.CLEAN_CACHE");
					SchedulerReceiver.removeBroadcastRefresh(context,
							"com.mivavan.rambooster.action.CLEAN_CACHE_2");
				}
			} else if (preference.getKey().equals(AUTO_BOOST_WITH_SREEN_KEY)) {
				// This mirrors the RAM-notification branch. The service is started or stopped here
				// only while the overlay widget is off, because when the widget is shown it needs
				// the service to keep running.
				if (enable) {
					if (!mConf.hasShowOverLayWidget()) {
						startService(new Intent(context,
								SystemViewService.class));
					}
				} else {
					if (!mConf.hasShowOverLayWidget()) {
						stopService(new Intent(context,
								SystemViewService.class));
					}
				}
			}
			return true;
		}

	};

	/**
	 * Validates the RAM threshold before it is saved. For example, "512" sets the summary to
	 * "512MB" and is accepted, "0" is refused without a message, and non-numeric or empty text
	 * raises NumberFormatException, shows the value_null toast and is refused.
	 */
	private Preference.OnPreferenceChangeListener mDefineThreShouldPrefChangListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			String newRAMthreshould = (String) newValue;
			if (preference.getKey().equals(THRESHOULD)) {

				try {
					// a zero threshold is rejected
					if (Integer.parseInt(newRAMthreshould) != 0) {
						mRAMthreshould
								.setSummary(getString(
										R.string.ram_threshould,
										newRAMthreshould + "MB"));
						return true;
					}
				} catch (Exception e) {
					Toast.makeText(context,
							"" + getString(R.string.value_null),
							Toast.LENGTH_LONG).show();
				}
				return false;
			} else {
				return false;
			}
		}
	};

	/**
	 * Formats the boost interval summary, falling back to the time_default string when the list
	 * has no entry. This is called from onCreate and again after each save of
	 * TIME_ACTION_BOOSTING.
	 */
	private void refreshBoostInterval(CharSequence entry) {
		if (TextUtils.isEmpty(entry)) {
			entry = getString(R.string.time_default);
		}
		mTimeInterval.setSummary(getString(R.string.time_interval_default,
				entry));
	}

	/**
	 * Updates the clean-cache frequency summary only when an entry is selected, so the XML summary
	 * stays as it is until the user picks a frequency.
	 */
	private void cleanCacheInterval(CharSequence entry) {
		if (!TextUtils.isEmpty(entry)) {
			mTimeAutoCleanCache.setSummary(getString(
					R.string.time_frequency_clean_cache, entry));
		}
	}

	/**
	 * Dispatches clicks on screens, dialogs and actions, and always returns true, which tells the
	 * framework the click has been handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String key = preference.getKey();
		if (preference.equals(mWhiteList)) {
			Intents.startActivity(this,
					WhitelistAppActivity.class);
		} else if (mMivavanStore.equals(preference)) {
			Intents.openMivaVanStore(this);
		} else if (mChangeTheme.equals(preference)) {
			showTheme(context).show();
		} else if (mIntegrate.equals(preference)) {
			startActivity(new Intent(context, QuickBarIntergrationActivity.class));
		} else if (mNotificationStype.equals(preference)) {
			showThemeNotification(context).show();
		} else if (mNotificationTimeOnGoing.equals(preference)) {
			// A checkbox flips and saves its value before this listener is called, so the
			// notification is rebuilt with the new ongoing setting. The save also triggers the
			// LIST_NOTIFICATON_ON_GOING branch of onSharedPreferenceChanged.
			MyUtil.updateNotification(this);
		} else if (ADD_SHORTCUT_KEY.equals(key)) {
			PackageUtil.createShortCut(getApplicationContext());
		} else if (KEY_JUNK_REMINDER.equals(key)) {
			FragmentWrapper.start(this, 1);
		}else if(preference.getKey().equals(getString(R.string.key_uninstall))){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.uninstall_mes)
			.setTitle(R.string.uninstall)
			.setPositiveButton(android.R.string.yes, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					 ComponentName devAdminReceiver = new ComponentName(context, QuickSettingDeviceAdminReceiver.class);
			         DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
				        dpm.removeActiveAdmin(devAdminReceiver);
				        Intent intent = new Intent(Intent.ACTION_DELETE);
				        intent.setData(Uri.parse("package:" + context.getPackageName()));
				        startActivity(intent);
				}
			})
			.setNegativeButton(android.R.string.cancel,new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
		return true;
	}

	/**
	 * Maps the stored level to its summary: "0" shows average_value_0, "40" shows
	 * average_value_50, "75" shows average_value_100 and "120" shows average_value_125. Null or
	 * any other value falls back to average_value_50; "0".equals(v) keeps null from throwing.
	 */
	private void setBoostLevel(String v) {
		if ("0".equals(v)) {
			mBoosterLevel.setSummary(R.string.average_value_0);
		} else if ("40".equals(v)) {
			mBoosterLevel.setSummary(R.string.average_value_50);
		} else if ("75".equals(v)) {
			mBoosterLevel.setSummary(R.string.average_value_100);
		} else if ("120".equals(v)) {
			mBoosterLevel.setSummary(R.string.average_value_125);
		} else {
			mBoosterLevel.setSummary(R.string.average_value_50);
		}
	}

	/**
	 * Handles list and checkbox changes before they are saved and always returns true so each
	 * value is stored. Branches with empty bodies simply accept the value; their summaries are
	 * refreshed after the save in onSharedPreferenceChanged.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (mBoosterLevel.equals(preference)) {
			setBoostLevel(newValue.toString());
		} else if (key.equals(FEEDBACK_NOTIFICATON_RAM)
				|| key.equals(REPORT_AUTOMATICALLY_KEY)) {

		} else if (key.equals(ACTION_ONCLICK_KEY)) {
			Intent intent = new Intent("com.mivavan.rambooster.update_view").setPackage(getPackageName());
			startService(intent);
		} else if (key.equals(ACTION_LONGCLICK_KEY)) {
			Intent intent = new Intent("com.mivavan.rambooster.update_view").setPackage(getPackageName());
			startService(intent);
		} else if (key.equals(AUTO_CLEAN_FREQUENCY_TIME_KEY)) {
			// Only the two action names are passed here, not the new value. Rescheduling happens
			// before the chosen interval is saved.
			Util.updateTimeRefreshAlarm(this, "com.mivavan.rambooster.action.CLEAN_CACHE",
					"com.mivavan.rambooster.action.CLEAN_CACHE_2");
		} else if (key.equals(AUTO_CLEAN_CACHE_REPORT_KEY)) {

		} else if (key.equals(TIME_ACTION_BOOSTING)) {
			Util.updateTimeRefreshAlarm(this, "com.mivavan.rambooster.action.START",
					"com.mivavan.rambooster.action.START_2");
		} else if (key.equals(REFRESH_AUTO_DATA)) {
			Util.updateTimeRefreshAlarm(context, "com.mivavan.rambooster.action.refesh_data",
					"com.mivavan.rambooster.action.refesh_data_2");
		} else if (key.equals(APP_IGNORE_WHEN_BOOSTER_KEY)) {
		} else if (key.equals(LIST_TIME_BOOSTER_WHEN_SCREEN_OFF_KEY)) {
		} else if (key.equals(HIDE_ICON_MAIN_KEY)) {
		} else if(mFloatingShowOnlyLauncher.equals(preference)){
			// The checkbox is saved only after this method returns. If Config reads that stored
			// flag, the branch below acts on the value from before the toggle: a setting that was
			// on is being turned off, so app watching stops.
			Logging.e("Settings.isShowOnlyOnLaunchers: %s",mConf.isShowOnlyOnLaunchers());
			
			if(mConf.isShowOnlyOnLaunchers()){
				startService(new Intent(this, SystemViewService.class).setAction("com.mivavan.rambooster.STOP_APP_WATCH"));
			}else{
				startService(new Intent(this, SystemViewService.class).setAction("com.mivavan.rambooster.START_APP_WATCH"));
			}
		}
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences p, String key) {
		if (NOTIFICATION_BAR.equals(key)) {
			// Config is fetched again rather than using mConf, and the notification is rebuilt
			// with the flag as just stored.
			if (Config.get(context).hasShowNotificationBar()) {
				NotificationUtilLib.get(this).updateNotifMessage(true);
			} else if (mNotificationManager != null) {
				NotificationUtilLib.get(this).updateNotifMessage(false);
			}
		} else if (TIME_ACTION_BOOSTING.equals(key)) {
			refreshBoostInterval(mTimeInterval.getEntry());
		} else if (REFRESH_AUTO_DATA.equals(key)) {
			refreshReviewEntry(mShowRAMPrefView, mShowRAMPrefView.getEntry());
		} else if (FEEDBACK_NOTIFICATON_RAM.equals(key)) {
			refreshReviewEntry(mFeedBack, mFeedBack.getEntry());
		} else if (REPORT_AUTOMATICALLY_KEY.equals(key)) {
			refreshReviewEntry(mReportAutomatically,
					mReportAutomatically.getEntry());
		} else if (ACTION_ONCLICK_KEY.equals(key)) {
			refreshReviewEntry(mSetActionOnclick, mSetActionOnclick.getEntry());
		} else if (ACTION_LONGCLICK_KEY.equals(key)) {
			refreshReviewEntry(mSetActionLongclick,
					mSetActionLongclick.getEntry());
		} else if (AUTO_CLEAN_FREQUENCY_TIME_KEY.equals(key)) {
			cleanCacheInterval(mTimeAutoCleanCache.getEntry());
		} else if (AUTO_CLEAN_CACHE_REPORT_KEY.equals(key)) {
			refreshReviewEntry(mReportCleanCache, mReportCleanCache.getEntry());
		} else if (APP_IGNORE_WHEN_BOOSTER_KEY.equals(key)) {
			setTitle(mAppIgnoreWhenBooster, mAppIgnoreWhenBooster.getEntry());
		} else if (LIST_TIME_BOOSTER_WHEN_SCREEN_OFF_KEY.equals(key)) {
			setEntry(mListTimeBoosterWhenScreenOff,
					mListTimeBoosterWhenScreenOff.getEntry());
		} else if (FLOATING_TRANSPARENCY.equals(key)) {
			// Besides the summary, the overlay service is told to reload its config so the new
			// transparency shows at once. A size change below sends update_view instead.
			refreshReviewEntry(mFloatingTransPref, mFloatingTransPref.getEntry());
			SystemViewService.setAction(context, "com.mivavan.rambooster.update_config_view");
		} else if (OVERLAY_WIDGET_SIZE.equals(key)) {
			refreshReviewEntry(mFloatingSizePref, mFloatingSizePref.getEntry());
			SystemViewService.setAction(context, "com.mivavan.rambooster.update_view");
		} else if (key.equals(LIST_NOTIFICATON_TIME_STAMP)) {
			MyUtil.updateNotification(this);
			refreshReviewEntry(mNotificationTimeStamp,
					mNotificationTimeStamp.getEntry());
		} else if (key.equals(LIST_NOTIFICATON_ON_GOING)) {
			MyUtil.updateNotification(this);
		}else if(key.equals(getString(R.string.key_style_show_report))){
			refreshReviewEntry(mStyleReportFloatingWg, mStyleReportFloatingWg.getEntry());
		} else if (key.equals(getString(R.string.key_setting_style_notification))) {
			MyUtil.updateNotification(context);
			refreshReviewEntry(mNotificationStyle, mNotificationStyle.getEntry());
		}
	}

	/**
	 * A null or empty entry sets an empty summary, which clears whatever text the XML had given
	 * the item.
	 */
	private void refreshReviewEntry(ListPreference p, CharSequence entry) {
		p.setSummary(!TextUtils.isEmpty(entry) ? entry : "");
	}

	private void setEntry(ListPreference p, CharSequence entry) {
		p.setSummary(entry);
	}

	/**
	 * The entry is formatted into the number_app_not_kill_title string and becomes the item's
	 * title.
	 */
	private void setTitle(ListPreference p, CharSequence entry) {
		p.setTitle(getString(R.string.number_app_not_kill_title, entry));
	}

	private void setThemeSummary(String entry) {
		mChangeTheme.setSummary(entry);
	}

	private void setThemeNotifiSummary(String entry) {
		mNotificationStype.setSummary(entry);
	}

	/**
	 * Returns a builder that the caller shows. The checked row is the index ThemeUtil derives from
	 * the current floating-widget theme. A tap applies the theme and closes the dialog at once,
	 * with no OK step.
	 */
	private AlertDialog.Builder showTheme(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.change_theme_title))
				.setSingleChoiceItems(
						ThemeUtil.getAdapter(context),
						ThemeUtil.setViewIcon(mConf.getThemeFloatingWidget()),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								onThemeSelected(item);
								dialog.dismiss();
							}
						});
		return dialog;
	}

	/**
	 * Same pattern as showTheme, but the checked row comes from the notification theme stored
	 * under its own MCStringPreference key with its own default.
	 */
	private AlertDialog.Builder showThemeNotification(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.notificaton_stype))
				.setSingleChoiceItems(ThemeUtil.getAdapterNotificaton(context),
						ThemeUtil.setViewIconNotification(new MCStringPreference(
								context, "com.rambooster.theme.key.notification").getValue("com.rambooster.theme.default.notification")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								onThemeSelectedNotification(item);
								dialog.dismiss();
							}
						});
		return dialog;
	}

	/**
	 * The ad-supported build may use only the first notification theme, index 0; any other choice
	 * shows a warning and nothing is saved. On success, the summary is read back from storage and
	 * the notification is rebuilt.
	 */
	protected void onThemeSelectedNotification(int item) {
		if ((RamBoosterApplication.hasAd(this) && item > 0)) {
			Toast.makeText(this, R.string.theme_pro_warning, Toast.LENGTH_LONG).show();
		} else {
			ThemeUtil.setItemThemeNotification(item, context);
			setThemeNotifiSummary(ThemeUtil.getEntryNotifi(
					new MCStringPreference(context, "com.rambooster.theme.key.notification").getValue("com.rambooster.theme.default.notification"),
					context));
			MyUtil.updateNotification(this);
		}
	}

	/**
	 * Applies the same rule for floating-widget themes: only index 0 is allowed with ads. A new
	 * theme can switch to or from the circle style, so the size option is re-enabled or disabled
	 * after each change.
	 */
	protected void onThemeSelected(int item) {
		if (RamBoosterApplication.hasAd(this) && item > 0) {
			Toast.makeText(this, R.string.theme_pro_warning, Toast.LENGTH_LONG)
					.show();
		} else {
			ThemeUtil.setItemTheme(item, context);
			setThemeSummary(ThemeUtil.getEntry(mConf.getThemeFloatingWidget(), context));
			
			enableSizePreference(!mConf.hasStyleCircleFloatingWidget());
		}
	}

	/**
	 * Builds a multi-choice dialog listing categories of running apps. From Gingerbread on there
	 * are six rows, including "perceptible"; earlier versions have five. Each tap is written at
	 * once through Util.setShowApp, which is given apiLevel so it can map the row index to the
	 * right category.
	 */
	private AlertDialog.Builder getViewShowApp(final Context context) {
		final ArrayList<String> listCheck = Util.convertList(Config.get(
				context).getListShowApp());
		AlertDialog.Builder builder;
		final int apiLevel = Build.VERSION.SDK_INT;
		CharSequence[] items;

		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
			items = new String[] { getString(R.string.view_app_foregroup),
					getString(R.string.view_app_perceptible),
					getString(R.string.view_app_visible),
					getString(R.string.view_app_service),
					getString(R.string.view_app_backgroup),
					getString(R.string.view_app_empty) };
		} else {
			items = new String[] { getString(R.string.view_app_foregroup),
					getString(R.string.view_app_visible),
					getString(R.string.view_app_service),
					getString(R.string.view_app_backgroup),
					getString(R.string.view_app_empty) };
		}
		builder = new AlertDialog.Builder(context);
		builder.setMultiChoiceItems(items, getCheckShow(context, apiLevel),
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						Util.setShowApp(context, apiLevel, which, isChecked);
					}
				}).setTitle(R.string.view_button_text)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(android.R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// listCheck was read when the dialog was built, and the item taps do not
						// change it, so OK stores the list as it was at that moment.
						Config.get(context).setListShowApp(
								Util.converArray(listCheck));
						dialog.dismiss();
					}
				}).setNeutralButton(android.R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		return builder;
	}

	/**
	 * Returns the checked states in the same order and length as the rows in getViewShowApp; the
	 * two must change together. For example, below Gingerbread, index 1 is "visible", not
	 * "perceptible".
	 */
	private boolean[] getCheckShow(Context context, int apiLevel) {
		Config mConfig = Config.get(context);
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
			return new boolean[] { mConfig.getShowAppForgroup(),
					mConfig.getShowAppPerce(), mConfig.getShowAppVisiable(),
					mConfig.getShowAppService(), mConfig.getShowAppBackgroup(),
					mConfig.getShowAppEmpty() };
		} else {
			return new boolean[] { mConfig.getShowAppForgroup(),
					mConfig.getShowAppVisiable(), mConfig.getShowAppService(),
					mConfig.getShowAppBackgroup(), mConfig.getShowAppEmpty() };
		}
	}
}
