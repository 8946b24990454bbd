package com.ralrolor.mobihelp.service.c;

/** Stand-in for the help-desk SDK's request to refresh one ticket's conversation. */
public class t {

	private String mTicketId;

	public void a(String ticketId) {
		mTicketId = ticketId;
	}

	public String a() {
		return mTicketId;
	}
}
