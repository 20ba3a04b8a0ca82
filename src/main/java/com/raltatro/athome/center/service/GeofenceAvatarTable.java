/*
 * Stores one latitude and longitude pair per home UUID in the geofenceavatar table and reads them
 * back. The database helper creates the table through create(). Writes use replace-on-conflict, so
 * the UNIQUE home_uuid column turns a second insert for the same home into an overwrite. Readers
 * bind the UUID as a query parameter and return fallback values instead of throwing when a query
 * fails.
 */
package com.raltatro.athome.center.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * this is here that home location are stored
 */
public final class GeofenceAvatarTable {
    private final static String TAG = "GeofenceAvatarTable";

    static final String TABLE_NAME = "geofenceavatar";

    /**
     * The UNIQUE constraint on home_uuid limits the table to one row per home, which the
     * replace-on-conflict insert relies on.
     */
    private static final String CREATE_TBL_STMT =
            "CREATE TABLE " + TABLE_NAME + " (\n" +
            "\thome_uuid" + " TEXT NOT NULL,\n" +
            "\tlatitude" + " DOUBLE NOT NULL,\n" +
            "\tlongitude" + " DOUBLE NOT NULL,\n" +
            "\tUNIQUE (home_uuid" + ")\n" +
            ")";

    /*
     * DATABASE
     */
    static void create(SQLiteDatabase db) {
        db.execSQL(CREATE_TBL_STMT);
    }
    /**
     * Does nothing, so schema version changes leave this table as it is.
     */
    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * CONFLICT_REPLACE removes the existing row for the same home_uuid before inserting. The
     * returned row id, or -1 on error, is discarded by addHomeLocation.
     */
    private static long insertBlocking(SQLiteDatabase db, ContentValues cv) {
        return db.insertWithOnConflict(GeofenceAvatarTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static ContentValues build(String homeUUID, double latitude, double longitude) {
        ContentValues cv = new ContentValues();
        cv.put("home_uuid", homeUUID);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        return cv;
    }

    /*
     * PUBLIC INTERFACE
     */
    /**
     * Add a home location in db
     */
    public static void addHomeLocation(String homeUUID, double latitude, double longitude, SQLiteDatabase db) {
        // A null or empty UUID writes no row, with no error reported.
        if ( (null != homeUUID) && !homeUUID.isEmpty()) {
            ContentValues cv = build(homeUUID, latitude, longitude);
            insertBlocking(db, cv);
        }
    }


    /**
     * Return the homes stored in the table
     */
    public static List<String> getHomes(SQLiteDatabase db) {
        // Returns null when db is null and an empty list when the table has no rows. If the query
        // throws, the UUIDs collected before the failure are returned.
        StringBuilder strQuery;
        List<String> res = null;
        if (null != db) {
            strQuery = new StringBuilder(100);
            strQuery.append("SELECT ");
            strQuery.append("home_uuid");
            strQuery.append(" FROM ");
            strQuery.append(GeofenceAvatarTable.TABLE_NAME);
            res = new ArrayList<String>();
            Cursor c;
            try {
                c = db.rawQuery(strQuery.toString(), null);
                // moveToFirst followed by moveToNext reads every row exactly once, in the order
                // the query returns them.
                if (c.moveToFirst()) {
                    res.add(c.getString(0));
                    while (c.moveToNext()) {
                        res.add(c.getString(0));
                    }
                }
                c.close();
            } catch(Exception e) {
                Log.e(TAG, "Unable to perform database query", e);
            }
        }
        return res;
    }


    /**
     * Returns NaN when uuid or db is null, 0 when no row matches or the query throws, and
     * otherwise the stored latitude.
     */
    public static double getHomeLocationLatitude(String uuid, SQLiteDatabase db) {
        StringBuilder strQuery;
        double res = Double.NaN;
        if ((null != uuid) && (null != db)) {
            strQuery = new StringBuilder(100);
            strQuery.append("SELECT ");
            strQuery.append("latitude");
            strQuery.append(" FROM ");
            strQuery.append(GeofenceAvatarTable.TABLE_NAME);
            strQuery.append(" WHERE ");
            strQuery.append("home_uuid");
            strQuery.append(" ");
            strQuery.append("==");
            strQuery.append(" ");
            strQuery.append("?");
            // Resetting to 0 after the argument check lets a caller tell invalid arguments (NaN)
            // apart from a home with no stored row (0).
            res = 0;
            Cursor c;
            try {
                // The UUID is passed as a selection argument bound to the ? placeholder rather
                // than concatenated into the SQL.
                c = db.rawQuery(strQuery.toString(), new String[] { uuid });
                if (c.moveToFirst()) {
                    res = c.getDouble(0);
                }
                c.close();
            } catch(Exception e) {
                Log.e(TAG, "Unable to perform database query", e);
            }
        }
        return res;
    }
    /**
     * Follows the same rules as getHomeLocationLatitude, reading the longitude column: NaN for
     * null arguments, 0 for no row or a failed query.
     */
    public static double getHomeLocationLongitude(String uuid, SQLiteDatabase db) {
        StringBuilder strQuery;
        double res = Double.NaN;
        if ((null != uuid) && (null != db)) {
            strQuery = new StringBuilder(100);
            strQuery.append("SELECT ");
            strQuery.append("longitude");
            strQuery.append(" FROM ");
            strQuery.append(GeofenceAvatarTable.TABLE_NAME);
            strQuery.append(" WHERE ");
            strQuery.append("home_uuid");
            strQuery.append(" ");
            strQuery.append("==");
            strQuery.append(" ");
            strQuery.append("?");
            res = 0;
            Cursor c;
            try {
                c = db.rawQuery(strQuery.toString(), new String[] { uuid });
                if (c.moveToFirst()) {
                    res = c.getDouble(0);
                }
                c.close();
            } catch(Exception e) {
                Log.e(TAG, "Unable to perform database query", e);
            }
        }
        return res;
    }


}
