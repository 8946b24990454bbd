package com.mivavan.rambooster.db;

import android.database.sqlite.SQLiteDatabase;

/** Table definitions of the RAMBooster database that DataHelper keeps. */
public class Table {

	/** How often each optimize event (by its key) has been used. */
	public static class Event {

		public static void setupTable(SQLiteDatabase db) {
			// Created only if absent, so calling this on every open keeps the existing counts.
			db.execSQL("create table if not exists " + "Event" + "(" + "_event_key"
					+ " integer, " + "_count_event" + " integer);");
		}
	}
}
