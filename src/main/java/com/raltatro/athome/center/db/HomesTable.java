/*
 * Keeps a "homes" SQLite table that records each known home's UUID, name and the time its row was
 * built. The unique constraint on the UUID allows one row per home, so insertBlocking with
 * CONFLICT_IGNORE leaves an existing row unchanged, including its name and last-seen time. create
 * builds the table, and onUpgrade recreates it empty for databases below version 8.
 */
package com.raltatro.athome.center.db;

import static com.raltatro.athome.center.db.CacheDbOpenHelper.dropTable;
import static com.raltatro.athome.center.db.CacheDbOpenHelper.uniqueConstraint;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.UUID;

public final class HomesTable {
    static final String TABLE_NAME = "homes";

    private static final String HOME_UUID = "home_uuid";
    private static final String HOME_LAST_SEEN = "home_last_seen";
    private static final String HOME_NAME = "home_name";

    private static final String CREATE_TBL_STMT =
            "CREATE TABLE " + TABLE_NAME + " (\n" +
            "    " + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "    " + HOME_UUID + " TEXT NOT NULL,\n" +
            "    " + HOME_LAST_SEEN + " INTEGER NOT NULL,\n" +
            "    " + HOME_NAME + " TEXT,\n" +
            uniqueConstraint(HOME_UUID) + "\n" +
            ")";
    static {
        // Logs the generated create statement once, when the class is initialised.
        Log.d("UNIQUEFOO", "Create stmt is: [" + CREATE_TBL_STMT + "]");
    }

    static void create(SQLiteDatabase db) {
        db.execSQL(CREATE_TBL_STMT);
    }

    // Upgrading from a version before 8 drops all data of the table.
    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 8) {
            db.execSQL(dropTable(TABLE_NAME));
            create(db);
        }
    }

    public static ContentValues build(UUID homeId, String homeName) {
        final ContentValues cv = new ContentValues();
        cv.put(HOME_UUID, homeId.toString());
        // The last-seen value is the wall-clock time in milliseconds at the moment build is
        // called, not the time of insertion.
        cv.put(HOME_LAST_SEEN, System.currentTimeMillis());
        cv.put(HOME_NAME, homeName);

        return cv;
    }
    /**
     * Returns the row id, or -1 when nothing was written.
     */
    public static long insertBlocking(SQLiteDatabase db, ContentValues cv) {
        return db.insertWithOnConflict(
                TABLE_NAME, BaseColumns._ID, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
