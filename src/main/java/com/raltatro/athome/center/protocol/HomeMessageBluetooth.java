package com.raltatro.athome.center.protocol;

import com.raltatro.athome.center.model.impl.RemoteBool;
import com.raltatro.athome.center.model.impl.RemoteInt;
import com.raltatro.athome.center.model.impl.RemoteValue;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage.PbHomeMessageData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessageType;
import com.raltatro.athome.lib.protocol.HomeMessageType;
import com.raltatro.athome.lib.protocol.HomeRequestStatus;

/**
 * Model for Bluetooth to a remote Home.
 */
public class HomeMessageBluetooth extends HomeMessage {

    /**
     * The default message for Bluetooth reboot request to the Home.
     */
    private static final PbHomeMessage DFLT_HOME_MSG_REBOOT_BLUETOOTH = PbHomeMessage.newBuilder()
            .setType(PbHomeMessageType.HOME_MSG_REBOOT_BLUETOOTH)
            .build();

    /**
     * Bluetooth state is the only field that triggers a request in addUpdate.
     */
    private RemoteInt mBluetoothState = new RemoteInt(true);
    /**
     * REQ_HOME_UNKNOWN is the placeholder until the Home reports a status.
     */
    private RemoteValue<HomeRequestStatus> mHomeRequestStatus = new RemoteValue<HomeRequestStatus>(
            true, HomeRequestStatus.REQ_HOME_UNKNOWN);
    /**
     * Restarting is learned only from bool entries in responses.
     */
    private RemoteBool mRestarting = new RemoteBool(false);

    public HomeMessageBluetooth() {
        super(HomeMessageType.HOME_MSG_REBOOT_BLUETOOTH);
    }

    /**
     * Sets local values only. Nothing is sent to the Home.
     */
    public HomeMessageBluetooth(int state, HomeRequestStatus dm) {
        super(HomeMessageType.HOME_MSG_REBOOT_BLUETOOTH);

        setBluetoothState(state);
        mHomeRequestStatus.update(dm);
    }

    public boolean hasBluetoothState() {
        return mBluetoothState.isInitialized();
    }

    public void setBluetoothState(int state) {
        mBluetoothState.update(state);
    }

    public int getBluetoothState() {
        return mBluetoothState.getValue();
    }

    public boolean isRestarting() {
        return mRestarting.getValue();
    }

    public boolean hasStatus() {
        return mHomeRequestStatus.isInitialized();
    }

    public void resetStatus() {
        mHomeRequestStatus.reset();
    }

    public HomeRequestStatus getStatus() {
        return mHomeRequestStatus.getValue();
    }

    /**
     * Returns one shared prebuilt message. Protobuf messages are immutable, so it can be reused
     * for every request.
     */
    public PbHomeMessage getRequestToggleBluetooth() {
        return DFLT_HOME_MSG_REBOOT_BLUETOOTH;
    }

    /**
     * Called by HomeState when the Home is disconnected.
     * Reset all data, so when it reconnects, all data is fresh from the Home.
     */
    @Override
    public void onHomeDisconnected() {
        // All three values are cleared so stale Bluetooth data is not shown after a reconnect.
        mBluetoothState.reset();
        mHomeRequestStatus.reset();
        mRestarting.reset();
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("{HomeMessageBluetooth ");
        res.append("state : ").append(getBluetoothState()).append(", ");
        res.append("Restarting : ").append(isRestarting()).append(", ");
        res.append("status : ").append(getStatus()).append(", ");
        res.append(super.toString());
        res.append("}");
        return res.toString();
    }

    /**
     * Update the contents of this message using the values from a given protobuf HomeMessage.
     * @param pbHomeMessage the protobuf HomeMessage from which to update.
     * @return true if some data was updated, false otherwise.
     */
    @Override
    public boolean updateFrom(PbHomeMessage pbHomeMessage) {
        boolean updated = false;

        if (pbHomeMessage.hasType() && (pbHomeMessage.getType() == PbHomeMessageType.HOME_MSG_REBOOT_BLUETOOTH)) {
            // this is a HomeMessageBluetooth with data
            if (pbHomeMessage.getMessageDataCount() > 0) {
                for (final PbHomeMessageData msgData : pbHomeMessage.getMessageDataList()) {
                    // One entry may carry both an int (state) and a bool (restarting). Each is
                    // checked on its own.
                    if (msgData.hasIntValue()) {
                        updated |= mBluetoothState.update(msgData.getIntValue());
                    }
                    if (msgData.hasBoolValue()) {
                        updated |= mRestarting.update(msgData.getBoolValue());
                    }
                }
            }

            // this is a HomeMessageBluetooth with status
            if (pbHomeMessage.hasStatus()) {
                // A status that does not map falls back to REQ_HOME_UNKNOWN.
                updated |= mHomeRequestStatus.update(HomeRequestStatus
                        .fromPbHomeMessageType(pbHomeMessage.getStatus(),
                                HomeRequestStatus.REQ_HOME_UNKNOWN));
            }
        }

        return updated;
    }

    /**
     * Add update request msg for homeserver bluetooth
     *
     * @param homeMessageQuery HomeMessage to add message to
     * @return true if request sent
     */
    @Override
    public boolean addUpdate(PbHomeMessage.Builder homeMessageQuery) {
        boolean updated = false;

        // Only the state value drives a query. Restarting and status arrive only in responses.
        if (mBluetoothState.needsRequest()) {
            super.addTo(homeMessageQuery);
            // no data needed
            mBluetoothState.setRequested();
            updated = true;
        }

        return updated;
    }

}
