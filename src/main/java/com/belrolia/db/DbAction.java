/*
 * Stores, in an SQLite database, which toggle actions belong to each widget folder, along with
 * their pin flag, their last toggle time and each folder's current theme. DatabaseHelper creates
 * the action and folder tables and seeds two folders with default themes and a default set of
 * actions. On upgrade it adds later actions through the static insert helpers, which work on a raw
 * SQLiteDatabase. After getInstance opens the writable database once, instance methods query and
 * update it. mapFromCursor turns action rows into SettingToggleAction objects through the action
 * factory.
 */
package com.belrolia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrolia.librarywidget.R;
import com.belrolia.model.ActionFactory;
import com.belrolia.model.ActionFactoryHelper;
import com.belrolia.model.FolderModel;
import com.belrolia.model.SettingToggleAction;

import java.util.ArrayList;
import java.util.List;

public class DbAction {

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Context mContext;

	/**
	 * Shared singleton, created and opened on the first getInstance call.
	 */
	public static DbAction Instance;
	/**
	 * Passed to SQLiteOpenHelper; raising it makes onUpgrade run on existing databases, with the
	 * stored number as oldVersion.
	 */
	public static int version = 4;

	private DbAction(Context context) {
		mContext = context;
	}

	// Returns true when no row exists yet for this action in the folder
	public static boolean checkIsActionIsExists(SQLiteDatabase db, int Id_Action, int Id_folder) {
		boolean result = false;
		// Only the count of matching rows matters; the cursor is closed before returning.
		Cursor cursor = getCursorWidgetActionByIdAction(db, Id_Action, Id_folder);
		result = cursor.getCount() > 0 ? false : true;
		cursor.close();
		return result;
	}

	public static Cursor getCursorWidgetActionByIdAction(SQLiteDatabase db, int Id_Action, int Id_folder) {
		return db.query(Tables.ActionWidget.TableName, Tables.ActionWidget.COLUMNS,
				Tables.ActionWidget.IDAction + "= ? AND " + Tables.ActionWidget.IdFolder + "= ?",
				new String[] { String.valueOf(Id_Action), String.valueOf(Id_folder) }, null, null, null);
	}

	/**
	 * The first context given is kept for all later use; later calls return the same instance and
	 * ignore their argument.
	 */
	public static DbAction getInstance(Context context) {
		if (Instance == null) {
			Instance = new DbAction(context);
			Instance.open();
		}
		return Instance;
	}

	/**
	 * Seeds the folder table with two FolderModel rows, built from ids 1 and 2 and the default
	 * theme keys read from integer resources.
	 */
	public static void initFolderTable(SQLiteDatabase db, Context context) {
		insertFolder2(new FolderModel(1, context.getResources().getInteger(R.integer.theme_default_widget)), db);
		insertFolder2(new FolderModel(2, context.getResources().getInteger(R.integer.theme_default_notification)), db);
	}

	/**
	 * Each of the twelve actions goes through insertWidgetAction2, so actions the device does not
	 * support, or that already exist in this folder, are skipped. Calling this again for the same
	 * folder therefore adds nothing new.
	 */
	public static void inserDefaultAction(Context context, SQLiteDatabase db, int ID_Folder) {
		insertWidgetAction2(context, new SettingToggleAction(1, 0, ID_Folder, 6), db);
		insertWidgetAction2(context, new SettingToggleAction(2, 0, ID_Folder, 5), db);
		insertWidgetAction2(context, new SettingToggleAction(3, 0, ID_Folder, 4), db);
		insertWidgetAction2(context, new SettingToggleAction(4, 0, ID_Folder, 3), db);
		insertWidgetAction2(context, new SettingToggleAction(5, 0, ID_Folder, 2), db);
		insertWidgetAction2(context, new SettingToggleAction(6, 0, ID_Folder, 1), db);
		insertWidgetAction2(context, new SettingToggleAction(7, 0, ID_Folder, 0), db);
		insertWidgetAction2(context, new SettingToggleAction(8, 0, ID_Folder, 0), db);
		insertWidgetAction2(context, new SettingToggleAction(9, 0, ID_Folder, 0), db);
		insertWidgetAction2(context, new SettingToggleAction(10, 0, ID_Folder, 0), db);
		insertWidgetAction2(context, new SettingToggleAction(11, 0, ID_Folder, 0), db);
		insertWidgetAction2(context, new SettingToggleAction(12, 0, ID_Folder, 0), db);
	}
	public static void insertFolder2(FolderModel folderModel, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(Tables.FolderTable.IdFolder, folderModel.getmIDFolder());
		values.put(Tables.FolderTable.ThemeCurrent, folderModel.getmThemeCurrent());
		db.insert(Tables.FolderTable.TableName, null, values);
	}

