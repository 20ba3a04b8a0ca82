/*
 * Tracks the latest motion state reported for one peripheral and serves it to triggers, history
 * charts and status polling. updateFrom applies incoming PbMotion data to mLatestState, and
 * addUpdate asks for motion data whenever that value reports it needs a request.
 * onConnectionOffline resets the value. History queries put a data limit on the motion
 * sub-message, and the returned samples become chart points with true as 1 and false as 0.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IDataQuery;
import com.raltatro.athome.center.model.IMotionFeature;
import com.raltatro.athome.center.model.ITriggerProviderMotion;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.ui.history.DataPoint;
import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.ListDataSource;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.collect.Lists;
import com.google.protobuf.AbstractMessage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Represents the motion sensor feature of a peripheral.
 */
class MotionFeature extends BaseFeature implements IMotionFeature {
    /**
     * Newest motion state seen, starting from a TimedBool at time 0 with value false until real
     * data arrives.
     */
    private RemoteTimedValue<TimedBool> mLatestState = new RemoteTimedValue<TimedBool>(true, new TimedBool(0L, false));
    
    private final TriggerProviderMotion mTriggerProvider;
    
    /**
     * Keys are held weakly, so data sources handed out by createDataSource drop out of this set
     * once nothing else references them.
     */
    private final Set<DataSource> mDataSources = Collections.newSetFromMap(new WeakHashMap<DataSource, Boolean>());
    
    public MotionFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.MOTION);
        mTriggerProvider = new TriggerProviderMotion(this);
    }

    public void onConnectionOffline() {
        mLatestState.reset();
    }
    
    @Override
    public void onConnectionOnline() {
        // nothing to do here
    }

    @Override
    public boolean providesTriggers() {
        return true;
    }

    @Override
    public ITriggerProviderMotion getTriggerProvider() {
        return mTriggerProvider;
    }

    @Override
    public boolean providesActions() {
        return false;
    }

    @Override
    public boolean updateFrom(AbstractMessage data) {
        boolean changed = false;
        if (data instanceof AppProtocol.PbMotion) {
            AppProtocol.PbMotion motion = (AppProtocol.PbMotion) data;
            for (AppProtocol.PbMotion.PbMotionData singleData : EndsOnlyIteration.ofList(motion.getMotionDataList())) {
                // Only samples newer than the stored state are applied, so stale or repeated data
                // is ignored; with a stored time of 100 and samples at 90 and 120, only 120 is
                // applied.
                if (mLatestState.isOlderThan(singleData.getTime())) {
                   // The OR keeps the result true once any applied sample changed the value.
                   changed |= mLatestState.update(new TimedBool(singleData.getTime(), singleData.getState()));
                }
            }
        }
        return changed;
    }

    @Override
    public boolean addUpdate(AppProtocol.PbPeripheral.Builder peripheralQuery) {
        boolean changed = false;
        // The default PbMotion instance acts as the request for motion data, and marking the value
        // requested records that this request has been added; true tells the caller the query
        // builder was modified.
        if(mLatestState.needsRequest()) {
            peripheralQuery.setMotion(AppProtocol.PbMotion.getDefaultInstance());
            mLatestState.setRequested();
            changed = true;
        }
        return changed;
    }
    
    @Override
    public String toString() {
        return "Motion:" + getState();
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
        ListDataSource ds = new ListDataSource(this);
        TimedBool state = getState();
        // The state can be absent; the data source is still created and registered, just without a
        // current value.
        if(state != null) {
            ds.setCurrentValue(state.getValue()?1:0);
        }
        mDataSources.add(ds);
        return ds;
    }
    
    @Override
    public EnumSet<IDataQuery.DataQuerySubtype> getSupportedDataQueryTypes() {
        return IDataQuery.DataQuerySubtype.SET_RAW;
    }

    @Override
    protected void addDataQueryLimit(AppProtocol.PbPeripheral.Builder target, AppProtocol.PbDataLimit dataLimit) {
        target.getMotionBuilder().setDataLimit(dataLimit);
    }

    @Override
    protected List<DataPoint> extractDataList(AppProtocol.PbPeripheral peripheral) {
        List<AppProtocol.PbMotion.PbMotionData> apiDataList = peripheral.getMotion().getMotionDataList();
        List<DataPoint> dataList = Lists.newArrayListWithCapacity(apiDataList.size());
        for(AppProtocol.PbMotion.PbMotionData data : apiDataList) {
            // Uses the same 1/0 mapping as createDataSource, so history points and the live value
            // share one scale.
            dataList.add(new DataPoint(data.getTime(), data.getState()?1:0));
        }
        return dataList;
    }

    @Override
    protected boolean isPreviousDataRequested() {
        return true;
    }
}
