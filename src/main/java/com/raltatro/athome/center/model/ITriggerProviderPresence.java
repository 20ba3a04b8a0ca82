/*
 * Narrows the trigger provider to create presence triggers and expose the presence feature.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderPresence extends ITriggerProvider {

	public ITriggerPresence newTrigger();
	public ITriggerProviderPresence getProvider();
	public ITriggerPresence getConfigurable();
	public IPresenceFeature getFeature();
	
}
