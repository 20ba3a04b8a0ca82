/*
 * Tracks a presence sensor's detection flag, a duration and a minimum notification period. One
 * callback decodes read, notification and write results into the cache and forwards a message with
 * the characteristic UUID. startPrivate enables detection notifications and then reads all three
 * values. The read and set methods send requests only while started, and the getters return
 * whatever was last cached.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.UUID;

/**
 * Motion service
 * This class handle everything relative to presence detection
 */

public class PresenceService extends BaseService {
    private static final String TAG = "PresenceService";

    private final static UUID DETECT_UUID = Constants.PRESENCE_DETECT_UUID;
    private final static UUID DURATION_UUID = Constants.PRESENCE_DURATION_UUID;
    private final static UUID NOTIF_MIN_PERIOD_UUID = Constants.PRESENCE_NOTIF_MIN_PERIOD_UUID;

    private boolean mMotionSensed = false;
    /**
     * -1 means no successful read or write has been decoded yet. The same holds for
     * mNotifMinPeriod.
     */
    private long mDuration = -1;
    private long mNotifMinPeriod = -1;

    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {
        // A failed status logs and keeps the old value, and an unknown UUID is ignored. The status
        // is always returned unchanged.
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = status;
            if (characteristic.getUuid().equals(DETECT_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mMotionSensed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) != 0;
                    Log.d(TAG, "mMotionSensed="+mMotionSensed);
                } else {
                    Log.e(TAG, "motion value failed");
                }
            } else if (characteristic.getUuid().equals(DURATION_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mDuration = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                } else {
                    Log.e(TAG, "motion transient duration failed");
                }
            } else if (characteristic.getUuid().equals(NOTIF_MIN_PERIOD_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mNotifMinPeriod = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                } else {
                    Log.e(TAG, "motion min period failed");
                }
            }
            return rstatus;
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = handleCharacteristic(characteristic, status);
            sendMessage(Constants.MSG_READ_COMPLETE, rstatus, 0, characteristic.getUuid());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "notification from addr="+mDevice.getAddress());
            // Notifications carry no status, so they are decoded and reported as GATT_SUCCESS.
            int rstatus = handleCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);
            sendMessage(Constants.MSG_VALUE_CHANGED, rstatus, 0, characteristic.getUuid());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            handleCharacteristic(characteristic, status);
            sendMessage(Constants.MSG_WRITE_COMPLETE, status, 0, characteristic.getUuid());
        }
    };


    public PresenceService(GattProxyService appService, BluetoothGattService service, BluetoothDevice device) {
        super(appService, service, device);

        UUID[] characteristics = {DETECT_UUID, DURATION_UUID, NOTIF_MIN_PERIOD_UUID};

        mCharacteristicsGroup = new CharacteristicsGroup(appService, service, device, characteristics, null);
    }

    @Override
    public boolean startPrivate() {
        // The steps form an else-if chain, so the first request that fails stops the rest and
        // result stays false.
        boolean result = false;
        // enable presence notification
        if (!mCharacteristicsGroup.enableNotification(DETECT_UUID, true)) {
            Log.e(TAG, "Enabling presence state notification failed");
        // read the current presence state
        } else if (!mCharacteristicsGroup.readCharacteristic(DETECT_UUID)) {
            Log.e(TAG, "Reading presence state failed");
        // read transient duration
        } else if (!mCharacteristicsGroup.readCharacteristic(DURATION_UUID)) {
            Log.e(TAG, "Reading presence duration state failed");
        // read min period
        } else if (!mCharacteristicsGroup.readCharacteristic(NOTIF_MIN_PERIOD_UUID)) {
            Log.e(TAG, "Reading presence min period failed");
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void stopPrivate() {
        // Detection is the only notification startPrivate enabled, so it is the only one undone.
        mCharacteristicsGroup.enableNotification(DETECT_UUID, false);
    }

    @Override
    protected void registerCallbacks() {
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    @Override
    protected void unregisterCallbacks() {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }

    public boolean readPresence() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(DETECT_UUID);
        }

        return false;
    }
    public boolean getPresence() {
        return mMotionSensed;
    }

    /**
     * The cast keeps the low 32 bits, which are written as UINT32. For example, 5000 is sent as
     * 5000, while 4294967296 wraps to 0. mDuration follows once the write callback arrives.
     */
    public boolean setDuration(long ms) {
        if (isStarted()) {
            return mCharacteristicsGroup.writeCharacteristic(DURATION_UUID, (int)ms, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        }
        return false;
    }
    public boolean readDuration() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(DURATION_UUID);
        }
        return false;
    }
    public long getDuration() {
        return mDuration;
    }

    /**
     * Same cast and UINT32 write as setDuration, so values above 4294967295 wrap around.
     */
    public boolean setNotificationMinPeriod(long  seconds) {
        if (isStarted()) {
            return mCharacteristicsGroup.writeCharacteristic(NOTIF_MIN_PERIOD_UUID, (int)seconds, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        }
        return false;
    }
    public boolean readNotificationMinPeriod() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(NOTIF_MIN_PERIOD_UUID);
        }
        return false;
    }
    public long getNotificationMinPeriod() {
        return mNotifMinPeriod;
    }

    @Override
    public void setEnabled(boolean onoff) {
        super.setEnabled(onoff);
        // Queues a VALUE_CHANGED for the cached detection flag without reading the device, so
        // listeners get the last known state.
        if (isStarted() && onoff) {
            // simulate presence changed to notify last state
            sendMessage(Constants.MSG_VALUE_CHANGED, BluetoothGatt.GATT_SUCCESS ,0, DETECT_UUID);
        }
    }
}
