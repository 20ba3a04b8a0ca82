/*
 * Wraps the image switch characteristic, which holds a one-byte request for the image the device
 * should start: 0x01 for the updater and 0x02 for the peripheral. Starting the service reads the
 * current request. The result reaches mCallback, which decodes it into mImageRequested before it
 * posts a read-complete message. The two request methods write the characteristic, and their
 * completions go through the same decoding before a write-complete message is posted.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.UUID;

public class ImgSwitcherService extends BaseService {
    private final static String TAG = "FotaSwitcherService";

    // characteristic UUIDs
    private static final UUID SWITCH_UUID = Constants.IMG_SWITCH_UUID;

    // requested image: 0x01 switches to updater, 0x02 switches to peripheral
    private static final byte[] DATA_SWITCH_UPDATER = {(byte) 0x01};
    private static final byte[] DATA_SWITCH_PERIPHERAL = {(byte) 0x02};

    /**
     * Holds Constants.IMAGE_UNKWOWN until a successful read or write completion decodes a value.
     */
    private int mImageRequested = Constants.IMAGE_UNKWOWN;       // image requested

    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {
        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            // Write completions for any other UUID post no message at all.
            if (characteristic.getUuid().equals(SWITCH_UUID)) {
                int rstatus = handleCharacteristic(characteristic, status);

                sendMessage(Constants.MSG_WRITE_COMPLETE, rstatus, 0, characteristic.getUuid());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
            // Unlike writes, a read completion for any UUID posts a message.
            int rstatus = handleCharacteristic(characteristic, status);

            sendMessage(Constants.MSG_READ_COMPLETE, rstatus, 0, characteristic.getUuid());
        }
    };

    public ImgSwitcherService(GattProxyService appService,
                              BluetoothGattService service,
                              BluetoothDevice device) {
        super(appService, service, device);

        UUID[] uuids = { SWITCH_UUID };

        // Passes null as the second UUID array, since the switch characteristic is the only one
        // used.
        mCharacteristicsGroup = new CharacteristicsGroup(appService, service, device, uuids, null);
    }

    private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
        int rstatus = status;

        if (characteristic.getUuid().equals(SWITCH_UUID)) {
            // On failure mImageRequested keeps its previous value. On a write completion it takes
            // whatever byte the characteristic object holds at that moment.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // current image requested
                mImageRequested = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                        0);

                Log.d(TAG, "mUpdaterImageRequested=" + mImageRequested);
            } else {
                Log.e(TAG, "current image requested value failed");
            }
        }

        // The status is returned unchanged, because no payload check can turn success into failure
        // here.
        return rstatus;
    }

    @Override
    protected void registerCallbacks() {
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    @Override
    protected void unregisterCallbacks() {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }


    @Override
    public boolean startPrivate() {
        // reading currently requested start image
        if (!mCharacteristicsGroup.readCharacteristic(SWITCH_UUID)) {
            Log.e(TAG, "Reading image requested failed");
            // A read that cannot be issued makes start fail. A read that is issued may still fail
            // later, and that shows only in MSG_READ_COMPLETE.
            return false;
        }

        return true;
    }

    public int getImageRequested() {
        return mImageRequested;
    }

    public boolean readImageRequested() {
        // The refreshed value is available through getImageRequested after MSG_READ_COMPLETE.
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(SWITCH_UUID) : false;
    }

    public boolean requestSwitchUpdater() {
        Log.d(TAG, "requestSwitchUpdater() mStarted=" + isStarted());
        // Returns false without writing when the service is not started; otherwise it writes 0x01.
        return isStarted() ?
                mCharacteristicsGroup.writeCharacteristic(SWITCH_UUID, DATA_SWITCH_UPDATER) : false;
    }

    public boolean requestSwitchPeripheral() {
        Log.d(TAG, "requestSwitchPeripheral() mStarted=" + isStarted());
        // Writes 0x02 when started.
        return isStarted() ?
                mCharacteristicsGroup.writeCharacteristic(SWITCH_UUID, DATA_SWITCH_PERIPHERAL) : false;
    }
}
