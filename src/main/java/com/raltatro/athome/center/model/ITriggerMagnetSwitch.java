/*
 * Declares a trigger on a magnetic switch feature, configured by one boolean source state with a
 * matching getter.
 */
package com.raltatro.athome.center.model;

public interface ITriggerMagnetSwitch extends ITrigger {

	ITriggerMagnetSwitch getConfigurable();
	ITriggerProviderMagnetSwitch getProvider();

	ITriggerProviderMagnetSwitch getTriggerProvider();
	IMagneticSwitchFeature getFeature();
	boolean getSourceState();
	void configure(boolean sourceState);
	
}
