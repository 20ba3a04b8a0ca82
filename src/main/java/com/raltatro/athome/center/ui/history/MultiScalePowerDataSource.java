package com.raltatro.athome.center.ui.history;

import java.util.List;

/**
 * Power variant of the data source that adds separate callbacks for hourly and daily data changes.
 */
public interface MultiScalePowerDataSource extends MultiScaleDataSource {
	public interface MultiScalePowerDataSourceListener {
		/**
		 * Called by the multiscale power data source upon data change 
		 *
		 * @param dataSource the source where the data change occured
		 */
		public void onDataSourceChanged(MultiScalePowerDataSource dataSource);
		public void onHourlyDataSourceChanged(MultiScalePowerDataSource dataSource);
		public void onDailyDataSourceChanged(MultiScalePowerDataSource dataSource);
    };

    public void setListener(MultiScalePowerDataSource.MultiScalePowerDataSourceListener listener);

    // for power data requests
    // this will call requestData from the data supplier
    public void requestDataType(MultiScalePowerDataType dataType);

    // supported data types to let users select a type
    public List<MultiScalePowerDataType> getSupportedPowerDataTypes();
    
    /**
     * Implementations signal the listener's hourly or daily callback through these.
     */
    public void onHourlyDataSource();
    public void onDailyDataSource();
}
