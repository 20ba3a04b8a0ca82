package com.raltatro.athome.center.protocol;

import com.raltatro.athome.center.model.impl.RemoteBool;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage.PbHomeMessageData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessageType;
import com.raltatro.athome.lib.protocol.HomeMessageType;

/**
 * A single Home message (request or response) to the Home or from the Home.
 *
 */
public class HomeMessageBattery extends HomeMessage {
    /**
     * This is the value whose needsRequest state drives addUpdate.
     */
    private RemoteBool mBatteryLowEnabled = new RemoteBool(true);

    public HomeMessageBattery() {
        super(HomeMessageType.HOME_MSG_BATTERY_LOW_PREF);
    }

    /**
     * Sets the local value only. Nothing is sent to the Home.
     */
    public HomeMessageBattery(boolean enabled) {
        super(HomeMessageType.HOME_MSG_BATTERY_LOW_PREF);

        setBatteryLowEnabled(enabled);
    }

    public void setBatteryLowEnabled(boolean enabled) {
        mBatteryLowEnabled.update(enabled);
    }

    public boolean hasBatteryLowEnabled() {
        return mBatteryLowEnabled.isInitialized();
    }

    public boolean isBatteryLowEnabled() {
        return mBatteryLowEnabled.getValue();
    }

    /**
     * Builds a set command with a single bool entry. Local state is not changed until the Home
     * answers through updateFrom.
     */
    public PbHomeMessage getBatteryLowCmd(boolean enabled) {
        return PbHomeMessage.newBuilder().
                setType(PbHomeMessageType.HOME_MSG_BATTERY_LOW_PREF).
                addMessageData(PbHomeMessageData.newBuilder().
                        setBoolValue(enabled)).
                build();
    }

    /**
     * A typed message with no data queries the current value, like the one addUpdate writes.
     */
    public PbHomeMessage getBatteryLowReq() {
        return PbHomeMessage.newBuilder().
                setType(PbHomeMessageType.HOME_MSG_BATTERY_LOW_PREF).
                build();
    }

    /**
     * Called by HomeState when the Home is disconnected.
     * Reset all data, so when it reconnects, all data is fresh from the Home.
     */
    @Override
    public void onHomeDisconnected() {
        // After the reset, hasBatteryLowEnabled is false until the Home reports the value again.
        mBatteryLowEnabled.reset();
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("{HomeMessageBattery ");
        res.append("is battery low enabled ? : ").append(isBatteryLowEnabled()).append(", ");
        res.append(super.toString());
        res.append("}");
        return res.toString();
    }

    /**
     * Update the contents of this message using the values from a given protobuf HomeMessage.
     * @param pbHomeMessage the protobuf HomeMessage from which to update.
     * @return true if something was updated, false if unchanged.
     */
    @Override
    public boolean updateFrom(PbHomeMessage pbHomeMessage) {
        boolean updated = false;

        // Messages of any other type are ignored and return false.
        if (pbHomeMessage.hasType() && (pbHomeMessage.getType() == PbHomeMessageType.HOME_MSG_BATTERY_LOW_PREF)) {
            // this is a HomeMessageBattery with data
            if (pbHomeMessage.getMessageDataCount() > 0) {
                // Every bool entry is applied in order, so the last one wins. The result is true
                // if any of them changed the value.
                for (final PbHomeMessageData msgData : pbHomeMessage.getMessageDataList()) {
                    if (msgData.hasBoolValue()) {
                        updated |= mBatteryLowEnabled.update(msgData.getBoolValue());
                    }
                }
            }
        }

        return updated;
    }

    /**
     * Add an update request (request the current value) for the contents of this HomeMessage.
     * @param homeMessageQuery a Builder for a HomeMessage.
     * @return true if the builder was modified, false otherwise.
     */
    @Override
    public boolean addUpdate(PbHomeMessage.Builder homeMessageQuery) {
        boolean updated = false;

        // Marked as requested once added, so repeated addUpdate calls do not queue the same query
        // again.
        if (mBatteryLowEnabled.needsRequest()) {
            super.addTo(homeMessageQuery);
            // no data needed
            mBatteryLowEnabled.setRequested();
            updated = true;
        }

        return updated;
    }


}
