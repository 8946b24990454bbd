/*
 * Declares the two tables of the database as column-name constants, each with a setup method that
 * creates its table only when it is absent, so calling setup on an existing database keeps its
 * rows.
 */
package com.belrolia.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema of actionwidget.db. DbAction reads cursors by column index, so COLUMNS keep this order.
 */
public class Tables {

	public static class ActionWidget {
		public static final String TableName = "ActionWidget";
		public static final String IDAction = "IDAction";
		public static final String LastToggle = "LastToggle";
		public static final String Pin = "Pin";
		public static final String IdFolder = "IdFolder";
		/**
		 * ActionWidget has no primary key, so the schema does not stop two rows from sharing an
		 * IDAction.
		 */
		public static final String[] COLUMNS = { IDAction, LastToggle, Pin, IdFolder };

		public static void setup(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TableName + " (" + IDAction + " INTEGER, " + LastToggle
					+ " INTEGER, " + Pin + " INTEGER, " + IdFolder + " INTEGER)");
		}
	}

	public static class FolderTable {
		public static final String TableName = "FolderTable";
		public static final String IdFolder = "IdFolder";
		public static final String ThemeCurrent = "ThemeCurrent";
		public static final String[] COLUMNS = { IdFolder, ThemeCurrent };

		public static void setup(SQLiteDatabase db) {
			// IdFolder as INTEGER PRIMARY KEY is the SQLite rowid alias, so a second row with the
			// same folder id fails on a plain insert.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TableName + " (" + IdFolder + " INTEGER PRIMARY KEY, "
					+ ThemeCurrent + " INTEGER)");
		}
	}
}
