/*
 * Mirrors the protobuf PbHomeMessageType so that home messages can be handled through an app-side
 * enum and converted back when sent. Both directions match constants by name. The unknown value is
 * produced by the outgoing default and is never matched on the way in, where the caller-supplied
 * fallback is kept instead.
 */
package com.raltatro.athome.lib.protocol;

public enum HomeMessageType {
    HOME_MSG_UNKNOWN,
    HOME_MSG_BATTERY_LOW,
    HOME_MSG_POWER,
    HOME_MSG_REBOOT_BLUETOOTH,
    HOME_MSG_GENERATE_LOGS,
    HOME_MSG_FW_UPDATE,
    HOME_MSG_BATTERY_LOW_PREF,
    HOME_MSG_POWER_PREF,
    HOME_MSG_LAPOSTE_TOKEN,
    ;

    /**
     * Eight named cases cover every constant except HOME_MSG_UNKNOWN, which reaches the default
     * and is sent as the protobuf HOME_MSG_UNKNOWN. A constant added to this enum without a case
     * would also become unknown on the wire.
     */
    public AppProtocol.PbHomeMessageType toPbHomeMessageType() {
        AppProtocol.PbHomeMessageType result;
        switch(this) {
            case HOME_MSG_BATTERY_LOW:
                result = AppProtocol.PbHomeMessageType.HOME_MSG_BATTERY_LOW;
                break;
            case HOME_MSG_POWER:
                result = AppProtocol.PbHomeMessageType.HOME_MSG_POWER;
                break;
            case HOME_MSG_REBOOT_BLUETOOTH:
                result = AppProtocol.PbHomeMessageType.HOME_MSG_REBOOT_BLUETOOTH;
                break;
            case HOME_MSG_GENERATE_LOGS:
                result = AppProtocol.PbHomeMessageType.HOME_MSG_GENERATE_LOGS;
                break;
            case HOME_MSG_FW_UPDATE:
                result = AppProtocol.PbHomeMessageType.HOME_MSG_FW_UPDATE;
                break;
            case HOME_MSG_BATTERY_LOW_PREF:
                result = AppProtocol.PbHomeMessageType.HOME_MSG_BATTERY_LOW_PREF;
                break;
            case HOME_MSG_POWER_PREF:
                result = AppProtocol.PbHomeMessageType.HOME_MSG_POWER_PREF;
                break;
            case HOME_MSG_LAPOSTE_TOKEN:
                result = AppProtocol.PbHomeMessageType.HOME_MSG_LAPOSTE_TOKEN;
                break;
            default:
                result = AppProtocol.PbHomeMessageType.HOME_MSG_UNKNOWN;
                break;
        }
        return result;
    }

    /**
     * The result is preset to fallback and replaced only when pbtmt matches one of the eight named
     * cases. For example, a protobuf HOME_MSG_UNKNOWN with fallback HOME_MSG_POWER returns
     * HOME_MSG_POWER. A null argument throws NullPointerException from the switch.
     */
    public static HomeMessageType fromPbHomeMessageType(AppProtocol.PbHomeMessageType pbtmt, HomeMessageType fallback) {
        HomeMessageType result = fallback;
        switch(pbtmt) {
            case HOME_MSG_BATTERY_LOW:
                result = HOME_MSG_BATTERY_LOW;
                break;
            case HOME_MSG_POWER:
                result = HOME_MSG_POWER;
                break;
            case HOME_MSG_REBOOT_BLUETOOTH:
                result = HOME_MSG_REBOOT_BLUETOOTH;
                break;
            case HOME_MSG_GENERATE_LOGS:
                result = HOME_MSG_GENERATE_LOGS;
                break;
            case HOME_MSG_FW_UPDATE:
                result = HOME_MSG_FW_UPDATE;
                break;
            case HOME_MSG_BATTERY_LOW_PREF:
                result = HOME_MSG_BATTERY_LOW_PREF;
                break;
            case HOME_MSG_POWER_PREF:
                result = HOME_MSG_POWER_PREF;
                break;
            case HOME_MSG_LAPOSTE_TOKEN:
                result = HOME_MSG_LAPOSTE_TOKEN;
                break;
            default:
                break;
        }
        return result;
    }

}
