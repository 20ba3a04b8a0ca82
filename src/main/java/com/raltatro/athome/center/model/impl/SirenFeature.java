/*
 * Peripheral feature for a siren. It holds the latest on/off state with its time, fills it from
 * incoming PbSiren messages, requests it through addUpdate, and clears it when the connection
 * drops. requestState only sends a set query; the stored state changes once the peripheral reports
 * back through updateFrom. It provides actions through an ActionProviderSiren built on this
 * feature, and it provides no triggers.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IActionProviderSiren;
import com.raltatro.athome.center.model.ISirenFeature;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.protobuf.AbstractMessage;

class SirenFeature extends BaseFeature implements ISirenFeature {

    private final RemoteTimedValue<TimedBool> mLatestState = new RemoteTimedValue<TimedBool>(true, null); // on/off
    private final ActionProviderSiren mActionProvider = new ActionProviderSiren(this);

    public SirenFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.SIREN);
    }

    @Override
    public void onConnectionOnline() {
        // nothing to do
    }

    @Override
    public void onConnectionOffline() {
        // Resetting keeps a state from before the disconnect from being reported as current.
        mLatestState.reset();
    }

    @Override
    public boolean providesTriggers() {
        return false; // meta information: this peripheral provides no triggers
    }

    @Override
    public boolean providesActions() {
        return true; // meta information: this peripheral has actions
    }

    @Override
    public IActionProviderSiren getActionProvider() {
        return mActionProvider;
    }

    /*
     * (non-Javadoc)
     * @see com.raltatro.athome.center.model.impl.BaseFeature#updateFrom(com.google.protobuf.AbstractMessage)
     */
    @Override
    public boolean updateFrom(AbstractMessage pbMsg) {
        boolean statusChanged = false;
        if(pbMsg instanceof AppProtocol.PbSiren){
            final AppProtocol.PbSiren pbMessage = (AppProtocol.PbSiren) pbMsg;
            for (final AppProtocol.PbSiren.PbSirenData pbData : EndsOnlyIteration.ofList(pbMessage.getSirenDataList())) {
                // Only data newer than the stored state is applied. For example, an entry at time
                // 100 arriving while the stored time is 100 changes nothing.
                if(mLatestState.isOlderThan(pbData.getTime())){
                    // The result of update is or-ed in, so the method returns true if any applied
                    // entry changed the state.
                    statusChanged |= mLatestState.update(new TimedBool(pbData.getTime(), pbData.getState()));
                }
            }
        }
        // returned true only if changed
        return statusChanged;
    }

    @Override
    public boolean addUpdate(AppProtocol.PbPeripheral.Builder peripheralQuery) {
        boolean addedField = false;
        // setRequested marks the state as requested before the field is added. An empty default
        // PbSiren on the query asks for the current state.
        if(mLatestState.needsRequest()) {
            mLatestState.setRequested();
            peripheralQuery.setSiren(AppProtocol.PbSiren.getDefaultInstance());
            addedField = true;
        }
        return addedField;
    }

    @Override
    public String toString() {
        return "Siren:" + getState();
    }

    @Override
    public void requestState(boolean newState) {
        // The data carries only the wanted state and no time.
        final AppProtocol.PbSiren.PbSirenData pbSirenData = AppProtocol.PbSiren.PbSirenData.newBuilder().setState(newState).build();
        final AppProtocol.PbSiren pbSiren = AppProtocol.PbSiren.newBuilder().addSirenData(pbSirenData).build();
        final AppProtocol.PbPeripheral pbPeriph = getPeripheral().asPbPeripheral().setSiren(pbSiren).build();
        // The set query goes out through PeripheralManager, and this feature's stored state is
        // left untouched here.
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeriph));
    }

    @Override
    public TimedBool getState(){
        return mLatestState.getValue();
    }
}
