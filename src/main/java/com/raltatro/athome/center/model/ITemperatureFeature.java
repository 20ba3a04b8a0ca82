package com.raltatro.athome.center.model;

import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.MultiScaleDataSource;

import java.util.Date;
import java.util.List;

/**
 * Temperature source offering direct reads, async requests and chart data sources, all in a unit
 * the caller chooses.
 */
public interface ITemperatureFeature extends IFeature {
    // Marks a missing temperature value
    public static final double INVALID_VALUE = -999;

    TimedTemperature getLatestTemperature();
	
	boolean hasTemperature();

    /**
     * Get the latest temperature value in the given unit.
     * If nothing found, returned value is INVALID_VALUE
     */
    double getValue(TemperatureUnit unit);

    /**
     * Get formatted temperature value.
     */
    String getFormattedValue(TemperatureUnit tempUnit);

    /**
     * Serves both request methods below. requestId equals the id the request returned, so one
     * callback can serve several requests at once.
     */
    public interface TemperatureValuesCb {
        public void onTemperatureValues(ITemperatureFeature feature, int requestId,
                                        List<TimedTemperature> temperatures);
    }

    /**
     * Get the latest temperature
     *
     * @param callback Will be called when the data is available.
     * @return A request id: can be used to link a request to its callback
     */
    int requestLatestTemperature(TemperatureValuesCb callback);

    /**
     * Get 'count's temperatures from 'from' date to 'to' date.
     *
     * @param from is the oldest temperature sample
     * @param to is the newest temperature sample
     * @param count hints of how many samples are needed
     * @param callback Will be called when the data is available.
     * @return A request id: can be used to link a request to its callback
     */
    int requestTemperatureValues(TemperatureValuesCb callback, Date from, Date to, int count);

    /**
     * The unit is fixed when the source is created, whereas getValue takes a unit on each call.
     */
    DataSource createDataSource(TemperatureUnit unit);
    MultiScaleDataSource createMultiScaleDataSource(TemperatureUnit temperatureUnit);

    public ITriggerProviderTemperature getTriggerProvider();
}
