/*
 * Narrows the trigger provider to create manual triggers, with no feature accessor.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderManual extends ITriggerProvider {

	public ITriggerManual newTrigger();
	public ITriggerProviderManual getProvider();
	public ITriggerManual getConfigurable();
	
}
