/*
 * Tracks a magnetic switch's latest state as a TimedBool read from PbMagnet messages, and exposes
 * it to triggers and history views. updateFrom applies each sample that passes the isOlderThan
 * check against the stored state. addUpdate requests the state with an empty PbMagnet when needed.
 * For history, createDataSource builds list data sources that it keeps in a weak set, and the
 * data-query hooks attach limits to the magnet sub-message and turn raw samples into DataPoints
 * with true as 1.0 and false as 0.0.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IDataQuery.DataQuerySubtype;
import com.raltatro.athome.center.model.IMagneticSwitchFeature;
import com.raltatro.athome.center.model.ITriggerProviderMagnetSwitch;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.ui.history.DataPoint;
import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.ListDataSource;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLimit;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMagnet;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMagnet.PbMagnetData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.google.common.collect.Lists;
import com.google.protobuf.AbstractMessage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

class MagneticSwitchFeature extends BaseFeature implements IMagneticSwitchFeature{
	/**
	 * Starts as TimedBool(0, false); onConnectionOffline resets it, while onConnectionOnline does
	 * nothing.
	 */
	private RemoteTimedValue<TimedBool> mLatestState = new RemoteTimedValue<TimedBool>(true, new TimedBool(0, false));
	private final TriggerProviderMagnetSwitch mTriggerProvider = new TriggerProviderMagnetSwitch(this);
	/**
	 * Backed by a WeakHashMap, so a data source leaves this set once nothing else holds it
	 * strongly.
	 */
	private final Set<DataSource> mDataSources = Collections.newSetFromMap(new WeakHashMap<DataSource, Boolean>());
	
	public MagneticSwitchFeature(IPeripheralInternal peripheral) {
		super(peripheral, FeatureType.MAGNETICSWITCH);
	}

	@Override
	public void onConnectionOffline() {
		this.mLatestState.reset();
	}

	@Override
	public void onConnectionOnline() { }
	
	@Override
	public boolean providesTriggers() {
		return true;
	}

	@Override
	public ITriggerProviderMagnetSwitch getTriggerProvider() {
		return mTriggerProvider;
	}

	@Override
	public boolean providesActions() {
		return false;
	}

	@Override
	public boolean updateFrom(AbstractMessage featureMessage) {
		boolean changed = false;
		if (featureMessage instanceof PbMagnet)
		{
			PbMagnet pbMessage = (PbMagnet) featureMessage;
			for (PbMagnetData pbMagnetData : EndsOnlyIteration.ofList(pbMessage.getMagnetDataList()))
			{
				if (this.mLatestState.isOlderThan(pbMagnetData.getTime())) {
					changed |= this.mLatestState.update(new TimedBool(pbMagnetData.getTime(), pbMagnetData.getState()));
				}
			}
		}	
		return changed;
	}

	@Override
	public boolean addUpdate(PbPeripheral.Builder peripheralQuery) {
		boolean requested = false;
		if (this.mLatestState.needsRequest()) {
			// The default instance carries no data and serves as the request for the current
			// state.
			peripheralQuery.setMagnet(PbMagnet.getDefaultInstance());
			this.mLatestState.setRequested();
			requested = true;
		}
		return	requested;
	}

	@Override
	public String toString() {
		return "Magnet: "+(getState().getValue()?"present":"absent");
	}
	
	@Override
	public TimedBool getState() {
		return mLatestState.getValue();
	}

	@Override
	public boolean hasState() {
		return mLatestState.isInitialized();
	}

	@Override
	public DataSource createDataSource() {
		// The new source is seeded with the current state as 1.0 or 0.0 so it has a value before
		// any history query returns.
		DataSource ds = new ListDataSource(this);
		// Set the current value, if we have one, so they can display it immediately
		TimedBool state = getState();
		if (state != null) {
			ds.setCurrentValue(state.getValue() ? 1.0f : 0.0f);
		}		
		mDataSources.add(ds);
		return ds;
	}


	@Override
	public EnumSet<DataQuerySubtype> getSupportedDataQueryTypes() {
		// Only raw data queries are supported.
		return DataQuerySubtype.SET_RAW;
	}


	@Override
	protected void addDataQueryLimit(PbPeripheral.Builder target, PbDataLimit dataLimit) {
		// getMagnetBuilder creates the magnet sub-message on the builder if it is absent, so the
		// limit always has a place to go.
		target.getMagnetBuilder().setDataLimit(dataLimit);
	}

	@Override
	protected List<DataPoint> extractDataList(PbPeripheral peripheral) {
		List<PbMagnetData> dataList = peripheral.getMagnet().getMagnetDataList();
		List<DataPoint> result = Lists.newArrayListWithCapacity(dataList.size());
		for (PbMagnetData pbData : dataList) {
			result.add(new DataPoint(pbData.getTime(), pbData.getState() ? 1.0f : 0.0f));
		}
		return result;
	}


	@Override
	protected boolean isPreviousDataRequested() {
		return true;
	}
}
