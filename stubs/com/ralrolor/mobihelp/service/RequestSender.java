package com.ralrolor.mobihelp.service;

import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.service.request.NoteRequest;
import com.ralrolor.mobihelp.util.MobihelpPrefs;

/**
 * Stand-in for the help-desk SDK's service call. The requests are carried out on the tickets kept
 * on this device: a reply adds a note, a close request closes the ticket, a refresh reloads the
 * open conversations
 * (nothing new can come from elsewhere). A suspended account refuses the request and broadcasts the suspension, as
 * the server's answer would.
 */
public class RequestSender {

	public static final String ACTION_ACCOUNT_SUSPENDED =
			"com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction";

	public static void send(Context context, Object request) {
		send(context, request, null);
	}

	public static void send(Context context, Object request, String requester) {
		TicketStore store = TicketStore.get(context);
		if (request instanceof NoteRequest) {
			NoteRequest note = (NoteRequest) request;
			if (new MobihelpPrefs(context).isAccountSuspended()) {
				note.setResult(-1);
				context.sendBroadcast(new Intent(ACTION_ACCOUNT_SUSPENDED)
						.setPackage(context.getPackageName())
						.putExtra("MobihelpServiceResult", note)
						.putExtra("requester", requester));
				return;
			}
			if (note.isClose()) {
				store.setStatus(note.getTicketId(), TicketStore.STATUS_CLOSED);
			} else {
				store.addNote(note.getTicketId(), note.getBody(), null);
			}
			note.setResult(0);
		}
		// A refresh (RefreshRequest) asks the server for notes added there; the tickets live on this device,
		// where every change already reaches the open conversations, so there is nothing to fetch.

	}
}
