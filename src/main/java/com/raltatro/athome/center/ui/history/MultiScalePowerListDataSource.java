/*
 * Power-data variant of the list data source: it keeps its own selected MultiScalePowerDataType,
 * supplier, listener and refresh Runnable, plus its own copies of the request, throttle and notify
 * methods, while sharing the buffer, dirty flag, current value, handler, timing fields and
 * recalculateStats with the parent. Data flows as in the parent: requestDataType asks the
 * supplier, and setData accepts matching replies and notifies. onHourlyDataSource and
 * onDailyDataSource forward to the listener's hourly and daily callbacks on the main thread.
 */
package com.raltatro.athome.center.ui.history;

import com.raltatro.athome.center.model.ValueConverter;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MultiScalePowerListDataSource extends MultiScaleListDataSource implements MultiScalePowerDataSource {
	/**
	 * Returned as-is by getSupportedPowerDataTypes, shortest range first.
	 */
	private static final List<MultiScalePowerDataType> SUPPORTED_TYPES = Lists.newArrayList(
			MultiScalePowerDataType.LAST_HOUR,
			MultiScalePowerDataType.LAST_TWO_HOURS,
			MultiScalePowerDataType.LAST_SIX_HOURS,
			MultiScalePowerDataType.LAST_TWELVE_HOURS,	
            MultiScalePowerDataType.LAST_DAY,
            MultiScalePowerDataType.LAST_TWO_DAYS,
			MultiScalePowerDataType.LAST_WEEK,
			MultiScalePowerDataType.LAST_TWO_WEEKS,
			MultiScalePowerDataType.LAST_MONTH,
            MultiScalePowerDataType.LAST_TWO_MONTHS);

	// Data type of the currect data
	private MultiScalePowerDataType mDataType;
	// currently set data supplier
	private final MultiScaleDataSupplier mDataSupplier;
	// currently set listener
	private MultiScalePowerDataSourceListener mListener;
    
    /**
     * The supplier lives in this class's own field, which is what this class's requestFromSource
     * uses.
     */
    public MultiScalePowerListDataSource(MultiScaleDataSupplier dataSupplier){
        mDataSupplier = dataSupplier;
    }

    public MultiScalePowerListDataSource(ValueConverter valueConverter, MultiScaleDataSupplier dataSupplier){
        this(dataSupplier);
        mValueConverter = valueConverter;
    }
    
	@Override
	public void setData(Collection<DataPoint> newData, DataQueryParameter dataType) {
		// The comparison is against this class's power type, so only replies for the selected
		// power range are buffered; notifyListener then calls onDataSourceChanged on the power
		// listener on the caller's thread.
		if (mDataType == dataType) {
			mBuffer.clear();
			mBuffer.addAll(newData);
            
            Collections.sort(mBuffer);
            recalculateStats();

			mDirty = true;
			notifyListener();
		}
	}
	
    @Override
    public void setListener(MultiScalePowerDataSourceListener listener) {
        mListener = listener;
    } 

	@Override
    public void requestDataType(MultiScalePowerDataType dataType) {
        if (mDataType != dataType){
            mDataType = dataType;
            //limit update rate
            mUpdateCycle = Math.max(mDataType.getValueSpacingInMs(), MIN_TIME_BETWEEN_UPDATES);
            requestFromSource();
            // Same order as the parent: request now, then leave at most one pending refresh a full
            // cycle ahead.
            mHandler.removeCallbacks(mRefresh);
            maybePostRefresh();
        }
	}
	
	@Override
    public List<MultiScalePowerDataType> getSupportedPowerDataTypes() {
		return SUPPORTED_TYPES;
	}
	
    /**
     * Reads this class's mDataType and supplier, so the periodic loop follows the selected power
     * range.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            requestFromSource();
            maybePostRefresh();
        }
    };
    
    private void requestFromSource() {
        mLastRequest = System.currentTimeMillis();
        mDataSupplier.requestData(this, mDataType);
    }
    
    private void maybePostRefresh() {
        if (mAutoUpdateEnabled) {
            mHandler.postDelayed(mRefresh, mUpdateCycle);
        }
    }

    private void immediateOrDelayedUpdate(long minTimeUntilNextUpdate) {
        // Here the pending refresh is cancelled before the elapsed time is read, with the same
        // outcome as the parent: with a 5000 ms minimum and a request 1000 ms ago, the refresh is
        // posted 4000 ms later.
        mHandler.removeCallbacks(mRefresh);
        long timeSinceLastUpdate = System.currentTimeMillis() - mLastRequest;
        long toWait = minTimeUntilNextUpdate - timeSinceLastUpdate;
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
    public void setCurrentValue(float value) {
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
    
    @Override
    public long getRequestedTimeRange() {
        // Requires an earlier requestDataType call, since mDataType is null until then.
        return mDataType.getHistoryKeepLimitInMs();
    }
    
    @Override
    public long getRequestedUpdateCycle() {
        return mDataType.getValueSpacingInMs();
    }

	@Override
	public void onHourlyDataSource() {
		// Posting defers the callback to the main thread, and the listener is read only when the
		// Runnable runs, so a listener set or cleared in between is the one used.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null){
					mListener.onHourlyDataSourceChanged(MultiScalePowerListDataSource.this);
				}
			}
		});
	}

	@Override
	public void onDailyDataSource() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null){
					mListener.onDailyDataSourceChanged(MultiScalePowerListDataSource.this);
				} 
			}
		});		
	}    
}
