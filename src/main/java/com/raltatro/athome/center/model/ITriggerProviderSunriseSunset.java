/*
 * Narrows the trigger provider to create sunrise and sunset triggers, with no feature accessor.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderSunriseSunset extends ITriggerProvider {

	public ITriggerSunriseSunset newTrigger();
	public ITriggerProviderSunriseSunset getProvider();
	public ITriggerSunriseSunset getConfigurable();
	
}
