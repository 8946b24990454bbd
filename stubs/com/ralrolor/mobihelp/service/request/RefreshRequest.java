package com.ralrolor.mobihelp.service.request;

/** Stand-in for the help-desk SDK's request to refresh one ticket's conversation. */
public class RefreshRequest {

	private String mTicketId;

	public void setTicketId(String ticketId) {
		mTicketId = ticketId;
	}

	public String getTicketId() {
		return mTicketId;
	}
}
