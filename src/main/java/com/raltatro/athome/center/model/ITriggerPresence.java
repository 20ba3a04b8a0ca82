/*
 * Declares a trigger on a presence feature, configured by one boolean source state.
 */
package com.raltatro.athome.center.model;

public interface ITriggerPresence extends ITrigger {

	ITriggerPresence getConfigurable();
	ITriggerProviderPresence getProvider();

	ITriggerProviderPresence getTriggerProvider();
	IPresenceFeature getFeature();
	boolean getSourceState();
	void configure(boolean sourceState);
	
}
