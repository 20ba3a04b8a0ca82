/*
 * Tracks a battery level as a timed enum, together with cooldown and empty flags, from battery-v2
 * messages. updateFrom applies each selected entry whose time is newer than the stored level, and
 * it updates a flag only when the entry carries it. addUpdate requests only the level. Going
 * offline resets all three values.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IBatteryV2Feature;
import com.raltatro.athome.center.model.ITriggerProviderBatteryV2;
import com.raltatro.athome.center.model.TimedValue;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.lib.protocol.AppProtocol.PbBatteryV2;
import com.raltatro.athome.lib.protocol.AppProtocol.PbBatteryV2.PbBatteryV2Data;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.google.protobuf.AbstractMessage;

public class BatteryV2Feature extends BaseFeature implements IBatteryV2Feature {
    
    /**
     * The starting value is the unknown level at time -1, and this is held until a report is
     * stored. Both flags start false.
     */
    private final RemoteTimedValue<TimedValue<BatteryLevel>> mLatestValue = new RemoteTimedValue<TimedValue<BatteryLevel>>(true, new TimedValue<BatteryLevel>(-1,BatteryLevel.BATTERY_LEVEL_UNKNOWN));
    private final RemoteBool mLatestCoolDownPeriod = new RemoteBool(false);
    private final RemoteBool mLatestEmpty = new RemoteBool(false);
    private final TriggerProviderBatteryV2 mTrigger = new TriggerProviderBatteryV2(this);

    
    public BatteryV2Feature(IPeripheralInternal parent) {
        super(parent, FeatureType.BATTERYV2);
    }

    @Override
    public void onConnectionOffline() {
        mLatestValue.reset();
        mLatestCoolDownPeriod.reset();
        mLatestEmpty.reset();
    }

    @Override
    public void onConnectionOnline() {
    }

    @Override
    public boolean providesTriggers() {
        return false;
    }

    @Override
    public ITriggerProviderBatteryV2 getTriggerProvider() {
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
    public TimedValue<BatteryLevel> getLevel() {
        return mLatestValue.getValue();
    }
    
    @Override
    public boolean isCoolDownPeriod() {
    	return mLatestCoolDownPeriod.getValue();
    }
    
    @Override
    public boolean isEmpty() {
    	return mLatestEmpty.getValue();
    }

    @Override
    public int requestLevel(BatteryV2ValueCb callback) {
        // Returns 0 and never calls the callback. Values only arrive through updateFrom.
        return 0;
    }

    @Override
    public boolean updateFrom(AbstractMessage source) {
        boolean updated = false;
        if (source instanceof PbBatteryV2) {
            PbBatteryV2 bat = (PbBatteryV2) source;
            for (PbBatteryV2Data batData: EndsOnlyIteration.ofList(bat.getBatteryDataList())) {
                // Freshness is judged on the level's timestamp alone. The cooldown and empty flags
                // have no time of their own, so they change only together with a newer level
                // entry.
                if (mLatestValue.isOlderThan(batData.getTime())) {
                    // The raw protocol level is turned into a BatteryLevel through
                    // BatteryLevel.MAPPING.
                    updated |= mLatestValue.update(new TimedValue<BatteryLevel>(batData.getTime(), BatteryLevel.MAPPING.getByKey(batData.getLevel())));
                    // optional fields, only updated when present
                    if (batData.hasCoolDownPeriod()) {
                    	updated |= mLatestCoolDownPeriod.update(batData.getCoolDownPeriod());
                    }
                    if (batData.hasEmpty()) {
                    	updated |= mLatestEmpty.update(batData.getEmpty());
                    }
                }
            }
        }
        return updated;
    }

	@Override
	public boolean addUpdate(PbPeripheral.Builder peripheralQuery) {
        boolean needsUpdate = false;
        
        if (mLatestValue.needsRequest()) {
            // A default battery-v2 message requests the level. Cooldown and empty have no request
            // of their own and come back with level replies.
            PbBatteryV2 v2 = PbBatteryV2.getDefaultInstance();
            peripheralQuery.setBatteryV2(v2);
            needsUpdate = true;
            mLatestValue.setRequested();
        }
        
        return needsUpdate;
	}

    @Override
    public String toString() {
        // The level is printed whether or not a report has been stored, so before any report it
        // shows the unknown value at time -1.
        return new StringBuilder()
            .append("BatteryV2: ")
            .append(getLevel())
            .append(" cooldown=").append(isCoolDownPeriod())
            .append(" empty=").append(isEmpty())
            .toString();
    }
}
