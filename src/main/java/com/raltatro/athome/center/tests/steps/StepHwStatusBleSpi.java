/*
 * Checks the BLE SPI part of a peripheral's hardware status. onTestStart issues a GATT read of the
 * hardware-status characteristic. When a message carrying that UUID arrives, the callback maps the
 * SPI status from the peripheral to a result: zero is success, positive is an SPI hardware error,
 * negative is status not found. A failed GATT read, or a read that cannot be started, is reported
 * as a read error.
 */
package com.raltatro.athome.center.tests.steps;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.tests.peripherals.BleBasePeripheral;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;

import java.util.UUID;

public class StepHwStatusBleSpi extends StepBase {
    private static final String TAG = "StepHwStatusBleSpi";

    public StepHwStatusBleSpi(BleBasePeripheral peripheral, Context context) {
        super(peripheral, context);
    }

    @Override
    public int getDescriptionId() {
        return R.string.step_hardwre_status_spi;
    }

    @Override
    public void onTestStart() {
        Log.d(TAG, "onTestStart");
        // A false return means the read was not issued, so the error result is posted here instead
        // of from the callback.
        if (!mPeripheral.readHwStatus()) {
            // an error has occurred send the result now !
            postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC);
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
     * Handles only messages whose object is the hardware-status UUID; any other UUID or object
     * returns false. The GATT status in arg1 is checked before the SPI status is read.
     */
    private ServiceHandler.Callback mHandlerCallback = new ServiceHandler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = false;
            if (msg.obj instanceof UUID) {
                UUID uuid = (UUID) msg.obj;
                if (uuid.equals(Constants.HARDWARE_STATUS_UUID)) {
                    if (msg.arg1 == android.bluetooth.BluetoothGatt.GATT_SUCCESS) {
                        // success : check the spi error flag
                        int status = mPeripheral.getStatusBleSpi();
                        // For example, status 2 gives the SPI hardware error, -1 gives status not
                        // found, and 0 succeeds.
                        if (status > 0) {
                            postResult(Constants.STATUS_ERROR_HARDWARE_BLE_SPI);
                        }
                        else
                        if (status < 0) {
                            postResult(Constants.STATUS_ERROR_HARDWARE_STATUS_NOT_FOUND);
                        }
                        else
                            postResult(Constants.STATUS_SUCCESS);
                    }
                    else {
                        // an error has occurred send the result now !
                        postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC);
                    }
                    ret = true;
                }
            }
            return ret;
        }
    };
}
