/*
 * Keeps a peripheral's latest humidity reading and pushes each accepted new reading into every
 * list and multi-scale data source it has created. Readings arrive through updateFrom as
 * PbHumidity messages and pass through updateLatestIfNewer. addUpdate adds a one-sample request to
 * a peripheral query only when mLatestValue reports needsRequest, and onConnectionOffline resets
 * that value. History queries are built by the base class through addDataQueryLimit and
 * addDataQueryType, and the replies are converted by extractDataList.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IDataQuery;
import com.raltatro.athome.center.model.IHumidityFeature;
import com.raltatro.athome.center.model.ITriggerProviderHumidity;
import com.raltatro.athome.center.model.TimedInt;
import com.raltatro.athome.center.ui.history.DataPoint;
import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.ListDataSource;
import com.raltatro.athome.center.ui.history.MultiScaleDataSource;
import com.raltatro.athome.center.ui.history.MultiScaleListDataSource;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.collect.Lists;
import com.google.protobuf.AbstractMessage;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

class HumidityFeature extends BaseFeature implements IHumidityFeature, DataSource.DataSupplier, MultiScaleDataSource.MultiScaleDataSupplier {

	private static final Logger LOG		= Logger.getInstance("HumidityFeature"); //$NON-NLS-1$
	
	/**
	 * Request body built once and shared by every addUpdate call; the data limit of 1 asks for
	 * only one sample.
	 */
	private static final AppProtocol.PbHumidity LATEST_HUMIDITY = AppProtocol.PbHumidity.newBuilder()
			.setDataLimit(AppProtocol.PbDataLimit.newBuilder()
					.setLimit(1)
					).build();

	/**
	 * Shared state for the request path (needsRequest, setRequested), the reading path
	 * (isOlderThan, update) and the offline reset.
	 */
	private final RemoteTimedValue<TimedInt> mLatestValue = new RemoteTimedValue<>(true, null);

	private final TriggerProviderHumidity mTrigger = new TriggerProviderHumidity(this);

    /**
     * Weak-keyed sets hold no strong reference to the sources, so a source its owner drops can be
     * garbage-collected and then receives no more updates.
     */
    private final Set<DataSource> mDataSources = Collections.newSetFromMap(new WeakHashMap<DataSource, Boolean>());
    private final Set<MultiScaleDataSource> mMultiScaleDataSources = Collections.newSetFromMap(new WeakHashMap<MultiScaleDataSource, Boolean>());

    public HumidityFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.HUMIDITY);
    }

    @Override
    public void onConnectionOffline() {
        mLatestValue.reset();
    }

    @Override
    public void onConnectionOnline() {
        // nothing will be done; any update will be requested at the next
        // update (if in active feature)
    }

    @Override
    public boolean providesTriggers() {
		return true;
	}

	@Override
	public ITriggerProviderHumidity getTriggerProvider() {
		return mTrigger;
	}

    @Override
	public boolean providesActions() {
		return false;
	}

    @Override
	public boolean hasHumidity() {
		return mLatestValue.isInitialized();
	}

    @Override
    public DataSource createDataSource() {
        DataSource ds = new ListDataSource(this);

        // if data already available make this value available to the data-source
        TimedInt latestHumidityRates = getLatestHumidity();
        // A source created before any reading arrives starts without a current value and gets one
        // at the next accepted update.
        if (latestHumidityRates != null) {
            ds.setCurrentValue(latestHumidityRates.getValue());
        }

        // keep a reference of DataSources to update them
        mDataSources.add(ds);

        return ds;
    }

	@Override
	public MultiScaleDataSource createMultiScaleDataSource() {
		MultiScaleDataSource ds = new MultiScaleListDataSource(this);

        // if data already available make this value available to the data-source
        TimedInt latestHumidityRates = getLatestHumidity();
        if (latestHumidityRates != null) {
            ds.setCurrentValue(latestHumidityRates.getValue());
        }

        // keep a reference of DataSources to update them
        mMultiScaleDataSources.add(ds);

        return ds;
	}
    
	@Override
	public TimedInt getLatestHumidity() {
		return mLatestValue.getValue();
	}

	@Override
	public String getFormattedValue(boolean includeUnit) {
		String msg = "-"; //$NON-NLS-1$

		TimedInt latestHumid = getLatestHumidity();
		
		// Negative or missing readings show as "-"; with %2d a reading of 45 gives "45%" and 7
		// gives " 7%" (padded to width 2).
		if (latestHumid != null && latestHumid.getValue() >= 0) {
			if (includeUnit)
				msg = String.format("%2d%%", latestHumid.getValue()); //$NON-NLS-1$
			else
				msg = String.format("%2d", latestHumid.getValue()); //$NON-NLS-1$
		}

		return msg;
	}

	@Override
	public int requestLatestHumidity(IHumidityFeature.HumidityValuesCb callback) {
		// XXX Not yet implemented.
		return 0;
	}

	@Override
	public int requestHumidityValues(IHumidityFeature.HumidityValuesCb callback, Date from, Date to, int maxValues) {
		// XXX Not yet implemented.
		return 0;
	}

	@Override
	public boolean updateFrom(AbstractMessage toRead) {
		boolean changed = false;

		if (toRead instanceof AppProtocol.PbHumidity) {
			AppProtocol.PbHumidity pbMsg = (AppProtocol.PbHumidity) toRead;
			// changed turns true if any visited sample replaced the latest value.
			for (AppProtocol.PbHumidity.PbHumidityData value : EndsOnlyIteration.ofList(pbMsg.getHumidityDataList())) {
				changed |= updateLatestIfNewer(value);
			}
		}

		return changed;
	}

	@Override
	public boolean addUpdate(AppProtocol.PbPeripheral.Builder peripheralQuery) {
		boolean added = false;
		// setRequested follows immediately after the request is added, so the value records that a
		// request is pending.
		if (mLatestValue.needsRequest()) {
			peripheralQuery.setHumidity(LATEST_HUMIDITY);
			mLatestValue.setRequested();
			added = true;
		}
		return added;
	}

	private boolean updateLatestIfNewer(AppProtocol.PbHumidity.PbHumidityData value) {
		boolean updated = false;

		long time = value.getTime();

		// A sample is applied only when isOlderThan(time) holds for the stored value, and data
		// sources are pushed only when update reports a change.
		if (mLatestValue.isOlderThan(time)) {
			int latest = value.getValue();
			updated = mLatestValue.update(new TimedInt(time, latest));

            if (updated) {
                for (DataSource ds : mDataSources) {
                    ds.setCurrentValue(latest);
                }
            }

			if (updated) {
				for (MultiScaleDataSource ds : mMultiScaleDataSources) {
					ds.setCurrentValue(latest);
				}
			}

		}

		return updated;
	}

	@Override
	public String toString() {
		return "Humidity:"+getLatestHumidity(); //$NON-NLS-1$
	}

	@Override
	public EnumSet<IDataQuery.DataQuerySubtype> getSupportedDataQueryTypes() {
		return IDataQuery.DataQuerySubtype.SET_ALL;
	}

	@Override
	protected void addDataQueryLimit(AppProtocol.PbPeripheral.Builder target, AppProtocol.PbDataLimit dataLimit) {
		// getHumidityBuilder creates the humidity sub-message on the target if it is absent, so
		// the limit can be set on a fresh query.
		target.getHumidityBuilder().setDataLimit(dataLimit);
	}

	@Override
	protected void addDataQueryType(AppProtocol.PbPeripheral.Builder target, AppProtocol.PbDataLevelType dataLevelType) {
		target.getHumidityBuilder().setDataLevelType(dataLevelType);
	}

	@Override
	protected List<DataPoint> extractDataList(AppProtocol.PbPeripheral peripheral) {
		// Produces one DataPoint per sample in reply order; an empty reply gives an empty list.
		List<AppProtocol.PbHumidity.PbHumidityData> dataList = peripheral.getHumidity().getHumidityDataList();
        List<DataPoint> result = Lists.newArrayListWithCapacity(dataList.size());
        for (AppProtocol.PbHumidity.PbHumidityData pbData : dataList) {
            result.add(new DataPoint(pbData.getTime(), pbData.getValue()));
        }
        return result;
	}

}
