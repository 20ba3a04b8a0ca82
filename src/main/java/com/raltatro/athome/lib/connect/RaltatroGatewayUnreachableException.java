/*
 * Exception for a gateway that cannot be reached, tagged GATEWAY_CONNECT_UNREACHABLE and carrying
 * the underlying cause.
 */
package com.raltatro.athome.lib.connect;

import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;

public class RaltatroGatewayUnreachableException extends RaltatroErrorTypeException {

    private static final long serialVersionUID = 6693846851920462847L;

    public RaltatroGatewayUnreachableException(Throwable nested) {
        super(ErrorType.GATEWAY_CONNECT_UNREACHABLE, nested);
    }

    /**
     * Lets subclasses keep this catchable type while reporting a more specific error type.
     */
    protected RaltatroGatewayUnreachableException(ErrorType errType, Throwable nested) {
        super(errType, nested);
    }
}
