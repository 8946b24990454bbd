/*
 * Preference screen for junk reminders that keeps alarms and summaries in step with the user's
 * choices. Turning the reminder off removes both reminder alarms, while turning it on or changing
 * its frequency reschedules them. The junk-scanner switch cancels the scan schedule; when it is
 * switched on, it also runs a scan and sets a new alarm. onSharedPreferenceChanged rewrites the
 * summaries of the four storage-threshold lists after their values are saved. The listener is
 * registered in onAttach and removed in onDetach.
 */
package com.mivavan.rambooster.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mivavan.rambooster.junkscanner.ScannerFolderAlarm;
import com.mivavan.rambooster.service.BoostService;
import com.mivavan.rambooster.util.AppUtil;
import com.belrolia.ramboosterpro.R;

public class JunkReminderSettings extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	private Preference     mJunkReminder;
	private ListPreference mJunkReminderFrequency;
	private Preference mJunkScannerRemider;

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.junk_reminder_preferences);
		mJunkReminder = findPreference(getString(R.string.key_reminder_enabled));
		mJunkReminder.setOnPreferenceChangeListener(this);

		mJunkReminderFrequency = (ListPreference) findPreference(getString(R.string.key_reminder_frequency));
		mJunkReminderFrequency.setOnPreferenceChangeListener(this);

		mJunkScannerRemider = findPreference(getString(R.string.key_junk_scanner));
		mJunkScannerRemider.setOnPreferenceChangeListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference p, Object newValue) {
		if (mJunkReminder.equals(p)) {
			// The cast assumes the reminder preference stores a Boolean.
			boolean isEnable = (Boolean) newValue;
			if (!isEnable) {
				AppUtil.removeAlarm(getActivity(), "com.mivavan.rambooster.action.junk_reminder",
						"com.mivavan.rambooster.action.junk_reminder_2");

				return true;
			}
		} else if (mJunkReminderFrequency.equals(p)) {
			// getEntry still reflects the value before this change is saved, so the summary is
			// taken from the new value.
			mJunkReminderFrequency.setSummary(mJunkReminderFrequency.getEntries()[
					mJunkReminderFrequency.findIndexOfValue((String) newValue)]);
		}else if (mJunkScannerRemider.equals(p)) {
					boolean isOn = (Boolean) newValue;
			// Cancelling first means switching on never leaves two schedules; the fresh scan runs
			// right away, before the next alarm is set.
			BoostService.cancellJunkScannerScheduler(getActivity());
			if(true==isOn){
				new ScannerFolderAlarm().scan(getActivity());
				BoostService.setScanJunkAlarm(getActivity());
			}
			return true;
		} else {
			// Any other preference is accepted without side effects.
			return true;
		}
		// Reached when the reminder is switched on or its frequency changes, so both reminder
		// alarms are rescheduled from the current settings.
		AppUtil.updateTimeRefreshAlarm(getActivity(),
				"com.mivavan.rambooster.action.junk_reminder", "com.mivavan.rambooster.action.junk_reminder_2");

			return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (TextUtils.isEmpty(key))
			return;
		// Keys that belong to no preference on this screen give null and are ignored.
		Preference p = findPreference(key);
		if (p == null)
			return;
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			// This callback fires after the value is saved, so getEntry already returns the new
			// label, unlike in onPreferenceChange. Lists other than the four threshold keys keep
			// their summaries.
			String summary = null;
			if (key.equals(getString(R.string.key_reminder_internal_cache_threshold))
					|| key.equals(getString(R.string.key_reminder_external_cache_threshold))) {
				summary = getString(R.string.occupies__storage,
						listPref.getEntry());
				listPref.setSummary(summary);
			} else if (key.equals(getString(R.string.key_reminder_low_external_storage_threshold))
					|| key.equals(getString(R.string.key_reminder_low_internal_storage_threshold))) {
				summary = getString(R.string.free__space,
						listPref.getEntry());
				listPref.setSummary(summary);
			}
		}
	}
}
