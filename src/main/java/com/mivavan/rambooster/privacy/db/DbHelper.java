/*
 * Stores one analysis record per package (version, ad, permission and API indexes, risk score,
 * danger level, trust flag) in the SQLite table "apps" of mb.db. getInstance hands out one shared
 * helper that opens a writable database when it is built. Writes go through insertOrUpdateApp or
 * updateApp, and reads through getAppInfo, getListAppByAppLevel and queryAppInfos. Every read maps
 * rows with convertCursor2AppInfo. insertOrUpdateApp checks hasApp first, so writes through it
 * keep one row per package, although the table itself has no unique constraint on pkg.
 */
package com.mivavan.rambooster.privacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivavan.rambooster.privacy.model.AppInfo;

import java.util.ArrayList;

public class DbHelper {

	private SQLiteDatabase mDb = null;
	private Context mContext = null;
	/**
	 * volatile lets the double-checked lock in getInstance publish a fully constructed helper to
	 * other threads.
	 */
	private static volatile DbHelper mDbHelper = null;
	/**
	 * The order must match the positional reads in convertCursor2AppInfo, since
	 * getListAppByAppLevel queries with this array.
	 */
	public static final String[] appColumns = { "pkg", "ver_code", "ver_name",
			"ad_index1", "ad_index2", "per_index", "api_index", "flag",
			"riskscore", "dangerouslevel", "trust" };

