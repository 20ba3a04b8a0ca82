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
import com.raltatro.athome.center.tests.peripherals.BleSirenTag;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;

import java.util.UUID;

/**
 * Manual buzzer test: the siren is switched on, kept on for SOUND_DURATION, switched off, and then
 * the user confirms through an OK dialog.
 */
public class StepBuzzer extends StepRootManual {

	private static final String TAG = "StepBuzzer";
	private static final long SOUND_DURATION = 3000;
	private BleSirenTag mBleSirenTag = null;
	/** internal step defining the state of test to start sound */
	private static final int INTERNAL_STATE_START_SOUND = 0;
	/** internal step defining the state of test to wait during sound delay */
	private static final int INTERNAL_STATE_WAIT_SOUND_DELAY = 1;
	/** internal step defining the state of test to stop sound during delay */
	private static final int INTERNAL_STATE_STOP_SOUND_DELAY = 2;
	/** internal step defining the state of test to display Dialog to retrieve result after a pass*/
	private static final int INTERNAL_STATE_DISPLAY_DIALOG_RESULT = 3;

	/** Manage callbacks when new value is coming from peripheral */
	private ServiceHandler.Callback mHandlerCallback = new ServiceHandler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj instanceof java.util.UUID) {
				UUID uuid = (java.util.UUID) msg.obj;
				if (uuid.equals(Constants.SIREN_STATE_UUID)) {
					// Each acknowledged siren write moves the state on: after start it waits,
					// after stop it asks the user. Acknowledgements in other states are ignored. A
					// nonzero arg1 fails with code 10.
					if (msg.arg1 == BluetoothGatt.GATT_SUCCESS) {
						if (mInternalState == INTERNAL_STATE_START_SOUND){
							setState(INTERNAL_STATE_WAIT_SOUND_DELAY, 0, mCheckStepsRunnable);
						}
						else if (mInternalState == INTERNAL_STATE_STOP_SOUND_DELAY){
							setState(INTERNAL_STATE_DISPLAY_DIALOG_RESULT, 0, mCheckStepsRunnable);
						}
					} else {
						postResult(Constants.STATUS_ERROR_WRITE_GATT_CHARACTERISCIC, mCheckStepsRunnable);
					}
					return true;
				}
			}
			return false;
		}
	};

	/** Runnable to define expected actions to be performed according current step */
	private CheckStepsRunnable mCheckStepsRunnable = new CheckStepsRunnable();

	/** Runnable to define expected actions to be performed according current state */
	private ActionsRunnable mActionsRunnable = new ActionsRunnable();

	/**
	 * Constructor of {@link StepBuzzer}
	 * 
	 * @param peripheral instance of {@link BleSirenTag}.
	 * @param context of application.
	 */
	public StepBuzzer(BleSirenTag peripheral, Context context) {
		super(peripheral, context);
		mBleSirenTag = peripheral;
	}
	
	/**
	 * Set status to {@link View} according current step
	 * 
	 * @param inflater
	 *            instance to inflate {@link View}.
	 * @param parent
	 *            resource to display {@link View}.
	 */
	@Override
	public View ManualViewInflate(LayoutInflater inflater, ViewGroup parent) {
		mManualView = inflater.inflate(R.layout.item_check_manual, parent,
				false);
		TextView v = (TextView) mManualView.findViewById(R.id.stepCheckTxt);
		// The question is shown only once the siren has been stopped; before that, the description
		// is shown.
		if (mInternalState == INTERNAL_STATE_DISPLAY_DIALOG_RESULT) {
			v.setText(R.string.buzzer_question);
		} else {
			v.setText(R.string.buzzer_desc);
		}
		return mManualView;
	}
	
	@Override
	protected void onSuccess(){
		super.onSuccess();
		// Success reports 0, while onError reports 32.
		postResult(Constants.STATUS_SUCCESS);
	}

	@Override
	public void onError() {
		postResult(Constants.STATUS_ERROR_SIREN_SOUND);
	}

	@Override
	public int getDescriptionId() {
		return R.string.buzzer_desc;
	}

	@Override
	public void onTestStart() {
		Log.d(TAG, "onTestStart");
		mInternalState = INTERNAL_STATE_START_SOUND;
		// The first CheckStepsRunnable shows the dialog, then ActionsRunnable switches the siren
		// on.
		mManualHandler.post(mCheckStepsRunnable);
	}

	@Override
	public ServiceHandler.Callback getHandlerCb() {
		return mHandlerCallback;
	}

	@Override
	public String getName() {
		return TAG;
	}

	/**
	 * Runnable used to perform step actions In order to ensure that only one
	 * action is done by a time, the state mInternal state define which action
	 * has to be done
	 */
	private class ActionsRunnable implements Runnable {
		@Override
		public void run() {
			Log.d(TAG, "ActionsRunnable");
			switch (mInternalState) {
			case INTERNAL_STATE_START_SOUND:{
				boolean ret = mBleSirenTag.setSirenHardwareAlarm(true);
				// A rejected write fails at once with code 10. Otherwise the step waits for the
				// siren state notification.
				if (ret == false){
					postResult(Constants.STATUS_ERROR_WRITE_GATT_CHARACTERISCIC);
				}
				break;
			}
			case INTERNAL_STATE_WAIT_SOUND_DELAY:{
				// The stop state is scheduled SOUND_DURATION later, so the siren sounds for that
				// long.
				setState(INTERNAL_STATE_STOP_SOUND_DELAY, SOUND_DURATION, mCheckStepsRunnable);
				break;
				}
			case INTERNAL_STATE_STOP_SOUND_DELAY:{
				boolean ret = mBleSirenTag.setSirenHardwareAlarm(false);
				if (ret == false){
					postResult(Constants.STATUS_ERROR_WRITE_GATT_CHARACTERISCIC, mCheckStepsRunnable);
				}
				break;
				}
			case INTERNAL_STATE_DONE:
				sendStepResult(mResult);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runnable used to define status for {@link View} according state
	 */
	private class CheckStepsRunnable implements Runnable {

		@Override
		public void run() {
			Log.d(TAG, "CheckStepsRunnable");
			switch (mInternalState) {
			case INTERNAL_STATE_START_SOUND:
				showDialog();
				break;
			case INTERNAL_STATE_DISPLAY_DIALOG_RESULT:
				// The progress dialog is replaced by one that needs confirmation.
				dismissDialog();
				showDialogWithOk();
				break;
			case INTERNAL_STATE_DONE:
				dismissDialog();
				break;
			default:
				break;
			}

			// Every pass ends by running ActionsRunnable, which performs the siren writes.
			mAsyncEventHandler.post(mActionsRunnable);
		}

	}
}
