/*
 * Narrows the trigger provider to create interval triggers, with no feature accessor.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderInterval extends ITriggerProvider {

	public ITriggerInterval newTrigger();
	public ITriggerProviderInterval getProvider();
	public ITriggerInterval getConfigurable();
	
}
