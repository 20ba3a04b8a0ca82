/*
 * Declares a trigger on a button feature, set by button number and state, with an overload that
 * also sets a channel.
 */
package com.raltatro.athome.center.model;

public interface ITriggerButton extends ITrigger {

	ITriggerButton getConfigurable();
	ITriggerProviderButton getProvider();

	ITriggerProviderButton getTriggerProvider();
	IButtonFeature getFeature();
	public int getButtonNumber();
	public boolean getState();
	public int getChannel();
	void configure(int newButtonNumber, boolean newStateValue);
	void configure(int newButtonNumber, boolean newStateValue, int newChannel);
	
}
