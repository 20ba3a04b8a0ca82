package com.raltatro.athome.center.model;

import com.raltatro.athome.lib.protocol.AppProtocol;

/**
 * One answer can reach several callbacks in turn, so returning false lets later callbacks see it.
 */
public interface QueryCallback {

	/**
	 * Is called when a query was answered.
	 * @param request
	 * @param answer
	 * @param msg
	 * @return true if no further callbacks should be called.
	 */
	public boolean onQueryResult(AppProtocol.PbQuery request, AppProtocol.PbQuery answer, AppProtocol.PbMessage msg);
}
