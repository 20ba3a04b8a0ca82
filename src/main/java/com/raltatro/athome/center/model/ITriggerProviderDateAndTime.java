/*
 * Narrows the trigger provider to create date and time triggers, with no feature accessor.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderDateAndTime extends ITriggerProvider {

	public ITriggerDateAndTime newTrigger();
	public ITriggerProviderDateAndTime getProvider();
	public ITriggerDateAndTime getConfigurable();
	
}
