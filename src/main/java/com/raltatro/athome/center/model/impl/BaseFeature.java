/*
 * Answers data queries for one feature of a peripheral. Answers come either through per-subtype
 * cache managers or through a direct get query to the home. The constructor queues an insert of
 * the feature row into the cache database and creates one FeatureValueManager for each subtype
 * reported by getSupportedDataQueryTypes. dataQuery hands requests to those managers.
 * dataQueryDirect builds a protobuf request through the subclass hooks and turns the reply into
 * data points with extractDataList. The requestData overloads wrap a DataSource or
 * MultiScaleDataSource in a callback and go through dataQuery, so every subtype a subclass
 * advertises needs working cache tables and, for direct queries, overridden hooks.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.db.FeaturesTable;
import com.raltatro.athome.center.model.IActionProvider;
import com.raltatro.athome.center.model.IDataQuery;
import com.raltatro.athome.center.model.IDataQuery.DataQueryParameters;
import com.raltatro.athome.center.model.IDataQuery.DataQuerySubtype;
import com.raltatro.athome.center.model.IDataQuery.IDataQueryCallback;
import com.raltatro.athome.center.model.ITriggerProvider;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.ui.history.DataPoint;
import com.raltatro.athome.center.ui.history.DataQueryParameter;
import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.MultiScaleDataSource;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLevelType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLimit;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

abstract class BaseFeature implements IFeatureInternal {
    private final FeatureType mFeatureType;
    private final IPeripheralInternal mPeripheral;
    /**
     * Filled only in the constructor, with one entry per supported subtype, so dataQuery can look
     * up any subtype that passes its support check.
     */
    private final Map<DataQuerySubtype,FeatureValueManager> mCacheManagers = Maps.newHashMap();

    public BaseFeature(IPeripheralInternal peripheral, FeatureType type) {
        mPeripheral = peripheral;
        mFeatureType = type;

        // Only queues the insert on the cache database executor, so the constructor returns before
        // the feature row is guaranteed to exist.
        ensureDb();
        // Called during construction, so an overriding getSupportedDataQueryTypes must not rely on
        // subclass fields that are set after super returns.
        for (DataQuerySubtype supportedType : getSupportedDataQueryTypes()) {
            mCacheManagers.put(supportedType, new FeatureValueManager(this, CacheDb.TABLES.get(supportedType)));
        }
    }

    private void ensureDb() {
        final CacheDb cacheDb = mPeripheral.getHome().getCacheDb();
        // The blocking database calls run on the cache executor rather than the caller's thread.
        cacheDb.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FeaturesTable.insertBlocking(cacheDb.getDbBlocking(), FeaturesTable.build(
                        mPeripheral.getHome().getHomeId().toString(),
                        mPeripheral.getUid(),
                        mFeatureType.name()));
            }
        });
    }

    @Override
    public final FeatureType getType() {
        return mFeatureType;
    }

    @Override
    public IPeripheralInternal getPeripheral() {
        return mPeripheral;
    }

    @Override
    public IActionProvider getActionProvider() {
        return null;
    }

    @Override
    public ITriggerProvider getTriggerProvider() {
        return null;
    }

    @Override
    public void onConnectedToHome() {
    }

    @Override
    public void onDisconnectedFromHome() {
        // Lets each cache manager react to losing the home connection. Connecting needs no
        // per-manager work here.
        for (FeatureValueManager manager : mCacheManagers.values()) {
            manager.onDisconnectedFromHome();
        }
    }

    @Override
    public EnumSet<DataQuerySubtype> getSupportedDataQueryTypes() {
        // With the empty default, no cache managers are created and both query paths reject every
        // subtype with IllegalArgumentException.
        return DataQuerySubtype.SET_NONE;
    }

    // subclasses that want to support a direct query of any of the query types it advertises with getSupportedDataQueryTypes() should override
    protected void addDataQueryLimit(PbPeripheral.Builder target, PbDataLimit dataLimit) {
        throw new UnsupportedOperationException("subclass does not override addDataQueryLimit correctly");
    }

    protected void addDataQueryType(PbPeripheral.Builder target, PbDataLevelType dataLevelType) {
        throw new UnsupportedOperationException("subclass does not override addDataQueryType correctly");
    }

    protected List<DataPoint> extractDataList(PbPeripheral peripheral) {
        throw new UnsupportedOperationException("subclass does not override extractDataList correctly");
    }

    /**
     * implement to return true if you also want get/event queries to return the most recent
     * historic value if there is no "current" one.
     */
    protected boolean isPreviousDataRequested() {
        return false;
    }

    /**
     * Adapts a plain DataSource to the query callback by handing the result list straight to
     * setData.
     */
    private class DataQueryCallback implements IDataQueryCallback {
        private final DataSource mTarget;

        DataQueryCallback(DataSource target) {
            mTarget = target;
        }


        @Override
        public void onDataQueryResult(IDataQuery source, List<DataPoint> data) {
            mTarget.setData(data);
        }
    }

    @Override
    public final void dataQuery(DataQueryParameters params) {
        Preconditions.checkNotNull(params, "params == null");
        // Checked before the map lookup, so an unsupported subtype fails with a clear message
        // instead of a NullPointerException on a missing manager.
        if (!getSupportedDataQueryTypes().contains(params.type)) {
            throw new IllegalArgumentException(mFeatureType+" does not support query type: "+params.type);
        }
        mCacheManagers.get(params.type).handleQuery(params);
    }

    /**
     * query sent directly to the Home, bypassing the cache managers
     */
    @Override
    public final void dataQueryDirect(Long from, Long to, Integer limit, DataQuerySubtype type, IDataQueryCallback callback) {
        Preconditions.checkNotNull(type, "type == null");
        Preconditions.checkNotNull(callback, "callback == null");

        if (!getSupportedDataQueryTypes().contains(type)) {
            throw new IllegalArgumentException(mFeatureType+" does not support query type: "+type);
        }

        final PbPeripheral.Builder pbPeripheral = getPeripheral().asPbPeripheral();

        // A PbDataLimit is attached only when at least one bound is given. For example, from=1000
        // with to and limit null yields a time range with only from set and no count limit.
        if (from != null || to != null || limit != null) {
            PbDataLimit.Builder dataLimitBuilder = PbDataLimit.newBuilder();
            if (from != null) dataLimitBuilder.getTimeRangeBuilder().setFrom(from);
            if (to != null) dataLimitBuilder.getTimeRangeBuilder().setTo(to);
            if (limit != null) dataLimitBuilder.setLimit(limit);
            addDataQueryLimit(pbPeripheral, dataLimitBuilder.build());
        }

        PbDataLevelType pbDataLevelType = type.pbType;
        // A subtype whose pbType is null sends no level type, leaving the level to the home's
        // default handling.
        if (pbDataLevelType != null) {
            addDataQueryType(pbPeripheral, pbDataLevelType);
        }

        getPeripheral().getHome().sendTrackedQuery(Queries.newGetQuery(pbPeripheral.build()), new QueryCallback() {
            @Override
            public boolean onQueryResult(PbQuery request, PbQuery reply, PbMessage entireReply) {
                PbPeripheral self = null;
                String myUid = getPeripheral().getUid();
                // The reply may list several peripherals, so it is scanned for the first one whose
                // uid matches this feature's peripheral.
                for (PbPeripheral pbPeripheral : reply.getPeripheralList()) {
                    if (myUid.equals(pbPeripheral.getUid())) {
                        self = pbPeripheral;
                        break;
                    }
                }
                if (self == null) {
                    // A reply without this peripheral still triggers the callback, with an empty
                    // list, so callers always get an answer for a reply.
                    callbackEmpty(callback);
                } else {
                    List<DataPoint> convertedResult = extractDataList(self);
                    // extractDataList may return null to mean no data. That case is reported as an
                    // empty list rather than null.
                    if (convertedResult == null) {
                        callbackEmpty(callback);
                    } else {
                        callback.onDataQueryResult(BaseFeature.this, convertedResult);
                    }
                }
                return true;
            }
        });
    }

    private void callbackEmpty(IDataQueryCallback callback) {
        callback.onDataQueryResult(this, Collections.<DataPoint>emptyList());
    }

    /**
     * mostly a convenience method to call dataQuery if the subtype you want is DataQuerySubtype.RAW
     */
    @Override
    public final void requestData(final DataSource target, long timeAgo, TimeUnit timeUnit, long limit) {
        long now = System.currentTimeMillis();
        // The window starts timeAgo before now and has no end. For example, timeAgo=2 with
        // TimeUnit.HOURS gives from = now - 7,200,000 ms.
        long from = now - timeUnit.toMillis(timeAgo);

        boolean previous = isPreviousDataRequested();
        // The limit is narrowed from long to int with a cast, which keeps only the low 32 bits for
        // values above Integer.MAX_VALUE.
        dataQuery(new DataQueryParameters(from, null, (int)limit, DataQuerySubtype.RAW, new DataQueryCallback(target), target, previous));
    }

    @Override
    public final void requestData(final DataSource target, long from, long to, long limit) {
        boolean previous = isPreviousDataRequested();
        dataQuery(new DataQueryParameters(from, to, (int)limit, DataQuerySubtype.RAW, new DataQueryCallback(target), target, previous));
    }

    /**
     * Passes the originating DataQueryParameter back with the data, so the multi-scale source
     * knows which scale the result belongs to.
     */
    private class DataQueryCallbackMS  implements IDataQueryCallback {
        private final MultiScaleDataSource mTarget;
        /**
         * Set once in the constructor and only read afterwards.
         */
        private DataQueryParameter mType;

        DataQueryCallbackMS(MultiScaleDataSource target, DataQueryParameter type) {
            mTarget = target;
            mType = type;
        }

        @Override
        public void onDataQueryResult(IDataQuery source, List<DataPoint> data) {
            mTarget.setData(data, mType);
        }
    }

    @Override
    public final void requestData(final MultiScaleDataSource target, final DataQueryParameter type) {
        Long from = null;
        Integer limit = null;
        // Parameters with a history keep limit ask for everything newer than that age with no
        // count cap. Otherwise there is no time bound and the result is capped at 1000 points.
        if (type.hasHistoryKeepLimit()) {
            long timeAgo = type.getHistoryKeepLimitInMs();
            long now = System.currentTimeMillis();
            from = now - timeAgo;
        } else {
            limit = 1000;
        }
        boolean previous = isPreviousDataRequested();
        // The subtype comes from the parameter instead of being fixed to RAW, so it must be one
        // this feature supports or dataQuery throws.
        dataQuery(new DataQueryParameters(from, null, limit, type.getDataQueryType(), new DataQueryCallbackMS(target, type), target, previous));
    }

}
