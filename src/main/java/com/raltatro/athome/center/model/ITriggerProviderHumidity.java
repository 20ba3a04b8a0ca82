/*
 * Narrows the trigger provider to create humidity triggers and expose the humidity feature.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderHumidity extends ITriggerProvider {

	public ITriggerHumidity newTrigger();
	public ITriggerProviderHumidity getProvider();
	public ITriggerHumidity getConfigurable();
	public IHumidityFeature getFeature();
	
}
