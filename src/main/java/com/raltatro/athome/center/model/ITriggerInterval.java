/*
 * Declares a trigger configured by one interval length in milliseconds, read back through
 * getIntervalInMs.
 */
package com.raltatro.athome.center.model;

public interface ITriggerInterval extends ITrigger {

	ITriggerInterval getConfigurable();
	ITriggerProviderInterval getProvider();

	ITriggerProviderInterval getTriggerProvider();
	long getIntervalInMs();
	void configure(long timeInMs);

}
