package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Play licensing library (LVL) LicenseChecker. The real one asks the Play
 * Store's licensing service, which this machine does not have: here the licence server always
 * answers NOT_LICENSED. The answer goes through the policy and reaches the callback later, on the
 * main thread, as an asynchronous server answer would. No key is parsed or made.
 */
public class LicenseChecker {

	private final Policy mPolicy;
	/**
	 * Main looper here; LVL answers on its own background thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		mPolicy = policy;
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPolicy.processServerResponse(Policy.NOT_LICENSED);
				if (mPolicy.allowAccess()) {
					callback.allow(Policy.LICENSED);
				} else {
					callback.dontAllow(Policy.NOT_LICENSED);
				}
			}
		});
	}

	public synchronized void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
