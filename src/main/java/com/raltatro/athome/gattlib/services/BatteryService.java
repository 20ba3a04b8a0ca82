/*
 * Tracks a battery service's level and, where present, its low-level flag and low-level threshold.
 * The level is required; the two others are optional members of the characteristic group. Starting
 * enables level notifications and reads the level, and only failures in those two steps fail the
 * start; the optional notifications and reads are attempted and just logged on failure. Every read
 * and notification goes through one decoder that caches the byte and forwards a message with the
 * UUID and status. Getters return the cached values, and read methods request fresh ones that
 * arrive later through the callback.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.UUID;

public class BatteryService extends BaseService {
    private static final String TAG="BatteryService";
    private static final UUID LEVEL_UUID = Constants.BATTERY_LEVEL_UUID;
    private static final UUID LOW_LEVEL_TRESHOLD_UUID=Constants.BATTERY_LOW_LEVEL_TRESHOLD_UUID;
    private static final UUID LOW_LEVEL_UUID=Constants.BATTERY_LOW_LEVEL_UUID;
    /**
     * -1 marks a value not read yet; a successful read stores 0..255.
     */
    private int               mLevel =-1;
    private int               mLowLevel =-1;
    private int               mLowLevelTreshold =-1;
    
    
    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback()
    {
        // Caches only on success, so a failed read keeps the previous value, possibly -1; unknown
        // UUIDs change nothing. The status passes through unchanged.
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status)
        {
            int rstatus = status;
            if (characteristic.getUuid().equals(LEVEL_UUID))
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    // First byte as unsigned 8-bit, so 0xFF gives 255, not -1.
                    mLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
                    Log.d(TAG, "battery level="+mLevel);
                }
                else
                {
                    Log.e(TAG, "battery level failed");
                }
            }
            else if (characteristic.getUuid().equals(LOW_LEVEL_UUID))
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    mLowLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
                    Log.d(TAG, "battery low level="+mLowLevel);
                }
                else
                {
                    Log.e(TAG, "battery low level failed");
                }
            }
            else if (characteristic.getUuid().equals(LOW_LEVEL_TRESHOLD_UUID))
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    mLowLevelTreshold = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
                    Log.d(TAG, "battery low level threshold ="+mLowLevelTreshold);
                }
                else
                {
                    Log.e(TAG, "battery low level threshold failed");
                }
            }

            return rstatus;
        }
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status)  {
            // The message is sent even when the read failed, with the failing status as arg1.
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
            // this will get called anytime a notification characteristic operation
            int rstatus = handleCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);

            // 202: characteristic changed
            sendMessage(Constants.MSG_VALUE_CHANGED,
                    rstatus,
                    0,
                    characteristic.getUuid()
                    );
        }
        
    };
    
    public BatteryService(GattProxyService mainService, BluetoothGattService service, BluetoothDevice device) {
        super(mainService,service,device);
        // Only the level must exist; the other two are passed as optional, so the group may lack
        // them.
        final UUID[] mandatoryCharacs = { LEVEL_UUID };
        final UUID[] optionalCharacs = { LOW_LEVEL_UUID, LOW_LEVEL_TRESHOLD_UUID};
        mCharacteristicsGroup = new CharacteristicsGroup(mainService, 
                                                        service, 
                                                        device, 
                                                        mandatoryCharacs,
                                                        optionalCharacs);
    }

    @Override
    protected boolean startPrivate(){
        boolean result = false;
        // A refused level notification or level read fails the start and BaseService.start rolls
        // back.
        if (! mCharacteristicsGroup.enableNotification(LEVEL_UUID, true))
        { 
            Log.e(TAG, "startPrivate: enable level notif failed");
        }
        else if (! mCharacteristicsGroup.readCharacteristic(LEVEL_UUID))
        { 
            Log.e(TAG, "startPrivate: reading level failed");
        }
        else
        {
                // The optional characteristics may be absent, so failures here are only logged and
                // the start still succeeds.
                if (! mCharacteristicsGroup.enableNotification(LOW_LEVEL_TRESHOLD_UUID, true))
                {
                    Log.e(TAG, "startPrivate: enable low level threshold notif failed");
                }
                if (! mCharacteristicsGroup.readCharacteristic(LOW_LEVEL_TRESHOLD_UUID))
                {
                    Log.e(TAG, "startPrivate: reading low level threshold failed");
                }
                if (! mCharacteristicsGroup.readCharacteristic(LOW_LEVEL_UUID))
                {
                    Log.e(TAG, "startPrivate: reading low level failed");
                }
            result = true;
        }
        return result;
    }
    
    @Override
    protected void stopPrivate()
    {
        // Disables the notifications enabled in startPrivate; the low-level flag never had
        // notifications enabled, so it is not touched.
        mCharacteristicsGroup.enableNotification(LEVEL_UUID,false);
        mCharacteristicsGroup.enableNotification(LOW_LEVEL_TRESHOLD_UUID,false);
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
    
    public void setEnabled(boolean onoff)
    {
        super.setEnabled(onoff);
    
        // Re-announces the level only once one has been read; while mLevel is still -1 no message
        // is sent.
        if (isStarted() && onoff==true && mLevel >= 0)
        {
            sendMessage(Constants.MSG_VALUE_CHANGED, BluetoothGatt.GATT_SUCCESS, 0, LEVEL_UUID);
        }
    }
    public int getBatteryLevel()
    {
        return mLevel;
        
    }

    public boolean readBatteryLevel()
    {
        // False without a request when not started; the new value is cached later by
        // onCharacteristicRead.
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(LEVEL_UUID) : false;
    }

    public int getBatteryLowLevel()
    {
        return mLowLevel;

    }

    public boolean readBatteryLowLevel()
    {
        // The same guard applies; if the optional characteristic is absent, the result depends on
        // CharacteristicsGroup.readCharacteristic.
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(LOW_LEVEL_UUID) : false;
    }

    public int getBatteryLowLevelThreshold()
    {
        return mLowLevelTreshold;

    }

    public boolean readBatteryLowLevelThreshold()
    {
        // Same pattern for the threshold; a successful read replaces the -1 in mLowLevelTreshold.
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(LOW_LEVEL_TRESHOLD_UUID) : false;
    }

    
}
