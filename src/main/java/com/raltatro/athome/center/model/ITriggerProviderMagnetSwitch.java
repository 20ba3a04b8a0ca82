/*
 * Narrows the trigger provider to create magnetic switch triggers and expose the magnetic switch
 * feature.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderMagnetSwitch extends ITriggerProvider {

	public ITriggerMagnetSwitch newTrigger();
	public ITriggerProviderMagnetSwitch getProvider();
	public ITriggerMagnetSwitch getConfigurable();
	public IMagneticSwitchFeature getFeature();
	
}
