package com.mivavan.analytics;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the analytics sender (com.mivavan.analytics.Analytics), outside code that posts
 * screens and events to an analytics server. No such server is reachable here, so the screens and
 * events are written to the Android log instead.
 */
public class Analytics {
	static final String TAG = "Analytics";

	public static void sendScreen(Activity activity) {
		Log.i(TAG, "screen " + activity.getClass().getSimpleName());
	}

	public static void sendEvent(Application application, String category, String action,
			String label) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label);
	}
}
