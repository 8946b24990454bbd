package com.mivavan.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The app's language: a language code kept in the default preferences under KEY_LANGUAGE (empty
 * or absent = the device's language), applied to a context's resources by setLocale.
 */
public class LocaleUtil {
	public static final String KEY_LANGUAGE = "language";

	public interface Callback {
		void onLanguageSelected(String langcode);
	}

	/**
	 * The chosen language code, or the device's when none is chosen.
	 */
	public static String getLangCode(Context context) {
		String code = PrefUtils.getString(context, KEY_LANGUAGE, "");
		if (TextUtils.isEmpty(code)) {
			code = Locale.getDefault().getLanguage();
		}
		return code;
	}

	/**
	 * Applies the chosen language to Locale's default and to this context's resources. With no
	 * choice stored it changes nothing, so the device's language stays in effect.
	 */
	public static void setLocale(Context context) {
		String code = PrefUtils.getString(context, KEY_LANGUAGE, "");
		if (TextUtils.isEmpty(code)) {
			return;
		}
		Locale locale = new Locale(code);
		Locale.setDefault(locale);
		Resources res = context.getResources();
		// A copy of the current configuration; the resources take it only through
		// updateConfiguration below.
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Wires the language preference (key KEY_LANGUAGE) of a preference screen: a new choice is
	 * stored, applied and reported to the callback.
	 */
	@SuppressWarnings("deprecation")
	public static void locale(final Activity activity, final Callback callback) {
		// Only a PreferenceActivity has findPreference here. Any other activity, or a screen
		// without the language preference, is left untouched.
		if (!(activity instanceof PreferenceActivity)) {
			return;
		}
		Preference pref = ((PreferenceActivity) activity).findPreference(KEY_LANGUAGE);
		if (pref == null) {
			return;
		}
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String code = String.valueOf(newValue);
				// Stored before setLocale runs, because setLocale reads the language back from the
				// preferences.
				PrefUtils.setString(activity, KEY_LANGUAGE, code);
				setLocale(activity);
				if (callback != null) {
					callback.onLanguageSelected(code);
				}
				// True lets the preference keep the new value as well.
				return true;
			}
		});
	}
}
