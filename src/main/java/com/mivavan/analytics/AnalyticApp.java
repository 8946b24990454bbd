/*
 * Holds SDK flags, each computed once when the class loads and true when the running SDK is at or
 * above the named level, plus the shared analytics proxy.
 */
package com.mivavan.analytics;

import android.os.Build;

/**
 * SDK-level flags and the analytics proxy shared by the libraries.
 */
public class AnalyticApp {
	public static final boolean API16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	public static final boolean API17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	public static final boolean API21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	public static final boolean API23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

	private static AnalyticProxy sAnalyticProxy;

	public static AnalyticProxy getAnalyticProxy() {
		// Callers get null while the proxy is unset.
		return sAnalyticProxy;
	}
}
