/*
 * Base of the settings fragments: it holds the Config and context they share and the shortcut key.
 * A subclass that listens for preference changes is tied to the default SharedPreferences only
 * while it is resumed.
 */
package com.mivavan.rambooster.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;

import com.mivavan.rambooster.util.Config;

/**
 * Base of the settings screens. A screen that implements OnSharedPreferenceChangeListener is
 * registered on the preferences while it is in front.
 */
public class ConstSettingFragment extends PreferenceFragment {

	protected static final String ADD_SHORTCUT_KEY = "add_shortcut";

	protected Config mConf;
	protected Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The instanceof check lets a subclass opt in just by implementing the listener. onPause
		// undoes the same registration, so no change reaches a paused screen.
		if (this instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
			PreferenceManager.getDefaultSharedPreferences(getActivity())
					.registerOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) this);
		}
	}

	@Override
	public void onPause() {
		if (this instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
			PreferenceManager.getDefaultSharedPreferences(getActivity())
					.unregisterOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) this);
		}
		super.onPause();
	}
}
