package com.mivavan.rambooster.appman;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.mivavan.rambooster.BaseActivity;
import com.belrolia.ramboosterpro.R;

/**
 * Hosts the one app-manager screen that "EXTRA_action" picks: 1 APK installer, 2 auto start,
 * 3 hibernate, 4 disable. The fragments set their own titles, except the installer.
 */
public class TabManageAppActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment; this return also skips
		// setTitle and the APK scan.
		if (savedInstanceState != null) {
			return;
		}
		Fragment fragment;
		// A missing or unknown action finishes the screen without showing anything.
		switch (getIntent().getIntExtra("EXTRA_action", 0)) {
		case 1:
			setTitle(R.string.install);
			// InstallerFragment only listens to AppManBeta; the APK scan is started here.
			AppManBeta.get(this).loadApk(true, false);
			fragment = InstallerFragment.newInstance();
			break;
		case 2:
			fragment = AutoStartAppFragment.newInstance();
			break;
		case 3:
			fragment = HibernateFragment.newInstance();
			break;
		case 4:
			fragment = DisableAppFragment.newInstance();
			break;
		default:
			finish();
			return;
		}
		// Goes into android.R.id.content, so this screen sets no layout of its own.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
				.commit();
	}
}
