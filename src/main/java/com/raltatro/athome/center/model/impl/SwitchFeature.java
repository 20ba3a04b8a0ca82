/*
 * Peripheral feature for a switch. It keeps the latest on/off state with its time, plus the last
 * temperature alert state, both filled from PbSwitch messages in updateFrom. addUpdate requests
 * the state when one is needed, requestState sends a set query with the wanted state, and going
 * offline clears both values. The alert is read only from entries that also carry a newer state,
 * so it changes only together with the state.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IActionProviderSwitch;
import com.raltatro.athome.center.model.ISwitchFeature;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.protobuf.AbstractMessage;

class SwitchFeature extends BaseFeature implements ISwitchFeature {

    private final RemoteTimedValue<TimedBool> mLatestState = new RemoteTimedValue<TimedBool>(true, null); // on/off
    /**
     * Starts as unknown and goes back to unknown in onConnectionOffline.
     */
    private SwitchTempAlertState mLatestSwitchTempAlertState = SwitchTempAlertState.SWITCH_TEMP_UNKWOWN;
    private final ActionProviderSwitch mActionProvider = new ActionProviderSwitch(this);

    public SwitchFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.SWITCH);
    }

    @Override
    public void onConnectionOnline() {
        // nothing to do
    }

    @Override
    public void onConnectionOffline() {
        mLatestState.reset();
        // The alert is cleared together with the state, so neither outlives the connection.
        mLatestSwitchTempAlertState = SwitchTempAlertState.SWITCH_TEMP_UNKWOWN;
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
    public IActionProviderSwitch getActionProvider() {
        return mActionProvider;
    }

    /*
     * (non-Javadoc)
     * @see com.raltatro.athome.center.model.impl.BaseFeature#updateFrom(com.google.protobuf.AbstractMessage)
     */
    @Override
    public boolean updateFrom(AbstractMessage pbMsg) {
        boolean statusChanged = false;
        if(pbMsg instanceof AppProtocol.PbSwitch){
            final AppProtocol.PbSwitch pbMessage = (AppProtocol.PbSwitch) pbMsg;
            for (final AppProtocol.PbSwitch.PbSwitchData pbData : EndsOnlyIteration.ofList(pbMessage.getSwitchDataList())) {
                // An entry whose time is not newer than the stored state is skipped, including any
                // alert it carries.
                if(mLatestState.isOlderThan(pbData.getTime())){
                    statusChanged |= mLatestState.update(new TimedBool(pbData.getTime(), pbData.getState()));
                    /*
                     * Since we know we are online and we get a more up to day state
                     * of switch (last event) we can get and set temperature alert status (it's extra data)
                     */
                    if(pbData.hasAlert()){
                        // The alert counts as a change only if it differs from the stored one. For
                        // example, two newer entries with the same alert each update the state,
                        // but only the first can add an alert change.
                        final SwitchTempAlertState alertState = SwitchTempAlertState.MAPPING.getByValue(pbData.getAlert());
                        statusChanged |= (alertState != mLatestSwitchTempAlertState);
                        mLatestSwitchTempAlertState = alertState;
                    }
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
        // PbSwitch on the query asks for the current state.
        if(mLatestState.needsRequest()) {
            mLatestState.setRequested();
            peripheralQuery.setSwitch(AppProtocol.PbSwitch.getDefaultInstance());
            addedField = true;
        }
        return addedField;
    }

    @Override
    public String toString() {
        return "Switch:" + getState();
    }

    @Override
    public void requestState(boolean newState) {
        // Only the wanted state is sent, with no time. The stored state changes later, when the
        // peripheral reports it back.
        final AppProtocol.PbSwitch.PbSwitchData pbSwitchData = AppProtocol.PbSwitch.PbSwitchData.newBuilder().setState(newState).build();
        final AppProtocol.PbSwitch pbSwitch = AppProtocol.PbSwitch.newBuilder().addSwitchData(pbSwitchData).build();
        final AppProtocol.PbPeripheral pbPeriph = getPeripheral().asPbPeripheral().setSwitch(pbSwitch).build();
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeriph));
    }

    @Override
    public TimedBool getState(){
        return mLatestState.getValue();
    }

    @Override
    public SwitchTempAlertState getTempAlert() {
        return mLatestSwitchTempAlertState;
    }

}
