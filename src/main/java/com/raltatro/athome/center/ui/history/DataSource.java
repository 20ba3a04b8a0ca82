package com.raltatro.athome.center.ui.history;

import com.raltatro.athome.center.model.ValueConverter;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Chart data source. It holds the points, the current value and the requested time frame, and a
 * DataSupplier fills it through setData.
 */
public interface DataSource {
    /**
     * There are two request forms: absolute from/to bounds, or an interval with its unit.
     */
    public static interface DataSupplier {
        void requestData(DataSource source, long from, long to, long maxPoints);
        void requestData(DataSource source, long interval, TimeUnit timeUnit, long maxPoints);
    }

    public void setData(Collection<DataPoint> points);
    public List<DataPoint> getPoints();
    public void setListener(DataSourceListener listener);
    /**
     * Reports whether data or the current value changed since the last call, and resets the flag.
     * Consumers should call it once per redraw.
     */
    public boolean getAndClearDirty();
    /**Get the current value shown */
    public float getCurrentValue();
    /**the current value is updated when a new data is injected */
    public void setCurrentValue(float v);

    /**
     * Determines whether this datasource actually has a value when it is queried
     * for the first time.
     * @return true if a value is available via {@link #getCurrentValue()} at the time
     */
    public boolean hasCurrentValue();

    public void setConverter(ValueConverter converter);
    public ValueConverter getConverter();

    /**
     * Request the latest datapoints within a timeframe.
     * The timeframe will be left until explicitly changed or forgotten.
     * @param interval
     * @param timeUnit
     * @param maxPoints
     */
    public void requestTimeFrame(long interval, TimeUnit timeUnit, int maxPoints);

    /**
     * Request datapoints within a specific timeframe.
     * The timeframe will be left until explicitly changed or forgotten.
     * @param from
     * @param interval
     * @param timeUnit
     * @param maxPoints
     */
    public void requestTimeFrame(long from, long interval, TimeUnit timeUnit, int maxPoints);

    /**
     * Get the timeframe in which [the listener] had an update in milliseconds.
     * Only points between time - X and time + y will be returned
     * @return the range
     */
    public long getTimeRange();

    /**
     * Get the timeframe in which [the listener] had an update with a specific starting point.
     * Only points between time - X and time + y will be returned
     * @return the memory of the used from modifier
     */
    public long getTimeFrom();

    public long getPointRange();

    /**
     * @param limit false disables autoupdate
     */
    public void setAutoUpdate(boolean limit);

    public void requestUpdate();

    /**
     * Called after the points or the current value change.
     */
    public static interface DataSourceListener {
        void onDataSourceChanged(DataSource source);
    }
}
