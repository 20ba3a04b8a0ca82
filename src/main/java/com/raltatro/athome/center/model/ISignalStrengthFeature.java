/*
 * Declares a feature giving timestamped signal readings, with switchable reporting at a sample
 * rate and its request status.
 */
package com.raltatro.athome.center.model;

public interface ISignalStrengthFeature extends IFeature {

	public TimedInt getLatestSignal();
	
	public boolean hasSignal();
	
	public void enableReport(boolean enable, int sampleRate);
	
	public IPeripheral.RequestStatus getReportStatus();
	
}
