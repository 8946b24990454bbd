package com.ralrolor.mobihelp.service.b;

import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.e.ae;
import com.ralrolor.mobihelp.service.TicketStore;
import com.ralrolor.mobihelp.service.c.m;

/**
 * Stand-in for the help-desk SDK's service call. The requests are carried out on the tickets kept
 * on this device: a reply adds a note, a close request closes the ticket, a refresh reloads the
 * open conversations
 * (nothing new can come from elsewhere). A suspended account refuses the request and broadcasts the suspension, as
 * the server's answer would.
 */
public class c {

	public static final String ACTION_ACCOUNT_SUSPENDED =
			"com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction";

	public static void a(Context context, Object request) {
		a(context, request, null);
	}

	public static void a(Context context, Object request, String requester) {
		TicketStore store = TicketStore.get(context);
		if (request instanceof m) {
			m note = (m) request;
			if (new ae(context).w()) {
				note.a(-1);
				context.sendBroadcast(new Intent(ACTION_ACCOUNT_SUSPENDED)
						.setPackage(context.getPackageName())
						.putExtra("MobihelpServiceResult", note)
						.putExtra("requester", requester));
				return;
			}
			if (note.d()) {
				store.setStatus(note.a(), TicketStore.STATUS_CLOSED);
			} else {
				store.addNote(note.a(), note.c(), null);
			}
			note.a(0);
		}
		// A refresh (t) asks the server for notes added there; the tickets live on this device,
		// where every change already reaches the open conversations, so there is nothing to fetch.

	}
}
