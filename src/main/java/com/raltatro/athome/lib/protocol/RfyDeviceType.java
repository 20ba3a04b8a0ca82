/*
 * Mirrors the protocol buffer's PbRfyDeviceType with two constants, converting in both directions
 * and from an ordinal, defaulting to RFY_PLUG or a caller's value on no match.
 */
package com.raltatro.athome.lib.protocol;

import com.raltatro.athome.lib.protocol.AppProtocol.PbRfyConfig.PbRfyDeviceType;

public enum RfyDeviceType {
    RFY_PLUG,
    RFY_SHUTTER;

    public PbRfyDeviceType toPbRfyDeviceType() {
        PbRfyDeviceType type;

        switch (this) {
            case RFY_PLUG:
                type = PbRfyDeviceType.RFY_PLUG;
                break;
            case RFY_SHUTTER:
                type = PbRfyDeviceType.RFY_SHUTTER;
                break;
            default:
                type = PbRfyDeviceType.RFY_PLUG;
                break;
        }

        return type;
    }

    /**
     * defaultValue is returned for protobuf constants other than the two handled; a null pbrf
     * throws NullPointerException.
     */
    public static RfyDeviceType fromPbRfyDeviceType(PbRfyDeviceType pbrf, RfyDeviceType defaultValue) {
        RfyDeviceType type = defaultValue;

        switch (pbrf) {
            case RFY_PLUG:
                type = RFY_PLUG;
                break;
            case RFY_SHUTTER:
                type = RFY_SHUTTER;
                break;
            default:
                break;
        }

        return type;
    }

    /**
     * Ordinal 0 gives RFY_PLUG, 1 gives RFY_SHUTTER, anything else RFY_PLUG.
     */
    public static RfyDeviceType convertfrom(int i){
        for(RfyDeviceType t: RfyDeviceType.values()) {
            if(t.ordinal()==i) {
                return t;
            }
        }
        return RFY_PLUG;
    }

}
