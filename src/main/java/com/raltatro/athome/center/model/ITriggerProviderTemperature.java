/*
 * Narrows the trigger provider to create temperature triggers and expose the temperature feature
 * they watch.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderTemperature extends ITriggerProvider {

	public ITriggerTemperature newTrigger();
	public ITriggerProviderTemperature getProvider();
	public ITriggerTemperature getConfigurable();
	public ITemperatureFeature getFeature();
	
}
