package com.mivavan.rambooster;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.Config;
import com.belrolia.ramboosterpro.R;

/**
 * Smart boost: a screen with no view of its own, started by SmartBoostWidget and by the status
 * notification (extra BOOST_ON_NOTIFICATON). It boosts once, shows the report and closes.
 */
public class ActivityToLaunch extends Activity {

	public static final String EXTRA_BOOST_ON_NOTIFICATON = "BOOST_ON_NOTIFICATON";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 4 is the notification source, 3 the home widget one.
		int source = getIntent().getBooleanExtra(EXTRA_BOOST_ON_NOTIFICATON, false) ? 4 : 3;
		Config config = Config.get(this);
		// When boosting is refused, only the toast shows; either way the screen ends without a
		// view.
		if (config.canBoost()) {
			config.setTimeBoostRecent();
			BoostUtil.killProcessV2(getApplicationContext(), source, true);
		} else {
			Toast.makeText(getApplicationContext(), R.string.not_boost, Toast.LENGTH_SHORT).show();
		}
		// Finishes inside onCreate, so this screen never draws.
		finish();
	}
}
