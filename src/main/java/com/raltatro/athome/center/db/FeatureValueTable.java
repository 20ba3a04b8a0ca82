/*
 * Describes one SQLite table of timestamped samples for features, set up by a table name, the
 * schema version that introduced it and a data subtype. The constructor checks its arguments and
 * builds the CREATE statement, and create or onUpgrade run it when the database is older than that
 * version. Reads are always scoped to one feature's home, peripheral and type: a general cursor
 * query, a range query that returns DataPoints newest first with an optional sample from before
 * the range, and the latest sample time. Writes insert a batch of samples in one transaction while
 * skipping duplicate timestamps, and clearOldData prunes samples older than the subtype's
 * available timespan. Most methods get the database from the feature's home cache; create,
 * onUpgrade and clearOldData receive it from the caller.
 */
package com.raltatro.athome.center.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.raltatro.athome.center.model.IDataQuery;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.ui.history.DataPoint;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Class representing one of the feature sample tables.
 */
public class FeatureValueTable {
    /**
     * Feature key clause; getSelectionArgs supplies its three arguments in this order, and any
     * extra arguments are appended after them.
     */
    private static final String WHERE_FEATURE = CacheDbOpenHelper.whereColumnsAnd(
            "home_uuid", "peripheral_uuid", "feature_type");
    /**
     * Has no feature condition, so clearOldData deletes old rows for every feature in the table.
     */
    private static final String WHERE_OLDER = "time < ?";
    private static final String AND = " AND ";
    private static final String[] COLUMNS_VALUES = {"time", "value"};
    private static final String[] COLUMNS_MAX_TIME = {"max(time)"};
    /**
     * FROM and TO are inclusive bounds, while PREVIOUS is strict, so the previous sample never
     * duplicates one already in the range.
     */
    private static final String FROM = "time >= ?";
    private static final String TO = "time <= ?";
    private static final String PREVIOUS = "time < ?";
    /**
     * Newest first; getPreviousData relies on this order to pick the latest sample before 'from'.
     */
    private static final String DEFAULT_ORDER = "time DESC";

    private final IDataQuery.DataQuerySubtype mType;
    private final String mTableName; // name of the table in SQLite.
    private final int mCreateVersion;
    private final String mCreateStatement;

    protected FeatureValueTable(String tableName, int createVersion, IDataQuery.DataQuerySubtype type) {
        mType = type;
        mTableName = checkTableName(tableName);
        mCreateVersion = checkCreateVersion(createVersion);
        // The unique key on the feature columns plus time allows only one sample per feature per
        // timestamp, and insert relies on this to skip duplicates with CONFLICT_IGNORE.
        mCreateStatement = new TableBuilder(mTableName)
                .column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .column("home_uuid", "TEXT NOT NULL")
                .column("peripheral_uuid", "TEXT NOT NULL")
                .column("feature_type", "TEXT NOT NULL")
                .column("time", "INTEGER NOT NULL")
                .column("value", "REAL NOT NULL")
                .foreignKeyConstraint("features", "home_uuid", "peripheral_uuid", "feature_type")
                .uniqueConstraint("home_uuid", "peripheral_uuid", "feature_type", "time")
                .getSql();

    }


    public IDataQuery.DataQuerySubtype getDataType() {
        return mType;
    }
    private static String checkTableName(String tableName) {
        if (tableName == null || tableName.isEmpty()) {
            throw new IllegalArgumentException("Empty tableName: " + tableName);
        }
        return tableName;
    }

    /**
     * Accepts 0 to 12 inclusive; for example 13 or -1 throws at construction.
     */
    private static int checkCreateVersion(int createVersion) {
        // TODO: parameterize the "12", either within DataQuerySubtype (ugly),
        // or define some global configuration interface?
        if (createVersion < 0 || createVersion > 12) {
            throw new IllegalArgumentException("invalid createVersion. is:" + createVersion + " must be in [0..12]");
        }
        return createVersion;
    }

    void create(SQLiteDatabase db) {
        db.execSQL(mCreateStatement);
        db.execSQL(CacheDbOpenHelper.createMultiColumnIdx(mTableName, "home_uuid", "peripheral_uuid", "feature_type"));
    }

    /**
     * For example, a table with create version 10 is created when upgrading from version 9, and is
     * left untouched when upgrading from version 10 or later.
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < mCreateVersion) {
            create(db);
        }
    }

    public String getTableName() {
        return mTableName;
    }

    /**
     * Only the three key columns are set; insert reuses the result and overwrites time and value
     * for each sample through addValueAndTime.
     */
    public static ContentValues newBaseContentValue(IFeature feature) {
        ContentValues cv = new ContentValues();
        cv.put("home_uuid", feature.getPeripheral().getHome().getHomeId().toString());
        cv.put("peripheral_uuid", feature.getPeripheral().getUid());
        cv.put("feature_type", feature.getType().name());
        return cv;
    }

    public static void addValueAndTime(ContentValues cv, long time, double value) {
        cv.put("time", time);
        cv.put("value", value);
    }

    private static String[] getSelectionArgs(IFeature feature) {
        final String homeId = feature.getPeripheral().getHome().getHomeId().toString();
        final String peripheralId = feature.getPeripheral().getUid();
        final String featureType = feature.getType().name();
        return new String[] { homeId, peripheralId, featureType };
    }

