/*
 * Exception for bad data from a gateway. Its error type is always GATEWAY_PROTOCOL_BAD_DATA, and
 * it keeps the offending message, with optional extra text, for later inspection.
 */
package com.raltatro.athome.center.protocol;

import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class GatewayProtocolException extends RaltatroErrorTypeException {
    private static final long serialVersionUID = 8133656731156410561L;
    private final AppProtocol.PbMessage mFinalMessage;

    public GatewayProtocolException(AppProtocol.PbMessage badMessage) {
        super(ErrorType.GATEWAY_PROTOCOL_BAD_DATA);
        mFinalMessage = badMessage;
    }
    
    public GatewayProtocolException(final String addition, final AppProtocol.PbMessage badMessage) {
        super(addition, ErrorType.GATEWAY_PROTOCOL_BAD_DATA);
        mFinalMessage = badMessage;
    }
    
    /**
     * Returns whatever message was given to the constructor, which may be null.
     */
    public AppProtocol.PbMessage getFinalMessage(){
    	return mFinalMessage;
    }

}
