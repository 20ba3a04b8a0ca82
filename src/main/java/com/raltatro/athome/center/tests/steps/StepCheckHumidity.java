/*
 * Runs a manual step that reads humidity from a weather tag, then shows the value so an operator
 * can confirm it with OK. Two runnables split the work. CheckStepsRunnable, on the manual handler,
 * replaces the dialog for the current state, then posts ActionsRunnable to the async handler.
 * ActionsRunnable issues the GATT read in the read state, or sends the final result in the done
 * state. The callback stores the value and advances to the check state only once the value is
 * positive. ManualViewInflate reads mInternalState and mCurrentValue to decide whether the value
 * line is shown.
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

import java.util.UUID;

public class StepCheckHumidity extends StepRootManual {
    private static final String TAG = "StepCheckHumidity";

    /**
     * Stays -1 until a positive reading is accepted, and is shown as a whole percentage.
     */
    private int mCurrentValue = -1;
    private BleWeatherTag mBleWeatherTag = null;

    /**
     * INTERNAL_STATE_DONE, used by ActionsRunnable, is inherited rather than declared with these.
     */
    private static final int INTERNAL_STATE_WAIT_READ_VALUE = 0;
    private static final int INTERNAL_STATE_WAIT_CHECK_VALUE = 1;

    public StepCheckHumidity(BleWeatherTag peripheral, Context context) {
        super(peripheral, context);
        mBleWeatherTag = peripheral;
    }

    @Override
    public int getDescriptionId() {
        return R.string.step_check_humiditiy;
    }

    /**
     * The posted runnable shows the waiting dialog and then, through ActionsRunnable, issues the
     * first read.
     */
    @Override
    public void onTestStart() {
        Log.d(TAG, "onTestStart");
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

    /**
     * The value line stays hidden unless the step is in the check state. There, a value of 45 is
     * shown as "45 %".
     */
    @Override
    public View ManualViewInflate(LayoutInflater inflater, ViewGroup parent) {
        mManualView = inflater.inflate(R.layout.layout_dialog_manual,parent, false);
        TextView desc = (TextView) mManualView.findViewById(R.id.manual_text_id);
        TextView valueView = (TextView) mManualView.findViewById(R.id.manual_manual_text_value_id);
        desc.setText(R.string.step_check_humiditiy);

        String val;
        if (mInternalState != INTERNAL_STATE_WAIT_CHECK_VALUE) {
            valueView.setVisibility(View.GONE);
        }
        else {
            val = mCurrentValue+" %";
            valueView.setText(val);
        }

        return mManualView;
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        postResult(Constants.STATUS_SUCCESS);
    }

    /**
     * An operator rejection is reported as a humidity value error.
     */
    @Override
    public void onError() {
        postResult(Constants.STATUS_ERROR_HUMIDITY_VALUE, mCheckStepsRunnable);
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
                    if (!mBleWeatherTag.readHumitidy()) {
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
                if (uuid.equals(Constants.THS_HUMIDITY_UUID)) {
                    if (msg.arg1 == android.bluetooth.BluetoothGatt.GATT_SUCCESS) {
                        // success : proceed to next step read value
                        if (mInternalState == INTERNAL_STATE_WAIT_READ_VALUE) {
                            // The cast truncates, so 45.8 becomes 45. A value of zero or less
                            // keeps the step in the read state and is only logged.
                            mCurrentValue = (int)mBleWeatherTag.getHumitidy();
                            Log.d(TAG, "humidity value="+mCurrentValue);
                            if (mCurrentValue > 0) {
                                setState(INTERNAL_STATE_WAIT_CHECK_VALUE, 0, mCheckStepsRunnable);
                            }
                            else
                                Log.d(TAG, "Humidity unknow yet waiting");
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
            return ret;
        }
    };
}
