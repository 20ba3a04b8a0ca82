/*
 * Wraps the siren GATT service and its five characteristics: state, period, duration, mode and
 * frequency. Start enables notifications on the state characteristic and then requests reads of
 * all five. The callback decodes each read, write or notification into cached fields and forwards
 * a read-complete, write-complete or value-changed message with the status and UUID. Setters and
 * read methods send requests only while the service is started and return false otherwise. Getters
 * return the cached values, which keep their defaults until a matching callback arrives.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.UUID;

public class SirenService extends BaseService {

    private static final String TAG = "SirenService";

    private final static UUID SIREN_CHAR_STATE_UUID = Constants.SIREN_STATE_UUID;
    private final static UUID SIREN_CHAR_PERIOD_UUID = Constants.SIREN_PERIOD_UUID;
    private final static UUID SIREN_CHAR_DURATION_UUID = Constants.SIREN_DURATION_UUID;
    private final static UUID SIREN_CHAR_MODE_UUID = Constants.SIREN_MODE_UUID;
    private final static UUID SIREN_CHAR_FREQ_UUID = Constants.SIREN_FREQ_UUID;

    // cached local state, updated from read, write and notification callbacks
    private boolean mSirenState = false;
    /**
     * Period and duration are kept as long so that unsigned 32-bit values fit.
     */
    private long    mSirenPeriod = 0;
    private long    mSirenDuration = 0;
    private int     mSirenMode = 0;
    private int     mSirenFreq = 0;

    public SirenService(GattProxyService service, BluetoothGattService gattService, BluetoothDevice device) {
        super(service, gattService, device);

        UUID[] uuids = new UUID[] {SIREN_CHAR_STATE_UUID, SIREN_CHAR_PERIOD_UUID,
                SIREN_CHAR_DURATION_UUID, SIREN_CHAR_MODE_UUID, SIREN_CHAR_FREQ_UUID
        };
        mCharacteristicsGroup = new CharacteristicsGroup(service, gattService, device, uuids, null);
    }

    @Override
    public boolean startPrivate() {
        // Becomes true only if the notification enable and all five read requests succeed.
        boolean result = false;
        if (!mCharacteristicsGroup.enableNotification(SIREN_CHAR_STATE_UUID, true)) {
            Log.e(TAG, "startPrivate: enable siren alarm state notif failed");
        } else {
            // read now
            if (!mCharacteristicsGroup.readCharacteristic(SIREN_CHAR_STATE_UUID)) {
                Log.e(TAG, "Reading siren alarm state failed");
            } else if (!mCharacteristicsGroup.readCharacteristic(SIREN_CHAR_PERIOD_UUID)) {
                Log.e(TAG, "Reading siren period failed");
            } else if (!mCharacteristicsGroup.readCharacteristic(SIREN_CHAR_DURATION_UUID)) {
                Log.e(TAG, "Reading siren duration failed");
            } else if (!mCharacteristicsGroup.readCharacteristic(SIREN_CHAR_MODE_UUID)) {
                Log.e(TAG, "Reading siren mode failed");
            } else if (!mCharacteristicsGroup.readCharacteristic(SIREN_CHAR_FREQ_UUID)) {
                Log.e(TAG, "Reading siren frequency failed");
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void stopPrivate() {
        // The result is ignored, so stopping always completes.
        mCharacteristicsGroup.enableNotification(SIREN_CHAR_STATE_UUID, false);
    }

    @Override
    protected void registerCallbacks() {
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    @Override
    protected void unregisterCallbacks() {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }

    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {

        // On success, decodes the value by UUID into its cached field; on failure it logs and
        // keeps the old value. Unknown UUIDs are ignored, and the status is returned unchanged.
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = status;
            if (characteristic.getUuid().equals(SIREN_CHAR_STATE_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Any non-zero byte means the alarm is on.
                    mSirenState = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, 0) != 0;
                } else {
                    Log.e(TAG, "siren alarm failed");
                }
            } else if (characteristic.getUuid().equals(SIREN_CHAR_PERIOD_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A UINT32 read comes back as a Java int, which is negative once the top bit
                    // is set; the mask restores the unsigned value, so -1 becomes 4294967295.
                    mSirenPeriod = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT32, 0) & 0xFFFFFFFFL;
                } else {
                    Log.e(TAG, "siren period failed");
                }
            } else if (characteristic.getUuid().equals(SIREN_CHAR_DURATION_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mSirenDuration = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT32, 0) & 0xFFFFFFFFL;
                } else {
                    Log.e(TAG, "siren duration failed");
                }
            } else if (characteristic.getUuid().equals(SIREN_CHAR_MODE_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mSirenMode = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                } else {
                    Log.e(TAG, "siren mode failed");
                }
            } else if (characteristic.getUuid().equals(SIREN_CHAR_FREQ_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // An unsigned 16-bit value, 0 to 65535, fits an int without masking.
                    mSirenFreq = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                } else {
                    Log.e(TAG, "siren frequency failed");
                }
            }
            return rstatus;
        }

        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = handleCharacteristic(characteristic, status);
            sendMessage(Constants.MSG_READ_COMPLETE,
                    rstatus, 0, characteristic.getUuid());
        }

        // On a successful write, the characteristic's current value is decoded into the cache, the
        // same way as on a read.
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = handleCharacteristic(characteristic, status);
            sendMessage(Constants.MSG_WRITE_COMPLETE,
                    rstatus, 0, characteristic.getUuid());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so they are decoded as a success.
            int rstatus = handleCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);
            sendMessage(Constants.MSG_VALUE_CHANGED,
                    rstatus, 0, characteristic.getUuid());
        }
    };

    public boolean setAlarm(final boolean state) {
        // true is sent as 1 and false as 0, in one unsigned byte at offset 0.
        return isStarted() ? mCharacteristicsGroup.writeCharacteristic(
                SIREN_CHAR_STATE_UUID, state ? 1 : 0, BluetoothGattCharacteristic.FORMAT_UINT8, 0) : false;
    }

    public boolean readAlarm() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(SIREN_CHAR_STATE_UUID) : false;
    }

    public boolean getAlarm() {
        // Stays false until the first read, write or notification of the state characteristic
        // succeeds.
        return mSirenState;
    }

    public boolean setFrequency(int freq) {
        return isStarted() ? mCharacteristicsGroup.writeCharacteristic(
                SIREN_CHAR_FREQ_UUID, freq, BluetoothGattCharacteristic.FORMAT_UINT16, 0) : false;
    }

    public boolean readFrequency() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(SIREN_CHAR_FREQ_UUID) : false;
    }

    public int getFrequency() {
        return mSirenFreq;
    }

    public boolean setDuration(long duration) {
        // The cast keeps only the low 32 bits, which matches the field width; 4294967295L becomes
        // int -1 with the same bit pattern.
        return isStarted() ? mCharacteristicsGroup.writeCharacteristic(
                SIREN_CHAR_DURATION_UUID, (int) duration, BluetoothGattCharacteristic.FORMAT_UINT32, 0) : false;
    }

    public boolean readDuration() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(SIREN_CHAR_DURATION_UUID) : false;
    }

    public long getDuration() {
        return mSirenDuration;
    }

    public boolean setPeriod(long period) {
        // The cast keeps the low 32 bits, as in setDuration.
        return isStarted() ? mCharacteristicsGroup.writeCharacteristic(
                SIREN_CHAR_PERIOD_UUID, (int) period, BluetoothGattCharacteristic.FORMAT_UINT32, 0) : false;
    }

    public boolean readPeriod() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(SIREN_CHAR_PERIOD_UUID) : false;
    }

    public long getPeriod() {
        return mSirenPeriod;
    }

    public boolean setMode(int mode) {
        // The mode is written as one unsigned byte at offset 0.
        return isStarted() ? mCharacteristicsGroup.writeCharacteristic(
                SIREN_CHAR_MODE_UUID, mode, BluetoothGattCharacteristic.FORMAT_UINT8, 0) : false;
    }

    public boolean readMode() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(SIREN_CHAR_MODE_UUID) : false;
    }

    public int getMode() {
        return mSirenMode;
    }
}
