/*
 * Keeps the latest temperature reading of one peripheral and passes each newer reading on to
 * history data sources. addUpdate adds a one-sample temperature request to an outgoing peripheral
 * query when mLatestValue reports that it needs one. updateFrom reads the reply and keeps an entry
 * only if it is newer than the stored reading. Each accepted value is then pushed to every
 * registered DataSource and MultiScaleDataSource. Going offline clears the stored value, so
 * hasTemperature and getLatestTemperature reflect only readings received since the last reconnect.
 * History queries are built through addDataQueryLimit and addDataQueryType, and their replies are
 * parsed by extractDataList.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IDataQuery;
import com.raltatro.athome.center.model.ITemperatureFeature;
import com.raltatro.athome.center.model.ITriggerProviderTemperature;
import com.raltatro.athome.center.model.TemperatureUnit;
import com.raltatro.athome.center.model.TimedTemperature;
import com.raltatro.athome.center.ui.history.DataPoint;
import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.ListDataSource;
import com.raltatro.athome.center.ui.history.MultiScaleDataSource;
import com.raltatro.athome.center.ui.history.MultiScaleListDataSource;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protobuf.AbstractMessage;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

class TemperatureFeature extends BaseFeature
                        implements ITemperatureFeature, DataSource.DataSupplier, MultiScaleDataSource.MultiScaleDataSupplier {
    
    private final static Logger LOG = Logger.getInstance("TemperatureFeature");

    /**
     * Prebuilt request whose only content is a data limit of 1, asking for just the newest sample.
     * Protobuf messages are immutable, so one static instance can be shared by every feature
     * object.
     */
    private static final AppProtocol.PbTemperature LATEST_TEMPERATURE = AppProtocol.PbTemperature.newBuilder()
                .setDataLimit(AppProtocol.PbDataLimit.newBuilder().setLimit(1L))
                .build();

    private final RemoteTimedValue<TimedTemperature> mLatestValue = new RemoteTimedValue<TimedTemperature>(true, null);
    /**
     * Backed by a WeakHashMap, so a data source drops out of this set once its creator no longer
     * holds it, and the feature never keeps charts alive. The multi-scale set below works the same
     * way.
     */
    private final Set<DataSource> mDataSources = Collections.newSetFromMap(
            new WeakHashMap<DataSource, Boolean>());
    private final Set<MultiScaleDataSource> mMultiScaleDataSources =
            Collections.newSetFromMap(new WeakHashMap<MultiScaleDataSource, Boolean>());
    /**
     * Built with this feature, so triggers created from it refer back to this peripheral's
     * temperature.
     */
    private final TriggerProviderTemperature mTrigger = new TriggerProviderTemperature(this);
    
    public TemperatureFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.TEMPERATURE);
    }

    @Override
    public void onConnectionOffline() {
        // Clearing the value stops a reading taken before the disconnect from being reported as
        // current.
        mLatestValue.reset();
    }

    @Override
    public void onConnectionOnline() {
    }

    @Override
    public boolean providesTriggers() {
        return true;
    }

    @Override
    public ITriggerProviderTemperature getTriggerProvider() {
        return mTrigger;
    }

    @Override
    public boolean providesActions() {
        return false;
    }
    
    //////////////////////////////////////
    // ITemperatureFeature
    //////////////////////////////////////

    @Override
    public boolean hasTemperature() {
        return mLatestValue.isInitialized();
    }
    
    @Override
    public TimedTemperature getLatestTemperature() {
        return mLatestValue.getValue();
    }

    @Override
    public DataSource createDataSource(TemperatureUnit unit) {
        // Seeds the new source with the stored raw value, so a chart shows the current reading at
        // once instead of waiting for the next update. Registering it lets updateLatestTempIfNewer
        // push later readings into it.
        DataSource ds = new ListDataSource(unit,this);
        TimedTemperature latest = getLatestTemperature();
        if( latest != null ) ds.setCurrentValue(latest.getValue());
        mDataSources.add(ds);
        return ds;
    }

    @Override
    public MultiScaleDataSource createMultiScaleDataSource(TemperatureUnit unit) {
        // Same seeding and registration as createDataSource, but into the set of multi-scale
        // sources.
        MultiScaleDataSource ds = new MultiScaleListDataSource(unit,this);
        TimedTemperature latest = getLatestTemperature();
        if( latest != null ) ds.setCurrentValue(latest.getValue());
        mMultiScaleDataSources.add(ds);
        return ds;
    }

    @Override
    public String getFormattedValue(TemperatureUnit displayUnit) {
        // A null unit fails here with a NullPointerException carrying this message. With no
        // reading yet the result is "-", not a formatted number.
        Preconditions.checkNotNull(displayUnit,"no temperatureUnit to format");
        TimedTemperature latestValue = getLatestTemperature();
        if (latestValue != null) {
            return displayUnit.formatValue(latestValue.getValueIn(displayUnit));
        } else {
            return "-";
        }
    }

    @Override
    public double getValue(TemperatureUnit displayUnit) {
        Preconditions.checkNotNull(displayUnit,"no temperatureUnit to format");
        TimedTemperature latestValue = getLatestTemperature();
        // A missing reading and a stored value below zero both yield INVALID_VALUE. For example, a
        // stored -1.5 is not converted, while 21.0 is converted into displayUnit.
        if (latestValue != null && latestValue.getValue() >= 0) {
            return latestValue.getValueIn(displayUnit);
        } else {
            return INVALID_VALUE;
        }
    }
    
    @Override
    public int requestLatestTemperature(ITemperatureFeature.TemperatureValuesCb callback) {
        return 0;
    }
    
    @Override
    public int requestTemperatureValues(ITemperatureFeature.TemperatureValuesCb callback,
                                        Date from, Date to,
                                        int limit) {
        return 0;
    }

    @Override
    public EnumSet<IDataQuery.DataQuerySubtype> getSupportedDataQueryTypes() {
        return IDataQuery.DataQuerySubtype.SET_ALL;
    }

    @Override
    protected void addDataQueryLimit(AppProtocol.PbPeripheral.Builder query, AppProtocol.PbDataLimit limit) {
        // getTemperatureBuilder returns the nested temperature builder of the query, creating it
        // if needed, so the limit is scoped to the temperature part of the peripheral query.
        query.getTemperatureBuilder().setDataLimit(limit);
    }

    @Override
    protected void addDataQueryType(AppProtocol.PbPeripheral.Builder query, AppProtocol.PbDataLevelType type) {
        query.getTemperatureBuilder().setDataLevelType(type);
    }
    
    @Override
    protected List<DataPoint> extractDataList(AppProtocol.PbPeripheral data) {
        // Converts each protobuf entry into a DataPoint of time and value, keeping the reply's
        // order. An empty reply gives an empty list.
        List<AppProtocol.PbTemperature.PbTemperatureData> pbDataList =
                data.getTemperature().getTemperatureDataList();
        List<DataPoint> result = Lists.newArrayListWithCapacity(pbDataList.size());
        for (AppProtocol.PbTemperature.PbTemperatureData pbData : pbDataList) {
            result.add(new DataPoint(
                    pbData.getTime(),
                    pbData.getValue()
                    ));
        }
        return result;
    }
    
    @Override
    public boolean updateFrom(AbstractMessage toRead) {
        boolean changed = false;
        // Messages of any other type are ignored and the method reports no change.
        if (toRead instanceof AppProtocol.PbTemperature) {
            AppProtocol.PbTemperature pbTemperature = (AppProtocol.PbTemperature) toRead;
            for (AppProtocol.PbTemperature.PbTemperatureData pbTemperatureData : EndsOnlyIteration.ofList(pbTemperature.getTemperatureDataList())) {
                // The OR makes the result true if at least one entry replaced the stored reading,
                // even if later entries were rejected as older.
                changed |= updateLatestTempIfNewer(pbTemperatureData);
            }
        }
        return changed;
    }

    @Override
    public boolean addUpdate(AppProtocol.PbPeripheral.Builder peripheralQuery) {
        boolean changed = false;
        // Only when mLatestValue reports that a request is needed is the request added. It is then
        // marked as requested right away, and true tells the caller that the query now carries
        // something.
        if (mLatestValue.needsRequest()) {
            peripheralQuery.setTemperature(LATEST_TEMPERATURE);
            mLatestValue.setRequested();
            changed = true;
        }
        return changed;
    }

    private boolean updateLatestTempIfNewer(AppProtocol.PbTemperature.PbTemperatureData pbData) {
        boolean changed = false;
        long time = pbData.getTime();
        // Entries that are not newer are skipped. For example, with a stored time of 1000, an
        // entry at 900 is dropped and one at 1200 goes on to update.
        if (mLatestValue.isOlderThan(time)) {
            float value = pbData.getValue();
            changed = mLatestValue.update(new TimedTemperature(time, value));
            // Listeners are notified only when update reports an actual change, so a repeated
            // identical reading causes no redundant chart updates.
            if (changed) {
                for (DataSource dataSource : mDataSources) {
                    dataSource.setCurrentValue(value);
                }
                for (MultiScaleDataSource dataSource : mMultiScaleDataSources) {
                    dataSource.setCurrentValue(value);
                }
            }
        }
        return changed;
    }

    @Override
    public String toString() {
        return "Temperature:" + getLatestTemperature();
    }

}
