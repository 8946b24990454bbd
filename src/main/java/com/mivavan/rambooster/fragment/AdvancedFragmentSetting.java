/*
 * Builds the advanced settings page from advanced_preference and keeps each summary in step with
 * the stored value. The checkbox is handled in onPreferenceChange, before its value is stored, so
 * it acts on newValue. List changes come through onSharedPreferenceChanged after storing, which
 * the base class registers only while the screen is resumed. There the summaries are rebuilt and
 * the clean-cache alarms are rescheduled.
 */
package com.mivavan.rambooster.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.util.LocaleUtil;
import com.belrolia.ramboosterpro.R;

/**
 * Advanced settings, the rest of the one-page SettingActivity: automatic cache cleaning with its
 * frequency and report, boost feedback and the launcher shortcut.
 */
public class AdvancedFragmentSetting extends ConstSettingFragment implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Held so the listeners can recognise the incoming preference by identity and re-read its
	 * entry.
	 */
	private CheckBoxPreference mAutoCleanCache;
	private ListPreference mTimeAutoCleanCache, mReportCleanCache, mFeedBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleUtil.setLocale(getActivity());
		AppUtil.setupAds(getActivity());
		addPreferencesFromResource(R.xml.advanced_preference);
		// ConstSettingFragment never sets mConf, so each settings screen fills it here.
		mConf = Config.get(getActivity());

		mAutoCleanCache = (CheckBoxPreference) findPreference("clean_cache_auto_key");
		mAutoCleanCache.setOnPreferenceChangeListener(this);
		mTimeAutoCleanCache = (ListPreference) findPreference("time_frequency_auto_cache");
		mReportCleanCache = (ListPreference) findPreference("report_clean_cache");
		mFeedBack = (ListPreference) findPreference("feedback_sensor");
		findPreference(ADD_SHORTCUT_KEY).setOnPreferenceClickListener(this);

		// As in SettingActivity: locked in the ad-supported build.
		if (RamBoosterApplication.hasAd(getActivity())) {
			mAutoCleanCache.setEnabled(false);
			mAutoCleanCache.setTitle(mAutoCleanCache.getTitle() + " (PRO)");
		}
		// At creation getEntry() gives the label of the stored choice. When no entry matches, it
		// is empty and the summary from the XML stays.
		cleanCacheInterval(mTimeAutoCleanCache.getEntry());
		refreshReviewEntry(mReportCleanCache);
		refreshReviewEntry(mFeedBack);
	}

	@Override
	public void onStart() {
		super.onStart();
		// context is taken again at every start because the listeners below use it rather than
		// getActivity().
		context = getActivity();
	}

	private void refreshReviewEntry(ListPreference p) {
		CharSequence entry = p.getEntry();
		// A null or empty entry clears the summary instead of leaving a stale label.
		p.setSummary(!TextUtils.isEmpty(entry) ? entry : "");
	}

	private void cleanCacheInterval(CharSequence entry) {
		if (!TextUtils.isEmpty(entry)) {
			mTimeAutoCleanCache.setSummary(getString(R.string.time_frequency_clean_cache, entry));
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (ADD_SHORTCUT_KEY.equals(preference.getKey())) {
			PackageUtil.createShortCut(getActivity());
		}
		return true;
	}

	/**
	 * Turning automatic cleaning off cancels both cache alarms.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (mAutoCleanCache.equals(preference)) {
			if ((Boolean) newValue) {
				// newValue is the checkbox state about to be stored, so true starts the
				// clean-cache schedule.
				SchedulerReceiver.broadcast(context, "com.mivavan.rambooster.action.CLEAN_CACHE");
			} else {
				SchedulerReceiver.removeBroadcastRefresh(context, "com.mivavan.rambooster.action.CLEAN_CACHE");
				SchedulerReceiver.removeBroadcastRefresh(context, "com.mivavan.rambooster.action.CLEAN_CACHE_2");
			}
		}
		// Returning true lets every change be stored.
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("time_frequency_auto_cache".equals(key)) {
			// The summary is rebuilt first, then both clean-cache actions go to
			// AppUtil.updateTimeRefreshAlarm.
			cleanCacheInterval(mTimeAutoCleanCache.getEntry());
			AppUtil.updateTimeRefreshAlarm(context, "com.mivavan.rambooster.action.CLEAN_CACHE",
					"com.mivavan.rambooster.action.CLEAN_CACHE_2");
		} else if ("report_clean_cache".equals(key)) {
			refreshReviewEntry(mReportCleanCache);
		} else if ("feedback_sensor".equals(key)) {
			refreshReviewEntry(mFeedBack);
		}
	}
}
