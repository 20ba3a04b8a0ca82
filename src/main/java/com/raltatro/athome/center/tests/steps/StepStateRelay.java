/*
 * Runs a manual test step that checks the smart plug's relay by watching its reported switch state
 * flip twice. onTestStart resets the counter, enters the read state and asks the plug for its
 * relay state. The handler callback receives each result for the relay state characteristic and
 * moves between waiting for on and waiting for off. Every state change or result is handed over
 * together with mCheckStepsRunnable, which refreshes the instruction dialog and then posts
 * mActionsRunnable so the result is sent once the step is done.
 */
package com.raltatro.athome.center.tests.steps;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.tests.peripherals.BleSmartPlug;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;

import java.util.UUID;

public class StepStateRelay extends StepRootManual {
	private static final String TAG = "StepStateRelay";
	private static final int INTERNAL_STATE_READ_STATE = 0;
	private static final int INTERNAL_STATE_WAIT_ON = 1;
	private static final int INTERNAL_STATE_WAIT_OFF = 2;
	
	/**
	 * Counts relay transitions observed since onTestStart; the second transition ends the step
	 * with success.
	 */
	private int mNbTests = 0;

	private ServiceHandler.Callback mHandlerCallback = new ServiceHandler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Starts true, so only messages for some other UUID or with a non-UUID payload are
			// reported as unhandled; a failed relay read is still claimed here and ends the step
			// with a read error.
			boolean res = true;
			
			// check if this callback manages this message
			if (msg.obj instanceof UUID) {
				UUID uuid = (UUID) msg.obj;
				if (uuid.equals(Constants.PLUG_RELAY_STATE_UUID)) {
					if(msg.arg1 == BluetoothGatt.GATT_SUCCESS) {
						boolean state = mBleSmartPlug.getSwitchHardwareState();
						Log.d(TAG, "relay state value=" + state);
						// The first reading only decides which direction to wait for: a relay that
						// is already on must be switched off first, otherwise it must be switched
						// on.
						switch(mInternalState) {
						case INTERNAL_STATE_READ_STATE:
							if (state) {
								setState(INTERNAL_STATE_WAIT_OFF, 0, mCheckStepsRunnable);
							} else {
								setState(INTERNAL_STATE_WAIT_ON, 0, mCheckStepsRunnable);
							}
							break;
						case INTERNAL_STATE_WAIT_ON:
							// A reading that still shows off leaves the state unchanged and the
							// step keeps waiting. Example: read off gives WAIT_ON, then on gives
							// count 1 and WAIT_OFF, then off gives count 2 and success.
							if (state) {
								mNbTests++;
								if (mNbTests>=2) {
									postResult(Constants.STATUS_SUCCESS, mCheckStepsRunnable);
								} else {
									setState(INTERNAL_STATE_WAIT_OFF, 0, mCheckStepsRunnable);
								}
							}
							break;
						case INTERNAL_STATE_WAIT_OFF:
							if (!state) {
								mNbTests++;
								if (mNbTests>=2) {
									postResult(Constants.STATUS_SUCCESS, mCheckStepsRunnable);
								} else {
									setState(INTERNAL_STATE_WAIT_ON, 0, mCheckStepsRunnable);
								}
							}
							break;
						}
					} else {
						postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC, mCheckStepsRunnable);
					}
				} else {
					// we probably do not manage this message
					res = false;
				}
			} else {
				// we probably do not manage this message
				res = false;
			}
			
			return res;
		}
	};
	
	private CheckStepsRunnable mCheckStepsRunnable = new CheckStepsRunnable();
	private class CheckStepsRunnable implements Runnable {
		@Override
		public void run() {
			Log.d(TAG, "CheckStepsRunnable");
			dismissDialog();
			// The dialog is dismissed every time and reopened only while waiting for on or off; in
			// any other state it stays closed.
			switch (mInternalState) {
			case INTERNAL_STATE_WAIT_ON:
			case INTERNAL_STATE_WAIT_OFF:
				showDialog();
				break;
			}
			
			mAsyncEventHandler.post(mActionsRunnable);
		}
	}
	
	private ActionsRunnable mActionsRunnable = new ActionsRunnable();
	private class ActionsRunnable implements Runnable {
		@Override
		public void run() {
			Log.d(TAG, "ActionsRunnable");
			switch (mInternalState) {
			// Only the done state sends mResult; in every other state this runnable does nothing.
			case INTERNAL_STATE_DONE:
				sendStepResult(mResult);
				break;
			}			
		}
	}
	
	private BleSmartPlug mBleSmartPlug;
	
	public StepStateRelay(BleSmartPlug peripheral, Context context) {
		super(peripheral, context);
		mBleSmartPlug = peripheral;
	}
	
	@Override
	public int getDescriptionId() {
		return R.string.test_smartplug_step_wait_relay;
	}

	@Override
	public void onTestStart() {
		Log.d(TAG, "onTestStart");
		// Both fields are reset so a rerun starts counting from zero and treats the next reading
		// as the first one.
		mNbTests = 0;
		mInternalState = INTERNAL_STATE_READ_STATE;
		// A false return from the read request ends the step at once with a read error; otherwise
		// the outcome arrives through mHandlerCallback.
		if (!mBleSmartPlug.readSwitchHardwareState()) {
			postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC, mCheckStepsRunnable);
		}
	}

	@Override
	public ServiceHandler.Callback getHandlerCb() {
		return mHandlerCallback;
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	public View ManualViewInflate(LayoutInflater inflater, ViewGroup container) {
		mManualView = inflater.inflate(R.layout.test_manual_ca4_touch, container, false);

 		TextView text = (TextView) mManualView.findViewById(R.id.test_instruction_content);
 		
 		// WAIT_OFF asks the user to switch the relay off; every other state, including the initial
 		// read, shows the switch-on instruction.
 		if (mInternalState == INTERNAL_STATE_WAIT_OFF) {
 			text.setText(R.string.test_smartplug_relay_switch_off);
 		} else {
 			text.setText(R.string.test_smartplug_relay_switch_on);
 		}
 			
		return mManualView;
	}
	
	@Override
	public void onError() {
		postResult(Constants.STATUS_ERROR_RELAY_STATE_DETECTION, mCheckStepsRunnable);
	}

}
