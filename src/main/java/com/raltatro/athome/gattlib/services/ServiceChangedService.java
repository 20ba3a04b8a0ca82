/*
 * Wraps the GATT service-changed characteristic for one device. The constructor builds a
 * characteristics group holding only that characteristic, start turns on its indications and stop
 * turns them off. Each change reaching the registered callback is forwarded to the handler as a
 * value-changed message carrying the characteristic UUID.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.UUID;

public class ServiceChangedService extends BaseService {

    private static final String TAG = "ServiceChangedService";

    private final static UUID SRV_CHANGED_UUID = Constants.GATT_SERVICE_CHG_CHAR_UUID;

    public ServiceChangedService(GattProxyService gattProxyService, BluetoothGattService service,
                                 BluetoothDevice device) {
        super(gattProxyService, service, device);

        UUID[] uuids = new UUID[] { SRV_CHANGED_UUID };
        // Only the service-changed characteristic is listed, so the group manages just that one.
        mCharacteristicsGroup = new CharacteristicsGroup(gattProxyService, service, device, uuids, null);
    }

    @Override
    public boolean startPrivate() {
        boolean result = true;
        // A refused indication makes startPrivate return false, which is how a failed start is
        // reported.
        if (!mCharacteristicsGroup.enableIndication(SRV_CHANGED_UUID, true)) {
            Log.e(TAG, "Enabling service changed indication failed");
            result = false;
        }
        return result;
    }

    @Override
    public void stopPrivate() {
        // The result is ignored, so stopping always completes.
        mCharacteristicsGroup.enableIndication(SRV_CHANGED_UUID, false);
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

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

            // The UUID check only decides the log line; the message below is sent for any
            // characteristic the group delivers.
            if(characteristic.getUuid().equals(SRV_CHANGED_UUID)) {
                Log.d(TAG, "Service changed indication received");
            }
            // always notify the handler
            sendMessage(Constants.MSG_VALUE_CHANGED, BluetoothGatt.GATT_SUCCESS, 0, characteristic.getUuid());

        }
    };
}
