package com.raltatro.athome.center.ui.history;

import com.raltatro.athome.center.model.ValueConverter;

import java.util.Collection;
import java.util.List;

/**
 * A data source connector that can hold multi-scaled data.<br/>
 * <br/>
 * This source will gather recent and older data to be able to display a recent timeframe and the latest value as well as an
 * old timeframe, to view historical data.<br/>
 * <br/>
 * The old the data is the longer the spacing between points should get to that imprecise old data is averaged and displayed
 * as such.
 */
public interface MultiScaleDataSource {
    /**
     * Can be forwarded to the listeners in the UI.
     * @param listener
     */
    public void setListener(MultiScaleDataSourceListener listener);
    /**
     * Reports whether data or the current value changed since the last call, and clears the flag.
     * setDirty sets it again.
     */
    public boolean getAndClearDirty();

    /**Get the current value shown */
    public float getCurrentValue();
    /**The current value is updated when a new data is injected.
     * Implementers are required to return false via hasCurrentValue, until a value
     * is injected
     */
    public void setCurrentValue(float v);
    /**
     * Determines whether this datasource actually has a value when it is queried
     * for the first time.
     * @return true if a value is available via {@link #getCurrentValue()} at the time
     */
    public boolean hasCurrentValue();

    /**
     * Set the data and forward it to the listeners in the UI.
     * @param points
     * @param requestParams the spec that was requested to generate this data
     */
    public void setData(Collection<DataPoint> points, DataQueryParameter requestParams);
    /**
     * The points currently kept. Once getRequestedTimeRange is nonzero, points older than that
     * range are dropped.
     */
    public List<DataPoint> getPoints();

    /**
     * @param limit false disables autoupdate
     */
    public void setAutoUpdate(boolean limit);
    /**
     * Request an update of the data ASAP.
     */
    public void requestUpdate();

    public void setConverter(ValueConverter converter);
    public ValueConverter getConverter();

    /**
     * @return The multi scale data types this data source can display.
     */
    public List<MultiScaleDataType> getSupportedDataTypes();
    /**
     * Select a data type to display.
     * Should always be fine with the controller, though data availability is of course
     * a factor.
     * @param dataType The type to use to only display subsets of data
     */
    public void requestDataType(MultiScaleDataType dataType);

    /**
     * Get the timeframe in milliseconds starting from now after which data points are ignored/dropped.<br/>
     * <br/>
     * If it's set to 0, obsolete data has not been set yet and no obsolete data will be dropped.
     * @return The timeframe for which all points should be kept. Can be 0 if not yet set.
     */
    public long getRequestedTimeRange();
    /**
     * Get the timeframe in milliseconds  of the requested data between from and to
     * @return the range
     */
    public long getDataTimeRange();

    /**
     * Get the requested update cycle (= the requested timeslice in ms, between two points)
     * @return the cycle
     */
    public long getRequestedUpdateCycle();
    /**
     * get the maximum of values for the moment
     * @return : maximum
     */
    public float getMaxValueInData();
    /**
     * get the minimum of values for the moment
     * @return : minimum
     */
    public float getMinValueInData();
    /**
     * get the difference between maximum and minimum of values for the moment
     * @return : difference
     */
    public float getValueRangeInData();

    /**
     * Get the timestamp of the newest data point currently kept.
     * @return
     */
    public long getLatestTimeInData();
    /**
     * Get the timestamp of the oldest data point currently kept.
     * @return
     */
    public long getOldestTimeInData();
    /**
     * Mark this data source as dirty so UI listeners will update the datapoints.<br/>
     * This essentially preforms the same as it does in {@link #setData}
     * so all listeners will be notified.
     */
    public void setDirty();

    /**
     * Supplies a data source with data.
     *
     * The supplier is required to set that Data on the source when complete.
     * The DataSource also needs to be aware of which DataType was requested,
     * so it can forward data to the deliver function with the spec of the
     * DataType.
     */
    public static interface MultiScaleDataSupplier {
        /**
         * @param source The source that wants data
         * @param dataQueryType The specification of the requested data
         */
        void requestData(MultiScaleDataSource source, DataQueryParameter dataQueryType);
    }

    /**
     * Notify of new data being available in the data source
     * so the UI can display the new values.
     */
    public static interface MultiScaleDataSourceListener {
        /**
         * Called after setData or setDirty. The listener should read the new state through
         * getPoints and getAndClearDirty.
         */
        void onDataSourceChanged(MultiScaleDataSource source);
    }
}
