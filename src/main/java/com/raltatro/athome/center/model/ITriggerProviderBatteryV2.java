/*
 * Narrows the trigger provider to create V2 battery triggers and expose their battery feature.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderBatteryV2 extends ITriggerProvider {

	public ITriggerBatteryV2 newTrigger();
	public ITriggerProviderBatteryV2 getProvider();
	public ITriggerBatteryV2 getConfigurable();
	public IBatteryV2Feature getFeature();
	
}
