/*
 * Runs a camera I2C check by reading the peripheral's hardware status and turning the reply into
 * one step result. onTestStart sends the read. If the read cannot be sent, the step fails at once.
 * Otherwise the reply arrives as a message through the callback returned by getHandlerCb. That
 * callback handles only hardware-status messages and maps the sign of the I2C status to success or
 * to one of two errors.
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

public class StepHwStatusCamI2C extends StepBase {
	private final static String TAG = "StepHwStatusCamI2C";

	public StepHwStatusCamI2C(BleBasePeripheral peripheral, Context context) {
		super(peripheral, context);

	}

	@Override
	public int getDescriptionId() {
		return R.string.step_hw_status_cam_i2c_desc;
	}

	@Override
	public void onTestStart() {
		Log.d(TAG, "onTestStart");
		// A false return means the read was never sent, so no reply message will come and the step
		// fails right away with the read error.
		if (!mPeripheral.readHwStatus())
			postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC);
	}

	private ServiceHandler.Callback mHandlerCallback = new ServiceHandler.Callback() {

		public boolean handleMessage( Message msg ) {
        	boolean result = false;

            if ( msg.obj instanceof UUID ) {
                UUID uuid = (UUID) msg.obj;
                if ( uuid.equals(Constants.HARDWARE_STATUS_UUID)) {
                    result = true; // message processed

                	// arg1 carries the GATT status of the read, and the I2C status is only looked
                	// at when it is GATT_SUCCESS.
                	if ( msg.arg1 == BluetoothGatt.GATT_SUCCESS ) {
                		int statusI2c = mPeripheral.getStatusConnexantI2c();
                		// Only the sign matters: for example 2 gives the camera I2C error, -1
                		// gives the not-found error, and 0 gives success.
                		if ( statusI2c > 0 ) { // i2c fail
                			postResult(Constants.STATUS_ERROR_HARDWARE_CAM_I2C);
                		} else  if ( statusI2c < 0 ) { // i2c not responding
                			postResult(Constants.STATUS_ERROR_HARDWARE_STATUS_NOT_FOUND);
                		} else {// i2c success
                			postResult(Constants.STATUS_SUCCESS);
                		}
                    } else {
                    	// no response from the device -> fail
                    	postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC);
                	}
                }
            }

            // Messages for other UUIDs, or with no UUID in obj, return false as not processed and
            // post no result.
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
