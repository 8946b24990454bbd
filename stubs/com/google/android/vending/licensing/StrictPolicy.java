package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licensing library (LVL) StrictPolicy: access is allowed only while the
 * last answer of the licence server was LICENSED.
 */
public class StrictPolicy implements Policy {

	private int mLastResponse = RETRY;

	@Override
	public void processServerResponse(int response) {
		mLastResponse = response;
	}

	@Override
	public boolean allowAccess() {
		return mLastResponse == LICENSED;
	}
}
