/*
 * Serves history data queries for one feature and one local cache table. Each query first reads
 * the table and hands those points back through callbackCached. It then asks the gateway, through
 * the feature's dataQueryDirect, for points from a computed start time, writes them into the table
 * in a transaction, and re-reads the table for every waiting query. Only one gateway fetch runs at
 * a time. Queries that arrive meanwhile wait in a list, or, if keyed, in a weak map where a newer
 * query replaces an older one with the same key.
 */
package com.raltatro.athome.center.model.impl;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.db.FeatureValueManagementTable;
import com.raltatro.athome.center.db.FeatureValueManagementTable.FeatureValueTableState;
import com.raltatro.athome.center.db.FeatureValueTable;
import com.raltatro.athome.center.model.IDataQuery;
import com.raltatro.athome.center.model.IDataQuery.DataQueryParameters;
import com.raltatro.athome.center.model.IDataQuery.DataQuerySubtype;
import com.raltatro.athome.center.model.IDataQuery.IDataQueryCallback;
import com.raltatro.athome.center.ui.history.DataPoint;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Manages access to query for {@link IDataQuery}s of a specific feature and local database table
 */
public class FeatureValueManager {


    private final FeatureValueTable mTable;
    private final IFeatureInternal mFeature;

    private final DataQuerySubtype mDataType;
    private final CacheDb mCacheDb;
    private final String mLogString;

    /**
     * True from the start of a gateway fetch until its cache write has finished; while set, new
     * queries only queue.
     */
    private boolean mHasQueryRunning;
    private final List<DataQueryParameters> mQueuedQueries = Lists.newArrayList();
    /**
     * A WeakHashMap drops an entry once its key is no longer strongly referenced elsewhere, so a
     * queued keyed query can vanish before it is served.
     */
    private final Map<Object, DataQueryParameters> mQueuedKeyedQueries = new WeakHashMap<>();

    private static final String TAG = "FeatureValueManager";

    public FeatureValueManager(IFeatureInternal feature, FeatureValueTable table) {
        mFeature = feature;
        mTable = table;
        mDataType = mTable.getDataType();
        mCacheDb = mFeature.getPeripheral().getHome().getCacheDb();
        mLogString = mFeature.getType() + "|" + mDataType + ": ";
    }

