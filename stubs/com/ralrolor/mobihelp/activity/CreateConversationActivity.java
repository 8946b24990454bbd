/*
 * Rejects a blank description with an error on the field; otherwise stores a ticket, opens its
 * conversation with its id, text and time, and closes.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.service.TicketStore;

/**
 * Stand-in for the help-desk SDK's "new conversation" screen: the description becomes a new
 * ticket (kept on this device) and its conversation opens.
 */
public class CreateConversationActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobihelp_activity_create_conversation);
		final EditText description = (EditText) findViewById(R.id.mobihelp_new_description);
		findViewById(R.id.mobihelp_new_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = description.getText().toString().trim();
				if (text.isEmpty()) {
					description.setError(getString(R.string.mobihelp_error_note_text_empty));
					return;
				}
				String id = TicketStore.get(CreateConversationActivity.this).createTicket(text);
				startActivity(new Intent(CreateConversationActivity.this, ConversationActivity.class)
						.putExtra("ticket_id", id).putExtra("ticket_desc", text)
						.putExtra("tickt_time", System.currentTimeMillis()));
				finish();
			}
		});
	}
}
