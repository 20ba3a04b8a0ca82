/*
 * Local-host variant of the unreachable-gateway exception, reporting
 * GATEWAY_CONNECT_UNREACHABLE_LOCALHOST through the parent's protected constructor, so handlers of
 * the general type still catch it.
 */
package com.raltatro.athome.lib.connect;

import com.raltatro.athome.lib.error.ErrorType;

public class RaltatroLocalGatewayUnreachableException extends RaltatroGatewayUnreachableException {

    private static final long serialVersionUID = -1433336363937529663L;

    public RaltatroLocalGatewayUnreachableException(Throwable nested) {
        super(ErrorType.GATEWAY_CONNECT_UNREACHABLE_LOCALHOST, nested);
    }
}
