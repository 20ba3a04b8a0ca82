/*
 * Declares a trigger configured by a single boolean, read back through getIsRiseOrSet, with no
 * feature accessor.
 */
package com.raltatro.athome.center.model;

public interface ITriggerSunriseSunset extends ITrigger {

	ITriggerSunriseSunset getConfigurable();
	ITriggerProviderSunriseSunset getProvider();

	ITriggerProviderSunriseSunset getTriggerProvider();
	boolean getIsRiseOrSet();
	void configure(boolean isRiseOrSet);

}
