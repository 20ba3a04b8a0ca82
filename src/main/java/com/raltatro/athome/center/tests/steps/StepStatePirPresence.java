/*
 * Checks a PIR presence sensor through a FeaturePresence object that is passed separately from the
 * peripheral. onTestStart reads presence once. Each presence message then moves a three-state
 * machine that waits for the opposite reading and counts changes; the second change posts success.
 * CheckStepsRunnable runs on mManualHandler after every transition: it replaces the dialog with
 * one asking for movement or stillness, then posts ActionsRunnable to the step thread.
 * ActionsRunnable sends the result only in DONE, and Cancel in the dialog ends the step with the
 * PIR detection error.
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
import com.raltatro.athome.center.tests.peripherals.BleBasePeripheral;
import com.raltatro.athome.center.tests.peripherals.features.FeaturePresence;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;

import java.util.UUID;

/*
 * Manual step: the user is asked to change the presence (Pir) state until two changes are seen
 */
public class StepStatePirPresence extends StepRootManual {
	private final static String TAG = "StepStatePirPresence";

	private static final int INTERNAL_STATE_READ_STATE = 0;
	private static final int INTERNAL_STATE_WAIT_MOVE = 1;
	private static final int INTERNAL_STATE_WAIT_NOMOVE = 2;

	private int mNbTests = 0;
	private FeaturePresence mFeaturePresence;

	public StepStatePirPresence(BleBasePeripheral peripheral, FeaturePresence feature, Context context) {
		super(peripheral, context);
		// Presence reads and values go through this feature object rather than through
		// mPeripheral.
		mFeaturePresence = feature;
	}

	@Override
	public int getDescriptionId() {
		return R.string.step_state_presence_desc;
	}

	@Override
	public void onTestStart() {
		Log.d(TAG, "onTestStart");

		// Reset before the read so that counting starts from zero and the reply is handled as the
		// first reading.
		mNbTests = 0;
		mInternalState = INTERNAL_STATE_READ_STATE;
		// A false return means no read was sent, so the step ends at once with the read error.
		if ( !mFeaturePresence.readPresence() ) {
			// no response from the device -> fail
			postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC, mCheckStepsRunnable);
        }
	}

	private ServiceHandler.Callback mHandlerCallback = new ServiceHandler.Callback() {

		public boolean handleMessage( Message msg ) {
        	boolean result = false;

            if ( msg.obj instanceof UUID ) {
                UUID uuid = (UUID) msg.obj;
                if ( uuid.equals(Constants.PRESENCE_DETECT_UUID)) {
		            result = true; // message processed

	            	if ( msg.arg1 == BluetoothGatt.GATT_SUCCESS ) {
	            		boolean state = mFeaturePresence.getPresence();
	            		Log.d(TAG, "presence state value="+state);

	            		switch (mInternalState) {
						case INTERNAL_STATE_READ_STATE:
							// First reading: presence seen waits for no movement, no presence
							// waits for movement, and nothing is counted yet.
							if (state) setState(INTERNAL_STATE_WAIT_NOMOVE, 0, mCheckStepsRunnable);
							else setState(INTERNAL_STATE_WAIT_MOVE, 0, mCheckStepsRunnable);
							break;
						case INTERNAL_STATE_WAIT_MOVE:
							// Repeated equal readings are ignored. Trace from false: WAIT_MOVE,
							// then true counts 1 and waits in WAIT_NOMOVE, then false counts 2 and
							// posts success.
							if (state) {
								mNbTests++;
								if (mNbTests >= 2) {
									postResult(Constants.STATUS_SUCCESS, mCheckStepsRunnable);
								} else {
									setState(INTERNAL_STATE_WAIT_NOMOVE, 0, mCheckStepsRunnable);
								}
							}
							break;
						case INTERNAL_STATE_WAIT_NOMOVE:
							if (!state) {
								mNbTests++;
								if (mNbTests >= 2) {
									postResult(Constants.STATUS_SUCCESS, mCheckStepsRunnable);
								} else {
									setState(INTERNAL_STATE_WAIT_MOVE, 0, mCheckStepsRunnable);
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

        // Messages for other UUIDs return false as not processed.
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
		// Any state other than WAIT_MOVE, DONE included, shows the no-movement text.
		if (mInternalState == INTERNAL_STATE_WAIT_MOVE) {
			v.setText(R.string.step_state_presence_dialog_move_desc);
		} else {
			v.setText(R.string.step_state_presence_dialog_nomove_desc);
		}

		return mManualView;
	}

	@Override
	public void onError() {
		// Cancel in the dialog lands here, and postResult ignores it if a result was already
		// recorded.
		postResult(Constants.STATUS_ERROR_PIR_DETECTION, mCheckStepsRunnable);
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
				case INTERNAL_STATE_WAIT_MOVE:
				case INTERNAL_STATE_WAIT_NOMOVE:
					showDialog();
					break;
	        }

			// Posted in every state, but only DONE leads to sending the result, so the other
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
				// mResult was stored by postResult just before the state became DONE.
				sendStepResult(mResult);
				break;
			}
		}
	}
}
