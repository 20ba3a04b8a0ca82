/*
 * Narrows the trigger provider to create battery triggers and expose their battery feature.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderBattery extends ITriggerProvider {

	public ITriggerBattery newTrigger();
	public ITriggerProviderBattery getProvider();
	public ITriggerBattery getConfigurable();
	public IBatteryFeature getFeature();
	
}
