/*
 * Wraps a smart plug's GATT service and caches its relay state, power, voltage, current,
 * temperature alert, averaged power and calibration result. The cache is filled by one callback
 * that decodes each read, notification or write result and then forwards a message carrying the
 * characteristic UUID. startPrivate queues the initial reads and notification enables. Only if all
 * of them succeed does it create a background handler thread, which later times out instant power
 * notifications. The public read methods only request a fresh value, so the getters change only
 * once the callback has run. stopService turns instant power off and tears the thread down.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.UUID;

public class PlugService extends BaseService {
    private static final String TAG = "PlugService";

    /**
     * Single-bit flags with values 1, 2 and 4, so they can be combined with bitwise OR.
     */
    public final static int RESULT_MASK_VOLTAGE = 1 << 0;
    public final static int RESULT_MASK_CURRENT_HIGH = 1 << 1;
    public final static int RESULT_MASK_CURRENT_LOW = 1 << 2;

    private final static UUID PLUG_CHAR_RELAY_STATE_UUID = Constants.PLUG_RELAY_STATE_UUID;
    private final static UUID PLUG_CHAR_POWER_UUID = Constants.PLUG_POWER_UUID;
    private final static UUID PLUG_CHAR_VOLTAGE_UUID = Constants.PLUG_VOLTAGE_UUID;
    private final static UUID PLUG_CHAR_CURRENT_UUID = Constants.PLUG_CURRENT_UUID;
    private final static UUID PLUG_CHAR_TEMPERATURE_ALERT_UUID = Constants.PLUG_TEMPERATURE_ALERT_UUID;
    private final static UUID PLUG_CHAR_CALIBRATION_UUID = Constants.PLUG_CALIBRATION_UUID;
    private final static UUID PLUG_CHAR_AVERAGED_POWER_UUID = Constants.PLUG_AVERAGED_POWER_UUID;

    /**
     * Built in the constructor and attached or detached through registerCallbacks and
     * unregisterCallbacks.
     */
    private GattProxyService.CharacteristicCallback mCallback;

    private boolean mRelayState = false;
    private long mPower = 0;
    private long mVoltage = 0;
    private long mCurrent = 0;

    /**
     * -1 is both the starting value and the value stored for any alert byte outside 0 to 2.
     */
    public static final int PLUG_TEMP_ALERT_UNKNOWN = -1;
    public static final int PLUG_TEMP_ALERT_NORMAL = 0;
    public static final int PLUG_TEMP_ALERT_HIGH = 1;
    public static final int PLUG_TEMP_ALERT_EMERGENCY = 2;
    private int mTempAlert = PLUG_TEMP_ALERT_UNKNOWN;

    private long mCalibrationResult = 0;
    private long mAveragedPower = 0;

    /**
     * 120 * 1000 = 120000 ms, so instant power notifications stay on for two minutes after the
     * latest enable request.
     */
    private final long INSTANT_POWER_TIMEOUT_MS = 120 * 1000;
    /**
     * Read and changed inside the block synchronized on mTimeoutRunnable, which is shared with the
     * timeout thread.
     */
    private boolean mInstantPowerNotificationEnabled = false;
    private HandlerThread mHandlerThread;
    private Handler mAsyncEventHandler;
    private TimeoutRunnable mTimeoutRunnable;

    public PlugService(GattProxyService appService, BluetoothGattService service, BluetoothDevice device) {
        super(appService, service, device);

        mCallback = new GattProxyService.CharacteristicCallback() {
            @Override
            public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
                // handleCharacteristic returns the status unchanged, so the message reports the
                // read's own GATT status.
                int rstatus = handleCharacteristic(characteristic, status);
                sendMessage(Constants.MSG_READ_COMPLETE, rstatus, 0, characteristic.getUuid());
            }
            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                // A notification carries no status, so it is decoded and reported as GATT_SUCCESS.
                int rstatus = handleCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);
                sendMessage(Constants.MSG_VALUE_CHANGED, rstatus, 0, characteristic.getUuid());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
                // A successful write also refreshes the cached field from the characteristic, so
                // the getters follow writes such as setRelayState.
                handleCharacteristic(characteristic, status);
                sendMessage(Constants.MSG_WRITE_COMPLETE, status, 0, characteristic.getUuid());
            }
        };

        final UUID[] characteristics = {
            PLUG_CHAR_RELAY_STATE_UUID,
            PLUG_CHAR_POWER_UUID,
            PLUG_CHAR_VOLTAGE_UUID,
            PLUG_CHAR_CURRENT_UUID,
            PLUG_CHAR_TEMPERATURE_ALERT_UUID,
            PLUG_CHAR_CALIBRATION_UUID,
            PLUG_CHAR_AVERAGED_POWER_UUID,
        };

        // The optional-characteristics list is null because every plug characteristic is listed as
        // required.
        mCharacteristicsGroup = new CharacteristicsGroup(appService, service, device, characteristics, null);
    }

    /**
     * Picks the field by UUID and decodes at offset 0. A failed status only logs, keeping the
     * previous cached value. An unknown UUID is ignored, and the status is always returned as
     * given.
     */
    private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
        int rstatus = status;
        if (characteristic.getUuid().equals(PLUG_CHAR_RELAY_STATE_UUID)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Any nonzero byte counts as on, for example 0x01 or 0xFF.
                mRelayState = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) != 0;
                Log.d(TAG, "plug relay state="+mRelayState);
            } else {
                Log.e(TAG, "plug relay state failed");
            }
        } else if (characteristic.getUuid().equals(PLUG_CHAR_POWER_UUID)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mPower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                Log.d(TAG, "plug power="+mPower);
            } else {
                Log.e(TAG, "plug power failed");
            }
        } else if (characteristic.getUuid().equals(PLUG_CHAR_VOLTAGE_UUID)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mVoltage = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                Log.d(TAG, "plug voltage="+mVoltage);
            } else {
                Log.e(TAG, "plug voltage failed");
            }
        } else if (characteristic.getUuid().equals(PLUG_CHAR_CURRENT_UUID)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCurrent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                Log.d(TAG, "plug current="+mCurrent);
            } else {
                Log.e(TAG, "plug current failed");
            }
        } else if (characteristic.getUuid().equals(PLUG_CHAR_TEMPERATURE_ALERT_UUID)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only 0, 1 and 2 are stored as they are. Any other byte, for example 5, becomes
                // PLUG_TEMP_ALERT_UNKNOWN.
                switch(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
                case PLUG_TEMP_ALERT_NORMAL:
                case PLUG_TEMP_ALERT_HIGH:
                case PLUG_TEMP_ALERT_EMERGENCY:
                    mTempAlert = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    break;

                default:
                    mTempAlert = PLUG_TEMP_ALERT_UNKNOWN;
                    break;
                }
                Log.d(TAG, "plug temp alert level="+mTempAlert);
            } else {
                Log.e(TAG, "plug temp alert level failed");
            }
        } else if (characteristic.getUuid().equals(PLUG_CHAR_AVERAGED_POWER_UUID)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mAveragedPower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                Log.d(TAG, "plug averaged power="+mAveragedPower);
            } else {
                Log.e(TAG, "plug averaged power failed");
            }
        } else if (characteristic.getUuid().equals(PLUG_CHAR_CALIBRATION_UUID)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCalibrationResult = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                Log.d(TAG, "plug calibration result="+mCalibrationResult);
            } else {
                Log.e(TAG, "plug calibration result failed");
            }
        }
        return rstatus;
    }

    @Override
    public boolean startPrivate() {
        // Each step runs only if the previous one returned true. The first failure logs, skips the
        // rest and leaves result false. Power is not notified here, because it is enabled on
        // demand by setInstantPowerNotification.
        boolean result = false;

        // try to read all characteristics
        if (!mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_RELAY_STATE_UUID)) {
            Log.e(TAG, "Reading plug relay state failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_POWER_UUID)) {
            Log.e(TAG, "Reading plug power failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_VOLTAGE_UUID)) {
            Log.e(TAG, "Reading plug voltage failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_CURRENT_UUID)) {
            Log.e(TAG, "Reading plug current failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_TEMPERATURE_ALERT_UUID)) {
            Log.e(TAG, "Reading plug temperature alert failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_AVERAGED_POWER_UUID)) {
            Log.e(TAG, "Reading transient duration failed");
        // register notifications
        } else if (!mCharacteristicsGroup.enableNotification(PLUG_CHAR_RELAY_STATE_UUID, true)) {
            Log.e(TAG, "Enabling plug relay state notification failed");
        } else if (!mCharacteristicsGroup.enableNotification(PLUG_CHAR_AVERAGED_POWER_UUID, true)) {
            Log.e(TAG, "Enabling average power notification failed");
        } else if (!mCharacteristicsGroup.enableNotification(PLUG_CHAR_CALIBRATION_UUID, true)) {
            Log.e(TAG, "Enabling calibration notification failed");
        } else if (!mCharacteristicsGroup.enableNotification(PLUG_CHAR_TEMPERATURE_ALERT_UUID, true)) {
            Log.e(TAG, "Enabling plug temperature alert notification failed");
        } else {
            // The timeout runnable and thread exist only after a fully successful start. Until
            // then mTimeoutRunnable is null and setInstantPowerNotification returns false.
            mTimeoutRunnable = new TimeoutRunnable();
            mHandlerThread = new HandlerThread("PlugService", Process.THREAD_PRIORITY_BACKGROUND);
            mHandlerThread.start();
            mAsyncEventHandler = new Handler(mHandlerThread.getLooper());
            result = true;
        }
        return result;
    }

    @Override
    public void stopPrivate() {
        // unregister notifications
        mCharacteristicsGroup.enableNotification(PLUG_CHAR_RELAY_STATE_UUID, false);
        mCharacteristicsGroup.enableNotification(PLUG_CHAR_AVERAGED_POWER_UUID, false);
        mCharacteristicsGroup.enableNotification(PLUG_CHAR_TEMPERATURE_ALERT_UUID, false);
        mCharacteristicsGroup.enableNotification(PLUG_CHAR_CALIBRATION_UUID, false);
    }

    @Override
    protected void registerCallbacks() {
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    @Override
    protected void unregisterCallbacks() {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }

    /**
     * Writes 1 or 0 as UINT8 at offset 0, or does nothing and returns false when not started.
     * mRelayState changes only once the write callback arrives.
     */
    public boolean setRelayState(boolean state) {
        if (isStarted())
            return mCharacteristicsGroup.writeCharacteristic(PLUG_CHAR_RELAY_STATE_UUID, state?1:0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        return false;
    }

    public boolean readRelayState() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_RELAY_STATE_UUID);
        }

        return false;
    }
    /**
     * Cached value from the last successful callback. This and the getters below do no Bluetooth
     * traffic.
     */
    public boolean getRelayState() {
        return mRelayState;
    }

    public boolean readPower() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_POWER_UUID);
        }
        return false;
    }
    public long getPower() {
        return mPower;
    }

    public boolean readVoltage() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_VOLTAGE_UUID);
        }
        return false;
    }
    public long getVoltage() {
        return mVoltage;
    }

    public boolean readCurrent() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_CURRENT_UUID);
        }
        return false;
    }
    public long getCurrent() {
        return mCurrent;
    }

    public boolean readTemperatureAlert() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_TEMPERATURE_ALERT_UUID);
        }
        return false;
    }
    public int getTemperatureAlert() {
        return mTempAlert;
    }

    public boolean readAveragedPower() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_AVERAGED_POWER_UUID);
        }
        return false;
    }
    public long getAveragedPower() {
        return mAveragedPower;
    }

    /**
     * Each argument is reduced to its low 16 bits and sent little-endian. For example, voltage
     * 2300 (0x08FC) gives bytes 0xFC and 0x08, and current 500 (0x01F4) gives 0xF4 and 0x01.
     * Higher bits are dropped, so 70000 (0x11170) is sent as 0x70 and 0x11.
     */
    public boolean setCalibration(int voltage, int current) {
        boolean result = false;

        if (isStarted()) {
            // two 16-bit values, LSB first
            byte[] data = new byte[4];
            data[0] = (byte) (0xFF & voltage);
            data[1] = (byte) (0xFF & (voltage >> 8));
            data[2] = (byte) (0xFF & current);
            data[3] = (byte) (0xFF & (current >> 8));

            result = mCharacteristicsGroup.writeCharacteristic(PLUG_CHAR_CALIBRATION_UUID, data);
        }
        return result;
    }
    /**
     * Refreshed by the calibration write callback or a calibration notification, not by
     * startPrivate's reads.
     */
    public long getCalibrationResult() {
        return mCalibrationResult;
    }

    @Override
    public void setEnabled(boolean onoff) {
        super.setEnabled(onoff);
        // When enabled while started, three VALUE_CHANGED messages for the relay, averaged power
        // and temperature alert are queued without contacting the device. Listeners then pick up
        // the values already cached.
        if (isStarted() && onoff) {
            // we simulate notifications:
            sendMessage(Constants.MSG_VALUE_CHANGED, BluetoothGatt.GATT_SUCCESS, 0, PLUG_CHAR_RELAY_STATE_UUID);
            sendMessage(Constants.MSG_VALUE_CHANGED, BluetoothGatt.GATT_SUCCESS ,0, PLUG_CHAR_AVERAGED_POWER_UUID);
            sendMessage(Constants.MSG_VALUE_CHANGED, BluetoothGatt.GATT_SUCCESS ,0, PLUG_CHAR_TEMPERATURE_ALERT_UUID);
        }
    }

    /**
     * Turning on from off enables the power notification, reads once (result ignored) and arms the
     * 120 s timeout. Turning off from on cancels the timeout and then disables the notification.
     * Another enable while already on only restarts the timeout, and a disable while off does
     * nothing but return true. A failed enable or disable returns false and leaves the flag
     * unchanged.
     */
    public boolean setInstantPowerNotification(boolean enable) {
        boolean result = false;

        Log.d(TAG, "setInstantPowerNotification: mStarted="+isStarted()+" mInstantPowerNotificationEnabled="+mInstantPowerNotificationEnabled+ " enable="+enable);
        if (isStarted() && mTimeoutRunnable != null) {
            // Serializes calls from callers with the TimeoutRunnable, which calls this method on
            // the handler thread.
            synchronized(mTimeoutRunnable) {
                if (mInstantPowerNotificationEnabled != enable) {
                    if (enable) {
                        if (!mCharacteristicsGroup.enableNotification(PLUG_CHAR_POWER_UUID, true)) {
                            Log.e(TAG, "Enabling plug power notification failed");
                            return result;
                        }
                        // first read
                        mCharacteristicsGroup.readCharacteristic(PLUG_CHAR_POWER_UUID);

                        startTimeout(INSTANT_POWER_TIMEOUT_MS);
                    } else {
                        stopTimeout();
                        if (!mCharacteristicsGroup.enableNotification(PLUG_CHAR_POWER_UUID, false)) {
                            Log.e(TAG, "Disabling plug power notification failed");
                            return result;
                        }
                    }
                    mInstantPowerNotificationEnabled = enable;
                } else {
                    if (enable) {
                        Log.d(TAG, "setInstantPowerNotification: extends timeout for "+INSTANT_POWER_TIMEOUT_MS+" ms");
                        startTimeout(INSTANT_POWER_TIMEOUT_MS);
                    }
                }
                result = true;
            }
        }
        return result;
    }
    public boolean isInstantPowerNotificationEnabled() {
        return mInstantPowerNotificationEnabled;
    }

    /**
     * Removes any pending post first, so only one timeout is ever queued. A timeout of 0 or less
     * just cancels it. This does nothing while the handler is null, before a successful start or
     * after stop.
     */
    private void startTimeout(long timeout) {
        if (mAsyncEventHandler != null) {
            mAsyncEventHandler.removeCallbacks(mTimeoutRunnable);
            if (timeout > 0)
                mAsyncEventHandler.postDelayed(mTimeoutRunnable, timeout);
        }
    }
    private void stopTimeout() {
        if (mAsyncEventHandler != null)
            mAsyncEventHandler.removeCallbacks(mTimeoutRunnable);
    }
    /**
     * Runs on the handler thread once 120 s pass without a renewed enable. It switches instant
     * power off and then reports MSG_TIMEOUT_REACHED for the power UUID, even if the disable
     * failed.
     */
    private class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            setInstantPowerNotification(false);
            sendMessage(Constants.MSG_TIMEOUT_REACHED, 0, 0, PLUG_CHAR_POWER_UUID);
        }
    }

    @Override
    protected void stopService() {
        super.stopService();
        // Must run before the handler and runnable are cleared below, since it needs
        // mTimeoutRunnable and cancels through mAsyncEventHandler.
        setInstantPowerNotification(false);
        if (mAsyncEventHandler != null) {
            // A null token removes every pending post, including a queued timeout.
            mAsyncEventHandler.removeCallbacksAndMessages(null);
            mAsyncEventHandler = null;
        }
        if (mHandlerThread != null) {
            Log.d(TAG, "stopping running thread");
            mHandlerThread.interrupt();
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        // With this null, setInstantPowerNotification returns false until startPrivate succeeds
        // again.
        mTimeoutRunnable = null;
    }

}
