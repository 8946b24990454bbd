/*
 * Settings screen for the RAM booster: it loads its preferences from an XML resource, attaches
 * listeners to them, and keeps their summaries and titles in step with the stored values. Checkbox
 * toggles go through mAutomaticPrefChangeListener, which schedules or cancels broadcasts via
 * SchedulerReceiver or starts and stops SystemViewService. List changes go through this class's
 * onPreferenceChange, which re-arms alarms with AppUtil. The threshold text preference has its own
 * validating listener. The listeners read the context field, which onStart refreshes from the host
 * activity, and flags from the Config read in onCreate.
 */
package com.mivavan.rambooster.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.mivavan.about.Intents;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.WhitelistAppActivity;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.util.LocaleUtil;
import com.belrolia.ramboosterpro.R;
import com.belrolia.util.MyUtil;

public class RamboosterFragmentSetting extends ConstSettingFragment implements Preference.OnPreferenceClickListener,Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private CheckBoxPreference mBoostAutomatic,mAutoBoostWithSreen;
	private Config mConf;
	private EditTextPreference mRAMthreshould;
	private ListPreference mTimeInterval,mBoosterLevel,mAppIgnoreWhenBooster,mListTimeBoosterWhenScreenOff,mReportAutomatically;
	private Preference mWhiteList;
	/**
	 * Reassigned in onStart; the listeners below pass it to services, toasts and notification
	 * helpers.
	 */
	Context context = getActivity();
	
	/**
	 * Attached to the "automatic" and "action_booster_with_screen" checkboxes, and also checks the
	 * "show_notification_memory" and "clean_cache_auto_key" keys. The new value is cast to
	 * Boolean, so only boolean-valued preferences may use this listener. It always returns true,
	 * so every toggle is saved.
	 */
	private Preference.OnPreferenceChangeListener mAutomaticPrefChangeListener= new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			boolean automatic = (Boolean) newValue;
			// Turning automatic boosting off cancels both the START and START_2 broadcasts, while
			// turning it on schedules only START.
			if (preference.getKey().equals("automatic")) {
				if (automatic) {
					SchedulerReceiver.broadcast(getActivity(),
							"com.mivavan.rambooster.action.START");
				} else {
					SchedulerReceiver.removeBroadcastRefresh(getActivity(),
							"com.mivavan.rambooster.action.START");
					SchedulerReceiver.removeBroadcastRefresh(getActivity(),
							"com.mivavan.rambooster.action.START_2");
				}
			} else if (preference.getKey().equals("show_notification_memory")) {
				
				// SystemViewService also serves the screen-on auto booster. When that flag is set,
				// the service stays running and is only told by action to update or remove its
				// view, instead of being started fresh or stopped.
				boolean isRunOverService = mConf.hasAutoBoosterWhenScreenOn();
								
				if (automatic) {
					if (!isRunOverService){
						SystemViewService.start(context);
					} else {
						SystemViewService.start (context, "com.mivavan.rambooster.update_view");
					}
				} else {
					if (!isRunOverService) {
						context.stopService(new Intent (context, SystemViewService.class));
					}else {
						SystemViewService.start (context, "com.mivavan.rambooster.remove_view");
					}
				}
			} 

			else if (preference.getKey().equals("clean_cache_auto_key")) {
				if (automatic) {
					SchedulerReceiver.broadcast(context,
							"com.mivavan.rambooster.action.CLEAN_CACHE");
				} else {
					SchedulerReceiver.removeBroadcastRefresh(context,
							"com.mivavan.rambooster.action.CLEAN_CACHE");
					SchedulerReceiver.removeBroadcastRefresh(context,
							"com.mivavan.rambooster.action.CLEAN_CACHE_2");
				}
			} else if (preference.getKey().equals("action_booster_with_screen")) {
				// The counterpart of the case above: the overlay widget also lives in
				// SystemViewService, so the service is started or stopped here only when the
				// widget is not shown.
				boolean hasShowOverLayWidget = mConf.hasShowOverLayWidget();
				if (automatic) {
					if (!hasShowOverLayWidget) {
						SystemViewService.start(context);
					}
					
				} else {
					if (!hasShowOverLayWidget) {
						context.stopService(new Intent(context, SystemViewService.class));
						Log.e("Stop Service", "Stop Service");
					}
				}
			}
			return true;
		}
	};
	

	/**
	 * Accepts the RAM threshold only when it parses as a nonzero integer. For example, "512" sets
	 * the summary from the string resource with "512MB" and is saved. "0" is rejected with no
	 * message. "abc" or an empty string throws NumberFormatException, shows a toast and is
	 * rejected. Returning false keeps the previously stored value.
	 */
	private Preference.OnPreferenceChangeListener mDefineThreShouldPrefChangListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			String threshold = (String) newValue;
			if (preference.getKey().equals("threshould")) {
				try {
					if (Integer.parseInt(threshold) != 0) {
						mRAMthreshould.setSummary(getString(R.string.ram_threshould, threshold + "MB"));
						return true;
					}
				} catch (Exception e) {
					Toast.makeText(context, "" + getString(R.string.value_null), Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}
	};
	

	/**
	 * Falls back to the default time text when the list has no selected entry, so the summary is
	 * never built from an empty entry.
	 */
	private void refreshBoostInterval(CharSequence charSequence) {
		if (TextUtils.isEmpty(charSequence)) {
			charSequence = getString(R.string.time_default);
		}
			mTimeInterval.setSummary(getString(R.string.time_interval_default, charSequence));
	}

	/**
	 * A null or empty entry becomes an empty summary.
	 */
	private void refreshReviewEntry(ListPreference listPreference,
			CharSequence charSequence) {
		if (TextUtils.isEmpty(charSequence)) {
			charSequence = "";
		}
		listPreference.setSummary(charSequence);
	}

	/**
	 * Maps the stored level value to its summary text. "0" gives the zero-level string, and "40",
	 * "75" and "120" each give their own string. Any other value, such as null or "60", falls back
	 * to the same text as "40".
	 */
	private void setBoostLevel(String value) {
		if (!"0".equals(value)) {
			if ("40".equals(value)) {
				this.mBoosterLevel.setSummary(R.string.average_value_50);
			} else if ("75".equals(value)) {
				this.mBoosterLevel.setSummary(R.string.average_value_100);
			} else if ("120".equals(value)) {
				this.mBoosterLevel.setSummary(R.string.average_value_125);
			} else
				this.mBoosterLevel.setSummary(R.string.average_value_50);
		} else {
			this.mBoosterLevel.setSummary(R.string.average_value_0);
		}
	}

	private void setEntry(ListPreference listPreference, CharSequence charSequence) {
		listPreference.setSummary(charSequence);
	}

	/**
	 * Puts the selected entry into the title format string rather than into the summary.
	 */
	private void setTitle(ListPreference listPreference, CharSequence charSequence) {
		listPreference.setTitle(getString(R.string.number_app_not_kill_title, charSequence));
	}

	/**
	 * Order matters here. The preference XML must be added before any findPreference call, and
	 * mConf must be read before the threshold summary is built from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LocaleUtil.setLocale(getActivity());
		AppUtil.setupAds(getActivity());
		addPreferencesFromResource(R.xml.ramboost_preference);
		this.mConf = Config.get(getActivity());

		this.mWhiteList = findPreference("white_list");
		this.mBoostAutomatic = (CheckBoxPreference) findPreference("automatic");
		
		this.mRAMthreshould = (EditTextPreference) findPreference("threshould");
		this.mTimeInterval = ((ListPreference) findPreference("time_active_boosting"));
		this.mBoosterLevel = (ListPreference) findPreference("level_memory");
			
		this.mTimeInterval.setOnPreferenceChangeListener(this);				
		this.mWhiteList.setOnPreferenceClickListener(this);
		this.mBoostAutomatic.setOnPreferenceChangeListener(mAutomaticPrefChangeListener);			
		this.mRAMthreshould.setOnPreferenceChangeListener(mDefineThreShouldPrefChangListener);
		
		// Summaries are filled once here from the stored values; later edits refresh them through
		// the listeners and onSharedPreferenceChanged.
		this.mRAMthreshould.setSummary(getString(R.string.ram_threshould, this.mConf.getRamThreshould() + "MB"));
		refreshBoostInterval(this.mTimeInterval.getEntry());
		
		this.mBoosterLevel.setOnPreferenceChangeListener(this);
		setBoostLevel(mBoosterLevel.getValue());
		
		mReportAutomatically = (ListPreference) findPreference("report_automatically");
		//set sumary when enter title for "Report automatically"
        refreshReviewEntry(mReportAutomatically,mReportAutomatically.getEntry());  
		mReportAutomatically.setOnPreferenceChangeListener(this);
		
		mAutoBoostWithSreen = (CheckBoxPreference) findPreference("action_booster_with_screen");
		mAutoBoostWithSreen.setOnPreferenceChangeListener(mAutomaticPrefChangeListener);
	
		mAppIgnoreWhenBooster = (ListPreference) findPreference("recent_application_is_run_not_kill");
		mAppIgnoreWhenBooster.setOnPreferenceChangeListener(this);
		setTitle(mAppIgnoreWhenBooster,mAppIgnoreWhenBooster.getEntry());
		
		mListTimeBoosterWhenScreenOff = (ListPreference) findPreference("time_booster-when_screen_off");
		mListTimeBoosterWhenScreenOff.setOnPreferenceChangeListener(this);
		setEntry(mListTimeBoosterWhenScreenOff, mListTimeBoosterWhenScreenOff.getEntry());		
	}


	/**
	 * The home/up button closes the host activity; the event is still passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Handles the list preferences registered with this fragment. Level changes build the summary
	 * from newValue, because the value has not been stored yet when this runs. Timing changes
	 * re-arm the paired alarms through AppUtil.updateTimeRefreshAlarm, each with its own pair of
	 * actions. Always returns true, so every change is saved.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (mBoosterLevel.equals(preference)) {
			setBoostLevel(newValue.toString());
		}		
		else 
			if (key.equals("feedback_sensor")) {
		} else if (key.equals("report_automatically")) {
		
		}
		
		else if (key.equals("action_onclick_overlay_widget")) {
			SystemViewService.startSystemViewService(context, "com.mivavan.rambooster.update_view");
		} else if (key.equals("action_longclick_overlay_widget")) {
			SystemViewService.startSystemViewService(context, "com.mivavan.rambooster.update_view");
		} else if (key.equals("time_frequency_auto_cache")) {
			AppUtil.updateTimeRefreshAlarm(context,
					"com.mivavan.rambooster.action.CLEAN_CACHE",
					"com.mivavan.rambooster.action.CLEAN_CACHE_2");
		} else if (key.equals("report_clean_cache")) {
			
		} else if (key.equals("time_active_boosting")) {
			AppUtil.updateTimeRefreshAlarm(context,
					"com.mivavan.rambooster.action.START",
					"com.mivavan.rambooster.action.START_2");
		} else if (key.equals("refresh_overlay_widget")) {
			AppUtil.updateTimeRefreshAlarm(context,
					"com.mivavan.rambooster.action.refesh_data", "com.mivavan.rambooster.action.refesh_data_2");
		} else if (key.equals("recent_application_is_run_not_kill")) {
		
		} else if (key.equals("time_booster-when_screen_off")) {
		
		} else if (key.equals("hide_icon_facebook")) {
			
		} else {
			
		}
		return true;
	}
	
	/**
	 * Only the whitelist preference is acted on, by opening WhitelistAppActivity. Returning true
	 * marks the click as handled.
	 */
	public boolean onPreferenceClick(Preference preference) {
		preference.getKey();
		if (preference.equals(mWhiteList)) {
			Intents.startActivity(getActivity(), WhitelistAppActivity.class);
		}
		return true;
	}
	
	/**
	 * Runs after a value has been stored, so getEntry() here reflects the new selection. Each
	 * branch refreshes the matching summary or title, or updates the notification.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("notificationBar".equals(key)) {
			if (Config.get(context).hasShowNotificationBar()) {
				NotificationUtilLib.get(context).updateNotifMessage(true);
			} else {
				NotificationUtilLib.get(context).updateNotifMessage(false);
			}
		} else if ("time_active_boosting".equals(key)) {
			refreshBoostInterval(mTimeInterval.getEntry());
		} else if ("report_automatically".equals(key)) {
			refreshReviewEntry(mReportAutomatically,mReportAutomatically.getEntry());
		}else if ("time_booster-when_screen_off".equals(key)) {
			setEntry(mListTimeBoosterWhenScreenOff, mListTimeBoosterWhenScreenOff.getEntry());
		
		} else if (key.equals("notification_ongoing")) {
			MyUtil.updateNotification(context);
		} else if ("recent_application_is_run_not_kill".equals(key)) {
			setTitle(mAppIgnoreWhenBooster, mAppIgnoreWhenBooster.getEntry());
		}
	}
	
	/**
	 * Refreshes context from the activity each time the fragment starts, so the listeners use the
	 * attached activity.
	 */
	@Override
	public void onStart() {
		super.onStart();
		context = getActivity();
	}
}