    /**
     * The caller's selection is ANDed after the feature clause, and the caller's arguments are
     * appended after the three feature arguments, so any '?' in the caller's selection binds from
     * the fourth position onward. A null sortOrder falls back to time DESC.
     */
    public Cursor query(IFeature feature,
                        String[] columns,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder,
                        String limit) {

        final SQLiteDatabase db = getDbFromFeature(feature);
        sortOrder = Objects.firstNonNull(sortOrder, DEFAULT_ORDER);
        selection = DatabaseUtils.concatenateWhere(WHERE_FEATURE, selection);
        String[] newSelectionArgs = DatabaseUtils.appendSelectionArgs(getSelectionArgs(feature), selectionArgs);
        return db.query(
                mTableName,
                columns,
                selection,
                newSelectionArgs,
                null /* groupBy */,
                null /* having */,
                sortOrder,
                limit);
    }


    // Note: not optimal implementation: perhaps nice to do all in SQL, work with timestamps instead of
    // longs.
    public List<DataPoint> query(IFeature feature, IDataQuery.DataQueryParameters param) {

        // Builds the WHERE clause and its argument list together, so each optional bound appends
        // its placeholder and its value in matching order.
        final SQLiteDatabase db = getDbFromFeature(feature);
        StringBuilder where = new StringBuilder(WHERE_FEATURE);
        List<String> selectionArgsList = Lists.newArrayList(getSelectionArgs(feature));
        if (param.from != null) {
            where.append(AND).append(FROM);
            selectionArgsList.add(String.valueOf(param.from));
        }
        if (param.to != null) {
            where.append(AND).append(TO);
            selectionArgsList.add(String.valueOf(param.to));
        }
        String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
        // The limit applies only to in-range rows; the previous sample is added on top, so the
        // list can hold limit + 1 points.
        String limit = param.limit != null ? String.valueOf(param.limit) : null;
        final Cursor cursor = db.query(mTableName, COLUMNS_VALUES, where.toString(), selectionArgs,
                null, null, DEFAULT_ORDER, limit);

        // Example: with from=100, to=200, stored times 90, 120 and 150, and previous set, the
        // range gives [150, 120] and the previous sample adds 90, giving [150, 120, 90].
        final DataPoint previousData = getPreviousData(feature, param);

        final int capacity = previousData != null ? cursor.getCount() + 1 : cursor.getCount();
        final List<DataPoint> result = Lists.newArrayListWithCapacity(capacity);

        while (cursor.moveToNext()) {
            // In-range rows arrive newest first. The value is read as a float.
            result.add(new DataPoint(cursor.getLong(0), cursor.getFloat(1)));
        }
        // the sample preceding 'from', if any, is the oldest, so it comes last in the list
        if (previousData != null) {
            result.add(previousData);
        }

        cursor.close();
        return result;
    }

    private DataPoint getPreviousData(IFeature feature, IDataQuery.DataQueryParameters param) {
        DataPoint result = null;

        // A previous sample is looked up only when it is requested and a lower bound exists;
        // otherwise this returns null.
        if (param.previous && param.from != null) {
            final SQLiteDatabase db = getDbFromFeature(feature);
            StringBuilder where = new StringBuilder(WHERE_FEATURE);
            List<String> selectionArgsList = Lists.newArrayList(getSelectionArgs(feature));
            where.append(AND).append(PREVIOUS);
            selectionArgsList.add(String.valueOf(param.from));
            String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
            // Descending order with limit 1 picks the newest sample strictly before 'from'.
            final Cursor cursor =
                    db.query(mTableName, COLUMNS_VALUES, where.toString(), selectionArgs, null, null,
                            DEFAULT_ORDER, String.valueOf(1));
            if (cursor.moveToFirst()) {
                result = new DataPoint(cursor.getLong(0), cursor.getFloat(1));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Adds all points in one transaction. If anything throws, endTransaction runs without
     * setTransactionSuccessful and every row from this batch is rolled back. A point whose
     * timestamp already exists is skipped, because CONFLICT_IGNORE makes the insert return -1, and
     * so it is not counted. Returns the number of rows actually added; an empty list commits
     * nothing and returns 0.
     */
    public int insert(IFeature feature, List<DataPoint> dataPoints) {
        SQLiteDatabase db = getDbFromFeature(feature);
        db.beginTransactionNonExclusive();
        ContentValues cv = newBaseContentValue(feature);

        int inserted = 0;
        try {
            for (DataPoint dataPoint : dataPoints) {
                addValueAndTime(cv, dataPoint.getTime(), dataPoint.getValue());
                if (db.insertWithOnConflict(mTableName, null, cv, SQLiteDatabase.CONFLICT_IGNORE) > 0) {
                    inserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return inserted;
    }

    private static SQLiteDatabase getDbFromFeature(IFeature feature) {
        return feature.getPeripheral().getHome().getCacheDb().getDbBlocking();
    }

    /**
     * The max(time) aggregate yields one row even when there are no samples. Its NULL value is
     * then read as a long, which Android's SQLite cursor returns as 0, matching the default.
     */
    public long getLatestTime(IFeature feature) {
        long result = 0;
        final SQLiteDatabase db = getDbFromFeature(feature);
        final String[] selectionArgs = getSelectionArgs(feature);
        final Cursor cursor = db.query(mTableName, COLUMNS_MAX_TIME,
                WHERE_FEATURE, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Example: with now=1000 and timespanAvailable=300, rows with time below 700 are deleted, for
     * all features in this table. A timespan of 0 or less keeps everything. now must use the same
     * units as the time column.
     */
    public void clearOldData(SQLiteDatabase db, long now) {
        // drop samples older than the timespan available for this data type
        if (mType.timespanAvailable > 0) {
            long oldPoint = now - mType.timespanAvailable;
            db.delete(mTableName, WHERE_OLDER, new String[]{String.valueOf(oldPoint)});
        }
    }


}
