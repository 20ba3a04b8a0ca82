/*
 * Translates the app-side feature enum to and from the generated protobuf PbFeatureActivation
 * values, matching constants by name. FA_UNKNOWN has no explicit case in either direction:
 * outgoing it falls to the default and becomes FA_UNKNWON, and incoming that value leaves the
 * caller's fallback in place.
 */
package com.raltatro.athome.lib.protocol;

/** Possible state of a feature */
public enum FeatureActivation {
    FA_UNKNOWN,
    FA_BLE_FW_UPDATE,
    FA_RF433,
    FA_GENERATE_LOGS,
    FA_RF433_EMITTER,
    FA_PEOPLE_MANAGER,
    FA_ARUM,
    FA_LAPOSTE,
    ;

    /**
     * Each listed constant maps to its same-named protobuf value. Anything else reaches the
     * default branch, which today means only FA_UNKNOWN, so a newly added constant needs its own
     * case or it will be sent as unknown.
     */
    public AppProtocol.PbFeatureActivation toPbFeatureActivation() {
        AppProtocol.PbFeatureActivation result;
        switch(this) {
            case FA_BLE_FW_UPDATE:
                result = AppProtocol.PbFeatureActivation.FA_BLE_FW_UPDATE;
                break;
            case FA_RF433:
                result = AppProtocol.PbFeatureActivation.FA_RF433;
                break;
            case FA_GENERATE_LOGS:
                result = AppProtocol.PbFeatureActivation.FA_GENERATE_LOGS;
                break;
            case FA_RF433_EMITTER:
                result = AppProtocol.PbFeatureActivation.FA_RF433_EMITTER;
                break;
            case FA_PEOPLE_MANAGER:
                result = AppProtocol.PbFeatureActivation.FA_PEOPLE_MANAGER;
                break;
            case FA_ARUM:
                result = AppProtocol.PbFeatureActivation.FA_ARUM;
                break;
            case FA_LAPOSTE:
                result = AppProtocol.PbFeatureActivation.FA_LAPOSTE;
                break;
            default:
                result = AppProtocol.PbFeatureActivation.FA_UNKNWON;
                break;
        }
        return result;
    }

    /**
     * Starts from fallback and overwrites it only for the seven named features, so FA_UNKNWON or
     * any other protobuf value returns fallback. pbfa must not be null, since switching on a null
     * enum throws NullPointerException.
     */
    public static FeatureActivation fromPbFeatureActivation(AppProtocol.PbFeatureActivation pbfa, FeatureActivation fallback) {
        FeatureActivation result = fallback;
        switch(pbfa) {
            case FA_BLE_FW_UPDATE:
                result = FA_BLE_FW_UPDATE;
                break;
            case FA_RF433:
                result = FA_RF433;
                break;
            case FA_GENERATE_LOGS:
                result = FA_GENERATE_LOGS;
                break;
            case FA_RF433_EMITTER:
                result = FA_RF433_EMITTER;
                break;
            case FA_PEOPLE_MANAGER:
                result = FA_PEOPLE_MANAGER;
                break;
            case FA_ARUM:
                result = FA_ARUM;
                break;
            case FA_LAPOSTE:
                result = FA_LAPOSTE;
                break;
            default:
                break;
        }
        return result;
    }

}
