/*
 * Keeps chart points in a sorted list and fetches them through a DataSupplier, refreshing on a
 * timer on the main looper. requestTimeFrame stores the range and point limit, derives the refresh
 * period mUpdateCycle, requests at once and schedules mRefresh, which requests again and reposts
 * itself while auto-update is on. The supplier answers through setData, which replaces and sorts
 * the buffer, marks it dirty and notifies the listener; setCurrentValue does the same when the
 * value changes. Readers poll getAndClearDirty. Requests reuse the last stored frame, so a frame
 * is expected before setAutoUpdate(true) or requestUpdate.
 */
package com.raltatro.athome.center.ui.history;

import android.os.Handler;
import android.os.Looper;

import com.raltatro.athome.center.model.ValueConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ListDataSource implements DataSource {
    private final List<DataPoint> mBuffer;

    private ValueConverter mValueConverter;
    private final DataSupplier mDataSupplier;

    /**
     * Starts true, so the first poll of getAndClearDirty reports a change.
     */
    private boolean mDirty = true;
    private float mCurrentValue;
    private boolean mHasCurrentValue = false;
    private DataSourceListener mListener;

    private long mTime;
    private long mTimeMs;
    /**
     * Delay between automatic requests in ms; it is never below MIN_TIME_BETWEEN_UPDATES once a
     * frame is set.
     */
    private long mUpdateCycle;
    private TimeUnit mTimeUnit;
    private int mLimit;
    /**
     * A nonzero mFrom selects an absolute from/to request; 0 selects the relative interval.
     */
    private long mFrom;
    private long mTo;

    /**
     * Time of the last request, which immediateOrDelayedUpdate uses to space requests apart.
     */
    private long mLastRequest;
    public static final long MIN_TIME_BETWEEN_UPDATES = 5000;
    /**
     * Bound to the main looper, so refreshes run on the UI thread whichever thread set them up.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            requestFromSource();
            maybePostRefresh();
        }
    };

    private boolean mAutoUpdateEnabled;

    public ListDataSource(DataSupplier dataSupplier) {
        mDataSupplier = dataSupplier;
        mBuffer = new ArrayList<>();
        mTo = 0;
        mFrom = 0;
    }

    public ListDataSource(ValueConverter converter, DataSupplier dataSupplier) {
        this(dataSupplier);
        mValueConverter = converter;
    }

    @Override
    public void setData(Collection<DataPoint> data) {
        // The buffer is replaced, not merged. Collections.sort relies on DataPoint's natural
        // ordering.
        mBuffer.clear();
        mBuffer.addAll(data);
        Collections.sort(mBuffer);
        mDirty = true;
        notifyListener();
    }

    @Override
    public boolean getAndClearDirty() {
        // Reads and resets in one call, so each change is reported to one poll only.
        final boolean ret = mDirty;
        mDirty = false;
        return ret;
    }

    @Override
    public List<DataPoint> getPoints() {
        // Returns the live buffer, whose contents are replaced by the next setData.
        return mBuffer;
    }

    @Override
    public void setListener(DataSourceListener listener) {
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
    public void requestTimeFrame(long time, TimeUnit timeUnit, int limit) {
        mFrom = 0;
        mTo = 0;
        applyTimeFrame(time, timeUnit, limit);
    }

    private void applyTimeFrame(long time, TimeUnit timeUnit, int limit) {
        mTime = time;
        mTimeUnit = timeUnit;
        mLimit = limit;
        mTimeMs = mTimeUnit.toMillis(time);
        // For one hour (3,600,000 ms) and a limit of 100 the cycle is 36,000 ms; with a limit of
        // 1000 it would be 3,600 ms, so it is raised to 5,000. A limit of 0 throws
        // ArithmeticException.
        mUpdateCycle = Math.max(mTimeMs / limit, MIN_TIME_BETWEEN_UPDATES);
        requestFromSource();
        // Dropping any pending refresh before reposting keeps at most one timer chain alive.
        mHandler.removeCallbacks(mRefresh);
        maybePostRefresh();
    }

    @Override
    public void requestTimeFrame(long from, long time, TimeUnit timeUnit, int limit) {
        mFrom = from;
        // A nonzero mFrom switches requestFromSource to from/to mode. The other overload resets
        // mFrom to 0, which returns to the relative range.
        mTo = mFrom + timeUnit.toMillis(time);
        applyTimeFrame(time, timeUnit, limit);
    }

    @Override
    public long getTimeRange() {
        // Falls back to 1000 ms while no frame has been set.
        return mTimeMs > 0 ? mTimeMs : 1000;
    }

    @Override
    public long getTimeFrom() {return mFrom;}

    @Override
    public long getPointRange() {
        // 3,600,000 / 36,000 gives 100 points; with the 5,000 ms floor, 3,600,000 / 5,000 gives
        // 720.
        return mUpdateCycle > 0 ? mTimeMs / mUpdateCycle: 1;
    }

    private void requestFromSource() {
        mLastRequest = System.currentTimeMillis();

        if (mFrom != 0) {
            mDataSupplier.requestData(this, mFrom, mTo, mLimit);
        } else {
            mDataSupplier.requestData(this, mTime, mTimeUnit, mLimit);
        }
    }

    private void maybePostRefresh() {
        if (mAutoUpdateEnabled) {
            mHandler.postDelayed(mRefresh, mUpdateCycle);
        }
    }

    private void immediateOrDelayedUpdate(long maxAge) {
        long age = System.currentTimeMillis() - mLastRequest;
        // With maxAge 5,000 and a last request 2,000 ms ago the delay is 3,000 and the refresh is
        // posted; 6,000 ms ago gives -1,000 and requests at once.
        long delay = maxAge - age;

        mHandler.removeCallbacks(mRefresh);
        if (delay < 0) {
            requestFromSource();
            maybePostRefresh();
        } else {
            // When mRefresh runs it reposts itself only if auto-update is on, so with auto-update
            // off this gives a single delayed request.
            mHandler.postDelayed(mRefresh, delay);
        }
    }

    @Override
    public void setAutoUpdate(boolean enabled) {
        // Repeated calls with the same value do nothing, so no extra request is made.
        if (mAutoUpdateEnabled != enabled) {
            mAutoUpdateEnabled = enabled;

            if (mAutoUpdateEnabled) {
                // On enabling, a request is made only if the last one is older than one cycle;
                // otherwise the rest of the cycle is waited out.
                immediateOrDelayedUpdate(mUpdateCycle);
            } else {
                mHandler.removeCallbacks(mRefresh);
            }
        }
    }

    @Override
    public void requestUpdate() {
        // Manual updates are spaced at least 5,000 ms from the previous request.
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
    public void setCurrentValue(float currentValue) {
        // The first value is always taken, even if it equals the default 0. A NaN never compares
        // equal, so it notifies every time.
        if (!mHasCurrentValue || (mCurrentValue != currentValue)) {
            mCurrentValue = currentValue;
            mHasCurrentValue = true;
            mDirty = true;
            notifyListener();
        }
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onDataSourceChanged(this);
        }
    }
}
