/*
 * Runs a manual step that reads temperature from a weather tag, then shows it in degrees Celsius
 * so an operator can confirm it with OK. CheckStepsRunnable, on the manual handler, swaps the
 * dialog for the current state and posts ActionsRunnable to the async handler. ActionsRunnable
 * issues the GATT read in the read state, or sends the final result in the done state. The
 * callback stores the Kelvin reading and advances to the check state once it is at least 1.
 * ManualViewInflate uses mInternalState and mCurrentValue to decide whether the converted value is
 * shown.
 */
package com.raltatro.athome.center.tests.steps;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.tests.peripherals.BleWeatherTag;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;

import java.util.Locale;
import java.util.UUID;

public class StepCheckTemperature extends StepRootManual {
    private static final String TAG = "StepCheckTemperature";

    /**
     * Raw reading in Kelvin. It stays 0 until a reading of at least 1 is accepted.
     */
    private float mCurrentValue = 0;
    private BleWeatherTag mBleWeatherTag = null;

    /**
     * INTERNAL_STATE_DONE, used by ActionsRunnable, is inherited rather than declared with these.
     */
    private static final int INTERNAL_STATE_WAIT_READ_VALUE = 0;
    private static final int INTERNAL_STATE_WAIT_CHECK_VALUE = 1;

    public StepCheckTemperature(BleWeatherTag peripheral, Context context) {
        super(peripheral, context);
        mBleWeatherTag = peripheral;
    }

    @Override
    public int getDescriptionId() {
        return R.string.step_check_temperature;
    }

    @Override
    public void onTestStart() {
        Log.d(TAG, "onTestStart");
        // The posted runnable shows the waiting dialog and then, through ActionsRunnable, issues
        // the first read.
        mInternalState = INTERNAL_STATE_WAIT_READ_VALUE;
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

    @Override
    public View ManualViewInflate(LayoutInflater inflater, ViewGroup parent) {
        mManualView = inflater.inflate(R.layout.layout_dialog_manual,parent, false);
        TextView desc = (TextView) mManualView.findViewById(R.id.manual_text_id);
        TextView valueView = (TextView) mManualView.findViewById(R.id.manual_manual_text_value_id);
        desc.setText(R.string.step_check_temperature);

        String val;

        // The value line stays hidden unless the step is in the check state.
        if (mInternalState != INTERNAL_STATE_WAIT_CHECK_VALUE) {
            valueView.setVisibility(View.GONE);
        }
        else {
            // value return in Kelvin we need to convert into celsius
            float refCelsius = mCurrentValue - 273.15f;
            // Locale.US keeps a dot as the decimal separator. A reading of 295.15 K gives 22.0 °C,
            // and 300.0 K gives 26.9 °C after rounding to one decimal.
            val = String.format(Locale.US, "%.1f \u00b0C", refCelsius);
            valueView.setText(val);
        }
        return mManualView;

    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        postResult(Constants.STATUS_SUCCESS);
    }

    @Override
    public void onError() {
        // An operator rejection is reported as a temperature value error.
        postResult(Constants.STATUS_ERROR_TEMPERATURE_VALUE, mCheckStepsRunnable);
    }

    private class CheckStepsRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "CheckStepsRunnable");
            // Closes the previous state's dialog on every pass before the next one opens.
            dismissDialog();
            switch (mInternalState) {
                case INTERNAL_STATE_WAIT_READ_VALUE:
                    showDialog();
                    break;
                case INTERNAL_STATE_WAIT_CHECK_VALUE:
                    showDialogWithOk();
                    break;
            }
            // The read or the result send runs after the dialog update, on the async handler.
            mAsyncEventHandler.post(mActionsRunnable);
        }
    };
    private CheckStepsRunnable mCheckStepsRunnable = new CheckStepsRunnable();

    private class ActionsRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "ActionsRunnable");
            switch (mInternalState) {
                case INTERNAL_STATE_WAIT_READ_VALUE:
                    // A false return means no read was issued, so the GATT read error is posted at
                    // once.
                    if (!mBleWeatherTag.readTemperature()) {
                        // an error has occurred read value not possible !
                        postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC, mCheckStepsRunnable);
                    }
                    break;
                case INTERNAL_STATE_DONE:
                    sendStepResult(mResult);
                    break;
            }
        }
    };
    private ActionsRunnable mActionsRunnable = new ActionsRunnable();

    private ServiceHandler.Callback mHandlerCallback = new ServiceHandler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = true;
            if (msg.obj instanceof UUID) {
                UUID uuid = (UUID) msg.obj;
                if (uuid.equals(Constants.THS_TEMPERATURE_UUID)) {
                    if (msg.arg1 == android.bluetooth.BluetoothGatt.GATT_SUCCESS) {
                        // success : proceed to next step read value
                        if (mInternalState == INTERNAL_STATE_WAIT_READ_VALUE) {
                            mCurrentValue = (float)mBleWeatherTag.getTemperature();
                            Log.d(TAG, "temperature value="+mCurrentValue);
                            // The int cast makes any reading below 1 K count as not yet available.
                            // So 0.0 keeps waiting and is only logged, while 296.4 moves to the
                            // check state.
                            if ((int)mCurrentValue > 0) {
                                setState(INTERNAL_STATE_WAIT_CHECK_VALUE, 0, mCheckStepsRunnable);
                            }
                            else
                                Log.d(TAG, "Temperature unknow yet waiting");
                        }
                    }
                    else {
                        // an error has occurred send the result now !
                        postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC, mCheckStepsRunnable);
                    }
                }
                else
                    ret = false;
            }
            else
                ret = false;
            // Returns false for other UUIDs and non-UUID objects.
            return ret;
        }
    };
}
