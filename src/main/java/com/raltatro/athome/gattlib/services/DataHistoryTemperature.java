/*
 * Holds one stored temperature sample from the device history together with the timestamp kept by
 * DataHistory; toString appends the base text.
 */
package com.raltatro.athome.gattlib.services;

public class DataHistoryTemperature extends DataHistory {

	private double mTemperature;

	public DataHistoryTemperature(long iTimeStamp, double iTemperature) {
		super(iTimeStamp);
		mTemperature = iTemperature;
	}
	
	public double getTemperature()
	{
		return mTemperature;
	}

	@Override
	public String toString()
	{
		return "Stored temperature " + mTemperature + super.toString() + " ";
	}
	
}
