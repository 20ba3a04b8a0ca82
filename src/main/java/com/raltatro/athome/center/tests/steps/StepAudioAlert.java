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
import com.raltatro.athome.center.tests.peripherals.features.FeatureAudioAlert;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;

import java.util.UUID;

/**
 * Step testing audio alert
 */
public class StepAudioAlert extends StepRootManual {

	private static final String TAG = "StepAudioAlert";
	
	/** internal step defining the state of test to read audio alert register value */
	private static final int INTERNAL_STATE_READ_STATE = 0;
	/** Internal step defining the state of test to be in wait of audio detection during a valid test */
	private static final int INTERNAL_STATE_WAIT_NOISE = 1;
	/** Internal step defining the state of test to be in wait of no audio detection during a valid test */
	private static final int INTERNAL_STATE_WAIT_SILENCE = 2;
	
	/** Counter to save number of test performed */
	private int mNbTests = 0;
	
	/** Expected state to validate the step */
	private boolean mState = false;
	
	/** Feature to get audio alert */
	private FeatureAudioAlert mFeatureAudioAlert = null;
	
	/** Manage callbacks when new value is coming from peripheral */
	private ServiceHandler.Callback mHandlerCallback = new ServiceHandler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj instanceof java.util.UUID) {
				UUID uuid = (java.util.UUID) msg.obj;
				if (uuid.equals(Constants.AAS_AUDIO_DETECTED_UUID)) {
					// A nonzero arg1 fails the step with code 9.
					if (msg.arg1 == BluetoothGatt.GATT_SUCCESS) {
						boolean state = mFeatureAudioAlert.getAudioDetected();
						Log.d(TAG, "audio alert state value=" + state);
						switch (mInternalState) {
						// The first notification gives the starting state, and the test then waits
						// for the opposite one.
						case INTERNAL_STATE_READ_STATE:
							mState = state;
							if (state) {
								setState(INTERNAL_STATE_WAIT_SILENCE, 0, mCheckStepsRunnable);
							} else {
								setState(INTERNAL_STATE_WAIT_NOISE, 0, mCheckStepsRunnable);
							}
							break;
						case INTERNAL_STATE_WAIT_NOISE:
						case INTERNAL_STATE_WAIT_SILENCE:
							/** test succeeds after two changes of the detected state */
							if (mState != state) {
								removeCallbacksAndMessage();
								mState = state;
								if (state) {
									mNbTests ++;
									if (mNbTests >= 2){
										postResult(Constants.STATUS_SUCCESS, mCheckStepsRunnable);
									}
									else{
										setState(INTERNAL_STATE_WAIT_SILENCE, 0, mCheckStepsRunnable);
									}
									
								} else {
									mNbTests ++;
									if (mNbTests >= 2){
										postResult(Constants.STATUS_SUCCESS, mCheckStepsRunnable);
									}
									else{
										setState(INTERNAL_STATE_WAIT_NOISE, 0, mCheckStepsRunnable);
									}
								}

							}
							break;
						default:
							break;
						}
					} else {
						postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC, mCheckStepsRunnable);
					}
					// Only the audio detection UUID is handled here; every other message returns
					// false.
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
	 * Constructor of {@link StepAudioAlert}
	 * @param peripheral instance of {@link BleBasePeripheral}.
	 * @param feature instance of {@link FeatureAudioAlert} to access to interface.
	 * @param context of application.
	 */
	public StepAudioAlert(BleBasePeripheral peripheral, FeatureAudioAlert feature, Context context) {
		super(peripheral, context);
		mFeatureAudioAlert = feature;
	}	

	@Override
	public int getDescriptionId() {
		return R.string.test_desc_audio_alert;
	}

	@Override
	public void onTestStart() {
		Log.d(TAG, "onTestStart");
		mNbTests = 0;
		mInternalState = INTERNAL_STATE_READ_STATE;
		/** Read state to check to update state */
		boolean audioAlert = mFeatureAudioAlert.readAudioDetected();
		// A false read fails at once with code 9. Otherwise the initial state arrives through the
		// handler callback while in INTERNAL_STATE_READ_STATE.
		if (audioAlert == false){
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

	/**
	 * Set status to {@link View} according current step  
	 * 
	 * @param inflater instance to inflate {@link View}.
	 * @param parent resource to display {@link View}.
	 */
	@Override
	public View ManualViewInflate(LayoutInflater inflater, ViewGroup parent) {
		mManualView = inflater.inflate(R.layout.item_check_manual, parent, false);
		TextView v = (TextView)mManualView.findViewById(R.id.stepCheckTxt);
		// Any state other than waiting for noise, including the initial read, shows the silence
		// prompt.
		if (mInternalState == INTERNAL_STATE_WAIT_NOISE){
			v.setText(R.string.audio_test_desc_noise);
		}
		else{
			v.setText(R.string.audio_test_desc_silence);
		}
		return mManualView;
	}

	@Override
	public void onError() {
		postResult(27, mCheckStepsRunnable);
	}
	
	/**
	 * Runnable used to perform step actions 
	 * In order to ensure that only one action is done by a time, 
	 * the state mInternal state define which action has to be done 
	 */
	private class ActionsRunnable implements Runnable{

		@Override
		public void run() {
			Log.d(TAG, "ActionsRunnable");
			switch (mInternalState) {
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
	private class CheckStepsRunnable implements Runnable{

		@Override
		public void run() {
			Log.d(TAG, "CheckStepsRunnable");
			// The previous dialog is always dismissed first, so a prompt from an earlier state
			// does not stay up. A dialog is shown again only while waiting for noise or silence.
			dismissDialog();
			switch (mInternalState) {
			case INTERNAL_STATE_WAIT_NOISE:
			case INTERNAL_STATE_WAIT_SILENCE:
				showDialog();
				break;

			default:
				break;
			}
			
			// Hands over to ActionsRunnable on the async handler, which only acts when the state
			// is 100.
			mAsyncEventHandler.post(mActionsRunnable);
		}
		
	}
}
