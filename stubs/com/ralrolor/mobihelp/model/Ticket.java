package com.ralrolor.mobihelp.model;

/** Stand-in for the help-desk SDK's ticket: id, description, status and creation time. */
public class Ticket {

	private final String mId;
	private final String mDescription;
	private final String mStatus;
	private final long mCreated;

	public Ticket(String id, String description, String status, long created) {
		mId = id;
		mDescription = description;
		mStatus = status;
		mCreated = created;
	}

	public String getId() {
		return mId;
	}

	/** The status: 2 open, 4 resolved, 5 closed. */
	public String getStatus() {
		return mStatus;
	}

	public String getDescription() {
		return mDescription;
	}

	public long getCreated() {
		return mCreated;
	}
}
