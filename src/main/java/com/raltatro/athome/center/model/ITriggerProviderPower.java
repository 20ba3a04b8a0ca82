/*
 * Narrows the trigger provider to create power triggers and expose the power feature.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderPower extends ITriggerProvider {

	public ITriggerPower newTrigger();
	public ITriggerProviderPower getProvider();
	public ITriggerPower getConfigurable();
	public IPowerFeature getFeature();
	
}
