/*
 * Narrows the trigger provider to create motion triggers and expose the motion feature.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderMotion extends ITriggerProvider {

	public ITriggerMotion newTrigger();
	public ITriggerProviderMotion getProvider();
	public ITriggerMotion getConfigurable();
	public IMotionFeature getFeature();
	
}
