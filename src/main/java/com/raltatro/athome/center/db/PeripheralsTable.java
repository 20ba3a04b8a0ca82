/*
 * Defines the SQLite table that records which peripheral UUIDs belong to which home, each with a
 * last-seen time in milliseconds. It also provides creation, upgrade and insert helpers for that
 * table. create builds the table and an index keyed on home_uuid. onUpgrade rebuilds both for any
 * database older than version 8. build and insertBlocking together add a row stamped with the
 * current time.
 */
package com.raltatro.athome.center.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class PeripheralsTable {

    static final String TABLE_NAME = "peripherals";

    public static final String COLUMN_HOME_UUID = "home_uuid";
    public static final String COLUMN_PERIPHERAL_UUID = "peripheral_uuid";
    public static final String COLUMN_LAST_SEEN = "peripheral_last_seen";

    private static final String CREATE_TBL_STMT =
            "CREATE TABLE " + TABLE_NAME + " (\n" +
            "    _id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "    home_uuid TEXT NOT NULL,\n" +
            "    peripheral_uuid TEXT NOT NULL,\n" +
            "    peripheral_last_seen INTEGER NOT NULL,\n" +
            CacheDbOpenHelper.foreignKeyConstraint("homes", "home_uuid") + ",\n" +
            CacheDbOpenHelper.uniqueConstraint(COLUMN_HOME_UUID, COLUMN_PERIPHERAL_UUID) + "\n" +
            ")";

    static void create(SQLiteDatabase db){
        db.execSQL(CREATE_TBL_STMT);
        db.execSQL(CacheDbOpenHelper.createMultiColumnIdx(TABLE_NAME, COLUMN_HOME_UUID));
    }

    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Below version 8 the table is dropped and recreated, so every cached row is lost; from
        // version 8 on the table is left untouched.
        if(oldVersion < 8){
            db.execSQL(CacheDbOpenHelper.dropTable(TABLE_NAME));
            db.execSQL(CacheDbOpenHelper.dropMultiColumnIdx(TABLE_NAME, COLUMN_HOME_UUID));
            db.execSQL(CREATE_TBL_STMT);
            db.execSQL(CacheDbOpenHelper.createMultiColumnIdx(TABLE_NAME, COLUMN_HOME_UUID));
        }
    }

    public static ContentValues build(String homeUuid, String peripheralUuid) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_HOME_UUID, homeUuid);
        // The timestamp is taken when the values are built, not when they are inserted.
        cv.put(COLUMN_LAST_SEEN, System.currentTimeMillis());
        cv.put(COLUMN_PERIPHERAL_UUID, peripheralUuid);
        return cv;
    }

    public static long insertBlocking(SQLiteDatabase db, ContentValues cv) {
        // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped and the call
        // returns -1 instead of throwing; otherwise it returns the new row id.
        return db.insertWithOnConflict(
                TABLE_NAME,
                BaseColumns._ID,
                cv,
                SQLiteDatabase.CONFLICT_IGNORE
        );
    }
}
