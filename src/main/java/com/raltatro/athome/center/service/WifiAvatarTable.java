/*
 * Stores, per home, which Wi-Fi access points (by BSSID) are seen at that home and which are seen
 * nearby, in one SQLite table. Each row pairs a home UUID with a BSSID, a numeric type and the
 * time it was last written. create and onUpgrade set up the schema, the add methods write rows,
 * the get methods read them in either direction (BSSIDs of a home, or homes of a BSSID), and the
 * remove methods prune them. The unique key on (BSSID, home) and replace-on-conflict inserts keep
 * at most one row per pair, so writing a pair again refreshes its type and timestamp instead of
 * adding a second row.
 */
package com.raltatro.athome.center.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class WifiAvatarTable {
    private static final String TAG = "WifiAvatarTable";

    /**
     * The id is what gets stored in the type column, and the queries below paste getID() into
     * their SQL as a literal, so changing an id would stop existing rows from matching.
     */
    public enum AP_Type {
        TYPE_CLOSE(0),
        TYPE_HOME(1);

        private final int id;
        AP_Type(int id){ this.id = id;}
        public int getID() { return id;}
    }

    static final String TABLE_NAME       = "wifiavatar";
    private static final String HOME_UUID   = "home_uuid";
    private static final String BSSID       = "bssid";
    private static final String TYPE        = "type";
    private static final String LAST_UPDATED = "last_updated";

    /**
     * The UNIQUE clause covers the pair, not the BSSID alone, so one access point may be recorded
     * for several homes, each with its own type; last_updated defaults to 0 for rows written
     * without it.
     */
    private static final String CREATE_TBL_STMT =
        "CREATE TABLE " + TABLE_NAME +
        " (\n    " +
           HOME_UUID + " TEXT NOT NULL," +
           "\n    " + BSSID + " TEXT NOT NULL," +
           "\n    " + TYPE + " NUMERIC," +
           "\n    " + LAST_UPDATED  + " NUMERIC DEFAULT 0," +
           "\n    UNIQUE (" +
                          BSSID + ", " +
                          HOME_UUID +
        ")" +
        "\n)";

    /**
     * Only the column names of this cursor are read, and SQLite reports them even when the table
     * has no rows, so the check works on an empty table.
     */
    private static final String GET_TBL_NAMES_STMT =
        "SELECT * FROM " + TABLE_NAME + " LIMIT 1";

    private static final String ADD_LAST_UPDATED_COLUMN =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LAST_UPDATED + " NUMERIC DEFAULT 0";


    static void create(SQLiteDatabase db) {
        db.execSQL(CREATE_TBL_STMT);
    }

    /**
     * Databases below version 3 get the last_updated column. The column is checked for first
     * because ALTER TABLE ADD COLUMN fails if the column already exists, for example when the
     * table was created with the newer schema.
     */
    static void onUpgrade(SQLiteDatabase db, int currentVersion, int upgradeVersion) {
        Log.d(TAG,"DB Upgrade from "+currentVersion+" to "+upgradeVersion);

        if (currentVersion < 3) {
            // Add LAST_UPDATED column
            Log.d(TAG,"Adding LAST_UPDATED Column");
            Cursor c =  db.rawQuery(GET_TBL_NAMES_STMT,null);

            if(!Arrays.asList(c.getColumnNames()).contains(LAST_UPDATED)) {
                  db.execSQL(ADD_LAST_UPDATED_COLUMN);
            } else {
                Log.d(TAG,"LAST_UPDATED_COLUMN already present:");
                for(String col : c.getColumnNames()) Log.d(TAG,"     "+col);
            }
            c.close();
        }
    }

    /**
     * last_updated is the wall-clock time in milliseconds when the values are built;
     * removeBSSIDsOlderThanForHome compares against this value.
     */
    private static ContentValues build(String HomeUuid, String APBssid, AP_Type type) {
        ContentValues cv = new ContentValues();
        cv.put(HOME_UUID,HomeUuid);
        cv.put(BSSID,APBssid);
        cv.put(TYPE,type.getID());
        cv.put(LAST_UPDATED,System.currentTimeMillis());
        return cv;
    }

    /**
     * With CONFLICT_REPLACE an insert that hits an existing (bssid, home_uuid) pair removes that
     * row and writes the new one, so the type and timestamp are overwritten rather than the insert
     * failing.
     */
    private static long insertBlocking(SQLiteDatabase db, ContentValues cv) {
        return db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Null or empty arguments are ignored silently. Because the insert replaces on conflict, a
     * BSSID already stored as close for this home is turned into a home BSSID.
     */
    public static void addHomeBSSID(final String HomeUuid, final String APBssid,
                                    SQLiteDatabase db) {
        if ( (HomeUuid != null) && !HomeUuid.isEmpty() &&
             (APBssid != null) && !APBssid.isEmpty()) {
            insertBlocking(db, build(HomeUuid,APBssid,AP_Type.TYPE_HOME));
        }
    }

    /**
     * The mirror of addHomeBSSID with one extra guard.
     */
    public static void addCloseBSSID(final String HomeUuid, final String APBssid,
                                     SQLiteDatabase db) {

        if ( (HomeUuid != null) && !HomeUuid.isEmpty() &&
                (APBssid != null) && !APBssid.isEmpty()) {
            // Keeps a close entry from replacing a home entry. If BSSID X is already a home AP for
            // home H, saving X as close for H is skipped and X stays a home AP.
            if (!(getHomeBSSIDs(db,HomeUuid).contains(APBssid))) {
                insertBlocking(db, build(HomeUuid,APBssid,AP_Type.TYPE_CLOSE));
            }
        }
    }

    /**
     * GROUP BY yields each home UUID once. Returns null for a null database; if the query throws,
     * the error is logged and the list holds whatever was read before the failure, possibly
     * nothing.
     */
    public static List<String> getHomes(SQLiteDatabase db) {
        List<String> res = null;
        if (null != db) {
            StringBuilder query = new StringBuilder(100);
            query.append("SELECT ");
            query.append(HOME_UUID);

            query.append(" FROM ");
            query.append(TABLE_NAME);

            query.append(" GROUP BY ");
            query.append(HOME_UUID);

            res = new ArrayList<>();
            try {
                Cursor c = db.rawQuery(query.toString(), null);
                if (c.moveToFirst()) {
                    res.add(c.getString(0));
                    while (c.moveToNext()) {
                        res.add(c.getString(0));
                    }
                }
                c.close();
            } catch (Exception e) {
                Log.e(TAG, "Unable to perform database query", e);
            }
        }
        return res;
    }

    /**
     * Returns null when the database or the UUID is missing or empty, and an empty list when the
     * home has no home-type rows. The UUID is bound as a parameter while the type id is inlined.
     */
    public static List<String> getHomeBSSIDs(SQLiteDatabase db, String HomeUuid) {
        List<String> res = null;
        if (null != db && (HomeUuid != null) && !HomeUuid.isEmpty()) {

            StringBuilder query = new StringBuilder(100);
            query.append("SELECT ");
            query.append(BSSID);

            query.append(" FROM ");
            query.append(TABLE_NAME);

            query.append(" WHERE ");
            query.append(HOME_UUID);
            query.append(" == ");
            query.append("?");

            query.append(" AND ");
            query.append(TYPE);
            query.append(" == ");
            query.append(AP_Type.TYPE_HOME.getID());

            Cursor c = db.rawQuery(query.toString(), new String[]{HomeUuid});
            res = new ArrayList<>();
            if (c.moveToFirst()) {
                res.add(c.getString(0));
                while(c.moveToNext()) {
                    res.add(c.getString(0));
                }
            }
            c.close();
        }
        return res;
    }

    /**
     * Reverse lookup: every home for which this BSSID was saved as a home AP, usually zero or one
     * but more if several homes share an access point.
     */
    public static List<String> getHomesAtBSSID(SQLiteDatabase db, String APBssid) {
        List<String> res = null;
        if (null != db && (APBssid != null) && !APBssid.isEmpty()) {
            StringBuilder query = new StringBuilder(100);
            query.append("SELECT ");
            query.append(HOME_UUID);

            query.append(" FROM ");
            query.append(TABLE_NAME);

            query.append(" WHERE ");
            query.append(BSSID);
            query.append(" == ");
            query.append("?");

            query.append(" AND ");
            query.append(TYPE);
            query.append(" == ");
            query.append(AP_Type.TYPE_HOME.getID());

            Cursor c = db.rawQuery(query.toString(), new String[]{APBssid});
            res = new ArrayList<>();
            if (c.moveToFirst()) {
                res.add(c.getString(0));
                while(c.moveToNext()) {
                    res.add(c.getString(0));
                }
            }
            c.close();
        }
        return res;
    }

    /**
     * Same shape as getHomeBSSIDs, but it selects rows of type close.
     */
    public static List<String> getCloseBSSIDs(SQLiteDatabase db, String HomeUuid) {
        List<String> res = null;
        if (null != db && (HomeUuid != null) && !HomeUuid.isEmpty()) {
            StringBuilder query = new StringBuilder(100);
            query.append("SELECT ");
            query.append(BSSID);

            query.append(" FROM ");
            query.append(TABLE_NAME);

            query.append(" WHERE ");
            query.append(HOME_UUID);
            query.append(" == ");
            query.append("?");

            query.append(" AND ");
            query.append(TYPE);
            query.append(" == ");
            query.append(AP_Type.TYPE_CLOSE.getID());

            Cursor c = db.rawQuery(query.toString(), new String[]{HomeUuid});
            res = new ArrayList<>();
            if (c.moveToFirst()) {
                res.add(c.getString(0));
                while(c.moveToNext()) {
                    res.add(c.getString(0));
                }
            }
            c.close();
        }
        return res;
    }


    /**
     * Reverse lookup over close rows: the homes that have seen this BSSID as a nearby AP.
     */
    public static List<String> getHomesCloseToBSSID(SQLiteDatabase db, String APBssid) {
        List<String> res = null;
        if (null != db && (APBssid != null) && !APBssid.isEmpty()) {
            StringBuilder query = new StringBuilder(100);
            query.append("SELECT ");
            query.append(HOME_UUID);

            query.append(" FROM ");
            query.append(TABLE_NAME);

            query.append(" WHERE ");
            query.append(BSSID);
            query.append(" == ");
            query.append("?");

            query.append(" AND ");
            query.append(TYPE);
            query.append(" == ");
            query.append(AP_Type.TYPE_CLOSE.getID());

            Cursor c = db.rawQuery(query.toString(), new String[]{APBssid});
            res = new ArrayList<>();
            if (c.moveToFirst()) {
                res.add(c.getString(0));
                while(c.moveToNext()) {
                    res.add(c.getString(0));
                }
            }
            c.close();
        }
        return res;
    }


    /**
     * Deletes every row of the home, both home and close types.
     */
    public static void removeBSSIDsForHome(SQLiteDatabase db, String HomeUuid) {
        if (null != db && (HomeUuid != null) && !HomeUuid.isEmpty()) {
            db.delete(TABLE_NAME,HOME_UUID + " == ?",new String[]{HomeUuid});
        }
    }

    /**
     * date is in milliseconds like last_updated, and the comparison is inclusive. For example,
     * with date 1000, rows stamped 999 and 1000 are deleted and a row stamped 1001 is kept. Rows
     * from before the column existed carry 0 and are always older than any positive date.
     */
    public static void removeBSSIDsOlderThanForHome(SQLiteDatabase db, long date, String HomeUuid) {
        if (null != db && (HomeUuid != null) && !HomeUuid.isEmpty()) {
            db.delete(TABLE_NAME,
                    LAST_UPDATED + " <= ? AND " +
                    HOME_UUID + " == ?",
                    new String[]{Long.toString(date),HomeUuid});
        }
    }
}
