/*
 * Checks protobuf messages against the enum ranges allowed by protocol 3.0 and drops any whole
 * message that falls outside them. filter walks the query's peripherals, radio configurations and
 * home messages, then the status. Any absent or out-of-range value makes it log the message
 * through drop and return null, which the MessageFilter contract treats as dropping the message.
 * Otherwise the same instance is returned unchanged.
 */
package com.raltatro.athome.lib.protocol;

import android.util.Log;

/**
 * Filter for proto 3.1 to proto 3.0
 */
public class Proto30CompatFilter implements MessageFilter {

    /**
     * The filter holds no state, so this one shared instance can serve every caller.
     */
    public static final Proto30CompatFilter INSTANCE = new Proto30CompatFilter();

    private static final String TAG = "Proto30Compat";

    /**
     * Always returns null, so callers can write return drop(...). The log line includes the full
     * message text.
     */
    private static AppProtocol.PbMessage drop(AppProtocol.PbMessage in, String reason) {
        Log.w(TAG,"Message Dropped "+reason+"\n"+in);
        return null;
    }

    @Override
    public AppProtocol.PbMessage filter(AppProtocol.PbMessage in) {
        // v3.1 => v3.0 compatibility
        if(in.hasQuery()) {
            // peripheral list
            AppProtocol.PbQuery query = in.getQuery();
            if(query.getPeripheralCount() > 0) {
                // Calling getFoscam() on a peripheral without that field gives the protobuf
                // default instance, whose request count is 0, so peripherals without a camera skip
                // the video check.
                for(AppProtocol.PbPeripheral pp : query.getPeripheralList()) {
                    // video config
                    if(pp.getFoscam().getFoscamRequestCount() > 0) {
                        for(AppProtocol.PbFoscam.PbFoscamRequest fr : pp.getFoscam().getFoscamRequestList()) {
                            if(fr.getSettings().getVideoParamCount() > 0) {
                                for(AppProtocol.PbVideoStreamParam vp : fr.getSettings().getVideoParamList()) {
                                    // A missing resolution also counts as a failure. Resolution 1
                                    // passes, while 2 drops the whole message, not just this
                                    // parameter.
                                    if(!vp.hasResolution() || vp.getResolution().getNumber() > 1) {
                                        return drop(in,"required: videoParam.resulution values 0..1");
                                    }
                                }
                            }
                        }
                    }
                    // data collection
                    if(pp.hasDataCollection()) {
                        AppProtocol.PbDataCollection pdc = pp.getDataCollection();
                        // For example, feature number 21 passes and 22 drops the message.
                        if(!pdc.hasFeature() || pdc.getFeature().getNumber() > 21 ) {
                            return drop(in,"required: dataCollection.feature values 0..21");
                        }
                    }
                    // peripheral history
                    if(pp.getHistoryCount() > 0) {
                        for(AppProtocol.PbPeripheral.PbPeripheralHistory ph : pp.getHistoryList()) {
                            if(!ph.hasStatus() || ph.getStatus().getNumber() > 7) {
                                return drop(in,"required: history.status values 0..7");
                            }
                        }
                    }
                }
            }
            // RF433
            if(query.hasRf433Config()) {
                AppProtocol.PbRf433Config c = query.getRf433Config();
                if(!c.hasType() ||  c.getType().getNumber() > 1) {
                    return drop(in,"required: rf433config.type values 0..1");
                }
            }
            // RFY
            if(query.hasRfyConfig()) {
                AppProtocol.PbRfyConfig c = query.getRfyConfig();
                if(!c.hasType() ||  c.getType().getNumber() > 1) {
                    return drop(in,"required: rfyConfig.type values 0..1");
                }
            }
            // RF433 emitter
            if(query.hasRf433EmitterConfig()) {
                AppProtocol.PbRf433EmitterConfig c = query.getRf433EmitterConfig();
                // Only brand number 0 is accepted; any other brand drops the message.
                if(!c.hasBrand() || c.getBrand().getNumber() > 0) {
                    return drop(in,"required: rf433EmitterConfig.brand values 0");
                }
                if(!c.hasType() || c.getType().getNumber() > 2) {
                    return drop(in,"required: rf433EmitterConfig.type values 0..2");
                }
            }
            // home message
            if(query.getHomeMessageCount() > 0) {
                for(AppProtocol.PbHomeMessage pm : query.getHomeMessageList()) {
                    if(!pm.hasType() || pm.getType().getNumber() > 4) {
                        return drop(in,"required: homeMessage.type values 0..4");
                    }
                }
            }
        }
        // The status is checked after all the query checks and is reached only when none of them
        // has already returned. A failure here sets in to null, so the final return yields the
        // dropped result.
        if(in.hasStatus()) {
            AppProtocol.PbStatus st = in.getStatus();
            if(!st.hasErrorCode() || st.getErrorCode().getNumber() > 4) {
                in = drop(in,"required: status.errorCode values 0..4");
            }
        }
        return in;
    }
}
