package com.a.a;

import android.util.Log;

/**
 * Stand-in for the Crashlytics kit of the older build (com.crashlytics.android.Crashlytics, shrunk
 * to com.a.a.h). The crash reporting service is not available here, so reports go to the Android
 * log. Members: the kit constructor, setString (a(String,String)) and logException (a(Throwable)).
 */
public class h {
	static final String TAG = "Crashlytics";

	public h() {
	}

	public static void a(String key, String value) {
		Log.i(TAG, key + "=" + value);
	}

	public static void a(Throwable t) {
		Log.e(TAG, "non-fatal", t);
	}
}
