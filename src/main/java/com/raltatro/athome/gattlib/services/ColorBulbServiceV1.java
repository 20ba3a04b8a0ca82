/*
 * Drives a color bulb over two characteristics: commands are written to one and replies come back
 * as notifications on the other. Start enables those notifications, writes the password command,
 * then reads the result characteristic; a successful read posts a write of the read-color command
 * on the service handler, and a notified reply carrying the set-color opcode is fed into
 * updateValues. Command write completions go out as MSG_WRITE_COMPLETE and notified results as
 * MSG_VALUE_CHANGED. mWaitingPasswordResult decides whether a notified result is checked as the
 * password answer or applied as color data.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.UUID;

public class ColorBulbServiceV1 extends ColorBulbService {

    private static final String TAG = "ColorBulbServiceV1";
    private final static UUID COMMAND_UUID = Constants.COLOR_BULB_COMMAND_UUID;
    private final static UUID RESULT_UUID = Constants.COLOR_BULB_RESULT_UUID;

    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {

        /**
         * Handles the outcome of a command write and the values reported on the result characteristic.
         */
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status) {

            int rstatus = status;

            // Write completions on the command characteristic and notifications on the result
            // characteristic both pass through here and are told apart by UUID.
            if (characteristic.getUuid().equals(COMMAND_UUID)) {
                //result from write command
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "write Command succeed");
                    // While the password answer is pending the buffer does not hold a color
                    // command, so nothing is applied; otherwise a confirmed write echoes the sent
                    // levels from mCommand[1] to mCommand[4] into the cached state.
                    if (!mWaitingPasswordResult) {
                        updateValues(mCommand[1], mCommand[2], mCommand[3], mCommand[4]);
                    }
                } else {
                    Log.e(TAG, "write Command Failed");
                }
                // Cleared on any write completion, success or failure, so from then on result
                // notifications are treated as color data.
                mWaitingPasswordResult = false;

            } else if (characteristic.getUuid().equals(RESULT_UUID)) {
                //result of command or request
                byte[] result = characteristic.getValue();
                Log.d(TAG, "mWaitingPasswordResult=" + mWaitingPasswordResult);
                if (mWaitingPasswordResult) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (result != null && result.length > 0) {
                            boolean failed = false;
                            // The password counts as accepted only when every byte of the reply is
                            // zero; each outcome is only logged and changes neither state nor the
                            // returned status.
                            for (int i = 0; i < result.length; i++) {
                                if (result[i] != 0x00) {
                                    Log.d(TAG, "write password Failed : password rejected");
                                    failed = true;
                                    break;
                                }
                            }
                            if (!failed) {
                                Log.d(TAG, "write password succeed");
                            }
                        } else {
                            Log.e(TAG, "write password Failed : wrong result");
                        }
                    } else {
                        Log.e(TAG, "write password Failed : gatt write failed");
                    }
                } else {
                    //only color results are applied
                    if (result != null && result.length >= 5 && result[0] == COMMAND_SET_COLOR_AND_WHITE) {
                        updateValues(result[1], result[2], result[3], result[4]);
                    }
                }
            }
            // The incoming status is passed back unchanged.
            return rstatus;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(COMMAND_UUID)) {
                int rstatus = handleCharacteristic(characteristic, status);
                sendMessage(Constants.MSG_WRITE_COMPLETE, rstatus, 0, characteristic.getUuid());
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {

            if (characteristic.getUuid().equals(RESULT_UUID)) {

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    //read result : start the ping pong
                    ServiceHandler h = getHandler();
                    if (h != null) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                //request the current color
                                mCharacteristicsGroup.writeCharacteristic(COMMAND_UUID, sCommandReadColor);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(RESULT_UUID)) {
                // Notifications carry no status, so they are handled as successes.
                int status = BluetoothGatt.GATT_SUCCESS;
                int rstatus = handleCharacteristic(characteristic, status);
                sendMessage(Constants.MSG_VALUE_CHANGED, rstatus, 0, characteristic.getUuid());
            }
        }

    };

    public ColorBulbServiceV1(GattProxyService appService, BluetoothGattService service,  BluetoothDevice device) {
        super(appService, service,  device);
        UUID[] uuids = new UUID[]{COMMAND_UUID, RESULT_UUID};
        // No optional UUIDs, so init fails unless the service has both characteristics.
        mCharacteristicsGroup  = new CharacteristicsGroup(appService, service,  device, uuids, null);

    }
    /**
     * Each step runs only if the previous one was accepted; the first rejection makes the method
     * return false and the later steps are not attempted.
     */
    @Override
    protected boolean startPrivate() {
        boolean result = true;
        //enable notification to receive the values
        if (!mCharacteristicsGroup.enableNotification(RESULT_UUID, true)) {
            result = false;
            Log.e(TAG, "startPrivate: enable result notif failed");
        } else {
            // Set again before the password write so that after a restart the next reply is
            // treated as the password answer.
            mWaitingPasswordResult = true;
            if (!mCharacteristicsGroup.writeCharacteristic(COMMAND_UUID, sCommandPassword)) {
                result = false;
                Log.e(TAG, "startPrivate: writing pass failed");
            } else {
                if (!mCharacteristicsGroup.readCharacteristic(RESULT_UUID)) {
                    result = false;
                    Log.e(TAG, "startPrivate: writing read color request failed");
                }
            }
        }
        return result;
    }

    @Override
    protected void stopPrivate() {
        // Notifications are turned off without checking the result.
        mSwitchState = false;
        mCharacteristicsGroup.enableNotification(RESULT_UUID, false);
    }

    @Override
    protected void registerCallbacks() {
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    @Override
    protected void unregisterCallbacks() {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }


    /**
     * We set white and color at the same time
     */
    @Override
    public boolean writeWhite(byte white) {
        boolean result = false;
        if  (isStarted()) {
            setWhite(white);
            // The flag mirrors whether the write was accepted, so updateValues posts WhiteChanged
            // on the next confirmation even if white did not change.
            WhiteChangedRequested = mCharacteristicsGroup.writeCharacteristic(COMMAND_UUID, mCommand);
            result = WhiteChangedRequested;
        }
        return result;
    }

    @Override
    public boolean writeColor(byte r, byte g, byte b) {
        boolean result = false;
        if  (isStarted()) {
            setColor(r, g, b);
            ColorChangedRequested = mCharacteristicsGroup.writeCharacteristic(COMMAND_UUID, mCommand);
            result = ColorChangedRequested;
        }
        return result;
    }

    @Override
    public boolean switchLight(boolean on) {
        boolean result = false;
        if  (isStarted()) {
            if (on) {
                switchOn();
            } else {
                switchOff();
            }
            // The flag makes updateValues post SwitchChanged and skip caching when this command is
            // confirmed.
            SwitchChangedRequested = mCharacteristicsGroup.writeCharacteristic(COMMAND_UUID, mCommand);
            result = SwitchChangedRequested;
        }
        return result;
    }

}