	/**
	 * Writes a row only when the action is supported and checkIsActionIsExists reports no row for
	 * the same action id and folder. This makes the seeding in onCreate and onUpgrade repeatable
	 * without duplicate rows.
	 */
	public static void insertWidgetAction2(Context context, SettingToggleAction action, SQLiteDatabase db) {
		if (action.isSupported(context) && checkIsActionIsExists(db, action.getIdAction(), action.getIdFolder())) {
			ContentValues values = new ContentValues();
			values.put(Tables.ActionWidget.IDAction, action.getIdAction());
			values.put(Tables.ActionWidget.LastToggle, action.getLast_toogle());
			values.put(Tables.ActionWidget.Pin, action.getPin());
			values.put(Tables.ActionWidget.IdFolder, action.getIdFolder());
			db.insert(Tables.ActionWidget.TableName, null, values);
		}
	}

	/**
	 * Swallows any error from close, so mapFromCursor still returns its list.
	 */
	private void tryClose(Cursor cursor) {
		try {
			if (cursor != null)
				cursor.close();
		} catch (Throwable ignore) {
		}
	}

	public List<SettingToggleAction> getActionsWithPin(Context context, int Id_Folder, int pin) {
		Cursor cursor = getCursorActionsWithPin(Id_Folder, pin);
		List<SettingToggleAction> list = mapFromCursor(context, cursor);
		return list;
	}

	/**
	 * Returns null if the query throws; mapFromCursor treats null as an empty result.
	 */
	public Cursor getAllCursorrActionByFolderId(int Id_Folder) {
		try {
			return mDb.query(Tables.ActionWidget.TableName, Tables.ActionWidget.COLUMNS,
					Tables.ActionWidget.IdFolder + "= ?", new String[] { String.valueOf(Id_Folder) }, null, null, null);
		} catch (Throwable ignore) {
			return null;
		}
	}

	public List<SettingToggleAction> getAllSettingActionByFolderId(Context context, int Id_Folder) {
		Cursor cursor = getAllCursorrActionByFolderId(Id_Folder);
		List<SettingToggleAction> list = mapFromCursor(context, cursor);
		return list;
	}

	/**
	 * Follows the same null-on-failure rule; the returned cursor is closed later by mapFromCursor.
	 */
	public Cursor getCursorActionsWithPin(int Id_Folder, int pin) {
		Cursor cursor = null;
		try {
			cursor = mDb.query(Tables.ActionWidget.TableName, Tables.ActionWidget.COLUMNS,
					Tables.ActionWidget.IdFolder + "= ? AND " + Tables.ActionWidget.Pin + "= ?",
					new String[] { String.valueOf(Id_Folder), String.valueOf(pin) }, null, null, null);
		} catch (Throwable ignore) {
		}
		return cursor;
	}

