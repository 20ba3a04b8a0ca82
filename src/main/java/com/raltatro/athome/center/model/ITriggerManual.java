/*
 * Declares a manual trigger whose only setting is an integer mode.
 */
package com.raltatro.athome.center.model;

public interface ITriggerManual extends ITrigger {

	ITriggerManual getConfigurable();
	ITriggerProviderManual getProvider();

	ITriggerProviderManual getTriggerProvider();
	int getMode();
	void configure(int mode);

}
