package com.ralrolor.mobihelp.b;

/** Stand-in for the help-desk SDK's ticket: id, description, status and creation time. */
public class e {

	private final String mId;
	private final String mDescription;
	private final String mStatus;
	private final long mCreated;

	public e(String id, String description, String status, long created) {
		mId = id;
		mDescription = description;
		mStatus = status;
		mCreated = created;
	}

	public String a() {
		return mId;
	}

	/** The status: 2 open, 4 resolved, 5 closed. */
	public String b() {
		return mStatus;
	}

	public String c() {
		return mDescription;
	}

	public long d() {
		return mCreated;
	}
}
