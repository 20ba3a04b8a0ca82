/*
 * Declares a trigger on a motion feature, configured by one boolean source state.
 */
package com.raltatro.athome.center.model;

public interface ITriggerMotion extends ITrigger {

	ITriggerMotion getConfigurable();
	ITriggerProviderMotion getProvider();

	ITriggerProviderMotion getTriggerProvider();
	IMotionFeature getFeature();
	boolean getSourceState();
	void configure(boolean sourceState);
	
}
