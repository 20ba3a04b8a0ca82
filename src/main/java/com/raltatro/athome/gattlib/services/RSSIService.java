/*
 * Holds the latest signal level from one characteristic. The level is read once at start and again
 * on request, and notifications may also update it. A decoded value outside RSSI_MIN to RSSI_MAX
 * is ignored, keeping the previous level.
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
 * RSSI service
 * This class handle everything relative to rssi value
 */

public class RSSIService extends BaseService {
    private static final String TAG = "RSSIService";

    private final static UUID LEVEL_UUID = Constants.RSSI_LEVEL_UUID;

    /**
     * Starts at RSSI_MIN and stays there until an in-range value is decoded.
     */
    private int mLevel = Constants.RSSI_MIN;

    /**
     * There is no write handler, as this service never writes the level.
     */
    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = status;
            if (characteristic.getUuid().equals(LEVEL_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Decoded as a signed byte, because signal levels are negative. An
                    // out-of-range value still logs the old level and returns the success status.
                    int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
                    if (value >= Constants.RSSI_MIN && value <= Constants.RSSI_MAX)
                        mLevel = value;
                    Log.d(TAG, "rssi level="+mLevel);
                } else {
                    Log.e(TAG, "rssi level failed");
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
            int rstatus = handleCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);
            sendMessage(Constants.MSG_VALUE_CHANGED, rstatus, 0, characteristic.getUuid());
        }
    };

    public RSSIService(GattProxyService appService, BluetoothGattService service, BluetoothDevice device) {
        super(appService, service, device);

        final UUID[] characteristics = {LEVEL_UUID};
        // The level UUID is passed both as required and as optional.
        final UUID[] optionalCharacteristics = {LEVEL_UUID};

        mCharacteristicsGroup = new CharacteristicsGroup(appService, service, device, characteristics, optionalCharacteristics);
        Log.d(TAG, "read RSSI: service started!");
    }

    @Override
    protected boolean startPrivate() {
        boolean result = false;
        // read the current sensor value now
        if (!mCharacteristicsGroup.readCharacteristic(LEVEL_UUID)) {
            Log.e(TAG, "startPrivate: reading level failed");
        } else {
            result = true;
        }

        return result;
    }
    /**
     * startPrivate enables no notification, so there is nothing to undo.
     */
    @Override
    protected void stopPrivate() {
    }

    @Override
    protected void registerCallbacks() {
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    @Override
    protected void unregisterCallbacks() {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }

    public int getRSSILevel() {
        return mLevel;
    }

    /**
     * Returns false without sending a request when the service is not started. Otherwise mLevel
     * changes only after the read callback.
     */
    public boolean readRSSILevel() {
        Log.d(TAG, "readRSSILevel");
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(LEVEL_UUID);
        }

        return false;
    }

}
