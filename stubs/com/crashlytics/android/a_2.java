package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics, shrunk to a_2). The crash
 * reporting service is not available here, so reports go to the Android log instead of a server.
 * Members: the kit constructor, setString (a(String,String)) and logException (a(Throwable)).
 */
public class a_2 {
	static final String TAG = "Crashlytics";

	public a_2() {
	}

	/** setString: a key/value attached to later reports. */
	public static void a(String key, String value) {
		Log.i(TAG, key + "=" + value);
	}

	/** logException: a handled exception sent as a non-fatal report. */
	public static void a(Throwable t) {
		Log.e(TAG, "non-fatal", t);
	}
}
