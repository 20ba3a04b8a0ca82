/*
 * Mirrors an audio-detection flag from a remote GATT service and reports its changes as handler
 * messages. Starting enables notifications on the detection value, reads the detection and level
 * values, then writes 1 to the enable characteristic. A single callback object decodes every read,
 * write and notification into cached fields and forwards the UUID and status through
 * BaseService.sendMessage. Stopping turns the notification off and writes 0 to the enable
 * characteristic. Callers query the cached flag or ask for a fresh read, which lands later in the
 * same callback.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.UUID;

public class AudioAlertService extends BaseService {
    private static final String TAG="AudioAlertService";
    private static final UUID  DETECT_VALUE_UUID = Constants.AAS_AUDIO_DETECTED_UUID;
    private static final UUID ENABLE_UUID = Constants.AAS_DETECTION_ENABLE_UUID;
    private static final UUID DETECT_LEVEL_UUID = Constants.AAS_DETECTION_LEVEL_UUID;
    /**
     * Latest decoded detection state; stays false until the first successful read or notification
     * of the detection value.
     */
    private boolean mAudioDetected = false;
    /**
     * Set from the level characteristic's first byte; it holds its initial true until that read
     * succeeds.
     */
    private boolean mUseLowThreshold=true;

    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback()
    {
        // Updates cached state only for the detection and level UUIDs and only on success; any
        // other UUID, such as the enable characteristic after a write, passes through untouched.
        // The status is returned unchanged.
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status)
        {
            int rstatus = status;
            if (characteristic.getUuid().equals(DETECT_VALUE_UUID))
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    // Only the first byte is read as unsigned; any nonzero value, e.g. 0x03, gives
                    // true and 0x00 gives false.
                    mAudioDetected = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0) == 0) ? false : true;
                    Log.d(TAG, "mAudioDetected="+mAudioDetected);
                }
                else
                {
                    Log.e(TAG, "AudioDetected value failed");
                }
            }
            else if (characteristic.getUuid().equals(DETECT_LEVEL_UUID))
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    mUseLowThreshold = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0) == 0) ? false : true;

                }
                else
                {
                    Log.e(TAG, "motion transient duration failed");
                }
            }

            return rstatus;
        }
        
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status)  
        {
            int rstatus = handleCharacteristic(characteristic, status);
            // 205: characteristic read
            sendMessage(Constants.MSG_READ_COMPLETE,
                    rstatus,
                    0,
                    characteristic.getUuid()
                    );
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic)  {
            Log.d(TAG, "notification from addr="+mDevice.getAddress());
            // Notifications carry no status, so they are decoded as successful.
            int rstatus = handleCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);

            // 202: characteristic changed
            sendMessage(Constants.MSG_VALUE_CHANGED,
                    rstatus,
                    0,
                    characteristic.getUuid()
                    );
        }
        
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status)
        {
            // The message carries the raw write status; handleCharacteristic's return value is not
            // used here.
            handleCharacteristic(characteristic, status);
            // 204: characteristic written
            sendMessage(Constants.MSG_WRITE_COMPLETE,
                    status, 
                    0,
                    characteristic.getUuid()
                    );
        }
    };
    
    
    public AudioAlertService(GattProxyService mainService, BluetoothGattService service, BluetoothDevice device) {
        super(mainService, service, device);
        // All three characteristics are required and none are optional, so the group is built with
        // a null optional list.
        UUID[] mandatoryCharacs = { DETECT_LEVEL_UUID, DETECT_VALUE_UUID, ENABLE_UUID};
        mCharacteristicsGroup = new CharacteristicsGroup(mainService, service, device, mandatoryCharacs, null);
    }
    
    @Override
    public boolean startPrivate() 
    {
        // Each step runs only if the previous request was accepted; the first refusal logs, skips
        // the rest and returns false, after which BaseService.start destroys the group and removes
        // the callback.
        boolean result = false;
        if (! mCharacteristicsGroup.enableNotification(DETECT_VALUE_UUID, true)) 
        { 
            Log.e(TAG, "Enabling audioThreshold state notification failed");
        }
        else if (! mCharacteristicsGroup.readCharacteristic(DETECT_VALUE_UUID))
        { 
            Log.e(TAG, "Reading audioThreshold state failed");
        }
        else if (! mCharacteristicsGroup.readCharacteristic(DETECT_LEVEL_UUID))
        { 
            Log.e(TAG, "Reading audioThreshold level state failed");
        }
        else if (! mCharacteristicsGroup.writeCharacteristic(ENABLE_UUID, 1, BluetoothGattCharacteristic.FORMAT_UINT8, 0))
        { 
            Log.e(TAG, "Enabling audioThreshold detection failed");
        }
        else
        {
            result = true;
        }
        return result;
    }
    
    @Override
    public void stopPrivate() 
    {
        // Results are ignored here; BaseService.stop only calls this while requests are allowed.
        mCharacteristicsGroup.enableNotification(DETECT_VALUE_UUID, false);
        mCharacteristicsGroup.writeCharacteristic(ENABLE_UUID, 0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    @Override
    protected void registerCallbacks() 
    {
        mCharacteristicsGroup.registerCallback(mCallback);
    }
    
    @Override
    protected void unregisterCallbacks() 
    {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }

    public boolean readAudioDetected()
    {
        // Returns false without sending a request when the service is not started; the value
        // arrives later through onCharacteristicRead.
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(DETECT_VALUE_UUID) : false;
    }
    
    public boolean getAudioDetected()
    {
        return mAudioDetected;
    }
    
    public void setEnabled(boolean onoff)
    {
        super.setEnabled(onoff);
    
        // Messages sent while disabled were flagged filtered, so enabling a started service
        // re-announces the detection UUID for the receiver to fetch the cached state.
        if (isStarted() && onoff == true)
        {
            sendMessage(Constants.MSG_VALUE_CHANGED, BluetoothGatt.GATT_SUCCESS, 0, DETECT_VALUE_UUID);
        }
    }
    
}
