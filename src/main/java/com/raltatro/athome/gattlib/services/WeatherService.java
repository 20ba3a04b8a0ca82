/*
 * Tracks temperature, humidity and measure interval from one GATT service and caches the decoded
 * values for the getters. startPrivate subscribes to temperature and humidity notifications and
 * queues reads of all three. Each result comes back through mCallback, which updates the cache and
 * forwards a message with the status and UUID. stopPrivate drops the two subscriptions, and
 * setEnabled replays the cached readings when the service is switched on while started.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.UUID;

public class WeatherService extends BaseService {
    private static final String TAG = "WeatherService";

    /**
     * Raw temperature is in tenths: a raw 215 becomes 21.5.
     */
    private static final double TEMPETATURE_DIVIDER = 10.0;
    /**
     * The interval is kept in milliseconds, and this default holds until the interval
     * characteristic is first read.
     */
    private static final long DEFAULT_MEASURE_INTERVAL_MS = 60*1000; // 1min

    private static final UUID THS_TEMPERATURE_UUID = Constants.THS_TEMPERATURE_UUID;
    private static final UUID THS_HUMIDITY_UUID = Constants.THS_HUMIDITY_UUID;
    private static final UUID THS_MEASURE_INTERVAL_UUID = Constants.THS_MEASURE_INTERVAL_UUID;

    /**
     * Both stay 0.0 until a first result arrives.
     */
    private double mTemperature;
    private double mHumidity;
    private long mMeasureInterval = DEFAULT_MEASURE_INTERVAL_MS;

    public WeatherService(GattProxyService appService, BluetoothGattService service,
            BluetoothDevice device) {
        super(appService,  service, device);
        UUID uuids[] = {THS_TEMPERATURE_UUID, THS_HUMIDITY_UUID, THS_MEASURE_INTERVAL_UUID};
        mCharacteristicsGroup = new CharacteristicsGroup(appService, service, device, uuids, null);
    }

    private GattProxyService.CharacteristicCallback mCallback
            = new GattProxyService.CharacteristicCallback() {

        // Picks the field by UUID and decodes each value as unsigned 16-bit at offset 0, only on
        // success. A failure only logs and leaves the cached value, and the status is returned
        // unchanged.
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic,
                                         int status) {
            int rstatus = status;
            if (characteristic.getUuid().equals(THS_TEMPERATURE_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    int temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    mTemperature = (temperature/TEMPETATURE_DIVIDER);
                    Log.d(TAG, "temperature=" + (int)mTemperature +" K");
                } else {
                    Log.e(TAG, "temperature value failed");
                }
            } else if (characteristic.getUuid().equals(THS_HUMIDITY_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Humidity is stored as the raw integer with no scaling, so 45 gives 45.0.
                    mHumidity = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    Log.d(TAG, "humidity=" + (int)mHumidity +" %");
                } else {
                    Log.e(TAG, "humidity value failed");
                }
            } else if (characteristic.getUuid().equals(THS_MEASURE_INTERVAL_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The device reports seconds; multiplying by 1000L converts to milliseconds in
                    // long arithmetic, so 60 becomes 60000.
                    mMeasureInterval = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0) * 1000L;
                    Log.d(TAG, "interval measurement =" + mMeasureInterval + " ms");
                } else {
                    Log.e(TAG, "interval measurement value failed");
                }
            }
            return rstatus;
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic,
                                         int status) {
            int rstatus = handleCharacteristic(characteristic,status);
            sendMessage(Constants.MSG_READ_COMPLETE, rstatus, 0,
                    characteristic.getUuid());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            int startindex = 0;
            Log.d(TAG, "notification from addr=" + mDevice.getAddress());
            // Notifications carry no status, so they are decoded as successful.
            int rstatus = handleCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);
            sendMessage(Constants.MSG_VALUE_CHANGED, rstatus, startindex,
                    characteristic.getUuid());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            int startindex = 0;
            // Re-decodes after a write so the cache follows the characteristic on success; the
            // message carries the original status.
            handleCharacteristic(characteristic, status);
            sendMessage(Constants.MSG_WRITE_COMPLETE, status, startindex,
                    characteristic.getUuid());
        }
    };

    @Override
    public boolean startPrivate() {
        // Notifications come first, then reads of the interval, temperature and humidity. The
        // chain stops at the first refused request, which logs and returns false, and accepted
        // requests complete later through mCallback.
        if (!mCharacteristicsGroup.enableNotification(THS_TEMPERATURE_UUID, true)) {
            Log.e(TAG, "Enabling temperature notification failed");
        } else if (!mCharacteristicsGroup.enableNotification(THS_HUMIDITY_UUID, true)) {
            Log.e(TAG, "Enabling humidity notification failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(THS_MEASURE_INTERVAL_UUID)) {
            Log.e(TAG, "Reading measure instarval failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(THS_TEMPERATURE_UUID)) {
            Log.e(TAG, "Reading temperature failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(THS_HUMIDITY_UUID)) {
            Log.e(TAG, "Reading humidity failed");
        } else {
           return true;
        }
        return false;
    }

    @Override
    public void stopPrivate() {
        // Turns off the two notifications that startPrivate enabled; the results are not checked.
        mCharacteristicsGroup.enableNotification(THS_TEMPERATURE_UUID, false);
        mCharacteristicsGroup.enableNotification(THS_HUMIDITY_UUID, false);
    }

    protected void registerCallbacks() {
        // unregisterCallbacks must pass this same mCallback instance for the removal to match.
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    protected void unregisterCallbacks() {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }


    /**
     * Read and set methods return false without touching the device unless the service is started,
     * and true only means the request was issued.
     */
    public boolean readHumidity() {
        return isStarted() && mCharacteristicsGroup.readCharacteristic(THS_HUMIDITY_UUID);
    }

    public double getHumidity() {
        return mHumidity;
    }

    public boolean readTemperature() {
        return isStarted() && mCharacteristicsGroup.readCharacteristic(THS_TEMPERATURE_UUID);
    }

    public double getTemperature() {
        return mTemperature;
    }

    /**
     * Takes seconds and writes them as unsigned 16-bit, while getSampleInterval returns
     * milliseconds: after setSampleInterval(30) and a completed read, the getter gives 30000.
     */
    public boolean setSampleInterval(long seconds) {
        return isStarted() && mCharacteristicsGroup.writeCharacteristic(THS_MEASURE_INTERVAL_UUID, (int)seconds, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
    }

    public boolean readSampleInterval() {
        return isStarted() && mCharacteristicsGroup.readCharacteristic(THS_MEASURE_INTERVAL_UUID);
    }

    public long getSampleInterval() {
        return mMeasureInterval;
    }

    @Override
    public void setEnabled(boolean onoff) {
        super.setEnabled(onoff);
        // On enable while started, re-sends the cached temperature and humidity as value-changed
        // messages with success status, so listeners see current readings without waiting for the
        // next notification.
        if (isStarted() && onoff) {
            if (mTemperature >= 0) {
                sendMessage(Constants.MSG_VALUE_CHANGED, BluetoothGatt.GATT_SUCCESS , 0,
                        THS_TEMPERATURE_UUID);
            }
            if (mHumidity >= 0) {
                sendMessage(Constants.MSG_VALUE_CHANGED, BluetoothGatt.GATT_SUCCESS , 0,
                        THS_HUMIDITY_UUID);
            }
        }
    }

}
