package com.mivavan.common.licensing;

import android.app.Activity;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

/**
 * Asks the Play licence server whether this copy is licensed, for one activity.
 */
public class MarketLicensingWrapper {

	private static MarketLicensingWrapper sInstance;

	private final Activity mActivity;
	private LicenseChecker mChecker;

	private MarketLicensingWrapper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * One wrapper at a time: asking for another activity destroys the old checker first, so its
	 * pending check is dropped.
	 */
	public static synchronized MarketLicensingWrapper getInstance(Activity activity) {
		if (sInstance == null || sInstance.mActivity != activity) {
			if (sInstance != null) {
				sInstance.onDestroy();
			}
			sInstance = new MarketLicensingWrapper(activity);
		}
		return sInstance;
	}

	/**
	 * The salt belongs to the obfuscated cache of a server-managed policy; the strict policy
	 * used here keeps no cache, so every start asks the server.
	 */
	public void doCheck(String base64PublicKey, byte[] salt, LicenseCheckerCallback callback) {
		// Reused for repeat checks on the same activity.
		if (mChecker == null) {
			mChecker = new LicenseChecker(mActivity, new StrictPolicy(), base64PublicKey);
		}
		mChecker.checkAccess(callback);
	}

	/**
	 * Call when the activity ends; the checker holds a connection to the licensing service until
	 * then.
	 */
	public void onDestroy() {
		if (mChecker != null) {
			mChecker.onDestroy();
			mChecker = null;
		}
	}
}
