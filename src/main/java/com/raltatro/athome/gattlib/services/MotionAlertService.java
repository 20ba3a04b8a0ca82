/*
 * Wraps a motion detection service: a notified motion characteristic plus three 32-bit settings
 * (minimum notification period, transient duration and transient threshold). Every read,
 * notification and write completion reaches mCallback, which decodes the matching characteristic
 * into its cached field before it posts a message. Starting the service enables motion
 * notification and then reads all four characteristics. Stopping it disables that notification.
 * Each setting has a write, a read request and a getter that returns the cached value.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.UUID;

public class MotionAlertService extends BaseService {
    private static final String TAG = "MotionAlertService";

    private static final UUID DETECT_UUID = Constants.MOTION_DETECT_UUID;
    private static final UUID NOTIF_MIN_PERIOD_UUID = Constants.MOTION_NOTIF_MIN_PERIOD_UUID;
    private static final UUID TRANS_DURATION_UUID = Constants.MOTION_TRANSIENT_DURATION_UUID;
    private static final UUID TRANS_THRESH_UUID = Constants.MOTION_TRANSIENT_THRESH_UUID;

    /**
     * The motion flag stays false, and each setting stays -1, until its characteristic is decoded
     * successfully.
     */
    private boolean mMotionSensed = false;
    private long mNotifMinPeriod = -1;
    private long mTransDuration = -1;
    private long mTransThreshold = -1;

    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = status;

            if (characteristic.getUuid().equals(DETECT_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Unlike the magnet service, any nonzero byte means motion was sensed, and 0
                    // means none.
                    mMotionSensed = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, 0) != 0 ? true : false;

                    Log.d(TAG, "mMotionSensed=" + mMotionSensed);
                } else {
                    Log.e(TAG, "motion value failed");
                }
            } else if (characteristic.getUuid().equals(NOTIF_MIN_PERIOD_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The three settings are each read as unsigned 32-bit from offset 0. A failed
                    // status keeps the previous value.
                    mNotifMinPeriod = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                } else {
                    Log.e(TAG, "motion min period failed");
                }
            } else if (characteristic.getUuid().equals(TRANS_DURATION_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mTransDuration = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                } else {
                    Log.e(TAG, "motion transient duration failed");
                }
            } else if (characteristic.getUuid().equals(TRANS_THRESH_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mTransThreshold = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                } else {
                    Log.e(TAG, "motion transient threshold failed");
                }
            }

            // The status is returned as given. Decoding never changes it.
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
            // Notifications have no status, so they are decoded as GATT_SUCCESS and posted as
            // MSG_VALUE_CHANGED.
            int rstatus = handleCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);

            sendMessage(Constants.MSG_VALUE_CHANGED, rstatus, 0, characteristic.getUuid());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            // Decoding the written characteristic keeps the cached setting in step with a
            // successful write.
            handleCharacteristic(characteristic, status);
            sendMessage(Constants.MSG_WRITE_COMPLETE, status, 0, characteristic.getUuid());
        }

    };

    public MotionAlertService(GattProxyService appService,
                          BluetoothGattService service,
                          BluetoothDevice device) {
        super(appService, service, device);

        UUID[] uuids = {
                DETECT_UUID,
                NOTIF_MIN_PERIOD_UUID,
                TRANS_DURATION_UUID,
                TRANS_THRESH_UUID,
        };

        mCharacteristicsGroup = new CharacteristicsGroup(appService, service, device, uuids, null);
    }

    @Override
    public boolean startPrivate() {
        // Notification is enabled before the reads. The chain stops at the first step that cannot
        // be issued, and later reads are not attempted.
        if (!mCharacteristicsGroup.enableNotification(DETECT_UUID, true)) {
            Log.e(TAG, "Enabling motion state notification failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(DETECT_UUID)) {
            Log.e(TAG, "Reading motion state failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(NOTIF_MIN_PERIOD_UUID)) {
            Log.e(TAG, "Reading notification min period failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(TRANS_DURATION_UUID)) {
            Log.e(TAG, "Reading transient duration failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(TRANS_THRESH_UUID)) {
            Log.e(TAG, "Reading transient treshold failed");
        } else {
            return true;
        }

        // Reached when any of the five steps could not be issued.
        return false;
    }

    @Override
    public void stopPrivate() {
        // Disables notification and ignores the result.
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

    public boolean readMotion() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(DETECT_UUID) : false;
    }

    public boolean getMotion() {
        // Returns the cached flag, which is current only after a read or notification has
        // completed.
        return mMotionSensed;
    }

    public boolean setNotificationMinPeriod(long seconds) {
        // The cast keeps only the low 32 bits, which are written as UINT32. The cached period
        // changes only when the write completes.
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

    public boolean setTransDuration(long duration) {
        // The duration is written the same way and returns false without writing when not started.
        return isStarted() ?
                mCharacteristicsGroup.writeCharacteristic(TRANS_DURATION_UUID,
                        (int) duration, BluetoothGattCharacteristic.FORMAT_UINT32, 0) : false;
    }

    public boolean readTransDuration() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(TRANS_DURATION_UUID) : false;
    }

    public long getTransDuration() {
        return mTransDuration;
    }

    public boolean setTransThreshold(long time) {
        // The threshold is written as UINT32 through the same cast and start check.
        return isStarted() ?
                mCharacteristicsGroup.writeCharacteristic(TRANS_THRESH_UUID,
                        (int) time, BluetoothGattCharacteristic.FORMAT_UINT32, 0) : false;
    }

    public boolean readTransThreshold() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(TRANS_THRESH_UUID) : false;
    }

    public long getTransThreshold() {
        return mTransThreshold;
    }

    @Override
    public void setEnabled(boolean onoff) {
        // The base class applies the state first, and the check below then decides whether to
        // replay.
        super.setEnabled(onoff);

        // Re-enabling a started service posts MSG_VALUE_CHANGED for the motion UUID without
        // reading the device, so listeners pick up the cached flag.
        if (isStarted() && onoff) {
            // report the current state as a notification
            sendMessage(Constants.MSG_VALUE_CHANGED, BluetoothGatt.GATT_SUCCESS, 0, DETECT_UUID);
        }
    }
}
