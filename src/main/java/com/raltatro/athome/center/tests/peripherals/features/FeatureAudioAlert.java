package com.raltatro.athome.center.tests.peripherals.features;

/**
 * Interface for audio
 */
public interface FeatureAudioAlert {
	/**
	 * Read value if audio alert detected
	 * @return true if sound detected, else false.
	 */
	public boolean readAudioDetected();
	/**
	 * Get value if audio alert detected
	 * This value is update by peripheral with Android notifications
	 * @return true if sound detected, else false.
	 */
	public boolean getAudioDetected();
}
