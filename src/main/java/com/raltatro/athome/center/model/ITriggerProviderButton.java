/*
 * Narrows the trigger provider to create button triggers and expose the button feature.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderButton extends ITriggerProvider {

	public ITriggerButton newTrigger();
	public ITriggerProviderButton getProvider();
	public ITriggerButton getConfigurable();
	public IButtonFeature getFeature();
	
}
