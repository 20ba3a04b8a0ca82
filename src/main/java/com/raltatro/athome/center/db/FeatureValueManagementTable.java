/*
 * Stores one row per home, peripheral, feature type and sample table, recording when values were
 * last requested (as a time and as an uptime) and when a result last arrived. The schema is built
 * with TableBuilder, references the features table, and is unique over those four key columns.
 * `query` reads the three state columns for a feature and sample table pair, giving null if no row
 * exists yet. `update` writes the state together with the key columns through an insert with
 * REPLACE on conflict, so the unique constraint turns it into an upsert.
 */
package com.raltatro.athome.center.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltatro.athome.center.model.IFeature;

public class FeatureValueManagementTable {
    public final static String TABLE_NAME = "feature_value_manage";
    /**
     * Schema version that introduced this table; onUpgrade creates the table only when the old
     * version is below it.
     */
    private static final int CREATE_VERSION = 12;

    /**
     * The unique constraint allows at most one state row per feature and sample table, and update
     * relies on this: a second write for the same key replaces the first row instead of adding
     * another.
     */
    public final static String CREATE_TBL_STMT = new TableBuilder(TABLE_NAME)
            .column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
            .column("home_uuid", "TEXT NOT NULL")
            .column("peripheral_uuid", "TEXT NOT NULL")
            .column("feature_type", "TEXT NOT NULL")
            .column("table_name", "TEXT NOT NULL")
            .column("latest_req_time", "INTEGER NOT NULL")
            .column("latest_req_uptime", "INTEGER NOT NULL")
            .column("latest_result_time", "INTEGER NOT NULL DEFAULT (0)")
            .foreignKeyConstraint(FeaturesTable.TABLE_NAME, "home_uuid", "peripheral_uuid", "feature_type")
            .uniqueConstraint("home_uuid", "peripheral_uuid", "feature_type", "table_name")
            .getSql();

    /**
     * Matches all four key columns; the arguments built by getSelectionArgs must list them in this
     * same order.
     */
    private static final String WHERE_FEATURE_AND_TABLE = CacheDbOpenHelper.whereColumnsAnd("home_uuid", "peripheral_uuid", "feature_type", "table_name");

    /**
     * The order here fixes the cursor indices 0, 1 and 2 read in query.
     */
    private static final String[] COLUMNS_STATE = new String[] {
            "latest_req_time",
            "latest_req_uptime",
            "latest_result_time"
    };

    static void create(SQLiteDatabase db) {
        db.execSQL(CREATE_TBL_STMT);
        // The index covers only the three feature columns, not table_name.
        db.execSQL(CacheDbOpenHelper.createMultiColumnIdx(TABLE_NAME, "home_uuid", "peripheral_uuid", "feature_type"));
    }

    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < CREATE_VERSION) {
            // table added in version 12, so create it when upgrading from an older version
            create(db);
        }
    }

    /**
     * Produces the key values in the order of WHERE_FEATURE_AND_TABLE, formatted the same way
     * addFeature and update write them (type by name()), so lookups find rows written there.
     */
    private static String[] getSelectionArgs(IFeature feature, FeatureValueTable table) {
        final String homeId = feature.getPeripheral().getHome().getHomeId().toString();
        final String peripheralId = feature.getPeripheral().getUid();
        final String featureType = feature.getType().name();
        final String tableString = table.getTableName();
        return new String[]{ homeId, peripheralId, featureType, tableString };
    }

    public static FeatureValueTableState query(SQLiteDatabase db, IFeature feature, FeatureValueTable table) {
        String[] selectionArgs = getSelectionArgs(feature, table);
        // No ordering or limit is needed because the unique constraint allows at most one matching
        // row.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS_STATE, WHERE_FEATURE_AND_TABLE, selectionArgs, null, null, null);
        FeatureValueTableState result = null;
        // With no stored state the method returns null, so callers must handle a feature whose
        // table was never requested.
        if (cursor.moveToFirst()) {
            result = new FeatureValueTableState(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getLong(2));
        }
        cursor.close();
        return result;
    }

    private static void addFeature(IFeature feature, ContentValues target) {
        target.put("home_uuid", feature.getPeripheral().getHome().getHomeId().toString());
        target.put("peripheral_uuid", feature.getPeripheral().getUid());
        target.put("feature_type", feature.getType().name());
    }

    /**
     * Combines the three state columns, table_name and the three feature key columns into one row.
     * With CONFLICT_REPLACE, SQLite deletes any existing row that has the same four key values and
     * inserts this one, so no prior read is needed. The database comes from the feature's home
     * cache and is obtained by blocking.
     */
    public static void update(IFeature feature, FeatureValueTable table, FeatureValueTableState state) {
        SQLiteDatabase db = feature.getPeripheral().getHome().getCacheDb().getDbBlocking();
        ContentValues contentValues = state.toContentValues();
        contentValues.put("table_name", table.getTableName());
        addFeature(feature, contentValues);
        db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Immutable snapshot of one row's three timestamps, in the same order as COLUMNS_STATE.
     */
    public static class FeatureValueTableState {
        public final long latestRequestTime;
        public final long latestRequestUptime;
        public final long latestResultTime;

        public FeatureValueTableState(long latestRequestTime, long latestRequestUptime, long latestResultTime) {
            this.latestRequestTime = latestRequestTime;
            this.latestRequestUptime = latestRequestUptime;
            this.latestResultTime = latestResultTime;
        }

        /**
         * Holds only the state columns, under their SQLite column names; update adds the key
         * columns before writing.
         */
        public ContentValues toContentValues() {
            ContentValues result = new ContentValues();
            result.put("latest_req_time", latestRequestTime);
            result.put("latest_req_uptime", latestRequestUptime);
            result.put("latest_result_time", latestResultTime);
            return result;
        }
    }

}
