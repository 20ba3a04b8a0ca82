/*
 * Resets the peripheral as a test step. onTestStart sends the reset write. The step passes when a
 * hardware-reset message reports GATT success through the callback from getHandlerCb. If the write
 * cannot be sent, or the reply has a non-success status, the step ends with the write error. The
 * step timeout covers the case where no reply arrives at all.
 */
package com.raltatro.athome.center.tests.steps;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.tests.peripherals.BleBasePeripheral;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;

import java.util.UUID;

public class StepResetPeripheral extends StepBase {
	private final static String TAG = "StepResetPeripheral";

	/**
	 * Milliseconds, so 25 seconds; it is set in the constructor so it is already in place when
	 * doStep starts the step and posts the timeout.
	 */
	private final static long STEP_TIMEOUT = 25000;

	public StepResetPeripheral(BleBasePeripheral peripheral, Context context) {
		super(peripheral, context);
		setTimeout(STEP_TIMEOUT);
	}

	@Override
	public int getDescriptionId() {
		return R.string.step_reset_peripheral_desc;
	}

	@Override
	public void onTestStart() {
		Log.d(TAG, "onTestStart");
		if (!mPeripheral.reset()) {
			postResult(Constants.STATUS_ERROR_WRITE_GATT_CHARACTERISCIC);
		}
	}

	private ServiceHandler.Callback mHandlerCallback = new ServiceHandler.Callback() {

		public boolean handleMessage( Message msg ) {
        	boolean result = false;

            if ( msg.obj instanceof UUID ) {
                UUID uuid = (UUID) msg.obj;
                if ( uuid.equals(Constants.HARDWARE_RESET_UUID)) {
		            result = true; // message processed

	            	if ( msg.arg1 == BluetoothGatt.GATT_SUCCESS ) {
	            		postResult(Constants.STATUS_SUCCESS);
	                } else {
	                	// no response from the device -> fail
	                	postResult(Constants.STATUS_ERROR_WRITE_GATT_CHARACTERISCIC);
	            	}
                }
            }

            // Only hardware-reset messages count as processed; all others return false.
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

}
