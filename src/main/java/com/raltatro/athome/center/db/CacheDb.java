/*
 * Process-wide holder for the SQLite cache database: a lazily created singleton that owns the open
 * helper, a lazily opened writable database and a one-thread executor offered to callers for
 * queued writes. It also declares the feature value tables and indexes them by query subtype in
 * TABLES, which CacheDbOpenHelper walks when creating and upgrading the schema.
 */
package com.raltatro.athome.center.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.raltatro.athome.center.model.IDataQuery;
import com.raltatro.athome.lib.utils.NamedThreadFactory;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheDb {
    /**
     * Volatile so the double-checked locking in instance() sees a fully built object.
     */
    private static volatile CacheDb INSTANCE;

    /**
     * One thread, so tasks submitted here run one at a time in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("DB-WriteQueue"));

    private final Context mAppContext;

    private final CacheDbOpenHelper mOpenHelper;
    private SQLiteDatabase mDb;

    public static final FeatureValueTable VALUES_RAW = new FeatureValueTable("features_raw", 12, IDataQuery.DataQuerySubtype.RAW);
    public static final FeatureValueTable VALUES_HOURLY_AVERAGE = new FeatureValueTable("features_hourly_avg", 12, IDataQuery.DataQuerySubtype.HOURLY_AVERAGE);
    public static final FeatureValueTable VALUES_DAILY_AVERAGE = new FeatureValueTable("features_daily_avg", 12, IDataQuery.DataQuerySubtype.DAILY_AVERAGE);
    public static final FeatureValueTable VALUES_DAILY_MIN = new FeatureValueTable("features_daily_min", 12, IDataQuery.DataQuerySubtype.DAILY_MIN);
    public static final FeatureValueTable VALUES_DAILY_MAX = new FeatureValueTable("features_daily_max", 12, IDataQuery.DataQuerySubtype.DAILY_MAX);
    public static final FeatureValueTable VALUES_DAILY_LOWER_QUARTILE = new FeatureValueTable("features_daily_lq", 12, IDataQuery.DataQuerySubtype.DAILY_LOWER_QUARTILE);
    public static final FeatureValueTable VALUES_DAILY_MEDIAN = new FeatureValueTable("features_daily_med", 12, IDataQuery.DataQuerySubtype.DAILY_MEDIAN);
    public static final FeatureValueTable VALUES_DAILY_UPPER_QUARTILE = new FeatureValueTable("features_daily_uq", 12, IDataQuery.DataQuerySubtype.DAILY_UPPER_QUARTILE);

    /**
     * Declared after the table constants so they are already set when this static initializer
     * runs; a null entry would fail in makeMap.
     */
    public static final Map<IDataQuery.DataQuerySubtype, FeatureValueTable> TABLES = makeMap(
            VALUES_RAW,
            VALUES_HOURLY_AVERAGE,
            VALUES_DAILY_AVERAGE,
            VALUES_DAILY_MIN,
            VALUES_DAILY_MAX,
            VALUES_DAILY_LOWER_QUARTILE,
            VALUES_DAILY_MEDIAN,
            VALUES_DAILY_UPPER_QUARTILE
    );

    /**
     * Keeps only the application context; returns null if no instance exists yet and
     * getApplicationContext returns null, and once created, the first instance is returned
     * whatever context is passed.
     */
    public static CacheDb instance(final Context context) {
        final Context appContext = context.getApplicationContext();
        if (INSTANCE == null && appContext != null) {
            synchronized (CacheDb.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CacheDb(appContext);
                }
            }
        }
        return INSTANCE;
    }

    private CacheDb(final Context context) {
        mAppContext = context;
        mOpenHelper = new CacheDbOpenHelper(context);
    }

    private static Map<IDataQuery.DataQuerySubtype, FeatureValueTable> makeMap(FeatureValueTable... tables) {
        final EnumMap<IDataQuery.DataQuerySubtype, FeatureValueTable> result = new EnumMap<>(IDataQuery.DataQuerySubtype.class);
        for (FeatureValueTable table : tables) {
            // Keyed by each table's subtype; a later table with the same subtype would replace the
            // earlier one, and values() then iterates in subtype declaration order.
            result.put(table.getDataType(), table);
        }
        return result;
    }

    public ExecutorService getExecutor() {
        return mExecutor;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * The first call may create or upgrade the schema through the helper, so it can block on disk
     * work; later calls return the cached handle.
     */
    public SQLiteDatabase getDbBlocking() {
        // lazily opened on first use
        SQLiteDatabase db = mDb;
        if (db == null) {
            db = mOpenHelper.getWritableDatabase();
            mDb = db;
        }
        return db;
    }
}
