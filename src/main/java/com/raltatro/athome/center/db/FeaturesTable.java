/*
 * Keeps one row per home, peripheral and feature type, linked to the peripherals table, with two
 * watermarks (synced_up_to and removal_synced_up_to). build and insertBlocking add feature rows,
 * ignoring ones that already exist. query returns a cursor already on its first row, or null.
 * updateSync and updateRemovalSync move a watermark only forward. The upgrade path rebuilds the
 * table for versions below 8 and adds the removal column for versions below 11.
 */
package com.raltatro.athome.center.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.protocol.Home;

/**
 * Database table for Features.
 */
public final class FeaturesTable {
    static final String TABLE_NAME = "features";

    /**
     * The unique key on the three feature columns is what lets insertBlocking ignore repeated
     * inserts of the same feature.
     */
    private static final String CREATE_TBL_STMT =
            "CREATE TABLE " + TABLE_NAME + " (\n" +
            "    _id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "    home_uuid TEXT NOT NULL,\n" +
            "    peripheral_uuid TEXT NOT NULL,\n" +
            "    feature_type TEXT NOT NULL,\n" +
            "    synced_up_to INTEGER DEFAULT ( 0 ),\n" +
            "    removal_synced_up_to INTEGER DEFAULT ( 0 ),\n" +
            CacheDbOpenHelper.foreignKeyConstraint("peripherals", "home_uuid", "peripheral_uuid") + ",\n" +
            CacheDbOpenHelper.uniqueConstraint("home_uuid", "peripheral_uuid", "feature_type") +
            "\n)";

    private static final String WHERE_FEATURE = CacheDbOpenHelper.whereColumnsAnd(
            "home_uuid", "peripheral_uuid", "feature_type");
    /**
     * The '< ?' condition makes updates forward-only: a timestamp that is equal to or older than
     * the stored value matches no row.
     */
    private static final String WHERE_FEATURE_AND_SYNC = WHERE_FEATURE + " AND synced_up_to < ?";
    private static final String WHERE_FEATURE_AND_REMOVE_SYNC = WHERE_FEATURE + " AND removal_synced_up_to < ?";

    static void create(SQLiteDatabase db) {
        db.execSQL(CREATE_TBL_STMT);
        db.execSQL(CacheDbOpenHelper.createMultiColumnIdx(TABLE_NAME, "home_uuid", "peripheral_uuid"));
    }

    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For versions below 8 the table and its index are dropped and rebuilt from the current
        // statement, which discards existing feature rows and already includes
        // removal_synced_up_to.
        if (oldVersion < 8) {
            db.execSQL(CacheDbOpenHelper.dropTable(TABLE_NAME));

            db.execSQL(CacheDbOpenHelper.dropMultiColumnIdx(TABLE_NAME, "home_uuid", "peripheral_uuid"));

            db.execSQL(CREATE_TBL_STMT);

            db.execSQL(CacheDbOpenHelper.createMultiColumnIdx(TABLE_NAME, "home_uuid", "peripheral_uuid"));
        }
        // For example, from version 5 both blocks run; the rebuilt table already has the column,
        // so this step relies on the helper skipping a column that exists.
        if (oldVersion < 11) {
            CacheDbOpenHelper.addColumnIfNotExists(db, TABLE_NAME, "removal_synced_up_to", "INTEGER DEFAULT ( 0 )");
        }
    }

    public static ContentValues build(String homeId, String peripheralId, String type) {
        ContentValues cv = new ContentValues();
        cv.put("home_uuid", homeId);
        cv.put("peripheral_uuid", peripheralId);
        cv.put("feature_type", type);
        return cv;
    }

    public static long insertBlocking(SQLiteDatabase db, ContentValues cv) {
        // With CONFLICT_IGNORE, Android returns -1 when a row for the same feature already exists,
        // so -1 covers both "already present" and errors.
        return db.insertWithOnConflict(TABLE_NAME, "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Example: for a feature and the param "150", this returns {homeId, peripheralId, featureType,
     * "150"}, matching the fourth '?' in the sync clauses. The type is rendered with toString().
     */
    private static String[] featureToArgs(IFeature feature, String... params) {
        final IPeripheral peripheral = feature.getPeripheral();
        final Home home = peripheral.getHome();

        final String homeId = home.getHomeId().toString();
        final String peripheralId = peripheral.getUid();
        final String featureType = feature.getType().toString();

        String[] args;
        if (params == null || params.length == 0) {
            args = new String[] { homeId, peripheralId, featureType };
        } else {
            args = new String[params.length + 3];
            int i = 0;
            args[i++] = homeId;
            args[i++] = peripheralId;
            args[i++] = featureType;
            for (String param : params) {
                args[i++] = param;
            }
        }

        return args;
    }

    /**
     * A non-null result is positioned on the first row, and the caller owns it and must close it;
     * null means no such feature row exists.
     */
    public static Cursor query(SQLiteDatabase db, IFeature feature, String[] columns) {
        Cursor cursor = db.query(TABLE_NAME, columns, WHERE_FEATURE, featureToArgs(feature), null, null, null);
        // closes the cursor if there is no row.
        if (!cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Example: with a stored 100, timeStamp 150 updates the row and returns true, while 100 or 90
     * returns false. It also returns false when the feature has no row.
     */
    public static boolean updateSync(SQLiteDatabase db, IFeature feature, long timeStamp) {
        final ContentValues cv = new ContentValues();
        cv.put("synced_up_to", timeStamp);
        final String[] whereArgs = featureToArgs(feature, String.valueOf(timeStamp));

        int updated = db.update(TABLE_NAME, cv, WHERE_FEATURE_AND_SYNC, whereArgs);
        return updated > 0;
    }


    /**
     * Same forward-only rule as updateSync, applied to removal_synced_up_to through its own WHERE
     * clause.
     */
    public static boolean updateRemovalSync(SQLiteDatabase db, IFeature feature, long timeStamp) {
        final ContentValues cv = new ContentValues();
        cv.put("removal_synced_up_to", timeStamp);
        final String[] whereArgs = featureToArgs(feature, String.valueOf(timeStamp));

        int updated = db.update(TABLE_NAME, cv, WHERE_FEATURE_AND_REMOVE_SYNC, whereArgs);
        return updated > 0;
    }
}
