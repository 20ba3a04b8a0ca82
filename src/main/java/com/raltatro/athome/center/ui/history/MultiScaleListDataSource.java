/*
 * Buffers time-stamped points for one selected history range and reports summary statistics for
 * them. requestDataType picks a range, sets the refresh period and asks the supplier for data; the
 * supplier answers through setData, which sorts the points, recomputes min/max time and value,
 * marks the source dirty and notifies the listener. With auto update on, a Runnable on the
 * main-thread Handler re-requests data every mUpdateCycle, while requestUpdate or switching auto
 * update on keep two requests at least a set time apart. A live current value is kept beside the
 * buffer and also sets the dirty flag.
 */
package com.raltatro.athome.center.ui.history;

import android.os.Handler;
import android.os.Looper;

import com.raltatro.athome.center.model.ValueConverter;
import com.raltatro.athome.center.utils.CollectionUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MultiScaleListDataSource implements MultiScaleDataSource {
    private static final List<MultiScaleDataType> SUPPORTED_TYPES = ImmutableList.of(
            MultiScaleDataType.LAST_HOUR,
            MultiScaleDataType.LAST_TWO_HOURS,
            MultiScaleDataType.LAST_SIX_HOURS,
            MultiScaleDataType.LAST_TWELVE_HOURS,
            MultiScaleDataType.LAST_DAY,
            MultiScaleDataType.LAST_TWO_DAYS,
            MultiScaleDataType.LAST_WEEK,
            MultiScaleDataType.LAST_TWO_WEEKS,
            MultiScaleDataType.LAST_MONTH,
            MultiScaleDataType.LAST_TWO_MONTH);
    /**
     * Starts true so the first getAndClearDirty reports a change; set by new data, a new current
     * value or setDirty, and cleared only by getAndClearDirty.
     */
    protected boolean mDirty = true;
    protected boolean mHasCurrentValue = false;
    protected float mCurrentValue;
    /**
     * Wall-clock time of the last supplier request, the reference point for throttling in
     * immediateOrDelayedUpdate.
     */
    protected long mLastRequest;
    /**
     * Bound to the main looper, so every posted refresh runs on the main thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    public static final long MIN_TIME_BETWEEN_UPDATES = 5000; // [ms]
    // auto update enabled or not
    protected boolean mAutoUpdateEnabled;
    // time between updates in auto update
    protected long mUpdateCycle;
    // Data type of the current data
    private MultiScaleDataType mDataType;
    // currently set data supplier
    private MultiScaleDataSupplier mDataSupplier;
    // currently set listener
    private MultiScaleDataSourceListener mListener;
    
    public MultiScaleListDataSource(){
        
    }
    
    public MultiScaleListDataSource(MultiScaleDataSupplier dataSupplier){
        this();
        mDataSupplier = dataSupplier;
    }

    public MultiScaleListDataSource(ValueConverter valueConverter, MultiScaleDataSupplier dataSupplier){
        this(dataSupplier);
        mValueConverter = valueConverter;
    }
    
    // processor for time and values
    protected ValueConverter mValueConverter;

    protected final List<DataPoint> mBuffer = new ArrayList<>();
        
    /**
     * Replies are accepted only when their type is the same object as the currently requested
     * range, so data arriving for a previously selected range is dropped; the buffer is replaced,
     * not merged.
     */
    @Override
    public void setData(Collection<DataPoint> newData, DataQueryParameter dataType) {
        if (mDataType == dataType) {
            mBuffer.clear();
            mBuffer.addAll(newData);
            
            // Sorting must come first: recalculateStats takes the first and last points as the
            // oldest and latest times.
            Collections.sort(mBuffer);
            recalculateStats();
            
            mDirty = true;
            notifyListener();
        }
    }

    @Override
    public void setDirty() {
        mDirty = true;
    }

    @Override
    public boolean getAndClearDirty() {
        boolean ret = mDirty;
        mDirty = false;
        return ret;
    }

    @Override
    public List<DataPoint> getPoints() {
        // The live buffer is returned, so a later setData changes the list the caller holds.
        return mBuffer;
    }
    
    @Override
    public void setListener(MultiScaleDataSourceListener listener) {
        mListener = listener;
    }  
    
    @Override
    public ValueConverter getConverter() {
        return mValueConverter;
    }

    @Override
    public void setConverter(ValueConverter converter) {
        mValueConverter = converter;
    }    
    
    @Override
    public void requestDataType(MultiScaleDataType dataType) {
        // Selecting the same range again does nothing, keeping the current schedule.
        if (mDataType != dataType){
            mDataType = dataType;
            //limit update rate
            mUpdateCycle = Math.max(mDataType.getValueSpacingInMs(), MIN_TIME_BETWEEN_UPDATES);
            requestFromSource();
            // Cancelling before posting leaves at most one pending refresh, and since
            // requestFromSource has just run, the next one is a full cycle away.
            mHandler.removeCallbacks(mRefresh);
            maybePostRefresh();
        }
    }
    
    @Override
    public List<MultiScaleDataType> getSupportedDataTypes() {
        return SUPPORTED_TYPES;
    }

    /**
     * Re-posts itself while auto update is on, forming the periodic refresh loop; once auto update
     * is off the chain stops after this run.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            requestFromSource();
            maybePostRefresh();
        }
    };
    
    /**
     * Needs the supplier given to a constructor and a range set by requestDataType.
     */
    private void requestFromSource() {
        mLastRequest = System.currentTimeMillis();
        mDataSupplier.requestData(this, mDataType);
    }
    
    private void maybePostRefresh() {
        if (mAutoUpdateEnabled) {
            mHandler.postDelayed(mRefresh, mUpdateCycle);
        }
    }

    /**
     * Example with a 5000 ms minimum: a request 2000 ms ago gives toWait 3000, so the refresh is
     * posted for 3000 ms later; a request 6000 ms ago gives -1000, so data is requested now and
     * the next periodic refresh is scheduled. A toWait of exactly 0 takes the posted path with no
     * delay.
     */
    private void immediateOrDelayedUpdate(long minTimeUntilNextUpdate) {
        long timeSinceLastUpdate = System.currentTimeMillis() - mLastRequest;
        long toWait = minTimeUntilNextUpdate - timeSinceLastUpdate;
        mHandler.removeCallbacks(mRefresh);
        if (toWait < 0){
            requestFromSource();
            maybePostRefresh();
        } else {
            //requestFromSource will be executed at least minTimeUntilNextUpdate after last one
            mHandler.postDelayed(mRefresh, toWait);
        }
    }

    @Override
    public void setAutoUpdate(boolean autoUpdate) {
        // Repeating the current setting is ignored, so the timer is not restarted.
        if (mAutoUpdateEnabled != autoUpdate) {
            mAutoUpdateEnabled = autoUpdate;
            if (mAutoUpdateEnabled) {
                //in any case a delayed update will be done to recover from missing an event
                immediateOrDelayedUpdate(mUpdateCycle);
            } else {
                mHandler.removeCallbacks(mRefresh);
            }
        }
    }
    
    @Override
    public void requestUpdate() {
        immediateOrDelayedUpdate(MIN_TIME_BETWEEN_UPDATES);
    }
    
    @Override
    public boolean hasCurrentValue() {
        return mHasCurrentValue;
    }

    @Override
    public float getCurrentValue() {
        return mCurrentValue;
    }

    @Override
    public void setCurrentValue(float value) {
        // The first value always counts; later ones only when different. Since NaN never equals
        // itself, a repeated NaN notifies every time.
        if (!mHasCurrentValue || mCurrentValue != value) {
            mCurrentValue = value;
            mHasCurrentValue = true;
            mDirty = true;
            notifyListener();
        }
    }
    
    private void notifyListener(){
        if (mListener != null){
            mListener.onDataSourceChanged(this);
        }
    }
    
    /**
     * Filled only by recalculateStats, so they describe the buffer from the last setData and
     * ignore the current value.
     */
    private long mMinTime, mMaxTime, mDiffTime;
    private float mMinValue, mMaxValue, mDiffValue;
    /**
     * Values below zero count as invalid: the minimum is taken only from non-negative values, with
     * -1 marking that none has been found yet. Example in order 5, -2, 3: min=max=5 at first, -2
     * is skipped, 3 lowers the minimum, giving min 3, max 5, range 2. Starting -2, 5, 3 gives -1
     * for both at first, then 5 replaces both and 3 lowers the minimum, with the same result.
     */
    protected void recalculateStats() {
        // An empty buffer zeroes min time, min value and max value.
        if (mBuffer.isEmpty()){
            mMinTime = 0;
            mMinValue = 0;
            mMaxValue = 0;
        } else {
            DataPoint d = CollectionUtils.getFirst(mBuffer);
            mMinTime = d.getTime();
            float value = d.getValue();
            // Validate first data point >= 0
            if (value >= 0.0F) {
            	mMinValue = value;
            	mMaxValue = value;	// if there is no max on data, initializes to first value
            	
            } else {
            	// data is invalid
            	mMinValue = -1.0F;
            	mMaxValue = -1.0F;
            }
        }
        
        // With zero or one point the time range is 0 and the value loop is skipped, so a single
        // negative point leaves min and max at -1.
        if (mBuffer.size() <= 1){
            mMaxTime = mMinTime;
        } else {
            DataPoint d = CollectionUtils.getLast(mBuffer);
            mMaxTime = d.getTime();
	
            for (DataPoint point : mBuffer){
                float currValue = point.getValue();
                
                // The maximum takes any value, valid or not, that exceeds the start value.
                if (currValue > mMaxValue){
                    mMaxValue = currValue;
                }
                
                if (currValue >= 0 && (currValue < mMinValue || mMinValue < 0)){
                    mMinValue = currValue;
                }
            }
        }
        
		mDiffTime = mMaxTime - mMinTime;
        mDiffValue = mMaxValue - mMinValue;
    }
    
    @Override
    public long getDataTimeRange() {
        return mDiffTime;
    }

    @Override
    public long getOldestTimeInData() {
        return mMinTime;
    }
    
    @Override
    public long getLatestTimeInData() {
        return mMaxTime;
    }    

    @Override
    public float getMinValueInData() {
        return mMinValue;
    }

    @Override
    public float getMaxValueInData() {
        return mMaxValue;
    }
    
    @Override
    public float getValueRangeInData() {
        return mDiffValue;
    }

    /**
     * Both require an earlier requestDataType call, since mDataType is null before that.
     */
    @Override
    public long getRequestedTimeRange() {
        return mDataType.getHistoryKeepLimitInMs();
    }
    
    @Override
    public long getRequestedUpdateCycle() {
        return mDataType.getValueSpacingInMs();
    }
}
