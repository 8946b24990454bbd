/*
 * Stores app data in an SQLite database with two tables: ListWhiteApp, a list of package names,
 * and Event, a count for each integer key. getInstance returns one shared instance and builds a
 * new one while the database is not open. addEventData increments a key's count, or creates the
 * key with a count of 1. DatabaseHelper creates the tables and fills in the default package names
 * and events. onUpgrade runs version-specific steps and then always reruns onCreate, which does
 * not add any row twice.
 */
package com.mivavan.rambooster.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Logging;

import java.util.ArrayList;

/**
 * @Description : DataHelper la lop vs SQLite lien quan den toan bo database su
 *              dung trong app
 */

public class DataHelper {
    /**
     * The shared instance; it is replaced whenever its database failed to open.
     */
    private static DataHelper instance;
    private Context mContext;
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbhepler;
    // packages put on the white list by default
    String[] defaultWhiteList = new String[]{
            "org.adw.launcher",
            "com.fede.launcher",
            "com.nemustech.regina",
            "info.tikuwarez.launcher3",
            "com.spb.shell3d",
            "com.neomtel.mxhome",
            "com.cdproductions.apps.crazyhome",
            "org.zeam",
            "com.mobilemerit.wavelauncher",
            "com.morgoo.launcher",
            "com.duonys.transparentlauncher.premium",
            "com.vtlab.launcher",
            "com.gau.go.launcherex.theme.classic",
            "com.ss.launcher",
            "net.pierrox.lightning_launcher",
            "com.anddoes.launcher",
            "id=com.gau.go.launcherex",
            "com.gau.golauncherex.notification",
            "com.gau.go.launcherex.theme.blue",
            "com.gau.go.launcherex.theme.windows7",
            "com.android.launcher",
            "com.htc.launcher",
            "com.lge.launcher",
            "com.sonyericsson.home",
            "com.sec.android.app.twlauncher",
            "com.belrolia.ramboosterpro",
            "com.belrolia.rambooster",
    };

    /**
     * Opening the database can fail silently here, leaving mDb null; getInstance then opens it
     * again on its next call.
     */
    private DataHelper(Context context) {
        mContext = context;
        try {
            // getWritableDatabase makes SQLiteOpenHelper call onCreate for a new file, or
            // onUpgrade when the stored version is below 6.
            mDbhepler = new DatabaseHelper(mContext, "RAMBooster",
                    null, 6);
            mDb = mDbhepler.getWritableDatabase();
        } catch (Throwable e) {
        }

    }

    public static DataHelper getInstance(Context context) {
        // The instance is rebuilt when none exists or its open failed, using the context given on
        // this call.
        if (null == instance || null == instance.mDb) {
            instance = new DataHelper(context);
        }
        return instance;
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    private long insertEventData(int eventKey, int countEvent) {
        ContentValues initValues = new ContentValues();
        initValues.put("_event_key", eventKey);
        initValues.put("_count_event", countEvent);
        return mDb.insert("Event", null,
                initValues);
    }
    /**
     * Takes the database as a parameter because during onCreate and onUpgrade mDb has not been
     * assigned yet.
     */
    private long insertEventDataDefault(int eventKey, int countEvent, SQLiteDatabase db) {
        ContentValues initValues = new ContentValues();
        initValues.put("_event_key", eventKey);
        initValues.put("_count_event", countEvent);
        return db.insert("Event", null,
                initValues);
    }

    /**
     * Reads the count and then writes count + 1; a stored count of 4 becomes 5. Returns the number
     * of rows updated.
     */
    private long updateEventData(int eventKey) {
        long ret = 0;
        int countEvent = getCountEventKey(eventKey);

        ContentValues args = new ContentValues();
        args.put("_count_event", countEvent + 1);
        ret = mDb.update("Event", args,
                "_event_key" + " =?",
                new String[]{"" + eventKey});
        return ret;
    }

    /**
     * A failed query also gives false, so addEventData then inserts a new row.
     */
    private boolean checkEventData(int eventKey) {
        boolean isExits = false;
        try {
            Cursor mCursor = mDb.query("Event",
                    new String[]{"_event_key",
                            "_count_event"},
                    "_event_key" + " =?",
                    new String[]{"" + eventKey}, null, null, null);

            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    isExits = true;
                }
                mCursor.close();
            }
        } catch (Throwable e) {
        }

