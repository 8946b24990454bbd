package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licensing library (LVL) callback interface, which is not served on Maven
 * Central: only the members the app calls.
 */
public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
