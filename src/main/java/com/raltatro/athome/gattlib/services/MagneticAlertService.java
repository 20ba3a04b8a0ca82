/*
 * Wraps a magnet detection service: a presence characteristic that the device also notifies, and a
 * 32-bit minimum notification period. Reads, notifications and writes all reach mCallback, which
 * decodes the two characteristics into cached fields and then posts a read-complete, value-changed
 * or write-complete message. Starting the service reads the presence state and then enables its
 * notification, and stopping it disables that notification. Re-enabling the service replays the
 * cached state as a value-changed message.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.UUID;

public class MagneticAlertService extends BaseService {
    private static final String TAG = "MagneticAlertService";

    private static final UUID DETECT_UUID = Constants.MAGNET_DETECT_UUID;
    private static final UUID NOTIF_MIN_PERIOD_UUID = Constants.MAGNET_NOTIF_MIN_PERIOD_UUID;

    /**
     * Stays false until a presence value is decoded.
     */
    private boolean mMagnetSensed = false;
    /**
     * Stays -1 until the period characteristic is read or written successfully.
     */
    private long mNotifMinPeriod = -1;

    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = status;

            if (characteristic.getUuid().equals(DETECT_UUID)) {
                // The device reports 0 when the magnet is sensed, so 0 maps to true and any other
                // byte to false.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // a value of 0 means the magnet is sensed
                    mMagnetSensed = (characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 0) ? true : false;

                    Log.d(TAG, "mMagnetSensed=" + mMagnetSensed);
                } else {
                    Log.e(TAG, "magnet value failed");
                }
            } else if (characteristic.getUuid().equals(NOTIF_MIN_PERIOD_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Decoded as unsigned 32-bit from offset 0. Other UUIDs leave both fields
                    // untouched.
                    mNotifMinPeriod = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                } else {
                    Log.e(TAG, "magnet min period failed");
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
            Log.d(TAG, "notification from addr=" + mDevice.getAddress());
            // Notifications carry no status, so they are decoded as successful.
            int rstatus = handleCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);

            sendMessage(Constants.MSG_VALUE_CHANGED, rstatus, 0, characteristic.getUuid());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            // Writes are also decoded, so a successful period write updates mNotifMinPeriod from
            // the characteristic's value. The message still carries the raw status.
            handleCharacteristic(characteristic, status);
            sendMessage(Constants.MSG_WRITE_COMPLETE, status, 0, characteristic.getUuid());
        }

    };

    public MagneticAlertService(GattProxyService appService,
                          BluetoothGattService service,
                          BluetoothDevice device) {
        super(appService, service, device);

        UUID[] uuids = {
                DETECT_UUID,
                NOTIF_MIN_PERIOD_UUID,
        };

        mCharacteristicsGroup = new CharacteristicsGroup(appService, service, device, uuids, null);
    }

    @Override
    public boolean startPrivate() {
        // reading magnet presence state and enabling its notification
        if (!mCharacteristicsGroup.readCharacteristic(DETECT_UUID)) {
            // Checks are chained so the steps stop at the first one that cannot be issued, and
            // notification is never enabled if the read failed.
            Log.e(TAG, "reading magnet state failed");
        } else if (!mCharacteristicsGroup.enableNotification(DETECT_UUID, true)) {
            Log.e(TAG, "enabling magnet state notification failed");
        } else {
            return true;
        }

        // Reached only when one of the two steps could not be issued.
        return false;
    }

    @Override
    public void stopPrivate() {
        // The result is ignored: stopping disables notification regardless.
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

    public boolean readMagnetState() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(DETECT_UUID) : false;
    }

    /**
     * Returns the cached value, which is current only after a read or notification has completed.
     */
    public boolean getMagnetState() {
        return mMagnetSensed;
    }

    public boolean setNotificationMinPeriod(long seconds) {
        // The cast keeps only the low 32 bits of seconds, which are written as UINT32 at offset 0.
        return isStarted() ?
                mCharacteristicsGroup.writeCharacteristic(NOTIF_MIN_PERIOD_UUID,
                        (int) seconds, BluetoothGattCharacteristic.FORMAT_UINT32, 0) : false;
    }

    public boolean readNotificationMinPeriod() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(NOTIF_MIN_PERIOD_UUID) : false;
    }

    public long getNotificationMinPeriod() {
        return mNotifMinPeriod;
    }

    @Override
    public void setEnabled(boolean onoff) {
        // Enables or disables through the base class before checking whether the service is
        // started.
        super.setEnabled(onoff);

        // Enabling a started service posts MSG_VALUE_CHANGED for the presence UUID without reading
        // the device, so listeners pick up the cached mMagnetSensed.
        if (isStarted() && onoff) {
            // report the current state as a notification
            sendMessage(Constants.MSG_VALUE_CHANGED, BluetoothGatt.GATT_SUCCESS, 0, DETECT_UUID);
        }
    }
}
