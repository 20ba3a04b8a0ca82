package com.raltatro.athome.center.protocol;

import com.raltatro.athome.lib.protocol.AppProtocol;

/**
 * Handler interface for protocol messages.
 */
public interface MessageHandler {
    /**
     * Handle a query message.
     *
     * @param con protocol connection
     * @param queryId unique query id usable to refer to this query
     * @param message message received
     * @return true if message was handled, false otherwise.
     */
    public boolean handleQuery(HomeConnection con, int queryId, AppProtocol.PbMessage message);
}
