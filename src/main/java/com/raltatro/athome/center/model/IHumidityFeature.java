/*
 * Declares humidity readings: the latest value as a TimedInt, history queries over a date range, a
 * trigger provider, and chart data sources.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.MultiScaleDataSource;

import java.util.Date;
import java.util.List;

public interface IHumidityFeature extends IFeature {

    public interface HumidityValuesCb {
        public void onHumidityValues(IHumidityFeature humidityFeature, int status, List<TimedInt> values);
    }

    public ITriggerProviderHumidity getTriggerProvider();

    /**
     * Results arrive through HumidityValuesCb with a status and a TimedInt list; the int returned
     * here is separate from that callback status.
     */
    public int requestHumidityValues(HumidityValuesCb callback, Date from, Date to, int maxCount);

    public int requestLatestHumidity(HumidityValuesCb callback);

    public TimedInt getLatestHumidity();

    public boolean hasHumidity();

    public String getFormattedValue(boolean withUnit);

    public DataSource createDataSource();

    public MultiScaleDataSource createMultiScaleDataSource();

}