        return isExits;
    }

    /**
     * Returns 0 when the key has no row or the query fails.
     */
    private int getCountEventKey(int eventKey) {
        int countEvent = 0;
        try {
            Cursor mCursor = mDb.query("Event",
                    new String[]{"_count_event"},
                    "_event_key" + " =?",
                    new String[]{"" + eventKey}, null, null, null);

            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    countEvent = mCursor
                            .getInt(0);
                }
                mCursor.close();
            }
        } catch (Throwable e) {
        }
        return countEvent;
    }

    /**
     * The first call for key 7 inserts a count of 1, and a second call raises it to 2.
     */
    public void addEventData(int eventKey) {
        if (checkEventData(eventKey)) {
            updateEventData(eventKey);
        } else {
            insertEventData(eventKey, 1);
        }
    }

    // white list app
    public boolean CheckData(String packageName) {
        // Exact match on ProcessName. The finally block closes the cursor even on the early true
        // return. Unlike the event methods, errors are not caught here.
        Cursor mCursor = null;
        try {
            mCursor = mDb.query("ListWhiteApp", new String[]{"ProcessName"}, "ProcessName" + "=?", new String[]{"" + packageName}, null, null, null);

            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    return true;
                }
            }
            return false;
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }
    /**
     * Same check as CheckData, but against the given database, for use while it is being created
     * or upgraded.
     */
    public boolean CheckDataDb(String packageName, SQLiteDatabase db) {
        Cursor mCursor = null;
        try {
            mCursor = db.query("ListWhiteApp", new String[]{"ProcessName"}, "ProcessName" + "=?", new String[]{"" + packageName}, null, null, null);

            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    return true;
                }
            }
            return false;
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }


    /**
     * Returns every stored package name; a failed query gives the names read so far, or an empty
     * list.
     */
    public ArrayList<String> showData() {

        ArrayList<String> listStrings = new ArrayList<String>();
        try {
            Cursor cursor = mDb.query("ListWhiteApp", new String[]{"ProcessName"}, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(0);
                        listStrings.add(name);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Throwable e) {

        }
        return listStrings;
    }

    /**
     * Inserts without checking for an existing row. Returns the row id, or -1 on failure.
     */
    public long CreateData(String packageName) {

        ContentValues values = new ContentValues();
        values.put("ProcessName", packageName);
        return mDb
                .insert("ListWhiteApp", null, values);
    }

    public boolean DeleteData(String packageName) {
        // Removes every row with that name; returns true if at least one was removed.
        int count = mDb.delete("ListWhiteApp", "ProcessName" + "=?", new String[]{packageName});
        return count > 0;
    }


    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // "if not exists" lets onUpgrade rerun onCreate on a database that already has this
            // table.
            db.execSQL("create table if not exists " + "ListWhiteApp" + "("
                    + "_id" + " integer primary key autoincrement , " + "ProcessName" + " text);");
            for (String packageName : defaultWhiteList) {
                // Names that are already stored are skipped, so a rerun adds no duplicates.
                if (!CheckDataDb(packageName, db)) {
                    ContentValues values = new ContentValues();
                    values.put("ProcessName", packageName);
                    db.insert("ListWhiteApp", null, values);
                }
            }
            // The Event table must exist before createDataEventDefault counts its rows.
            Table.Event.setupTable(db);
            Logging.e("createDataEventDefault");
            createDataEventDefault(db);

        }

        /**
         * Seeds an empty Event table with a count of 1 for keys 10, 9, 1 and 3.
         */
        private void createDataEventDefault(SQLiteDatabase sqLiteDatabase) {
            // Seeds only an empty table, so the calls from both onUpgrade and onCreate add the
            // defaults once.
            if (DatabaseUtils.queryNumEntries(sqLiteDatabase, "Event") > 0)
                return;
            insertEventDataDefault(10, 1, sqLiteDatabase);
            insertEventDataDefault(9, 1, sqLiteDatabase);
            insertEventDataDefault(1, 1, sqLiteDatabase);
            insertEventDataDefault(3, 1, sqLiteDatabase);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only case 1 lacks a break, so it falls into case 2: upgrading from version 1 adds
            // the default names and also sets the version-2 flag. Any other old version, such as 6
            // or later, matches no case. Each path ends in onCreate; an old version of 3, for
            // example, clears the V3 flag and then runs onCreate.
            switch (oldVersion) {
                case 5:
                    Table.Event.setupTable(db);
                    // Moving from version 5 seeds the default events here; onCreate below finds
                    // them and does not seed them again.
                    createDataEventDefault(db);
                    break;
                case 4:
                    try {
                        // A failure in Config is ignored, so the upgrade still reaches onCreate.
                        Config.get(mContext).setUpgradeToV4(false);
                    } catch (Throwable e) {
                    }
                    break;
                case 3:
                    try {
                        Config.get(mContext).setUpgradeToV3(false);
                    } catch (Throwable e) {
                    }
                    break;
                case 1:
                    for (String packageName : defaultWhiteList) {
                        if (!CheckDataDb(packageName, db)) {
                            ContentValues values = new ContentValues();
                            values.put("ProcessName", packageName);
                            db.insert("ListWhiteApp", null, values);
                        }
                    }
                case 2:
                    try {
                        Config.get(mContext).setVersion2OrOlder(true);
                    } catch (Throwable e) {
                    }
                    break;
            }
            // Brings the tables and default rows up to date whatever the old version was.
            onCreate(db);
        }
    }
}
