/*
 * Declares a trigger configured with a peripheral uid, a peripheral type string and a protocol
 * peripheral status. Only the uid and the status have getters.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.lib.protocol.AppProtocol;

public interface ITriggerPeripheralStatus extends ITrigger {

	public ITriggerPeripheralStatus getConfigurable();
	public ITriggerProviderPeripheralStatus getProvider();

	public ITriggerProviderPeripheralStatus getTriggerProvider();
	public AppProtocol.PbPeripheral.PbPeripheralStatus getSourceStatus();
	public String getPeripheralUid();
	
	public void configure(String newPerUid, String newPerType, AppProtocol.PbPeripheral.PbPeripheralStatus newSourceStatus);

}
