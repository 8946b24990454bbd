package com.ralrolor.mobihelp.service.c;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the help-desk SDK's note request (and its result parcel): a reply to a ticket, or
 * the request to close it. After the service call it carries the result code (0 done, -1 the
 * account is suspended).
 */
public class m implements Parcelable {

	private String mTicketId;
	private String mBody;
	private boolean mClose;
	private int mResult;

	public m() {
	}

	public void a(String ticketId) {
		mTicketId = ticketId;
	}

	public String a() {
		return mTicketId;
	}

	public void b(String body) {
		mBody = body;
	}

	public int b() {
		return mResult;
	}

	public String c() {
		return mBody;
	}

	public void a(int result) {
		mResult = result;
	}

	public void d(boolean close) {
		mClose = close;
	}

	public boolean d() {
		return mClose;
	}

	protected m(Parcel in) {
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

	public static final Creator<m> CREATOR = new Creator<m>() {
		@Override
		public m createFromParcel(Parcel in) {
			return new m(in);
		}

		@Override
		public m[] newArray(int size) {
			return new m[size];
		}
	};
}
