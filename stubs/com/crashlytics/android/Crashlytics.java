package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics, not served on Maven
 * Central). The crash reporting service is not available here, so reports go to the Android log
 * instead of a server.
 */
public class Crashlytics extends Kit {
	static final String TAG = "Crashlytics";

	public Crashlytics() {
	}

	/** A key/value attached to later reports. */
	public static void setString(String key, String value) {
		// Logged only; not kept for reports.
		Log.i(TAG, key + "=" + value);
	}

	/** A handled exception sent as a non-fatal report. */
	public static void logException(Throwable t) {
		Log.e(TAG, "non-fatal", t);
	}
}
