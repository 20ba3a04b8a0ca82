/*
 * Receives plain queries and file queries arriving on a home connection, with its connection id.
 */
package com.raltatro.athome.center.protocol;

import com.raltatro.athome.lib.protocol.AppProtocol;

public interface QueryHandler {
    boolean handleQuery(HomeConnection connection, int connectionId, AppProtocol.PbQuery pbQuery);
    boolean handleQuery(HomeConnection connection, int connectionId, AppProtocol.PbFileQuery pbFileQuery);
}
