/*
 * Mirrors the Home's power-detection preference, builds protocol messages that set or query it,
 * and merges incoming HOME_MSG_POWER_PREF messages into the local value. When the Home
 * disconnects, the value is reset. After that, addUpdate adds this message to an outgoing query
 * whenever the value reports that it needs a request, and marks it as requested.
 */
package com.raltatro.athome.center.protocol;

import com.raltatro.athome.center.model.impl.RemoteBool;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.HomeMessageType;

import java.util.List;

public class HomeMessagePower extends HomeMessage {
    /** Enable power detection. */
    private RemoteBool mPowerDetectionEnabled = new RemoteBool(false);

    public HomeMessagePower() {
        super(HomeMessageType.HOME_MSG_POWER_PREF);
    }

    public HomeMessagePower(boolean _detectionEnabled) {
        super(HomeMessageType.HOME_MSG_POWER_PREF);
        setPowerDetectionEnabled(_detectionEnabled);
    }

    public void setPowerDetectionEnabled(boolean detectionEnabled) {
        mPowerDetectionEnabled.update(detectionEnabled);
    }

    /**
     * Reports whether a value is present, not what that value is.
     */
    public boolean hasPowerDetectionEnabled() {
        return mPowerDetectionEnabled.isInitialized();
    }

    public boolean isPowerDetectionEnabled() {
        return mPowerDetectionEnabled.getValue();
    }

    public AppProtocol.PbHomeMessage getPowerDetectionCmd(boolean enable) {
        // Carries the requested value in a single data entry and leaves the local value unchanged.
        return AppProtocol.PbHomeMessage.newBuilder().setType(AppProtocol.PbHomeMessageType.HOME_MSG_POWER_PREF).addMessageData(
                AppProtocol.PbHomeMessage.PbHomeMessageData.newBuilder().setBoolValue(enable)).build();
    }

    public AppProtocol.PbHomeMessage getPowerDetectionReq() {
        // A request carries only the type and no data.
        return AppProtocol.PbHomeMessage.newBuilder().setType(AppProtocol.PbHomeMessageType.HOME_MSG_POWER_PREF).build();
    }

    @Override
    public void onHomeDisconnected() {
        mPowerDetectionEnabled.reset();
    }

    @Override
    public String toString() {
        return "{HomeMessagePower is power detection enabled ? : "+ isPowerDetectionEnabled()+", "+super.toString()+"}";
    }

    @Override
    public boolean updateFrom(AppProtocol.PbHomeMessage homeMessage) {
        // Messages of any other type are ignored and return false.
        if(homeMessage.hasType() &&homeMessage.getType()==AppProtocol.PbHomeMessageType.HOME_MSG_POWER_PREF) {
            boolean isUpdated = false;
            // keep current settings if nothing is specified
            if (homeMessage.getMessageDataCount() > 0) {
                // no need to check the type again since that is already filtered
                List<AppProtocol.PbHomeMessage.PbHomeMessageData> pbDataList = homeMessage.getMessageDataList();
                // Each entry that has a bool is applied in order, so the last one wins. The result
                // is true if any update reported a change, and entries without a bool are skipped.
                for(AppProtocol.PbHomeMessage.PbHomeMessageData msgData : pbDataList) {
                    if(msgData.hasBoolValue())
                        isUpdated |= mPowerDetectionEnabled.update(msgData.getBoolValue());
                }
            }
            return isUpdated;
        }
        return false;
    }

    @Override
    public boolean addUpdate(AppProtocol.PbHomeMessage.Builder homeMessageQuery) {
        if(mPowerDetectionEnabled.needsRequest()) {
            addTo(homeMessageQuery);
            // Records the request right after adding it, so needsRequest can reflect that it has
            // already been sent.
            mPowerDetectionEnabled.setRequested();
            return true;
        }
        return false;
    }


}
