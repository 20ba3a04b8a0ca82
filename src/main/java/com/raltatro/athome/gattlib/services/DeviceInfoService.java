/*
 * Reads a device's information characteristics over Bluetooth GATT and turns the raw values into
 * display strings and integer versions. The constructor groups six characteristic UUIDs into a
 * CharacteristicsGroup. Starting the service or calling readAll requests a read of each one in
 * turn, while each read method requests a single one. Every read result reaches the shared
 * callback, which parses the value by UUID, stores it in the fields the getters return, counts
 * failures in mError and sends a completion message with the UUID and a status that may have been
 * replaced. String fields start as "UNKNOWN" and integer versions as -1.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.util.Tools;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class DeviceInfoService extends BaseService {

    private static final String TAG = "DeviceInfoService";

    /**
     * Placeholder that each string field holds until a read parses a value. Several successful
     * reads also restore it before parsing, so a partial parse does not leave an old value behind.
     */
    private static final String UNKNOWN_STRING = "UNKNOWN";

    /**
     * Separator between fields in the revision strings; for example "12;3" splits into "12" and
     * "3".
     */
    private static final String REVISION_DELIMITER = ";";
    
    /**
     * Compared with the first two System ID bytes to detect updater mode: byte 0 against
     * FOTA_TYPE_HB and byte 1 against FOTA_TYPE_LB.
     */
    private static final byte FOTA_TYPE_LB = (byte)(0x00);
    private static final byte FOTA_TYPE_HB = (byte)(0x00);

    private static final UUID SYSTEM_ID_UUID = Constants.DEVICE_INFO_SYSTEM_ID_UUID;
    private static final UUID MODEL_UUID = Constants.DEVICE_INFO_MODEL_UUID;
    private static final UUID UPDATER_REV_UUID = Constants.DEVICE_INFO_UPDATER_REV_UUID;
    private static final UUID HW_REV_UUID = Constants.DEVICE_INFO_HW_REV_UUID;
    private static final UUID SW_REV_UUID = Constants.DEVICE_INFO_SW_REV_UUID;
    private static final UUID PID_VID_UUID = Constants.DEVICE_INFO_PID_VID_UUID;

    private String mModel = UNKNOWN_STRING;
    private String mManufacturer = UNKNOWN_STRING;
    private String mVendorId = UNKNOWN_STRING;
    private String mSystemId = UNKNOWN_STRING;
    private String mPidVid = UNKNOWN_STRING;
    private String mBoardRev = UNKNOWN_STRING;
    private String mBootVersion = UNKNOWN_STRING;
    private String mUpdaterVersion = UNKNOWN_STRING;
    private String mPeripheralVersion = UNKNOWN_STRING;

    private boolean mIsUpdaterMode = false;

    /**
     * Count of failed or unparsable reads since construction or the last readAll. A single HW
     * revision response can add up to three.
     */
    private int mError = 0;
    
    /**
     * Leading integer of the matching revision string. It stays -1 until parsed, and parsing sets
     * it to -1 when the leading field is not a number.
     */
    private int mBootVersionInt = -1;
    private int mUpdaterVersionInt = -1;
    private int mPeripheralVersionInt = -1;

    public DeviceInfoService(GattProxyService appService, BluetoothGattService service,
            BluetoothDevice device) {
        super(appService, service, device);

        UUID[] uuids = {
                SYSTEM_ID_UUID,
                MODEL_UUID,
                UPDATER_REV_UUID,
                HW_REV_UUID,
                SW_REV_UUID,
                PID_VID_UUID
        };

        // Reads and callback registration all go through this group, which is built from the six
        // UUIDs above.
        mCharacteristicsGroup = new CharacteristicsGroup(appService, service, device, uuids, null);
    }

    /**
     * Formats the bytes as colon-separated lowercase hex pairs in reverse order, so {0x01, 0x02,
     * 0xAB} gives "ab:02:01". %02x on a byte prints negative values as two unsigned digits. Null
     * or empty input returns null.
     */
    private String convertToMacAddressString(byte[] data) {
        String result = null;

        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder();

            for (int i = data.length - 1; i >= 0; i--) {
                if (i != data.length - 1) {
                    sb.append(":");
                }

                sb.append(String.format("%02x", data[i]));
            }

            result = sb.toString();
        }

        return result;
    }

    /**
     * Cuts the string at the first NUL character to drop trailing padding, so "1.2\0\0" becomes
     * "1.2". If the first NUL is at index 0 the string is returned unchanged, and null stays null.
     */
    private String removeUneededChar(String data) {
        String result = null;

        if (data != null) {
            result = data;

            int index = result.indexOf((char) 0);

            if (index > 0) {
                result = result.substring(0, index);
            }
        }

        return result;
    }

    /**
     * Joins all delimiter-separated fields with " - " after NUL removal, so "12;3;4" becomes "12 -
     * 3 - 4"; an empty string yields "".
     */
    private String convertVersion(String data) {
        String result = null;

        if (data != null) {
            String tmp = removeUneededChar(data);

            if (tmp != null) {
                String[] values = tmp.split(REVISION_DELIMITER);

                if (values != null) {
                    StringBuilder sb = new StringBuilder();

                    for (int i = 0; i < values.length; i++) {
                        if (i != 0) {
                            sb.append(" - ");
                        }
                        sb.append(values[i]);
                    }

                    result = sb.toString();
                }
            }
        }

        return result;
    }

    /**
     * Returns only field pos after NUL removal, or null when there are too few fields. For "5;B2",
     * pos 0 gives "5", pos 1 gives "B2" and pos 2 gives null.
     */
    private String convertVersion(String data, int pos) {
        String result = null;

        if (data != null) {
            String tmp = removeUneededChar(data);

            if (tmp != null) {
                String[] values = tmp.split(REVISION_DELIMITER);

                if (values != null && (pos < values.length)) {
                    result = new String(values[pos]);
                }
            }
        }

        return result;
    }
    
    /**
     * Parses the first field as a decimal int: "12;3" gives 12, while "v1;2" or an empty string
     * logs and gives -1, which the callback counts as an error.
     */
    private int getVersion(String data) {
        int version = -1;
        if (data != null) {
            String tmp = removeUneededChar(data);

            if (tmp != null) {
                String[] values = tmp.split(REVISION_DELIMITER);

                if (values != null) {
                    try {
                        version = Integer.parseInt(values[0]);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "bad version in " + data, e);
                    }
                }
            }
        }
        
        return version;
    }
    
    /**
     * Requests the full batch of reads on start but does not reset mError, unlike readAll.
     */
    @Override
    protected boolean startPrivate() {
        return realAllUUids();
    }

    @Override
    protected void registerCallbacks() {
        // Routes read results for the group's characteristics to mCallback, where they are parsed.
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    @Override
    protected void unregisterCallbacks() {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }

    /**
     * Each read method only requests a read and returns whether it was accepted; it returns false
     * when the service is not started. The parsed value shows up in the matching getter only after
     * the callback has run.
     */
    public boolean readModel() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(MODEL_UUID) : false;
    }

    public String getModel() {
        return mModel;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getVendorId() {
        return mVendorId;
    }

    public boolean readSystemId() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(SYSTEM_ID_UUID) : false;
    }

    public String getSystemId() {
        return mSystemId;
    }

    public boolean readPidVid() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(PID_VID_UUID) : false;
    }

    public String getPidVid() {
        return mPidVid;
    }

    public boolean readHwVersion() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(HW_REV_UUID) : false;
    }

    public String getBoardRev() {
        return mBoardRev;
    }

    public String getBootVersion() {
        return mBootVersion;
    }
    
    public int getBootVersionInt() {
        return mBootVersionInt;
    }

    public boolean readUpdaterVersion() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(UPDATER_REV_UUID) : false;
    }

    public String getUpdaterVersion() {
        return mUpdaterVersion;
    }

    public int getUpdaterVersionInt() {
        return mUpdaterVersionInt;
    }
    
    public boolean readPeripheralVersion() {
        return isStarted() ? mCharacteristicsGroup.readCharacteristic(SW_REV_UUID) : false;
    }

    public String getPeripheralVersion() {
        return mPeripheralVersion;
    }

    public int getPeripheralVersionInt() {
        return mPeripheralVersionInt;
    }
    
    
    public int getNbErrors() {
        return mError;
    }

    /**
     * Set only by a successful System ID read whose first two bytes match the FOTA type bytes;
     * each successful System ID read clears it first.
     */
    public boolean isUpdaterMode() {
        return mIsUpdaterMode;
    }

    /**
     * Each read is requested only if every earlier one was accepted. The && short-circuits, so
     * after the first refusal the remaining characteristics are skipped and false is returned. For
     * example, if the model read is refused, the updater, HW, SW and PID/VID reads are never
     * requested.
     */
    private boolean realAllUUids() {
        boolean result = true;

        // Start reading system_id_uuid
        if (!(result && mCharacteristicsGroup.readCharacteristic(SYSTEM_ID_UUID))) {
            result = false;
        }

        // Start reading model_uuid
        if (!(result && mCharacteristicsGroup.readCharacteristic(MODEL_UUID))) {
            result = false;
        }

        // Start reading updater_rev_uuid
        if (!(result && mCharacteristicsGroup.readCharacteristic(UPDATER_REV_UUID))) {
            result = false;
        }

        // Start reading hw_rev_uuid
        if (!(result && mCharacteristicsGroup.readCharacteristic(HW_REV_UUID))) {
            result = false;
        }

        // Start reading sw_rev_uuid
        if (!(result && mCharacteristicsGroup.readCharacteristic(SW_REV_UUID))) {
            result = false;
        }

        // Start reading pid_vid_uuid
        if (!(result && mCharacteristicsGroup.readCharacteristic(PID_VID_UUID))) {
            result = false;
        }

        return result;
    }

    /**
     * Resets the error count so getNbErrors covers only this batch. When the service is not
     * started it reads nothing and returns false.
     */
    public boolean readAll() {
        boolean result = false;

        if (isStarted()) {
            mError = 0;

            result = realAllUUids();
        }

        return result;
    }

    private GattProxyService.CharacteristicCallback mCallback =
            new GattProxyService.CharacteristicCallback() {

        // Parses one read result by UUID and returns the status to report. That is the GATT status
        // unchanged for a failed read or an unmatched UUID, or 61441 when a successful read
        // carries a value that cannot be parsed. A failed read keeps the previous field values and
        // only adds an error.
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = status;

            if (characteristic.getUuid().equals(SYSTEM_ID_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mSystemId = UNKNOWN_STRING;
                    mIsUpdaterMode = false;

                    byte[] val = characteristic.getValue();
                    
                    // The System ID needs at least two bytes. A shorter or null value counts as an
                    // error and leaves mSystemId as "UNKNOWN" and updater mode off.
                    if (val != null && (val.length >= 2)) {
                        // check for updater mode
                        if ((val != null) && (val.length >= 2) && (val[0] == FOTA_TYPE_HB) && (val[1] == FOTA_TYPE_LB)) {
                            mIsUpdaterMode = true;
                        }
                        
                        // Updater mode is decided before the bytes are formatted, so the formatted
                        // ID and the mode flag come from the same value.
                        String macAddress = convertToMacAddressString(val);

                        if (macAddress != null) {
                            mSystemId = macAddress;
                        } else {
                            rstatus = 61441;
                            mError++;
                        }
                    } else {
                        mError++;
                        rstatus = 61441;
                    }

                    Log.d(TAG, "SYSTEM_ID=" + mSystemId + " status=" + rstatus);
                } else {
                    Log.e(TAG, "SystemId failed status=" + rstatus);
                    mError++;
                }
            } else if (characteristic.getUuid().equals(MODEL_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mModel = UNKNOWN_STRING;

                    // The string is decoded from offset 0 and any NUL padding is stripped before
                    // it is stored.
                    String model = removeUneededChar(characteristic.getStringValue(0));

                    if (model == null) {
                        mError++;
                        rstatus = 61441;
                    } else {
                        mModel = model;
                    }

                    Log.d(TAG, "MODEL=" + mModel + " status=" + rstatus);
                } else {
                    Log.e(TAG, "Model failed status=" + rstatus);
                    mError++;
                }
            } else if (characteristic.getUuid().equals(UPDATER_REV_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The updater revision yields both the joined display text and the leading
                    // integer. Each part that fails counts as a separate error, so "x;2" keeps the
                    // text "x - 2" but gives -1 and one error.
                    String version = convertVersion(characteristic.getStringValue(0));

                    if (version == null) {
                        mError++;
                        rstatus = 61441;
                    } else {
                        mUpdaterVersion = version;
                    }
                    
                    mUpdaterVersionInt = getVersion(characteristic.getStringValue(0));
                    if (mUpdaterVersionInt < 0) {
                        mError++;
                        rstatus = 61441;
                    }

                    Log.d(TAG, "UPDATER_REV=" + mUpdaterVersion + " status=" + rstatus);
                } else {
                    Log.e(TAG, "Updater version failed status=" + rstatus);
                    mError++;
                }
            } else if (characteristic.getUuid().equals(HW_REV_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mBootVersion = UNKNOWN_STRING;
                    mBoardRev = UNKNOWN_STRING;
    
                    // Field 0 is the boot version and field 1 the board revision. "7;B" gives "7",
                    // "B" and int 7, while "7" alone gives boot "7", board "UNKNOWN" and one
                    // error.
                    String version = convertVersion(characteristic.getStringValue(0), 0);

                    if (version == null) {
                        mError++;
                        rstatus = 61441;
                    } else {
                        mBootVersion = version;
                    }

                    version = convertVersion(characteristic.getStringValue(0), 1);

                    if (version == null) {
                        mError++;
                        rstatus = 61441;
                    } else {
                        mBoardRev = version;
                    }
                    
                    // The boot integer comes from the same field 0 as the boot text, parsed again
                    // from the raw string.
                    mBootVersionInt = getVersion(characteristic.getStringValue(0));
                    if (mBootVersionInt < 0) {
                        mError++;
                        rstatus = 61441;
                    }

                    Log.d(TAG, "Boot version=" + mBootVersion + "  board rev=" + mBoardRev + " status=" + rstatus);
                } else {
                    Log.e(TAG, "Hw version failed status=" + rstatus);
                    mError++;
                }
            } else if (characteristic.getUuid().equals(SW_REV_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mPeripheralVersion = UNKNOWN_STRING;

                    // Parsed like the updater revision: the joined text for display and the
                    // leading integer for numeric comparison.
                    String version = convertVersion(characteristic.getStringValue(0));

                    if (version == null) {
                        mError++;
                        rstatus = 61441;
                    } else {
                        mPeripheralVersion = version;
                    }
                    
                    mPeripheralVersionInt = getVersion(characteristic.getStringValue(0));
                    if (mPeripheralVersionInt < 0) {
                        mError++;
                        rstatus = 61441;
                    }

                    Log.d(TAG, "SW_REV=" + mPeripheralVersion + " status=" + rstatus);
                } else {
                    Log.e(TAG, "Sw version failed status=" + rstatus);
                    mError++;
                }
            } else if (characteristic.getUuid().equals(PID_VID_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The raw hex form is stored first and then replaced below, either by the
                    // parsed PID/VID or by "UNKNOWN" if the value is too short.
                    mPidVid = Tools.convertToHexString(characteristic.getValue());

                    // Little endian layout:
                    //
                    //  Field       Data Type       Offset
                    //  0           uint8           0           (skipped)
                    //  1           uint16          1           VID
                    //  2           uint16          3           PID
                    //  3           uint16          5           (skipped)

                    ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue())
                            .order(ByteOrder.LITTLE_ENDIAN);

                    // The value needs at least 7 bytes, and fewer makes a read throw
                    // BufferUnderflowException. The 0xFFFF mask keeps values above 0x7FFF
                    // positive, so the short 0x8001 becomes 32769 rather than -32767.
                    try {
                        buffer.get();
                        
                        // VID and PID are converted to string by using %04X
                        int vid = buffer.getShort() & 0xFFFF;
                        int pid = buffer.getShort() & 0xFFFF;
                        buffer.getShort();

                        String pidStr = String.format("%04X", pid);
                        String vidStr = String.format("%04X", vid);
                        
                        // PID is shown before VID: bytes 02 34 12 78 56 00 01 give vid 0x1234 and
                        // pid 0x5678, shown as "5678 / 1234".
                        mPidVid = pidStr + " / " + vidStr;
                    } catch (BufferUnderflowException e) {
                        Log.d(TAG, "malformed advertisement data");
                        mError++;
                        mPidVid = UNKNOWN_STRING;
                        rstatus  = 61441;
                    }

                    Log.d(TAG, "PID_VID=" + mPidVid + "status=" + status);
                } else {
                    Log.e(TAG, "Pid Vid failed status=" + rstatus);
                    mError++;
                }
            }

            return rstatus;
        }

        // Each read result, whatever its UUID, is parsed first so the fields are current before
        // the completion message with the reported status and the characteristic's UUID is sent.
        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = handleCharacteristic(characteristic, status);
            
            sendMessage(Constants.MSG_READ_COMPLETE, rstatus, 0, 
                    characteristic.getUuid());
        }
    };

}