	/**
	 * Reads the theme key from position 1 of FolderTable.COLUMNS. It returns -1 when the folder
	 * has no row and 0 if the query or the read throws, so callers cannot tell a failure from a
	 * stored key of 0.
	 */
	public int getKeyThemeCurrent(int Id_Folder) {
		try {
			int index = -1;
			Cursor cursor = mDb.query(Tables.FolderTable.TableName, Tables.FolderTable.COLUMNS,
					Tables.FolderTable.IdFolder + "= ?", new String[] { String.valueOf(Id_Folder) }, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// Only the first matching row is read; moveToNext moves from before-first to
					// that row.
					cursor.moveToNext();
					index = cursor.getInt(1);
				}
				cursor.close();
			}
			return index;
		} catch (Throwable ignore) {
			return 0;
		}
	}

	/**
	 * Unlike insertWidgetAction2, this makes no existing-row check, and it sets the last toggle
	 * time to now instead of using the action's own value.
	 */
	public void insertWidgetAction3(Context context, SettingToggleAction action) {
		if (action.isSupported(context)) {
			ContentValues values = new ContentValues();
			values.put(Tables.ActionWidget.IDAction, action.getIdAction());
			values.put(Tables.ActionWidget.LastToggle, System.currentTimeMillis());
			values.put(Tables.ActionWidget.Pin, action.getPin());
			values.put(Tables.ActionWidget.IdFolder, action.getIdFolder());
			mDb.insert(Tables.ActionWidget.TableName, null, values);
		}
	}

	/**
	 * Columns are read by position: 0 action id, 1 last toggle, 2 pin, 3 folder. This depends on
	 * the order of Tables.ActionWidget.COLUMNS. Ids unknown to the factory and unsupported actions
	 * are dropped, and the cursor is closed here.
	 */
	public List<SettingToggleAction> mapFromCursor(Context context, Cursor cursor) {
		List<SettingToggleAction> list = new ArrayList<SettingToggleAction>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The factory is obtained with the context kept at construction, while the support
				// check below uses the caller's context.
				final ActionFactory factory = ActionFactoryHelper.get(mContext);
				do {
					// Example: a row holding 5, 1000, 1, 2 yields the factory's object for 5 with
					// last toggle 1000, pin 1 and folder 2. It is kept only if the factory returns
					// non-null for 5 and the action is supported.
					final Integer action = (cursor.getInt(0));
					SettingToggleAction toggleAction = factory.create(action);
					if (toggleAction != null) {
						toggleAction.setLast_toogle(cursor.getLong(1));
						toggleAction.setPin(cursor.getInt(2));
						toggleAction.setIdFolder(cursor.getInt(3));
						if (toggleAction.isSupported(context)) {
							list.add(toggleAction);
						}
					}
				} while (cursor.moveToNext());
			}
			tryClose(cursor);
		}
		return list;
	}

	/**
	 * Must run before any instance query or update, since mDb stays null until then; getInstance
	 * calls it once.
	 */
	public void open() {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
	}

	/**
	 * Matches rows by both action id and folder, so the same action in another folder keeps its
	 * time.
	 */
	public void updateLastToggleAction(SettingToggleAction action) {
		ContentValues values = new ContentValues();
		values.put(Tables.ActionWidget.LastToggle, System.currentTimeMillis());
		mDb.update(Tables.ActionWidget.TableName, values,
				Tables.ActionWidget.IDAction + "= ? AND " + Tables.ActionWidget.IdFolder + "= ?",
				new String[] { String.valueOf(action.getIdAction()), String.valueOf(action.getIdFolder()) });
	}

	/**
	 * Writes the action's current pin value to its row in its folder; no other columns are
	 * touched.
	 */
	public void updatePinAction(SettingToggleAction action) {
		ContentValues values = new ContentValues();
		values.put(Tables.ActionWidget.Pin, action.getPin());
		mDb.update(Tables.ActionWidget.TableName, values,
				Tables.ActionWidget.IDAction + "= ? AND " + Tables.ActionWidget.IdFolder + "= ?",
				new String[] { String.valueOf(action.getIdAction()), String.valueOf(action.getIdFolder()) });
	}

	/**
	 * Changes only the current-theme column, matching the folder by its id.
	 */
	public void updateTableFolder(FolderModel folderModel) {
		ContentValues values = new ContentValues();
		values.put(Tables.FolderTable.ThemeCurrent, folderModel.getmThemeCurrent());
		mDb.update(Tables.FolderTable.TableName, values, Tables.FolderTable.IdFolder + "= ?",
				new String[] { String.valueOf(folderModel.getmIDFolder()) });
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {
		Context mContext;

		public DatabaseHelper(Context context) {
			// Fixes the database file name and ties the schema version to DbAction.version.
			super(context, "actionwidget.db", null, DbAction.version);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables are created first so the seeding inserts below have somewhere to write.
			Tables.ActionWidget.setup(db);
			Tables.FolderTable.setup(db);
			initFolderTable(db, mContext);
			inserDefaultAction(mContext, db, 1);
			inserDefaultAction(mContext, db, 2);
			// Adds the same rows here that the third upgrade block adds, so fresh installs and
			// upgraded ones hold matching actions for folders 1 and 2.
			SettingToggleAction broadcastSetting1 = new SettingToggleAction(14, 0, 1, 0);
			insertWidgetAction2(mContext, broadcastSetting1, db);
			SettingToggleAction broadcastSetting2 = new SettingToggleAction(14, 0, 2, 0);
			insertWidgetAction2(mContext, broadcastSetting2, db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Blocks are cumulative: each runs for every stored version at or below its bound.
			// Example: upgrading from 2 to 4 skips this block and runs the next two, inserting the
			// objects built with 12 and 14 for folders 1 and 2. The existence check in
			// insertWidgetAction2 stops any row already present from being duplicated.
			if (oldVersion <= 1) {
				inserDefaultAction(mContext, db, 1);
				inserDefaultAction(mContext, db, 2);
			}
			if (oldVersion <= 2) {
				SettingToggleAction sound1 = new SettingToggleAction(12, 0, 1, 0);
				insertWidgetAction2(mContext, sound1, db);

				SettingToggleAction sound2 = new SettingToggleAction(12, 0, 2, 0);
				insertWidgetAction2(mContext, sound2, db);
			}
			if (oldVersion <= 3) {
				SettingToggleAction broadcastSetting1 = new SettingToggleAction(14, 0, 1, 0);
				insertWidgetAction2(mContext, broadcastSetting1, db);

				SettingToggleAction broadcastSetting2 = new SettingToggleAction(14, 0, 2, 0);
				insertWidgetAction2(mContext, broadcastSetting2, db);
			}
		}
	}
}
