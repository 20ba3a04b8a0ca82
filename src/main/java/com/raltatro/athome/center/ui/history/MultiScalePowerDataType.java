/*
 * Lists the selectable history ranges, each pairing a query subtype with a time span in
 * milliseconds and a display-name string resource. The value spacing is not given per range but
 * copied from the subtype, which also chooses the unit label in getUnitResId.
 */
package com.raltatro.athome.center.ui.history;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IDataQuery;

public enum MultiScalePowerDataType implements DataQueryParameter {
    /**
     * Spans are built from millisecond factors: 60*60*1000L is 3600000 ms for one hour. The long
     * factor makes the final products long, and a month is counted as 30 days, so LAST_TWO_MONTHS
     * is 5184000000 ms.
     */
    LAST_HOUR(IDataQuery.DataQuerySubtype.RAW,                60*60*1000L, R.string.txt_multiscale_last_hour),
    LAST_TWO_HOURS(IDataQuery.DataQuerySubtype.RAW,       2*60*60*1000L, R.string.txt_multiscale_last_two_hours),
    LAST_SIX_HOURS(IDataQuery.DataQuerySubtype.RAW,       6*60*60*1000L, R.string.txt_multiscale_last_six_hours),
    LAST_TWELVE_HOURS(IDataQuery.DataQuerySubtype.RAW,   12*60*60*1000L, R.string.txt_multiscale_last_twelve_hours),
    /**
     * From one day up the points are hourly averages, and from two weeks up daily averages.
     */
    LAST_DAY(IDataQuery.DataQuerySubtype.HOURLY_AVERAGE,      24*60*60*1000L, R.string.txt_multiscale_last_day),
    LAST_TWO_DAYS(IDataQuery.DataQuerySubtype.HOURLY_AVERAGE,  2*24*60*60*1000L, R.string.txt_multiscale_last_two_days),
    LAST_WEEK(IDataQuery.DataQuerySubtype.HOURLY_AVERAGE,   7*24*60*60*1000L, R.string.txt_multiscale_last_week),
    LAST_TWO_WEEKS(IDataQuery.DataQuerySubtype.DAILY_AVERAGE,  14*24*60*60*1000L, R.string.txt_multiscale_last_two_weeks),
    LAST_MONTH(IDataQuery.DataQuerySubtype.DAILY_AVERAGE,   30*24*60*60*1000L, R.string.txt_multiscale_last_month),
    LAST_TWO_MONTHS(IDataQuery.DataQuerySubtype.DAILY_AVERAGE,   2*30*24*60*60*1000L, R.string.txt_multiscale_last_two_months);
    private MultiScalePowerDataType(IDataQuery.DataQuerySubtype dataQueryType, long requestedTimeSpan, int resourceId){
        mDataQueryType = dataQueryType;
    	mValueSpacingMs = dataQueryType.valueSpacing;
        mRequestedTimeSpan = requestedTimeSpan;
        mResId = resourceId;

    }
    
    // the amount of time between the values in the requested data
    final private long mValueSpacingMs;
    
    public long getValueSpacingInMs() {
        return mValueSpacingMs;
    }
    
    @Override
    public boolean hasHistoryKeepLimit() {
        // True for every constant here, as all spans are positive.
        return mRequestedTimeSpan > 0;
    }

    // requested time span
    final private long mRequestedTimeSpan;
    
    @Override
    public long getHistoryKeepLimitInMs() {
        return mRequestedTimeSpan;
    }
    
    private final int mResId;
    public int getNameResId(){
        return mResId;
    }
    
    public int getUnitResId() {
        // All daily subtypes share one unit label, and any subtype not listed falls back to the
        // raw-value label.
        switch(mDataQueryType) {
            case RAW: 
                return R.string.txt_multiscale_raw_val_unit;
            case DAILY_AVERAGE: 
            case DAILY_MAX:
            case DAILY_MIN:
            case DAILY_MEDIAN:
            case DAILY_LOWER_QUARTILE:
            case DAILY_UPPER_QUARTILE:
                return R.string.txt_multiscale_daily_val_unit;
            case HOURLY_AVERAGE:
                return R.string.txt_multiscale_hourly_val_unit;
            default:
                return R.string.txt_multiscale_raw_val_unit;
        }
    }
    
    private final IDataQuery.DataQuerySubtype mDataQueryType;
    @Override
    public IDataQuery.DataQuerySubtype getDataQueryType() {
        return mDataQueryType;
    }    
}
