/*
 * Wraps a device's hardware status GATT service. It reads a status characteristic whose payload is
 * decoded into four cached values, and it writes one-byte commands to a reset characteristic and
 * an action characteristic. Reads and writes go through mCharacteristicsGroup, and their
 * completions come back asynchronously to mCallback, which registerCallbacks attaches. For status
 * reads, the callback updates the cached fields before it posts the read-complete message, so a
 * getter called after that message sees the decoded values. Until the service is started, the
 * command methods return false and touch nothing.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.util.Tools;

import java.util.UUID;

/**
 * Hardware status service
 */
public class HwStatusService extends BaseService {
    private final static String TAG = "HwStatusService";

    // hardware status type
    public final static byte HW_STATUS_TYPE_I2C_BLE = 0;
    public final static byte HW_STATUS_TYPE_SPI_BLE = 1;
    public final static byte HW_STATUS_TYPE_I2C_CONNEXANT = 2;
    public final static byte HW_STATUS_TYPE_BONDED_DEVICES = 3;

    // characteristics UUIDs
    private static final UUID RESET_UUID = Constants.HARDWARE_RESET_UUID;
    private static final UUID ACTION_UUID = Constants.HARDWARE_ACTION_UUID;
    private static final UUID HW_STATUS_UUID = Constants.HARDWARE_STATUS_UUID;

    // data for the reset characteristics
    private static final byte[] DATA_RESET = {(byte) 0xff};

    // data for the action characteristics
    private static final byte[] DATA_ACTION_SHOW_STATE = {(byte) 0x01};

    // status values
    private int mStatusBleI2c = -1;
    private int mStatusBleSpi = -1;
    private int mStatusConnexantI2c = -1;
    private int mNbBondedDevices = -1;

    /**
     * Receives completions from mCharacteristicsGroup. Only the status characteristic is decoded;
     * any other UUID passes its GATT status through unchanged.
     */
    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {
        // handle characteristic operation
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
            // Starts as the GATT status passed in. Only an empty successful payload replaces it.
            int rstatus = status;

            if (characteristic.getUuid().equals(HW_STATUS_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] data = characteristic.getValue();

                    // All four values are cleared before each successful decode, so a type missing
                    // from this payload reads as -1 rather than keeping an older value.
                    mStatusBleI2c = -1;
                    mStatusBleSpi = -1;
                    mStatusConnexantI2c = -1;
                    mNbBondedDevices = -1;

                    if (data == null || data.length == 0) {
                        // An empty or null payload is reported with the code 61441 instead of
                        // success, so read-complete listeners see a non-success status and every
                        // value stays -1.
                        rstatus = 61441;
                    } else {
                        // first byte is the number of entries, then (type, status) pairs
                        int pos = 0;
                        // len is a signed byte, so a first byte above 0x7f makes it negative and
                        // no pairs are decoded.
                        byte len = data[pos++];

                        Log.d(TAG, "handleCharacteristic " + Tools.convertToHexString(data));
                        // Stops when the declared count runs out or fewer than two bytes remain.
                        // For example, {2, 0, 5, 3, 1} sets BLE I2C to 5, then bonded devices to
                        // 1, and then stops with len at 0.
                        while ((len > 0) && ((pos+1) < data.length)) {
                            byte type = data[pos++];
                            int hw_status = (data[pos++] & 0xff);

                            // A type outside the four constants is skipped, but it still uses up
                            // one of the declared entries.
                            switch (type) {
                                case HW_STATUS_TYPE_I2C_BLE:
                                    // BLE I2C status
                                    mStatusBleI2c = hw_status;
                                    break;

                                case HW_STATUS_TYPE_SPI_BLE:
                                    // BLE SPI status
                                    mStatusBleSpi = hw_status;
                                    break;

                                case HW_STATUS_TYPE_I2C_CONNEXANT:
                                    // Connexant I2C status
                                    mStatusConnexantI2c = hw_status;
                                    break;

                                case HW_STATUS_TYPE_BONDED_DEVICES:
                                    // Number of bonded devices status
                                    mNbBondedDevices = hw_status;
                                    break;
                            }

                            len--;
                        }
                    }
                } else {
                    // On a failed read the previous values are kept, because the reset above only
                    // runs on success.
                    Log.e(TAG, "Hardware status failed");
                }
            }

            return rstatus;
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = handleCharacteristic(characteristic, status);

            // Posted after decoding, so receivers can read the getters at once.
            sendMessage(Constants.MSG_READ_COMPLETE, rstatus, 0, characteristic.getUuid());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            // Writes are not decoded, and their status is forwarded unchanged.
            sendMessage(Constants.MSG_WRITE_COMPLETE, status, 0, characteristic.getUuid());
        }
    };

    public HwStatusService(GattProxyService appService,
                           BluetoothGattService service,
                           BluetoothDevice device) {
        super(appService, service, device);

        // The status and action characteristics appear in both arrays given to
        // CharacteristicsGroup, while reset appears only in the first.
        UUID[] uuids = { RESET_UUID, HW_STATUS_UUID, ACTION_UUID };
        UUID[] optionalUuids = { HW_STATUS_UUID, ACTION_UUID };

        mCharacteristicsGroup =
                new CharacteristicsGroup(appService, service, device, uuids, optionalUuids);
    }

    @Override
    public boolean startPrivate() {
        // reading hardware status
        mCharacteristicsGroup.readCharacteristic(HW_STATUS_UUID);
        // Returns true whatever readCharacteristic returned. The decoded values arrive later
        // through mCallback.
        return true;
    }

    @Override
    protected void registerCallbacks() {
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    @Override
    protected void unregisterCallbacks() {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }

    public boolean resetDevice() {
        // Writes the single byte 0xff. The result only says whether the write could be issued; the
        // outcome arrives as MSG_WRITE_COMPLETE.
        return isStarted() ? mCharacteristicsGroup.writeCharacteristic(RESET_UUID, DATA_RESET) :
                             false;
    }

    public boolean showState() {
        // Writes 0x01 to the action characteristic.
        return isStarted() ? mCharacteristicsGroup.writeCharacteristic(ACTION_UUID, DATA_ACTION_SHOW_STATE) :
                             false;
    }

    /**
     * Refreshes the cached values. Each getter below returns -1 until a successful read reports
     * that type.
     */
    public boolean readHwStatus() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(HW_STATUS_UUID) :
                             false;
    }

    public int getStatusBleI2c() {
        return mStatusBleI2c;
    }

    public int getStatusBleSpi() {
        return mStatusBleSpi;
    }

    public int getStatusConnexantI2c() {
        return mStatusConnexantI2c;
    }

    public int getNbBondedDevices() {
        return mNbBondedDevices;
    }
}
