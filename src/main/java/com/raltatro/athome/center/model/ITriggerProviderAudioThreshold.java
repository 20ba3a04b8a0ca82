/*
 * Narrows the trigger provider so that it creates audio threshold triggers and exposes their
 * feature.
 */
package com.raltatro.athome.center.model;

public interface ITriggerProviderAudioThreshold extends ITriggerProvider {

	public ITriggerAudioThreshold newTrigger();
	public ITriggerProviderAudioThreshold getProvider();
	public ITriggerAudioThreshold getConfigurable();
	public IAudioThresholdFeature getFeature();
	
}
