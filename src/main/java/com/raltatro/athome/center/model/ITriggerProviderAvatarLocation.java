/*
 * Narrows the trigger provider to create avatar location triggers and declares no feature
 * accessor.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderAvatarLocation extends ITriggerProvider {

	public ITriggerAvatarLocation newTrigger();
	public ITriggerProviderAvatarLocation getProvider();
	public ITriggerAvatarLocation getConfigurable();
	
}
