/*
 * Lists the time ranges a chart can show, pairing each with a query subtype (raw, hourly average
 * or daily average), the span kept in ms and a string resource for its label. The spacing between
 * points comes from the subtype's valueSpacing, so ranges sharing a subtype share their spacing.
 * Every span is positive, so hasHistoryKeepLimit is true for each constant.
 */
package com.raltatro.athome.center.ui.history;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IDataQuery.DataQuerySubtype;

/**
 * Specification of the data to be displayed.
 * {@link MultiScaleDataSource} will forward this to the data supplier.
 *
 */
public enum MultiScaleDataType implements DataQueryParameter {
    /**
     * One hour is 60 * 60 * 1000 = 3,600,000 ms.
     */
    LAST_HOUR(DataQuerySubtype.RAW, 60 * 60 * 1000, R.string.time_range_last_hour),
    LAST_TWO_HOURS(DataQuerySubtype.RAW, 2 * 60 * 60 * 1000, R.string.time_range_last_two_hours),
    LAST_SIX_HOURS(DataQuerySubtype.RAW, 6 * 60 * 60 * 1000, R.string.time_range_last_six_hours),
    LAST_TWELVE_HOURS(DataQuerySubtype.RAW, 12 * 60 * 60 * 1000, R.string.time_range_last_twelve_hours),

    LAST_DAY(DataQuerySubtype.RAW, 24 * 60 * 60 * 1000, R.string.time_range_last_day),
    LAST_TWO_DAYS(DataQuerySubtype.RAW, 2 * 24 * 60 * 60 * 1000, R.string.time_range_last_two_days),

    /**
     * Seven days is 604,800,000 ms; the fourteen days below, 1,209,600,000 ms, still fits in int
     * arithmetic.
     */
    LAST_WEEK(DataQuerySubtype.HOURLY_AVERAGE, 24 * 60 * 60 * 1000 * 7, R.string.time_range_last_week),
    LAST_TWO_WEEKS(DataQuerySubtype.HOURLY_AVERAGE, 14 * 24 * 60 * 60 * 1000, R.string.time_range_last_two_weeks),

    /**
     * Thirty days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so the L suffix
     * makes the product long.
     */
    LAST_MONTH(DataQuerySubtype.DAILY_AVERAGE, 30 * 24 * 60 * 60 * 1000L, R.string.time_range_last_month),
    LAST_TWO_MONTH(DataQuerySubtype.DAILY_AVERAGE, 60 * 24 * 60 * 60 * 1000L, R.string.time_range_last_two_month);

    private final DataQuerySubtype mQueryType;
    private final long mValueSpacingMs;
    private final long mHistoryKeepLimitMs;
    private final int mResId;

    MultiScaleDataType(DataQuerySubtype queryType,long timespanRequested,int resId) {
        mQueryType = queryType;
        // Spacing is copied from the subtype, not from the requested span.
        mValueSpacingMs = queryType.valueSpacing;
        mHistoryKeepLimitMs = timespanRequested;
        mResId = resId;
    }

    public long getValueSpacingInMs() {
        return mValueSpacingMs;
    }

    @Override
    public boolean hasHistoryKeepLimit() {
        return mHistoryKeepLimitMs > 0;
    }

    @Override
    public long getHistoryKeepLimitInMs() {
        return mHistoryKeepLimitMs;
    }

    @Override
    public DataQuerySubtype getDataQueryType() {
        return mQueryType;
    }

    public int getNameResId() {
        return mResId;
    }
}
