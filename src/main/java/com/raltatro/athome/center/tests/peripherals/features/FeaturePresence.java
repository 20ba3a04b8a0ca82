package com.raltatro.athome.center.tests.peripherals.features;

/**
 * Interface for presence
 */
public interface FeaturePresence {
	/**
	 * Read value of presence
	 * @return true if peripheral detects presence, else false.
	 */
	public boolean readPresence();
	/**
	 * Get value of presence
	 * This value is update by peripheral with Android notifications
	 * @return true if peripheral detects presence, else false.
	 */
	public boolean getPresence();
}