    private void getCacheState( final DataQueryParameters param, final CacheStateCallback callback) {

        long queryTimespan = mDataType.timespanAvailable;
        final long syncPoint;
        if (queryTimespan > 0) {
            // Limits the sync window; with a timespan of 3600000 and a query time of 10000000 the
            // sync point is 6400000, and a timespan of zero or less means fetching from 0.
            syncPoint = param.time - queryTimespan;
        } else {
            syncPoint = 0;
        }
        new AsyncTask< Void, Void, CacheState>() {
            @Override
            protected CacheState doInBackground(Void... params) {
                // Runs on a pool thread, so the blocking database open does not stall the UI
                // thread.
                final SQLiteDatabase db = mCacheDb.getDbBlocking();
                List<DataPoint> currentData = mTable.query(mFeature, param);
                FeatureValueTableState dbState = FeatureValueManagementTable.query(db, mFeature, mTable);

                // Fetching starts at the later of the sync point and the newest stored result
                // time, so points already cached are not fetched again; with sync point 6400000
                // and latest 9000000 it starts at 9000000, and with no state row at the sync
                // point.
                long requestFrom = syncPoint;
                if (dbState != null) {
                    long latestValue = dbState.latestResultTime;
                    if (latestValue > syncPoint) {
                        requestFrom = latestValue;
                    }
                }

                return new CacheState(requestFrom, dbState, currentData);
            }

            @Override
            protected void onPostExecute(CacheState result) {
                callback.onCacheState(param, result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void updateCache(final DataQueryParameters param, final List<DataPoint> data, final UpdateCacheCallback callback) {

        new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean change;
                final SQLiteDatabase db = mCacheDb.getDbBlocking();
                // Insert, management-state update and old-data cleanup share one transaction; if
                // anything throws before setTransactionSuccessful, endTransaction rolls it back.
                // State and cleanup run only when the insert added rows.
                db.beginTransactionNonExclusive();
                try {
                    change = mTable.insert(mFeature, data) > 0;
                    if (change) {
                        long latestValue = mTable.getLatestTime(mFeature);
                        FeatureValueTableState state = new FeatureValueTableState(
                                param.time,
                                param.uptime,
                                latestValue
                        );
                        FeatureValueManagementTable.update(mFeature, mTable, state);
                        mTable.clearOldData(db, param.time);
                    }

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                return change;
            }

            @Override
            protected void onPostExecute(Boolean change) {
                callback.onCacheUpdate(change);
            }
        }.executeOnExecutor(mCacheDb.getExecutor());
    }

    /**
     * Call when we disconnected from home so that we do not reuse old values
     */
    public void onDisconnectedFromHome() {
        log("Disconnected, clearing all callbacks");
        // Queued queries are dropped here and receive no source callback.
        mHasQueryRunning = false;
        mQueuedQueries.clear();
        mQueuedKeyedQueries.clear();
    }


    /**
     * Handles a query for this FEATURE and SUBTYPE.
     * This should be accessed only from the UI Thread
     */
    public void handleQuery(final DataQueryParameters params) {

        // first part of a query is to check what we have in our cache
        getCacheState(params, new CacheStateCallback() {
            @Override
            public void onCacheState(DataQueryParameters param, CacheState state) {
                // send the current cache result
                log("Result from cache: " + state.currentData.size() + " points");
                param.callbackCached(mFeature, state.currentData);

                // start a proper data query from the last point on
                queryFromSource(param, state);
            }
        });



    }

    private void queryFromSource(final DataQueryParameters params, final CacheState state) {

        /**
         * if a queue key is present, the new query replaces a previously queued one with the same key
         */
        if (params.uniqueKey != null) {
            // The query is queued before the running flag is checked, so the query that starts the
            // fetch is also served by handleQueuedQueries.
            mQueuedKeyedQueries.put(params.uniqueKey, params);
        } else {
            mQueuedQueries.add(params);
        }

        if (!mHasQueryRunning) {
            log("Starting query from source from: " + state.needRequestFrom);

            mHasQueryRunning = true;
            // The fetch uses this query's start time; queries queued meanwhile reuse its result
            // instead of fetching their own range.
            mFeature.dataQueryDirect(state.needRequestFrom, null, null, params.type, new IDataQueryCallback() {
                @Override
                public void onDataQueryResult(IDataQuery source, List<DataPoint> data) {

                    log("Updating cache with points from gateway: " + data.size());
                    // update our cache with the new data
                    updateCache(params, data, new UpdateCacheCallback() {
                        @Override
                        public void onCacheUpdate(boolean dataChange) {
                            log("Updating cache change: " + dataChange);
                            // The flag is cleared before queued queries are handled.
                            mHasQueryRunning = false;
                            handleQueuedQueries(dataChange);
                        }
                    });
                }
            });
        } else {
            log("waiting for already started query result");
        }
    }

    private void handleQueuedQueries( boolean dataChange) {
        // Every queued query is re-read from the table; both queues are emptied afterwards.
        for (DataQueryParameters param : mQueuedQueries) {
            asyncQuery(param, dataChange);
        }

        for (DataQueryParameters param : mQueuedKeyedQueries.values()) {
            asyncQuery(param, dataChange);
        }

        mQueuedQueries.clear();
        mQueuedKeyedQueries.clear();
    }

    private void asyncQuery(final DataQueryParameters param, boolean dataChange) {
        // A query is re-read only if it asks for a callback or the fetch changed the table;
        // otherwise the cached result already sent stands.
        if (param.needsCallback() || dataChange) {
            new AsyncTask<Void, Void, List<DataPoint>>() {
                @Override
                protected List<DataPoint> doInBackground(Void... params) {
                    return mTable.query(mFeature, param);
                }

                @Override
                protected void onPostExecute(List<DataPoint> result) {
                    log("result from source for this query: " + result.size());
                    param.callbackSource(mFeature, result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void log(String msg) {
        Log.d(TAG, mLogString + msg);
    }

    /**
     * Result of getCacheState: the fetch start time, the stored table state (null when none) and
     * the points already cached.
     */
    private static class CacheState {
        /**
         * The time onward to request new data from gateway
         */
        public final long needRequestFrom;

        /**
         * The current cached table state
         */
        public final FeatureValueTableState tableState;

        /**
         * The current cached result
         */
        public final List<DataPoint> currentData;

        public CacheState( long needRequestFrom, FeatureValueTableState tableState, List<DataPoint> currentData) {
            this.needRequestFrom = needRequestFrom;
            this.tableState = tableState;
            this.currentData = currentData;
        }
    }

    private interface CacheStateCallback {
        void onCacheState(DataQueryParameters param, CacheState state);
    }

    private interface UpdateCacheCallback {
        void onCacheUpdate(boolean dataChange);
    }
}
