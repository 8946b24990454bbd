/*
 * Builds the floating widget settings page from floating_widget_preference and turns each user
 * change into an action for SystemViewService or into a rescheduled refresh alarm. Checkbox and
 * click-action changes are handled in onPreferenceChange, before storing, so they reason from
 * newValue or from the old Config value. List and style changes come through
 * onSharedPreferenceChanged, after storing, which the base class registers only while the screen
 * is resumed. The theme picker saves through ThemeUtil and then refreshes the theme summary and
 * the size option.
 */
package com.mivavan.rambooster.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.ThemeUtil;
import com.mivavan.util.LocaleUtil;
import com.belrolia.ramboosterpro.R;

/**
 * Floating widget settings, the floating-widget part of the one-page SettingActivity: each change
 * is passed on to SystemViewService or to its refresh alarm.
 */
public class FloatingWidgetFragmentSetting extends ConstSettingFragment implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Held so the listeners can recognise the preference passed to them by identity and refresh
	 * its summary.
	 */
	private CheckBoxPreference mShowRAMNotifi, mFloatingShowOnlyLauncher, mHideOverlayWidget;
	private Preference mChangeTheme;
	private ListPreference mFloatingTransPref, mFloatingSizePref, mShowRAMPrefView, mSetActionOnclick,
			mSetActionLongclick, mStyleReportFloatingWg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleUtil.setLocale(getActivity());
		AppUtil.setupAds(getActivity());
		addPreferencesFromResource(R.xml.floating_widget_preference);
		mConf = Config.get(getActivity());

		mShowRAMNotifi = (CheckBoxPreference) findPreference("show_notification_memory");
		mShowRAMNotifi.setOnPreferenceChangeListener(this);
		mChangeTheme = findPreference("change_theme");
		mChangeTheme.setOnPreferenceClickListener(this);
		mChangeTheme.setSummary(ThemeUtil.getEntry(mConf.getThemeFloatingWidget(), getActivity()));
		mFloatingSizePref = (ListPreference) findPreference("size_notification");
		mFloatingTransPref = (ListPreference) findPreference("floating_transparency");
		// Some keys come from string resources, so these lookups and the XML must name the same
		// resource.
		mFloatingShowOnlyLauncher = (CheckBoxPreference) findPreference(getString(R.string.key_show_only_on_launcher));
		mFloatingShowOnlyLauncher.setOnPreferenceChangeListener(this);
		mShowRAMPrefView = (ListPreference) findPreference("refresh_overlay_widget");
		mSetActionOnclick = (ListPreference) findPreference("action_onclick_overlay_widget");
		mSetActionLongclick = (ListPreference) findPreference("action_longclick_overlay_widget");
		mSetActionOnclick.setOnPreferenceChangeListener(this);
		mSetActionLongclick.setOnPreferenceChangeListener(this);
		mHideOverlayWidget = (CheckBoxPreference) findPreference("key_hide_overlay_widget_when_full_screen");
		mStyleReportFloatingWg = (ListPreference) findPreference(getString(R.string.key_style_show_report));

		refreshReviewEntry(mFloatingTransPref);
		refreshReviewEntry(mFloatingSizePref);
		refreshReviewEntry(mShowRAMPrefView);
		refreshReviewEntry(mSetActionOnclick);
		refreshReviewEntry(mSetActionLongclick);
		refreshReviewEntry(mStyleReportFloatingWg);

		// As in SettingActivity: in the ad-supported build these stay visible but locked.
		if (RamBoosterApplication.hasAd(getActivity())) {
			mSetActionOnclick.setEnabled(false);
			mSetActionLongclick.setEnabled(false);
			mHideOverlayWidget.setEnabled(false);
			mSetActionOnclick.setTitle(mSetActionOnclick.getTitle() + " (PRO)");
			mSetActionLongclick.setTitle(mSetActionLongclick.getTitle() + " (PRO)");
			mHideOverlayWidget.setTitle(mHideOverlayWidget.getTitle() + " (PRO)");
		}
		// Size is disabled while the circle style is in use, and onThemeSelected recomputes this
		// after each theme change.
		mFloatingSizePref.setEnabled(!mConf.hasStyleCircleFloatingWidget());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshed at each start because the listeners and the theme dialog use context.
		context = getActivity();
	}

	private void refreshReviewEntry(ListPreference p) {
		CharSequence entry = p.getEntry();
		// An empty or null entry clears the summary rather than keeping an old label.
		p.setSummary(!TextUtils.isEmpty(entry) ? entry : "");
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (mChangeTheme.equals(preference)) {
			// The dialog opens with the current theme's position checked, as ThemeUtil.setViewIcon
			// returns it. A tap applies the choice and closes the dialog.
			new AlertDialog.Builder(context).setTitle(R.string.change_theme_title)
					.setSingleChoiceItems(ThemeUtil.getAdapter(context),
							ThemeUtil.setViewIcon(mConf.getThemeFloatingWidget()),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									onThemeSelected(item);
									dialog.dismiss();
								}
							}).show();
		}
		return true;
	}

	protected void onThemeSelected(int item) {
		// In the ad-supported build only position 0 may be chosen. Any other position shows a
		// warning and nothing is saved.
		if (RamBoosterApplication.hasAd(context) && item > 0) {
			Toast.makeText(context, R.string.theme_pro_warning, Toast.LENGTH_LONG).show();
		} else {
			// The theme is saved first, so the summary and the circle-style check below read the
			// new value before the service is asked to redraw.
			ThemeUtil.setItemTheme(item, context);
			mChangeTheme.setSummary(ThemeUtil.getEntry(mConf.getThemeFloatingWidget(), context));
			mFloatingSizePref.setEnabled(!mConf.hasStyleCircleFloatingWidget());
			SystemViewService.setAction(context, "com.mivavan.rambooster.update_view");
		}
	}

	/**
	 * Runs before the value is stored.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (mShowRAMNotifi.equals(preference)) {
			// When the screen-on auto booster keeps the service running, only its view is added
			// or removed.
			boolean enable = (Boolean) newValue;
			if (enable) {
				if (!mConf.hasAutoBoosterWhenScreenOn()) {
					SystemViewService.start(context);
				} else {
					SystemViewService.start(context, "com.mivavan.rambooster.update_view");
				}
			} else {
				if (mConf.hasAutoBoosterWhenScreenOn()) {
					SystemViewService.start(context, "com.mivavan.rambooster.remove_view");
				} else {
					context.stopService(new Intent(context, SystemViewService.class));
				}
			}
		} else if (mFloatingShowOnlyLauncher.equals(preference)) {
			// The flag still holds the old setting here.
			if (mConf.isShowOnlyOnLaunchers()) {
				// For example, when the box is being unticked the flag still reads true, so app
				// watching is stopped.
				SystemViewService.setAction(context, "com.mivavan.rambooster.STOP_APP_WATCH");
			} else {
				SystemViewService.setAction(context, "com.mivavan.rambooster.START_APP_WATCH");
			}
		} else if (mSetActionOnclick.equals(preference) || mSetActionLongclick.equals(preference)) {
			// A changed click action sends update_view through start, as the notification toggle
			// does.
			SystemViewService.start(context, "com.mivavan.rambooster.update_view");
		}
		// Returning true lets every change be stored.
		return true;
	}

	/**
	 * Runs after the value is stored, so Config and getEntry() already hold the new choice.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("floating_transparency".equals(key)) {
			refreshReviewEntry(mFloatingTransPref);
			// Transparency only needs update_config_view, while size and the style keys below send
			// update_view.
			SystemViewService.setAction(context, "com.mivavan.rambooster.update_config_view");
		} else if ("size_notification".equals(key)) {
			refreshReviewEntry(mFloatingSizePref);
			SystemViewService.setAction(context, "com.mivavan.rambooster.update_view");
		} else if ("refresh_overlay_widget".equals(key)) {
			refreshReviewEntry(mShowRAMPrefView);
			// Both refresh actions go to AppUtil.updateTimeRefreshAlarm, the same pattern the
			// advanced screen uses for cache cleaning.
			AppUtil.updateTimeRefreshAlarm(context, "com.mivavan.rambooster.action.refesh_data",
					"com.mivavan.rambooster.action.refesh_data_2");
		} else if ("action_onclick_overlay_widget".equals(key)) {
			refreshReviewEntry(mSetActionOnclick);
		} else if ("action_longclick_overlay_widget".equals(key)) {
			refreshReviewEntry(mSetActionLongclick);
		} else if (getString(R.string.key_style_show_report).equals(key)) {
			refreshReviewEntry(mStyleReportFloatingWg);
		} else if (getString(R.string.key_use_new_style_widget).equals(key)
				|| getString(R.string.key_lock_position_floating_widget).equals(key)
				|| getString(R.string.key_auto_align_to_border).equals(key)
				|| "key_hide_overlay_widget_when_full_screen".equals(key)) {
			// These keys have no summary to refresh (new style, lock position, auto align and
			// full-screen hiding), so they only ask the service to redraw.
			SystemViewService.setAction(context, "com.mivavan.rambooster.update_view");
		}
	}
}
