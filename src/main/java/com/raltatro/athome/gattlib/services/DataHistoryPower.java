/*
 * Holds one stored power sample from the device history together with the timestamp kept by
 * DataHistory.
 */
package com.raltatro.athome.gattlib.services;

public class DataHistoryPower extends DataHistory {

	private long mPower = -1;
	
	public DataHistoryPower(long iTimestamp, long iPower) {
		super(iTimestamp);
		mPower = iPower;
	}

	public long getPower()
	{
		return mPower;
	}

	@Override
	public String toString()
	{
		return "{Stored power " + mPower + super.toString() + "}";
	}

}
