/*
 * Models a dimmer feature of a peripheral by keeping the latest level reported by the home
 * together with its time. updateFrom merges incoming dimmer messages and keeps only readings newer
 * than the held one. addUpdate adds a bare dimmer request to a peripheral query when the value
 * needs one. requestState sends a set query without touching the cached value, and going offline
 * resets that value. The feature offers actions through its action provider and no triggers.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IActionProviderDimmer;
import com.raltatro.athome.center.model.IDimmerFeature;
import com.raltatro.athome.center.model.TimedInt;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.protobuf.AbstractMessage;

public class DimmerFeature extends BaseFeature implements IDimmerFeature {

    private final RemoteTimedValue<TimedInt> mLatestState;

    private final ActionProviderDimmer mActionProvider;

    public DimmerFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.DIMMER);

        mLatestState = new RemoteTimedValue<>(true, null);

        mActionProvider = new ActionProviderDimmer(this);
    }

    @Override
    public void onConnectionOffline() {
        // Drops the cached level when the connection goes offline, so a level seen before the
        // disconnect is not kept.
        mLatestState.reset();
    }

    @Override
    public void onConnectionOnline() {
        // nothing to do
    }


    @Override
    public boolean providesTriggers() {
        return false;
    }

    @Override
    public boolean providesActions() {
        return true;
    }

    @Override
    public IActionProviderDimmer getActionProvider() {
        return mActionProvider;
    }

    @Override
    public boolean updateFrom(AbstractMessage message) {
        boolean updated = false;
        if (message instanceof AppProtocol.PbDimmer) {
            AppProtocol.PbDimmer pbMessage = (AppProtocol.PbDimmer) message;
            // Each entry is checked with isOlderThan, so only readings newer than the held one are
            // applied; the results are ORed, so a single accepted reading makes the method return
            // true.
            for (AppProtocol.PbDimmer.PbDimmerData data : EndsOnlyIteration.ofList(pbMessage.getDimmerDataList())) {
                if (mLatestState.isOlderThan(data.getTime())) {
                    updated |= mLatestState.update(new TimedInt(data.getTime(), data.getState()));
                }
            }
        }
        return updated;
    }

    @Override
    public boolean addUpdate(AppProtocol.PbPeripheral.Builder peripheralQuery) {
        boolean needToUpdate = false;
        if (mLatestState.needsRequest()) {
            needToUpdate = true;
            // The value is marked as requested and an empty default PbDimmer is put on the query;
            // that empty message is the state request.
            mLatestState.setRequested();
            peripheralQuery.setDimmer(AppProtocol.PbDimmer.getDefaultInstance());
        }

        return needToUpdate;
    }

    @Override
    public String toString() {
        return "Dimmer:" + getState();
    }

    @Override
    public void requestState(int state) {
        // Builds the peripheral's message with one dimmer data entry carrying only the wanted
        // level and sends it as a set query; getState changes only once updateFrom accepts a newer
        // reading.
        AppProtocol.PbPeripheral pbPeripheral = getPeripheral().asPbPeripheral()
                .setDimmer(
                        AppProtocol.PbDimmer.newBuilder()
                                .addDimmerData(AppProtocol.PbDimmer.PbDimmerData.newBuilder()
                                        .setState(state)))
                .build();
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral));
    }

    @Override
    public TimedInt getState() {
        return mLatestState.getValue();
    }
}
