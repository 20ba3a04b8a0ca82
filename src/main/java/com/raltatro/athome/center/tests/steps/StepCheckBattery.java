/*
 * Checks a peripheral's battery by issuing a GATT battery-level read and judging the value when
 * the read completes. onTestStart starts the read. The handler callback reacts to the message
 * carrying the battery-level UUID by posting success for a positive level, or an error for a
 * failed read or an empty level. A read that cannot be started is reported immediately.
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

public class StepCheckBattery extends StepBase {
    private static final String TAG = "StepCheckBattery";

    public StepCheckBattery(BleBasePeripheral peripheral, Context context) {
        super(peripheral, context);
    }

    @Override
    public int getDescriptionId() {
        return R.string.step_check_battery;
    }

    @Override
    public void onTestStart() {
        Log.d(TAG, "onTestStart");
        // A false return means the read was not issued, so the error result is posted here instead
        // of from the callback.
        if (!mPeripheral.readBatteryLevel()) {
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
     * Handles only messages whose object is the battery-level UUID; any other UUID or object
     * returns false. The GATT status in arg1 is checked before the stored level is read.
     */
    private ServiceHandler.Callback mHandlerCallback = new ServiceHandler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = false;
            if (msg.obj instanceof UUID) {
                UUID uuid = (UUID) msg.obj;
                if (uuid.equals(Constants.BATTERY_LEVEL_UUID)) {
                    if (msg.arg1 == android.bluetooth.BluetoothGatt.GATT_SUCCESS) {
                        // success : an empty battery level is an error
                        int level = mPeripheral.getBatteryLevel();
                        // A level of zero or less is a battery report error, so 0 fails and 57
                        // succeeds.
                        if (level <= 0) {
                            postResult(Constants.STATUS_ERROR_BATTERY_REPORT);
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
