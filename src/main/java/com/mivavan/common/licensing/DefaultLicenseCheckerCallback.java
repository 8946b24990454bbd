package com.mivavan.common.licensing;

import android.app.Activity;
import android.widget.Toast;

import com.belrolia.ramboosterpro.R;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * What the licence answer does to the screen that asked: a licensed copy goes on; a refused copy
 * tells the user and ends the screen; an error in the check itself is shown and ends it too.
 */
public class DefaultLicenseCheckerCallback implements LicenseCheckerCallback {

	private final Activity mActivity;

	public DefaultLicenseCheckerCallback(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Empty, so a licensed copy leaves the screen as it is.
	 */
	@Override
	public void allow(int reason) {
	}

	@Override
	public void dontAllow(int reason) {
		// A screen that is already finishing gets no toast and no second finish.
		if (mActivity.isFinishing())
			return;
		Toast.makeText(mActivity, R.string.main_license_refused, Toast.LENGTH_LONG).show();
		mActivity.finish();
	}

	@Override
	public void applicationError(int errorCode) {
		if (mActivity.isFinishing())
			return;
		// errorCode fills the format argument of the error message.
		Toast.makeText(mActivity, mActivity.getString(R.string.main_license_error, errorCode),
				Toast.LENGTH_LONG).show();
		mActivity.finish();
	}
}
