/*
 * Tracks a presence peripheral's latest timestamped state and its persistence timer setting.
 * updateFrom applies only states newer than the stored one and pushes them as 1 or 0 to weakly
 * held data sources, while addUpdate asks for presence data whenever the state needs a request.
 * Going offline resets both values. setConfigurationTimer sends a new timer in a set query; the
 * stored timer changes only when a PbPresence carrying a timer comes back through updateFrom.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IDataQuery.DataQuerySubtype;
import com.raltatro.athome.center.model.IPresenceFeature;
import com.raltatro.athome.center.model.ITriggerProviderPresence;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.ui.history.DataPoint;
import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.ListDataSource;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLimit;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPresence;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPresence.PbPresenceData;
import com.google.common.collect.Lists;
import com.google.protobuf.AbstractMessage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

class PresenceFeature extends BaseFeature implements IPresenceFeature {

    /**
     * Starts as "not present" at time 0, so getState does not return null before the first update.
     */
    private RemoteTimedValue<TimedBool> mLatestState = new RemoteTimedValue<TimedBool>(true, new TimedBool(0L, false));
    private RemoteInt mPersistenceTimer = new RemoteInt(false);
    private final TriggerProviderPresence mTriggerProvider;
    /**
     * WeakHashMap-backed set: a data source stays registered only while it is referenced
     * elsewhere.
     */
    private final Set<DataSource> mDataSources;

    public PresenceFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.PRESENCE);
        mTriggerProvider = new TriggerProviderPresence(this);
        mDataSources = Collections.newSetFromMap(new WeakHashMap<DataSource, Boolean>());
    }

    @Override
    public void onConnectionOffline() {
        /* reset values. they will be requested next time we reconnect */
        mLatestState.reset();
        mPersistenceTimer.reset();
   }

    @Override
    public void onConnectionOnline() {
        /* nothing to do. values will be requested in addUpdate stage */
    }

    @Override
    public boolean providesTriggers() {
        return true;
    }

    @Override
    public ITriggerProviderPresence getTriggerProvider() {
        return mTriggerProvider;
    }

    @Override
    public boolean providesActions() {
        return false;
    }

    @Override
    public boolean updateFrom(AbstractMessage msg) {
        boolean changed = false;
        if (msg instanceof PbPresence) {
            PbPresence pbMessage = (PbPresence) msg;
            Iterator<PbPresenceData> iterator = EndsOnlyIteration.ofList(pbMessage.getPresenceDataList()).iterator();
            while (iterator.hasNext()) {
                PbPresenceData  data = iterator.next();
                // Each entry is compared with the state as left by the previous entries, so an
                // entry is applied only if the stored state is older than it. Data sources get the
                // 1 or 0 value whenever the entry passes this check, even if update reports no
                // change.
                if (mLatestState.isOlderThan(data.getTime())) {
                    changed |= mLatestState.update(new TimedBool(data.getTime(), data.getState()));
                    for (DataSource ds : mDataSources) {
                        ds.setCurrentValue(data.getState() ? 1f : 0f);
                    }
                }
            }
            // An absent timer field leaves the last known timer untouched instead of resetting it.
            if (pbMessage.hasTimer()) {
                changed |= mPersistenceTimer.update( pbMessage.getTimer());
            }
        }
        return changed;
    }

    @Override
    public boolean addUpdate(PbPeripheral.Builder peripheralQuery) {
        boolean changed = false;
        if (mLatestState.needsRequest()) {
            // An empty default PbPresence asks for presence data without any limit, unlike the
            // power feature, which limits its request to one sample.
            peripheralQuery.setPresence(PbPresence.getDefaultInstance());
            mLatestState.setRequested();
            changed = true;
        }
        return changed;
    }

    @Override
    public String toString() {
        return "Presence:" + getState();
    }

    /**************** peripheral specific methods *******************************************/

    @Override
    public TimedBool getState() {
        return mLatestState.getValue();
    }

    @Override
    public boolean hasState() {
        return mLatestState.isInitialized();
    }

    /**
     * Data source of the raw presence states; the persistence timer is not applied.
     */
    @Override
    public DataSource createDataSource() {
        // Seeded with the current state as 1f or 0f and registered, so later newer states from
        // updateFrom reach this source.
        DataSource ds = new ListDataSource(this);
        TimedBool state = getState();
        if(state != null) {
            ds.setCurrentValue(state.getValue() ? 1f : 0f);
        }
        mDataSources.add(ds);
        return ds;
    }


    @Override
    public EnumSet<DataQuerySubtype> getSupportedDataQueryTypes() {
        // Only raw presence data can be queried, so no level type is written into the query here.
        return DataQuerySubtype.SET_RAW;
    }

    @Override
    protected void addDataQueryLimit(PbPeripheral.Builder target,
            PbDataLimit dataLimit) {
        target.getPresenceBuilder().setDataLimit(dataLimit);
    }

    @Override
    protected List<DataPoint> extractDataList(PbPeripheral peripheral) {
        List<PbPresenceData> dataList = peripheral.getPresence().getPresenceDataList();
        List<DataPoint> result = Lists.newArrayListWithCapacity(dataList.size());
        for (PbPresenceData pbData : dataList) {
            // Presence states are plotted as 1f for true and 0f for false, the same encoding used
            // for the live data source values.
            result.add(new DataPoint(pbData.getTime(), pbData.getState() ? 1f : 0f));
        }
        return result;
    }

    @Override
    protected boolean isPreviousDataRequested() {
        /* we always want to see the previous data */
        return true;
    }

    @Override
    public void setConfigurationTimer(int value) {
        // Only sends the new timer; mPersistenceTimer keeps its old value until the peripheral
        // reports the timer back.
        PbPeripheral peripheral = getPeripheral().asPbPeripheral()
                .setPresence(PbPresence.newBuilder()
                        .setTimer(value)
                        )                
                        .build();

        PeripheralManager.getInstance().send(Queries.newSetQuery(peripheral));   
    }

    @Override
    public boolean hasConfigurationTimer() {
        return mPersistenceTimer.isInitialized();
    }

    @Override
    public int getConfigurationTimer() {
        return mPersistenceTimer.getValue();
    }

}
