/*
 * Wraps one GATT service with five characteristics (radio ID, radio encryption key, meter input,
 * meter command state and meter data) behind cached getters and asynchronous read and write
 * requests. Requests go through mCharacteristicsGroup, and results come back on mCallback, which
 * decodes them into the fields and forwards a read, write or value-changed message with the status
 * and UUID. startPrivate enables notifications on meter data and state, then queues reads of all
 * five; on success it starts a background handler thread that stopService later tears down. The
 * cache updates only while mCallback is registered through registerCallbacks.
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

public class TBHService extends BaseService {
    private static final String TAG = "TBHService";

    private static final UUID TBH_RADIO_ID_UUID = Constants.TBH_RADIO_ID_UUID;
    private static final UUID TBH_RADIO_ENCRYPT_UUID = Constants.TBH_RADIO_ENCRYPT_UUID;
    private static final UUID TBH_METER_INPUT_UUID = Constants.TBH_METER_INPUT_UUID;
    private static final UUID TBH_METER_STATE_UUID = Constants.TBH_METER_STATE_UUID;
    private static final UUID TBH_METER_DATA_UUID = Constants.TBH_METER_DATA_UUID;

    /**
     * Cached values are changed only by the callback on a successful read, write or notification,
     * so the getters return these initial values until the first result arrives.
     */
    private int mRadioID = 0;
    private byte[] mRadioEncriptKey = new byte[16];

    private int mMeterInput = 0;
    /**
     * Starts as UNKNOWN and returns to it whenever a received state byte matches no constant.
     */
    private TbhCmdState mMeterCmdState = TbhCmdState.TBH_CMD_STATE_UNKNOWN;
    /**
     * The thread and its handler exist only between a successful startPrivate and stopService, and
     * are null otherwise.
     */
    private HandlerThread mHandlerThread;
    private Handler mAsyncEventHandler;

    public TBHService(GattProxyService appService, BluetoothGattService service,
            BluetoothDevice device) {
        super(appService, service, device);
        // The group is built over exactly these five characteristics, and every read, write and
        // notification call below names one of them.
        UUID uuids[] = { TBH_RADIO_ID_UUID, TBH_RADIO_ENCRYPT_UUID, TBH_METER_INPUT_UUID,
                TBH_METER_STATE_UUID, TBH_METER_DATA_UUID };
        mCharacteristicsGroup = new CharacteristicsGroup(appService, service, device, uuids, null);
    }

    /**
     * The ints are the codes exchanged with the device: setMeterCmdState writes them and the state
     * characteristic reports them.
     */
    public enum TbhCmdState {
        TBH_CMD_STATE_UNKNOWN(-1),
        TBH_CMD_STATE_BLE_ACTIVATED(0),
        TBH_CMD_STATE_PAIRING_OK(1),
        TBH_CMD_STATE_BACKUP(2),
        TBH_CMD_STATE_RADIO_TEST(3),
        TBH_CMD_STATE_PROD_FLUDIA_TEST(4);

        private final int mValue;
        private TbhCmdState(int value) {
            mValue =  value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Linear scan over the constants: 3 gives TBH_CMD_STATE_RADIO_TEST, while 7 matches
         * nothing and yields TBH_CMD_STATE_UNKNOWN instead of null, so callers need no null check.
         */
        public static TbhCmdState convertFromInt(int value) {
            for (TbhCmdState cmdState : TbhCmdState.values()) {
                if (cmdState.getValue() == value) return cmdState;
            }
            return TBH_CMD_STATE_UNKNOWN;
        }
    }

    private GattProxyService.CharacteristicCallback mCallback
            = new GattProxyService.CharacteristicCallback() {

        // Picks the cached field by UUID and decodes into it only when status is success; a failed
        // status just logs and keeps the old value. The status is returned unchanged, and a UUID
        // with no branch here, such as meter data, changes no state.
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic,
                                         int status) {
            int rstatus = status;
            if (characteristic.getUuid().equals(TBH_RADIO_ID_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Reads the first four bytes as an unsigned 32-bit value from offset 0.
                    mRadioID = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                    Log.d(TAG, "TBH radio ID =" + mRadioID);
                } else {
                    Log.e(TAG, "TBH radio id failed");
                }
            } else if (characteristic.getUuid().equals(TBH_RADIO_ENCRYPT_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The field is replaced by the array the characteristic returns, so its length
                    // follows the device rather than the initial 16 bytes.
                    mRadioEncriptKey = characteristic.getValue();
                    Log.d(TAG, "TBH radio encrypt key=" + mRadioEncriptKey);
                } else {
                    Log.e(TAG, "TBH radio encrypt failed");
                }
            } else if (characteristic.getUuid().equals(TBH_METER_INPUT_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mMeterInput = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    Log.d(TAG, "meter input=" + mMeterInput);
                } else {
                    Log.e(TAG, "meter input failed");
                }
            } else if (characteristic.getUuid().equals(TBH_METER_STATE_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A single unsigned byte, mapped through convertFromInt.
                    mMeterCmdState = TbhCmdState.convertFromInt(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                    Log.d(TAG, "meter state=" + mMeterCmdState);
                } else {
                    Log.e(TAG, "meter state failed");
                }
            }
            return rstatus;
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic,
                                         int status) {
            int rstatus = handleCharacteristic(characteristic, status);
            sendMessage(Constants.MSG_READ_COMPLETE, rstatus, 0,
                    characteristic.getUuid());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            int startindex = 0;
            // Notifications carry no status, so they are decoded as successful and reported with
            // start index 0.
            int rstatus = handleCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);
            sendMessage(Constants.MSG_VALUE_CHANGED, rstatus, startindex,
                    characteristic.getUuid());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            int startindex = 0;
            // Writes also re-decode the characteristic, so on success the cache follows its
            // current value; the message carries the original status.
            handleCharacteristic(characteristic, status);
            sendMessage(Constants.MSG_WRITE_COMPLETE, status, startindex,
                    characteristic.getUuid());
        }
    };

    @Override
    public boolean startPrivate() {
        // Notifications are enabled before the reads, and each request is issued only if every
        // earlier one was accepted; the first refusal logs and falls through to return false.
        // Accepted requests complete later through mCallback.
        if (!mCharacteristicsGroup.enableNotification(TBH_METER_DATA_UUID, true)) {
            Log.e(TAG, "Enabling data notification failed");
        } else if (!mCharacteristicsGroup.enableNotification(TBH_METER_STATE_UUID, true)) {
            Log.e(TAG, "Enabling data notification failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(TBH_RADIO_ID_UUID)) {
            Log.e(TAG, "Reading radio id failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(TBH_RADIO_ENCRYPT_UUID)) {
            Log.e(TAG, "Reading encrypt key failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(TBH_METER_INPUT_UUID)) {
            Log.e(TAG, "Reading meter input failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(TBH_METER_STATE_UUID)) {
            Log.e(TAG, "Reading meter state failed");
        }  else if (!mCharacteristicsGroup.readCharacteristic(TBH_METER_DATA_UUID)) {
            Log.e(TAG, "Reading meter data failed");
        } else {
            // Created only once every request was accepted, so a false return leaves the thread
            // and handler null.
            mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            mHandlerThread.start();
            mAsyncEventHandler = new Handler(mHandlerThread.getLooper());
            return true;
        }
        return false;
    }

    @Override
    public void stopPrivate() {
    }

    protected void registerCallbacks() {
        // unregisterCallbacks must pass this same mCallback instance for the removal to match.
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    protected void unregisterCallbacks() {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }

    /**
     * Each read and set method below returns false without touching the device unless the service
     * is started. True means only that the request was issued; the new value reaches the getter
     * after the matching callback.
     */
    public boolean readRadioID() {
        return isStarted() && mCharacteristicsGroup.readCharacteristic(TBH_RADIO_ID_UUID);
    }

    public int getRadioID() {
        return mRadioID;
    }

    public boolean setEncryptKey(byte[] Key) {
        return isStarted() && mCharacteristicsGroup.writeCharacteristic(TBH_RADIO_ENCRYPT_UUID, Key);
    }

    public boolean readEncryptKey() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(TBH_RADIO_ENCRYPT_UUID);
        }
        return false;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getEncryptKey() {
        return mRadioEncriptKey;
    }

    public boolean setMeterInput(int Input) {
        // The input goes out as one unsigned byte at offset 0.
        return isStarted() && mCharacteristicsGroup.writeCharacteristic(TBH_METER_INPUT_UUID, Input, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    public boolean readMeterInput() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(TBH_METER_INPUT_UUID);
        }
        return false;
    }

    public int getMeterInput() {
        return mMeterInput;
    }

    public boolean setMeterCmdState(TbhCmdState cmdState) {
        // Writes the enum's integer code as one unsigned byte.
        return isStarted() && mCharacteristicsGroup.writeCharacteristic(TBH_METER_STATE_UUID, cmdState.getValue(), BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    public boolean readMeterCmdState() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(TBH_METER_STATE_UUID);
        }
        return false;
    }

    public TbhCmdState getMeterCmdState() {
        return mMeterCmdState;
    }

    public boolean setMeterData(int data) {
        return isStarted() && mCharacteristicsGroup.writeCharacteristic(TBH_METER_DATA_UUID, data, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    @Override
    public void setEnabled(boolean onoff) {
        super.setEnabled(onoff);
        if (isStarted() && onoff) {
        }
    }

    @Override
    protected void stopService() {
        super.stopService();
        // Pending handler messages are dropped before the looper quits, and both references are
        // nulled so a later startPrivate can create fresh ones.
        if (mAsyncEventHandler != null) {
            mAsyncEventHandler.removeCallbacksAndMessages(null);
            mAsyncEventHandler = null;
        }
        if (mHandlerThread != null) {
            Log.d(TAG, "stopping running thread");
            mHandlerThread.interrupt();
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }
}
