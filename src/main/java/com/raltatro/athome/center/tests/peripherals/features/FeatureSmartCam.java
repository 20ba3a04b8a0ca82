package com.raltatro.athome.center.tests.peripherals.features;

/**
 * Interface for smart cam
 */
public interface FeatureSmartCam {
	/**
	 * Set state of smart cam
	 * @param state of smart cam
	 * @return true if state has been changed, else false.
	 */
	public boolean setCameraState(int state);
}
