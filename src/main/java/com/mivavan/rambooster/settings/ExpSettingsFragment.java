/*
 * Settings screen for experimental options that puts two checkboxes behind a capability check.
 * When root boost or clearing recent tasks is being switched on, onPreferenceChange checks for
 * root access or an active Xposed module, and if that is missing it rejects the change and shows a
 * toast. Switching either option off is always accepted. The fragment also registers itself as a
 * shared-preference listener, but that callback has no body.
 */
package com.mivavan.rambooster.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.util.RootUtil;
import com.belrolia.ramboosterpro.R;

public class ExpSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	private CheckBoxPreference mRootBoostPref;
	private CheckBoxPreference mClearTaskPref;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.experimental);
		
		mRootBoostPref = (CheckBoxPreference) findPreference(getString(R.string.pref_root_ram_boost));
        mClearTaskPref = (CheckBoxPreference) findPreference(getString(R.string.pref_clear_recent_tasks));

		mRootBoostPref.setOnPreferenceChangeListener(this);
        mClearTaskPref.setOnPreferenceChangeListener(this);
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
	}
	

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean isGranted = true;
		FragmentActivity activity = getActivity();
		// During this callback the preference still holds its old value. An unchecked box
		// therefore means the user is turning the option on, which is the only direction that
		// needs a check.
		if (mRootBoostPref.equals(preference)) {
			
			if (!(mRootBoostPref.isChecked())) {
				isGranted = RootUtil.checkRoot();
				if (!isGranted) {					
					Toast.makeText(activity, R.string.root_not_grant,
							Toast.LENGTH_LONG).show();
				}
			}

		}else if(mClearTaskPref.equals(preference)){
            if(!mClearTaskPref.isChecked()){
                isGranted = RamBoosterApplication.isXposedActive();
                if(!isGranted){
                    Toast.makeText(activity,R.string.xposed_not_enable,Toast.LENGTH_LONG).show();
                }
            }
        }else {
            // Returning false for any other preference blocks its change from being saved.
            return false;
        }
		// A false result keeps the checkbox unchecked when the required capability is missing.
		return isGranted;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
}
