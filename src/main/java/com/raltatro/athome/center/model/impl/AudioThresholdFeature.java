/*
 * Audio threshold feature of a peripheral: it tracks the reported threshold state as a timed
 * boolean and offers triggers but no actions. updateFrom applies reported states that are newer
 * than the stored one. addUpdate adds an empty threshold query while a request is due. For history
 * charts, createDataSource hands out data sources seeded with the current state. The query hooks
 * addDataQueryLimit and extractDataList turn each reported state into a point of 1.0 or 0.0.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IAudioThresholdFeature;
import com.raltatro.athome.center.model.IDataQuery;
import com.raltatro.athome.center.model.ITriggerProviderAudioThreshold;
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
 * Device implementation of the AudioThreshold feature.
 */
class AudioThresholdFeature extends BaseFeature implements IAudioThresholdFeature, DataSource.DataSupplier {

    /**
     * Starts with a false state stamped at time 0. hasState reports initialization separately
     * through isInitialized, not through whether a value is present.
     */
    private RemoteTimedValue<TimedBool> mLatestState = new RemoteTimedValue<TimedBool>(true, new TimedBool(0, false));

    private final TriggerProviderAudioThreshold mTriggerProvider;
    /**
     * Backed by a WeakHashMap, so the set does not keep a data source alive once nothing else
     * refers to it.
     */
    private final Set<DataSource> mDataSources = Collections.newSetFromMap(new WeakHashMap<DataSource, Boolean>());

    public AudioThresholdFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.AUDIOTHRESHOLD);

        mTriggerProvider = new TriggerProviderAudioThreshold(this);
    }

    @Override
    public void onConnectionOffline() {
        mLatestState.reset();
    }

    @Override
    public void onConnectionOnline() {

    }

    @Override
    public boolean providesTriggers() { return true; }

    @Override
    public ITriggerProviderAudioThreshold getTriggerProvider() {
        return mTriggerProvider;
    }

    @Override
    public boolean providesActions() { return false; }

    @Override
    public boolean updateFrom(AbstractMessage pbFeature) {
        boolean changed = false;

        if (pbFeature instanceof AppProtocol.PbAudioThreshold) {
            AppProtocol.PbAudioThreshold pbThreshold = (AppProtocol.PbAudioThreshold) pbFeature;
            // Replaces ollder messages
            for (AppProtocol.PbAudioThreshold.PbAudioThresholdData pbData : EndsOnlyIteration.ofList(pbThreshold.getAudioThresholdDataList())) {
                // No hasTime check is made here. An entry without a time reads the field's default
                // value and is compared like any other time.
                if (mLatestState.isOlderThan(pbData.getTime())) {
                    changed |= mLatestState.update(new TimedBool(pbData.getTime(), pbData.getState()));
                }
            }
        }

        return changed;
    }

    @Override
    public boolean addUpdate(AppProtocol.PbPeripheral.Builder peripheralQuery) {
        boolean changed = false;
        // setRequested is called as the query is added, so later addUpdate calls do not add it
        // again while needsRequest stays false.
        if (mLatestState.needsRequest()) {
            peripheralQuery.setAudioThreshold(AppProtocol.PbAudioThreshold.getDefaultInstance());
            mLatestState.setRequested();
            changed = true;
        }

        return changed;
    }

    @Override
    public String toString() {
        // Yields text such as "AudioThreshold:" followed by the state's own toString, or "null"
        // when there is no state.
        return "AudioThreshold:" + getState();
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
        DataSource dataSource = new ListDataSource(this);
        TimedBool trueState = getState();
        if (trueState != null) {
            // The new source starts at the current state, for example true gives 1.0f and false
            // gives 0.0f. With no state, no current value is set.
            dataSource.setCurrentValue(trueState.getValue() ? 1.0f : 0.0f);
        }
        // Each call builds and registers a new source; nothing is reused between calls.
        mDataSources.add(dataSource);

        return dataSource;
    }

    @Override
    public EnumSet<IDataQuery.DataQuerySubtype> getSupportedDataQueryTypes() {
        return IDataQuery.DataQuerySubtype.SET_RAW;
    }

    @Override
    protected void addDataQueryLimit(AppProtocol.PbPeripheral.Builder target, AppProtocol.PbDataLimit dataLimit) {
        // getAudioThresholdBuilder creates the audio threshold field if absent, so setting the
        // limit also turns the query into an audio threshold request.
        target.getAudioThresholdBuilder().setDataLimit(dataLimit);
    }

    @Override
    protected List<DataPoint> extractDataList(AppProtocol.PbPeripheral peripheral) {
        // Every entry in the list is converted, in list order, without the newer-than check that
        // updateFrom applies. For example, an entry at time 1000 with state true becomes
        // DataPoint(1000, 1.0f).
        List<AppProtocol.PbAudioThreshold.PbAudioThresholdData> dataList = peripheral.getAudioThreshold().getAudioThresholdDataList();
        List<DataPoint> result = Lists.newArrayListWithCapacity(dataList.size());
        for (AppProtocol.PbAudioThreshold.PbAudioThresholdData pbData : dataList) {
            result.add(new DataPoint(pbData.getTime(), pbData.getState() ? 1.0f : 0.0f));
        }

        return result;
    }
}
