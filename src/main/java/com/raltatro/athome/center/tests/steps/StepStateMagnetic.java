/*
 * Drives a movement tag's magnet check. onTestStart reads the current magnet state. Each magnet
 * message then moves a three-state machine that waits for the opposite value and counts changes in
 * mNbTests; the second change posts success. Every transition posts CheckStepsRunnable on
 * mManualHandler, which swaps in a dialog asking for the next change and then hands
 * ActionsRunnable to the step thread. ActionsRunnable sends the result once the state is DONE, and
 * Cancel in the dialog ends the step with the magnetic detection error.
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
import com.raltatro.athome.center.tests.peripherals.BleMovementTag;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;

import java.util.UUID;

/*
 * Manual step: the user is asked to change the magnetic sensor state until two changes are seen
 */
public class StepStateMagnetic extends StepRootManual {
	private final static String TAG = "StepStateMagnetic";

	private static final int INTERNAL_STATE_READ_STATE = 0;
	private static final int INTERNAL_STATE_WAIT_CLOSED = 1;
	private static final int INTERNAL_STATE_WAIT_OPENED = 2;

	private int mNbTests = 0;
	private BleMovementTag mBleMovementTag;

	public StepStateMagnetic(BleMovementTag peripheral, Context context) {
		super(peripheral, context);
		// Kept under its own type for the magnet read and value calls, since the base holds it
		// only as a BleBasePeripheral.
		mBleMovementTag = peripheral;
	}

	@Override
	public int getDescriptionId() {
		return R.string.step_state_magnetic_desc;
	}

	@Override
	public void onTestStart() {
		Log.d(TAG, "onTestStart");

		// Reset before the read so that counting always starts from zero and the reply is treated
		// as the first reading.
		mNbTests = 0;
		mInternalState = INTERNAL_STATE_READ_STATE;
		if ( !mBleMovementTag.readMagnetState() ) {
			// no response from the device -> fail
			postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC, mCheckStepsRunnable);
        }
	}

	private ServiceHandler.Callback mHandlerCallback = new ServiceHandler.Callback() {

		public boolean handleMessage( Message msg ) {
        	boolean result = false;

            if ( msg.obj instanceof UUID ) {
                UUID uuid = (UUID) msg.obj;
                if ( uuid.equals(Constants.MAGNET_DETECT_UUID)) {
		            result = true; // message processed

	            	if ( msg.arg1 == BluetoothGatt.GATT_SUCCESS ) {
	            		boolean state = mBleMovementTag.getMagnetState();
	            		Log.d(TAG, "magnetic state value="+state);

	            		switch (mInternalState) {
						case INTERNAL_STATE_READ_STATE:
							// The first reading only picks which change to wait for: true waits
							// for false, false waits for true, and nothing is counted yet.
							if (state) setState(INTERNAL_STATE_WAIT_OPENED, 0, mCheckStepsRunnable);
							else setState(INTERNAL_STATE_WAIT_CLOSED, 0, mCheckStepsRunnable);
							break;
						case INTERNAL_STATE_WAIT_CLOSED:
							// A reading equal to the current value changes nothing. Trace from
							// true: WAIT_OPENED, then false counts 1 and moves to WAIT_CLOSED,
							// then true counts 2 and posts success.
							if (state) {
								mNbTests++;
								if (mNbTests >= 2) {
									postResult(Constants.STATUS_SUCCESS, mCheckStepsRunnable);
								} else {
									setState(INTERNAL_STATE_WAIT_OPENED, 0, mCheckStepsRunnable);
								}
							}
							break;
						case INTERNAL_STATE_WAIT_OPENED:
							if (!state) {
								mNbTests++;
								if (mNbTests >= 2) {
									postResult(Constants.STATUS_SUCCESS, mCheckStepsRunnable);
								} else {
									setState(INTERNAL_STATE_WAIT_CLOSED, 0, mCheckStepsRunnable);
								}
							}
							break;
						}

			        }
	        	else {
	        		// no response from the device -> fail
	        		postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC, mCheckStepsRunnable);
	        	}
            }
        }

        return result;
        }
	};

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
		mManualView = inflater.inflate(R.layout.dialog_manual_state, container, false);
		TextView v = (TextView) mManualView.findViewById(R.id.desc);
		// mInternalState is updated by setState before CheckStepsRunnable is posted, so the text
		// always matches the change now awaited.
		if (mInternalState == INTERNAL_STATE_WAIT_CLOSED) {
			v.setText(R.string.step_state_magnetic_dialog_close_desc);
		} else {
			v.setText(R.string.step_state_magnetic_dialog_open_desc);
		}

		return mManualView;
	}

	@Override
	public void onError() {
		postResult(Constants.STATUS_ERROR_MAGNETIC_DETECTION, mCheckStepsRunnable);
	}

	private CheckStepsRunnable mCheckStepsRunnable = new CheckStepsRunnable();
	private ActionsRunnable mActionsRunnable = new ActionsRunnable();
	private class CheckStepsRunnable implements Runnable {
		@Override
		public void run()
		{
			Log.d(TAG, "CheckStepsRunnable");
			// Clean dialog before
			dismissDialog();

			switch (mInternalState) {
				case INTERNAL_STATE_WAIT_CLOSED:
				case INTERNAL_STATE_WAIT_OPENED:
					showDialog();
					break;
	        }

			// Posted in every state, but ActionsRunnable acts only in DONE, so intermediate
			// transitions just refresh the dialog.
			mAsyncEventHandler.post( mActionsRunnable );
		}
	}

	private class ActionsRunnable implements Runnable {
		@Override
		public void run()
		{
			Log.d(TAG, "ActionsRunnable");

			switch (mInternalState) {
			case INTERNAL_STATE_DONE:
				// mResult was stored by postResult before the state became DONE.
				sendStepResult(mResult);
				break;
			}
		}
	}
}
