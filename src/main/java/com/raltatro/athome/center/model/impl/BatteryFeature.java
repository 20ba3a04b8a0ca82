/*
 * Keeps the latest battery level reported for a peripheral, as a timestamped int. updateFrom reads
 * battery messages, addUpdate adds a battery request to a peripheral query when the stored value
 * calls for one, and going offline resets the value. It offers no triggers or actions.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IBatteryFeature;
import com.raltatro.athome.center.model.ITriggerProviderBattery;
import com.raltatro.athome.center.model.TimedInt;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.lib.protocol.AppProtocol.PbBattery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbBattery.PbBatteryData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.google.protobuf.AbstractMessage;

class BatteryFeature extends BaseFeature implements IBatteryFeature {
	private final RemoteTimedValue<TimedInt> mLatestValue = new RemoteTimedValue<TimedInt>(true, null);
	private final TriggerProviderBattery mTrigger = new TriggerProviderBattery(this);

	public BatteryFeature(IPeripheralInternal parent) {
		super(parent, FeatureType.BATTERY);
	}

	@Override
	public void onConnectionOffline() {
		mLatestValue.reset();
	}

	@Override
	public void onConnectionOnline() {
	}

	@Override
	public boolean providesTriggers() {
		return false;
	}

	@Override
	public ITriggerProviderBattery getTriggerProvider() {
		return mTrigger;
	}

	@Override
	public boolean providesActions() {
		return false;
	}

	@Override
	public boolean hasLevel() {
		return mLatestValue.isInitialized();
	}

	@Override
	public TimedInt getLevel() {
		return mLatestValue.getValue();
	}

	@Override
	public int requestLevel(BatteryValueCb callback) {
		// Returns 0 and never calls the callback. The level only arrives through updateFrom.
		return 0;
	}

	@Override
	public boolean updateFrom(AbstractMessage source) {
		boolean updated = false;
		if (source instanceof PbBattery) {
			PbBattery bat = (PbBattery) source;
			// Only entries chosen by EndsOnlyIteration are visited. Each one is applied only if it
			// is newer than the stored sample, so an older entry cannot replace a newer level.
			for (PbBatteryData batData: EndsOnlyIteration.ofList(bat.getBatteryDataList())) {
				if (mLatestValue.isOlderThan(batData.getTime())) {
					// The result is true if any applied entry changed the stored value.
					updated |= mLatestValue.update(new TimedInt(batData.getTime(), batData.getLevel()));
				}
			}
		}
		return updated;
	}

	@Override
	public boolean addUpdate(PbPeripheral.Builder peripheralQuery) {
		boolean needsUpdate = false;
		if (mLatestValue.needsRequest()) {
			// An empty battery message in the query asks for the level. The value is then marked
			// as requested before returning true.
			peripheralQuery.setBattery(PbBattery.getDefaultInstance());
			needsUpdate = true;
			mLatestValue.setRequested();
		}
		return needsUpdate;
	}

	@Override
	public String toString() {
		return new StringBuilder()
			.append("Battery:")
			.append(hasLevel() ? String.valueOf(getLevel()) : "unknown")
			.toString();
	}
}
