/*
 * Declares a trigger configured with a single time value given in milliseconds.
 */
package com.raltatro.athome.center.model;

public interface ITriggerDateAndTime extends ITrigger {

	ITriggerDateAndTime getConfigurable();
	ITriggerProviderDateAndTime getProvider();

	ITriggerProviderDateAndTime getTriggerProvider();
	long getTimeMilliseconds();
	void configure(long timeMilliseconds);

}