	public static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Schema version 2; raising it makes SQLiteOpenHelper call onUpgrade on existing
			// databases.
			super(context, "mb.db", null, 2);
		}

		private void createAppTables(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE if not exists apps (_id INTEGER PRIMARY KEY,"
					+ "pkg TEXT, ver_code INTEGER, ver_name TEXT, flag INTEGER, ad_index1 INTEGER, ad_index2 INTEGER, api_index INTEGER, "
					+ "per_index INTEGER,riskscore INTEGER,dangerouslevel INTEGER,trust INTEGER" + ");");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createAppTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
			// Upgrading only creates the table when it is missing; existing rows and columns are
			// kept as they are.
			onCreate(db);
		}
	}

	public DbHelper(Context context) {
		mContext = context;
		// Opening the database here creates the file and table on first use.
		mDb = new DatabaseHelper(mContext).getWritableDatabase();
	}

	/**
	 * Only the first caller's context is used to build the helper; contexts passed later are
	 * ignored.
	 */
	public static DbHelper getInstance(Context context) {
		if (mDbHelper == null) {
			synchronized (DbHelper.class) {
				if (mDbHelper == null)
					mDbHelper = new DbHelper(context);
			}
		}
		return mDbHelper;
	}

	private long insertApp(AppInfo appInfo) {
		final ContentValues initialValues = new ContentValues();
		initialValues.put("pkg", appInfo.pkg);
		initialValues.put("ver_code", appInfo.versionCode);
		initialValues.put("ver_name", appInfo.versionName);
		initialValues.put("per_index", appInfo.permIndex);
		initialValues.put("ad_index1", appInfo.adIndex1);
		initialValues.put("ad_index2", appInfo.adIndex2);
		initialValues.put("api_index", appInfo.apiIndex);
		initialValues.put("riskscore", appInfo.riskscore);
		initialValues.put("dangerouslevel", appInfo.dangerousLevel);
		initialValues.put("flag", appInfo.flag);
		initialValues.put("trust", appInfo.trust);
		// Returns the new row id, or -1 when SQLite rejects the insert.
		return mDb.insert("apps", null, initialValues);
	}

	public void deleteApp(String pkg) {
		// Removes every row with this package name; no match deletes nothing.
		mDb.delete("apps", "pkg = ?", new String[] {pkg});
	}

	public AppInfo getAppInfo(String pkg) {
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery("SELECT pkg, ver_code, ver_name, ad_index1, "
					+ "ad_index2, per_index, api_index, flag, riskscore, dangerouslevel, trust FROM apps WHERE pkg = ?",
					new String[] { pkg });
			// Only the first matching row is mapped; with no match the method falls through and
			// returns null.
			if (cursor != null && cursor.moveToFirst()) {
				return convertCursor2AppInfo(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Reads by position, so it only works on cursors whose columns follow the appColumns order.
	 */
	private AppInfo convertCursor2AppInfo(final Cursor cursor) {
		final AppInfo appInfo = new AppInfo();
		appInfo.pkg = cursor.getString(0);
		appInfo.versionCode = cursor.getInt(1);
		appInfo.versionName = cursor.getString(2);
		appInfo.adIndex1 = cursor.getInt(3);
		appInfo.adIndex2 = cursor.getInt(4);
		appInfo.permIndex = cursor.getInt(5);
		appInfo.apiIndex = cursor.getInt(6);
		appInfo.flag = cursor.getInt(7);
		appInfo.riskscore = cursor.getInt(8);
		appInfo.dangerousLevel = cursor.getInt(9);
		appInfo.trust = cursor.getInt(10);
		return appInfo;
	}

	public ArrayList<AppInfo> getListAppByAppLevel(final int appLevel) {
		final ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
		String whereClause = "dangerouslevel= ? ";
		// level 0 also includes trusted apps; other levels exclude them
		if (appLevel == 0)
			whereClause += " OR trust=1";
		else
			whereClause += " AND trust=0";
		Cursor cur = null;
		try {
			// Example: appLevel 2 selects rows with dangerouslevel 2 and trust 0, while appLevel 0
			// selects level-0 rows plus trusted rows of any level.
			cur = mDb.query("apps", appColumns, whereClause,
					new String[] { String.valueOf(appLevel) }, null, null, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					do {
						final AppInfo appInfo = convertCursor2AppInfo(cur);
						appInfos.add(appInfo);
					} while (cur.moveToNext());
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		// An empty list, never null, is returned when nothing matches.
		return appInfos;
	}

	public boolean hasApp(String packageName) {
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery("SELECT pkg FROM apps WHERE pkg = ?",
					new String[] { packageName });
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}
		} catch (Throwable e) {
			// treated as not present
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	public void insertOrUpdateApp(AppInfo appInfo) {
		if (hasApp(appInfo.pkg)) {
			// Passing false keeps the stored trust value, so a user's trust choice survives
			// re-analysis; only new rows take appInfo.trust.
			updateApp(appInfo, false);
		} else {
			insertApp(appInfo);
		}
	}

	public ArrayList<AppInfo> queryAppInfos() {
		ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery("SELECT pkg, ver_code, ver_name, ad_index1, "
					+ "ad_index2, per_index, api_index, flag, riskscore, dangerouslevel, trust FROM apps",
					new String[] {});
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						AppInfo appInfo = convertCursor2AppInfo(cursor);
						appInfos.add(appInfo);
					} while (cursor.moveToNext());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return appInfos;
	}

	/**
	 * pkg is the key and is never rewritten; writeTrust false leaves the trust column untouched.
	 */
	public void updateApp(AppInfo appInfo, boolean writeTrust) {
		final ContentValues initialValues = new ContentValues();
		initialValues.put("ver_code", appInfo.versionCode);
		initialValues.put("ver_name", appInfo.versionName);
		initialValues.put("per_index", appInfo.permIndex);
		initialValues.put("ad_index1", appInfo.adIndex1);
		initialValues.put("ad_index2", appInfo.adIndex2);
		initialValues.put("api_index", appInfo.apiIndex);
		initialValues.put("riskscore", appInfo.riskscore);
		initialValues.put("flag", appInfo.flag);
		initialValues.put("dangerouslevel", appInfo.dangerousLevel);
		if (writeTrust)
			initialValues.put("trust", appInfo.trust);
		// Every row with this pkg is updated; when none exists nothing is written.
		mDb.update("apps", initialValues, "pkg= ?", new String[] { appInfo.pkg });
	}

}
