package com.raltatro.athome.center.db;

import static com.raltatro.athome.center.db.CacheDbOpenHelper.dropTable;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.protocol.Home;

import java.util.List;

/**
 * Table holding each history event.
 */
public class HistoryTable {

    public static final String TABLE_NAME = "history";

    public static final int MIN_EVENTS_NUMBER_BETWEEN_SHRINKING = 20; // minimum number of events that must occur before trying to shrink the size of the table
    public static final int MAX_ROW_NUMBER = 10000; // data size  threshold for shrinking the table size
    /**
     * 20 * 5 = 100 rows removed per shrink.
     */
    public static final int DELETE_ROW_NUMBER = MIN_EVENTS_NUMBER_BETWEEN_SHRINKING * 5; // number of rows that we delete when shrinking the table size

    /**
     * Each execution removes only the single row with the oldest time. On an empty table it
     * deletes nothing.
     */
    private static final String DELETE_LAST_ROW =
            "DELETE FROM " + TABLE_NAME + " WHERE " + BaseColumns._ID + " = (SELECT " + BaseColumns._ID + " FROM " + TABLE_NAME + " ORDER BY time LIMIT 1)";

    /**
     * No unique constraint exists, so CONFLICT_IGNORE on insert only skips rows that violate NOT
     * NULL (home, time, action, type).
     */
    private static final String CREATE_TBL_STMT =
            "CREATE TABLE " + TABLE_NAME + " (\n" +
            "   " + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "   home TEXT NOT NULL,\n" + // home uuid
            "   room TEXT,\n" + // room uuid
            "   peripheral TEXT,\n" + // peripheral uuid
            "   rule TEXT,\n" + // rule uuid
            "   time INTEGER NOT NULL,\n" + // timestamp
            "   action TEXT NOT NULL,\n" + // event action name
            "   type INTEGER NOT NULL\n" + // event type
            ")";

    static void create(SQLiteDatabase db) {
        Log.d("HistoryTable", "create");
        db.execSQL(CREATE_TBL_STMT);
    }

    /**
     * Upgrading from a version before 6 drops all history.
     */
    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 6) {
            db.execSQL(dropTable(TABLE_NAME));
            db.execSQL(CREATE_TBL_STMT);
        }
    }

    /**
     * Clear all history data from Database
     */
    public static void clearData() {
        Home home = PeripheralManager.getInstance().getHome();
        if (home != null) {
            SQLiteDatabase db = home.getCacheDb().getDbBlocking();
            db.delete(TABLE_NAME, null, null);
        }
        else {
            Log.d("HistoryTable", "Can not clear data base, got NULL home object");
        }
    }

    /**
     * Shrinks the history table by deleting the DELETE_ROW_NUMBER rows
     * with the oldest times.
     */
    public static void shrinkTableSizeIfTooLarge() {
        Home home = PeripheralManager.getInstance().getHome();
        if (home != null) {
            SQLiteDatabase db = home.getCacheDb().getDbBlocking();
            // delete the oldest rows one by one
            for(int i = 0; i < DELETE_ROW_NUMBER; i++) {
                db.execSQL(DELETE_LAST_ROW);
            }
        }
        else {
            Log.d("HistoryTable", "Can not clear data base, got NULL home object");
        }
    }

    public static ContentValues build(String homeUid, String roomUid, String peripheralUid, String ruleUid,
            long time, String actionName, int type) {
        ContentValues cv = new ContentValues();
        cv.put("home", homeUid);
        cv.put("room", roomUid);
        cv.put("peripheral", peripheralUid);
        cv.put("rule", ruleUid);
        cv.put("time", time);
        cv.put("action", actionName);
        cv.put("type", type);

        return cv;
    }

    /**
     * Missing keys become null strings and 0 for time and type. A missing home or action makes the
     * later insert skip the row.
     */
    public static ContentValues bundleToContentValues(Bundle bundle) {
        ContentValues cv = build(bundle.getString("home"), bundle.getString("room"), bundle.getString("peripheral"), bundle.getString("rule"),
                bundle.getLong("time"), bundle.getString("action"), bundle.getInt("type"));

        return cv;
    }

    /**
     * time and type are unboxed, so both must be present in cv or this throws.
     */
    public static Bundle contentValuesToBundle(ContentValues cv) {
        Bundle bundle = new Bundle();
        bundle.putString("home", cv.getAsString("home"));
        bundle.putString("room", cv.getAsString("room"));
        bundle.putString("peripheral", cv.getAsString("peripheral"));
        bundle.putString("rule", cv.getAsString("rule"));
        bundle.putLong("time", cv.getAsLong("time"));
        bundle.putString("action", cv.getAsString("action"));
        bundle.putInt("type", cv.getAsInteger("type"));

        return bundle;
    }

    public static long insertBlocking(SQLiteDatabase db, ContentValues cv) {
        return db.insertWithOnConflict(HistoryTable.TABLE_NAME, BaseColumns._ID, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns before any row is written, since each row is queued separately on the executor.
     * Nothing is queued when there is no home.
     */
    public static void insertBlocking(List<ContentValues> values) {
        Home home = PeripheralManager.getInstance().getHome();
        if (home != null) {
            final CacheDb cacheDb = home.getCacheDb();
            for (final ContentValues cv : values) {
                cacheDb.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        insertBlocking(cacheDb.getDbBlocking(), cv);
                    }
                });
            }
        }
    }

    /**
     * Gets the current amount of data within the history table.
     *
     */
    public static int getDataNumber(SQLiteDatabase db) {
        // Counts by fetching every row and reading the cursor's count.
        String countQuery = "SELECT * FROM " + HistoryTable.TABLE_NAME;
        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }

    /**
     * Gets the current amount of data within the history table with additional filters.
     *
     */
    public static int getDataNumberWithFilter(SQLiteDatabase db, String filter) {
        String[] columns = new String[]{"peripheral", "rule"};

        Cursor cursor = db.query(HistoryTable.TABLE_NAME, columns, filter, null, null, null, null, null);
        int cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }


    /**
     * Gets the oldest event time in histry table
     * @param db database
     * @return oldest event time or 0 if database empty
     */
    public static long getOldestTime(SQLiteDatabase db) {

        long time = 0;

        if(db != null) {
            StringBuilder statementBuilder = new StringBuilder(100);
            statementBuilder.append("SELECT time");
            statementBuilder.append(" FROM ").append(HistoryTable.TABLE_NAME);
            statementBuilder.append(" ORDER BY time");
            statementBuilder.append(" LIMIT 1");
            String query = statementBuilder.toString();

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                time = cursor.getLong(0);
            }
            cursor.close();
        }

        return time;
    }

}
