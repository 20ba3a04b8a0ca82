/*
 * Describes how the home's port forwarding was obtained (static or through UPnP) or why it failed,
 * and converts to and from protobuf PbPortForwarding by name.
 */
package com.raltatro.athome.lib.protocol;

public enum PortForwarding {
    PORT_FORWARDING_UNKOWN,
    PORT_FORWARDING_STATIC,
    PORT_FORWARDING_UPNP_OK,
    PORT_FORWARDING_UPNP_NO_SERVER,
    PORT_FORWARDING_UPNP_OPEN_FAILED,
    PORT_FORWARDING_UPNP_NOT_READY,
    PORT_FORWARDING_UPNP_PORT_IN_USE,
    ;

    /**
     * All seven constants have explicit cases. The default is reached only by a constant added
     * here without a case, which would then be sent as PORT_FORWARDING_UNKOWN.
     */
    public AppProtocol.PbPortForwarding convertToProtobuf() {
        AppProtocol.PbPortForwarding result;
        switch(this) {
            case PORT_FORWARDING_UNKOWN: result = AppProtocol.PbPortForwarding.PORT_FORWARDING_UNKOWN;
                break;
            case PORT_FORWARDING_STATIC: result = AppProtocol.PbPortForwarding.PORT_FORWARDING_STATIC;
                break;
            case PORT_FORWARDING_UPNP_OK: result = AppProtocol.PbPortForwarding.PORT_FORWARDING_UPNP_OK;
                break;
            case PORT_FORWARDING_UPNP_NO_SERVER: result = AppProtocol.PbPortForwarding.PORT_FORWARDING_UPNP_NO_SERVER;
                break;
            case PORT_FORWARDING_UPNP_OPEN_FAILED: result = AppProtocol.PbPortForwarding.PORT_FORWARDING_UPNP_OPEN_FAILED;
                break;
            case PORT_FORWARDING_UPNP_NOT_READY: result = AppProtocol.PbPortForwarding.PORT_FORWARDING_UPNP_NOT_READY;
                break;
            case PORT_FORWARDING_UPNP_PORT_IN_USE: result = AppProtocol.PbPortForwarding.PORT_FORWARDING_UPNP_PORT_IN_USE;
                break;
            default: result = AppProtocol.PbPortForwarding.PORT_FORWARDING_UNKOWN;
                break;
        }
        return result;
    }

    /**
     * Same-named values map directly. Any protobuf value without a case here becomes
     * PORT_FORWARDING_UNKOWN, and a null argument throws NullPointerException from the switch.
     */
    public static PortForwarding convertFromProtobuf(AppProtocol.PbPortForwarding pbs) {
        PortForwarding result;
        switch(pbs) {
            case PORT_FORWARDING_UNKOWN: result = PORT_FORWARDING_UNKOWN;
                break;
            case PORT_FORWARDING_STATIC: result = PORT_FORWARDING_STATIC;
                break;
            case PORT_FORWARDING_UPNP_OK: result = PORT_FORWARDING_UPNP_OK;
                break;
            case PORT_FORWARDING_UPNP_NO_SERVER: result = PORT_FORWARDING_UPNP_NO_SERVER;
                break;
            case PORT_FORWARDING_UPNP_OPEN_FAILED: result = PORT_FORWARDING_UPNP_OPEN_FAILED;
                break;
            case PORT_FORWARDING_UPNP_NOT_READY: result = PORT_FORWARDING_UPNP_NOT_READY;
                break;
            case PORT_FORWARDING_UPNP_PORT_IN_USE: result = PORT_FORWARDING_UPNP_PORT_IN_USE;
                break;
            default: result = PORT_FORWARDING_UNKOWN;
        }
        return result;
    }

}
