package com.raltatro.athome.center.model;

import android.os.SystemClock;

import com.raltatro.athome.center.ui.history.DataPoint;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLevelType;
import com.google.common.base.Preconditions;

import java.util.EnumSet;
import java.util.List;

/** 
 * The IDataQuery interface
 */
public interface IDataQuery {
    /** Sub-types of the feature to query */
    public enum DataQuerySubtype {
        /**
         * Raw values have no protocol level type. Span is 2*24*60*60*1000 = 172,800,000 ms (two
         * days), which still fits in int arithmetic.
         */
        RAW(null, 2*24*60*60*1000, 60*1000), // 60 second spacing of raw values
        /**
         * The L is needed: 3*30*24*60*60*1000 = 7,776,000,000 ms (90 days) overflows int.
         */
        HOURLY_AVERAGE(PbDataLevelType.AVERAGE_FINE, 3L*30*24*60*60*1000, 60*60*1000), // 1 hour spacing of 3mths
        /**
         * A timespanAvailable of -1 means no limit on how far back daily values exist; spacing is
         * 86,400,000 ms.
         */
        DAILY_AVERAGE(PbDataLevelType.AVERAGE, -1, 24*60*60*1000), // 1 day spacing of infinite time
        DAILY_MIN(PbDataLevelType.MIN, -1, 24*60*60*1000), // 1 day spacing of infinite time
        DAILY_MAX(PbDataLevelType.MAX, -1, 24*60*60*1000), // 1 day spacing of infinite time
        DAILY_LOWER_QUARTILE(PbDataLevelType.LOWER_QUARTILE, -1, 24*60*60*1000),
        DAILY_MEDIAN(PbDataLevelType.MEDIAN, -1, 24*60*60*1000),
        DAILY_UPPER_QUARTILE(PbDataLevelType.UPPER_QUARTILE, -1, 24*60*60*1000);
        
        public final PbDataLevelType pbType;
        public final long timespanAvailable;
        public final long valueSpacing;
        
        private DataQuerySubtype(PbDataLevelType pbType, long timespanAvailable, long valueSpacing) {
            this.pbType = pbType;
            this.timespanAvailable = timespanAvailable;
            this.valueSpacing = valueSpacing;
        }
        
        /**
         * Shared mutable EnumSets; callers must copy them before adding or removing members.
         */
        public static final EnumSet<DataQuerySubtype> SET_NONE = EnumSet.noneOf(DataQuerySubtype.class);
        public static final EnumSet<DataQuerySubtype> SET_RAW = EnumSet.of(RAW);
        public static final EnumSet<DataQuerySubtype> SET_ALL = EnumSet.allOf(DataQuerySubtype.class);
    }
    
    /** 
     * The callback interface for receiving DataQueryResults.
     */
    public interface IDataQueryCallback {
        void onDataQueryResult(IDataQuery feature, List<DataPoint> results);
    }
    
    /** The parameter type for performing a data-query */
    public static class DataQueryParameters {
        /**
         * type and callback are required and fail with NullPointerException when null; from, to,
         * limit and uniqueKey may be null.
         */
        public DataQueryParameters(Long from, Long to, Integer limit, DataQuerySubtype type, IDataQueryCallback callback, Object uniqueKey, boolean previous) {
            this.from = from;
            this.to = to;
            this.limit = limit;
            this.type = Preconditions.checkNotNull(type, "type == null");
            this.callback = Preconditions.checkNotNull(callback, "callback == null");
            this.uniqueKey = uniqueKey;
            this.previous = previous;
        }
        
        /**
         * An empty cached result is not delivered, so needsCallback stays true and the source is
         * still asked.
         */
        public void callbackCached(IDataQuery source, List<DataPoint> results) {
            if (!results.isEmpty()) {
                mHadCallback = true;
                callback.onDataQueryResult(source, results);
            }
        }
        
        public boolean needsCallback() {
            return !mHadCallback;
        }
        
        /**
         * Delivers even an empty list and leaves mHadCallback unchanged.
         */
        public void callbackSource(IDataQuery source, List<DataPoint> results) {
            callback.onDataQueryResult(source, results);
        }
        
        /** Data-query start time, null for no start limit */
        public final Long from;
        
        /** Data-query end time, null for no end limit */
        public final Long to;
        
        /** Data-query result limit, null for no result size limit */
        public final Integer limit;
        
        /** The type of data we need */
        public final DataQuerySubtype type;
        
        /** Callback for results */
        private final IDataQueryCallback callback;
        /**
         * Set once a non-empty cached result has been delivered and never cleared.
         */
        private boolean mHadCallback;
        
        /** A unique key for storing in/receiving from cache/cloud so multiple features can share result caching */
        public final Object uniqueKey;
        
        /** 
         * If tails of result sets for previous time is preferred (for graphs were tail-end is displayed) 
         */
        public final boolean previous;
        
        /** System time at pararameter creation time */
        public final long time = System.currentTimeMillis();
        /**
         * uptimeMillis does not jump with wall-clock changes, so it gives a steady age for this
         * query, while time keeps the wall-clock instant.
         */
        public final long uptime = SystemClock.uptimeMillis();
    }
    
    /** Get the supported DataQuerySubtypes */
    EnumSet<DataQuerySubtype> getSupportedDataQueryTypes();
    
    /**
     * Perform a data-query and deliver the result on the callback instance specified in the parameters. The
     * result callback is made on an unspecified thread.
     * 
     * @param parameters parameters for the data query to perform
     */
    void dataQuery(DataQueryParameters parameters);
}
