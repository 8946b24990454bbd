/*
 * Static error-logging helpers that keep no state.
 */
package com.mivavan.rambooster.util;

import android.util.Log;

/**
 * Error-level log lines under one tag.
 */
public class Logging {
	static final String TAG = "RamBooster";

	public static void e(String format, Object... args) {
		// Formats only when arguments are given, so a lone '%' in plain text is logged unchanged.
		Log.e(TAG, args.length == 0 ? format : String.format(format, args));
	}

	public static void e(Throwable t) {
		Log.e(TAG, String.valueOf(t.getMessage()), t);
	}
}
