/*
 * Translates between this enum and the protocol buffer's PbRf433Type in both directions and
 * rebuilds a value from its ordinal, falling back to PLUG or a caller's default when nothing
 * matches.
 */
package com.raltatro.athome.lib.protocol;

import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Config;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Config.PbRf433Type;

public enum Rf433Type {
    PLUG,
    SHUTTER;

    public PbRf433Config.PbRf433Type toPbRf433Type() {
        PbRf433Type type;

        switch (this) {
        case PLUG:
            type = PbRf433Type.PLUG;
            break;
        case SHUTTER:
            type = PbRf433Type.SHUTTER;
            break;
        default:
            type = PbRf433Type.PLUG;
            break;
        }

        return type;
    }

    /**
     * Any other protobuf constant yields defaultValue; a null pbrf throws NullPointerException at
     * the switch.
     */
    public static Rf433Type fromPbRf433Type(PbRf433Type pbrf, Rf433Type defaultValue) {
        Rf433Type type = defaultValue;

        switch (pbrf) {
            case PLUG:
                type = PLUG;
                break;
            case SHUTTER:
                type = SHUTTER;
                break;
            default:
                break;
        }

        return type;
    }

    /**
     * Ordinal 1 gives SHUTTER; any int outside 0..1 yields PLUG instead of throwing.
     */
    public static Rf433Type convertfrom(int i){
        for(Rf433Type t: Rf433Type.values()) {
            if(t.ordinal()==i) {
                return t;
            }
        }
        return PLUG;
    }
}
