/*
 * Holds one button event: the button number, its state, a channel and a validity flag. The fields
 * have no setters, and the two-argument constructor uses channel -1 and marks the event valid.
 */
package com.raltatro.athome.center.model.impl;

public class ButtonData {
	
	private int mButtonNumber;
	private boolean mState;
	private int mChannel = -1;
	private boolean mValid;

	public ButtonData(int number, boolean state, int channel, boolean valid) {
		mButtonNumber = number;
		mState = state;
		mChannel = channel;
		mValid = valid;
	}
	
	public ButtonData(int number, boolean state) {
		this(number, state, -1, true);
	}

	public int getNumber() {
		return mButtonNumber;
	}

	public boolean getState() {
		return mState;
	}
	
	public int getChannel() {
		return mChannel;
	}

	public boolean isValid() {
		return mValid;
	}

}
