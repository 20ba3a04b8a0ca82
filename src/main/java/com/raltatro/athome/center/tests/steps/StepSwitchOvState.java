/*
 * Test step that writes a requested on or off value to the smart camera's state and passes or
 * fails on the write's completion. onTestStart starts the write through the feature, and the
 * handler callback turns the write-complete message for the camera state UUID into either a
 * success or a write error result.
 */
package com.raltatro.athome.center.tests.steps;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.tests.peripherals.BleBasePeripheral;
import com.raltatro.athome.center.tests.peripherals.features.FeatureSmartCam;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;

import java.util.UUID;

public class StepSwitchOvState extends StepBase {
	private static final String TAG = "StepSwitchOvState";
	FeatureSmartCam mFeatureSmartCam;
	/**
	 * 1 for on and 0 for off, derived from the boolean given to the constructor.
	 */
	int mTargetState;
	
	private ServiceHandler.Callback mHandlerCallback = new ServiceHandler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			boolean res = false;
			
			// check if this callback manages this message
			if (msg.obj instanceof UUID) {
				UUID uuid = (UUID) msg.obj;
				if (uuid.equals(Constants.WIFI_CAMERA_STATE_UUID)) {
					// Any message for the camera state UUID is claimed, but only a write-complete
					// message produces a result; other messages for that UUID are absorbed without
					// effect.
					res = true;
					if (msg.what == Constants.MSG_WRITE_COMPLETE) {
						// need to check if switch was successful
						if (msg.arg1 == BluetoothGatt.GATT_SUCCESS) {
							postResult(Constants.STATUS_SUCCESS);
						} else {
							postResult(Constants.STATUS_ERROR_WRITE_GATT_CHARACTERISCIC);							
						}
					}
				}
			}
			return res;
		}
	};

	public StepSwitchOvState(BleBasePeripheral peripheral, FeatureSmartCam feature, boolean reqState, Context context) {
		super(peripheral, context);
		mTargetState = reqState?1:0;
		mFeatureSmartCam = feature;
	}

	@Override
	public int getDescriptionId() {
		return mTargetState==0?R.string.test_smartcam_switch_off:R.string.test_smartcam_switch_on;
	}

	@Override
	public void onTestStart() {
		Log.d(TAG, "onTestStart");
		// When the write cannot be started the step fails immediately with a write error, since no
		// write-complete message will follow.
		if (!mFeatureSmartCam.setCameraState(mTargetState)) {
			postResult(Constants.STATUS_ERROR_WRITE_GATT_CHARACTERISCIC);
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
	

}
