package com.mivavan.rambooster.privacy.ui;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import com.belrolia.ramboosterpro.R;

/**
 * Privacy advisor settings: realtime scan of new apps, alert on a risky install and alert on a
 * permission change after an update (the keys Config reads).
 */
public class Preferences extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every setting is declared in the XML and saves itself to the default shared preferences.
        addPreferencesFromResource(R.xml.privacy_preferences);
    }
}
