package com.ralrolor.mobihelp.service.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the help-desk SDK's note request (and its result parcel): a reply to a ticket, or
 * the request to close it. After the service call it carries the result code (0 done, -1 the
 * account is suspended).
 */
public class NoteRequest implements Parcelable {

	private String mTicketId;
	private String mBody;
	private boolean mClose;
	private int mResult;

	public NoteRequest() {
	}

	public void setTicketId(String ticketId) {
		mTicketId = ticketId;
	}

	public String getTicketId() {
		return mTicketId;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public int getResult() {
		return mResult;
	}

	public String getBody() {
		return mBody;
	}

	public void setResult(int result) {
		mResult = result;
	}

	public void setClose(boolean close) {
		mClose = close;
	}

	public boolean isClose() {
		return mClose;
	}

	protected NoteRequest(Parcel in) {
		mTicketId = in.readString();
		mBody = in.readString();
		mClose = in.readInt() != 0;
		mResult = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTicketId);
		dest.writeString(mBody);
		dest.writeInt(mClose ? 1 : 0);
		dest.writeInt(mResult);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<NoteRequest> CREATOR = new Creator<NoteRequest>() {
		@Override
		public NoteRequest createFromParcel(Parcel in) {
			return new NoteRequest(in);
		}

		@Override
		public NoteRequest[] newArray(int size) {
			return new NoteRequest[size];
		}
	};
}
