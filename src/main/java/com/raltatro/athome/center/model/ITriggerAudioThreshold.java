/*
 * Declares a trigger bound to an audio threshold feature and configured by one boolean source
 * state.
 */
package com.raltatro.athome.center.model;

public interface ITriggerAudioThreshold extends ITrigger {

	ITriggerAudioThreshold getConfigurable();
	ITriggerProviderAudioThreshold getProvider();

	ITriggerProviderAudioThreshold getTriggerProvider();
	IAudioThresholdFeature getFeature();
	boolean getSourceState();
	void configure(boolean sourceState);
	
}
