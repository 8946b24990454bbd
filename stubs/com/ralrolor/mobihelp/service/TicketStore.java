package com.ralrolor.mobihelp.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrolor.mobihelp.model.Note;
import com.ralrolor.mobihelp.model.Ticket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the stand-in for the help-desk SDK (whose server cannot be had): the tickets and their
 * notes are kept on this device, in a small database, instead of on the help-desk server.
 * Listeners hear of every change so that open conversations reload.
 */
public class TicketStore extends SQLiteOpenHelper {

	public interface Listener {
		void onTicketsChanged();
	}

	/** Ticket status as the help desk sends it: 2 open, 4 resolved (asks to close), 5 closed. */
	public static final String STATUS_OPEN = "2";
	public static final String STATUS_CLOSED = "5";

	private static TicketStore sInstance;
	private final List<Listener> mListeners = new ArrayList<Listener>();

	private TicketStore(Context context) {
		super(context.getApplicationContext(), "mobihelp_tickets.db", null, 1);
	}

	public static synchronized TicketStore get(Context context) {
		if (sInstance == null) {
			sInstance = new TicketStore(context);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table ticket (_id integer primary key autoincrement, description text,"
				+ " status text, created integer)");
		db.execSQL("create table note (_id integer primary key autoincrement, ticket_id text,"
				+ " body text, image text, created integer, seen integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String createTicket(String description) {
		ContentValues values = new ContentValues();
		values.put("description", description);
		values.put("status", STATUS_OPEN);
		values.put("created", System.currentTimeMillis());
		long id = getWritableDatabase().insert("ticket", null, values);
		addNote(String.valueOf(id), description, null);
		return String.valueOf(id);
	}

	public Ticket getTicket(String ticketId) {
		Cursor c = getReadableDatabase().query("ticket", new String[] { "_id", "description",
				"status", "created" }, "_id = ?", new String[] { ticketId }, null, null, null);
		try {
			if (c.moveToFirst()) {
				return new Ticket(c.getString(0), c.getString(1), c.getString(2), c.getLong(3));
			}
			return null;
		} finally {
			c.close();
		}
	}

	public void setStatus(String ticketId, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		getWritableDatabase().update("ticket", values, "_id = ?", new String[] { ticketId });
		notifyChanged();
	}

	public void addNote(String ticketId, String body, String imageUri) {
		ContentValues values = new ContentValues();
		values.put("ticket_id", ticketId);
		values.put("body", body);
		values.put("image", imageUri);
		values.put("created", System.currentTimeMillis());
		values.put("seen", 0);
		getWritableDatabase().insert("note", null, values);
		notifyChanged();
	}

	public List<Note> getNotes(String ticketId) {
		List<Note> notes = new ArrayList<Note>();
		Cursor c = getReadableDatabase().query("note", new String[] { "_id", "body", "image",
				"created" }, "ticket_id = ?", new String[] { ticketId }, null, null, "created, _id");
		try {
			while (c.moveToNext()) {
				notes.add(new Note(c.getString(0), c.getString(1), c.getString(2), c.getLong(3)));
			}
		} finally {
			c.close();
		}
		return notes;
	}

	/** The ids of the notes read before this call; all notes of the ticket count as read after. */
	public Set<String> takeSeenIds(String ticketId) {
		Set<String> seen = new HashSet<String>();
		Cursor c = getReadableDatabase().query("note", new String[] { "_id" },
				"ticket_id = ? and seen = 1", new String[] { ticketId }, null, null, null);
		try {
			while (c.moveToNext()) {
				seen.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("seen", 1);
		getWritableDatabase().update("note", values, "ticket_id = ?", new String[] { ticketId });
		return seen;
	}

	public void addListener(Listener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public void notifyChanged() {
		List<Listener> copy;
		synchronized (mListeners) {
			copy = new ArrayList<Listener>(mListeners);
		}
		for (Listener listener : copy) {
			listener.onTicketsChanged();
		}
	}
}
