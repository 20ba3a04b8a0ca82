/*
 * Narrows the trigger provider to create peripheral status triggers, with no feature accessor.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderPeripheralStatus extends ITriggerProvider {

	public ITriggerPeripheralStatus newTrigger();
	public ITriggerProviderPeripheralStatus getProvider();
	public ITriggerPeripheralStatus getConfigurable();
	
}
