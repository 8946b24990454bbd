package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.os.Bundle;

import com.ralrolor.mobihelp.service.TicketStore;

/**
 * Stand-in for the help-desk SDK's attachment screen: the picked image is added to the ticket as
 * a note (kept on this device) and the screen returns at once.
 */
public class AttachmentHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uri = getIntent().getStringExtra("EXTRA_FILE_URI");
		String ticketId = getIntent().getStringExtra("ticket_id");
		if (uri != null && ticketId != null) {
			TicketStore.get(this).addNote(ticketId, "", uri);
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
