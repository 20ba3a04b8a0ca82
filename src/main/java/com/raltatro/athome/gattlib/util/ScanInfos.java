/*
 * Parses raw Bluetooth LE advertising payloads, a run of length-prefixed structures where each
 * length byte counts the type byte plus its data. getVendorId and getManufData walk these
 * structures the same way, reading little-endian fields and stopping at a zero length or on
 * underflow. Manufacturer-specific structures (type 0xFF) start with a 16-bit company id.
 * getFilterType builds on getManufData to read the first short of the data tagged with
 * RaltatroVendorID.
 */
package com.raltatro.athome.gattlib.util;

import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScanInfos {

    private static final String TAG = "ScanInfos";

    // This method returns manufaturer vendorId from a raw byte stream complaint with BT ADV format
    public static int getVendorId(byte[] scanRecord) {
        // -1 is returned when no manufacturer structure is found; with several, the id of the last
        // one read wins.
        int vendorId = -1;
        // Store scanRecord buffer
        ByteBuffer ByteBufferScan = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while (true)
        {
            try {
                // Masking makes length and type unsigned, so a byte 0xFF gives 255 rather than -1.
                int len = ByteBufferScan.get() & 0xFF;
                int type = ByteBufferScan.get() & 0xFF;
                if(len == 0) {
                    break;
                }

                if(type == 0xff) {
                    // The length must cover the type byte and the two id bytes; len - 3 is then
                    // the number of data bytes after the id.
                    if(len < 3) {
                        Log.d (TAG,"malformed advertisement data");
                        break;
                    }
                    // Example: bytes 05 FF CF 00 AA BB give len 5 and id 0x00CF = 207, then the
                    // two data bytes are skipped.
                    vendorId = ByteBufferScan.getShort() & 0xFFFF;
                    byte[] skip = new byte[len - 3];
                    ByteBufferScan.get(skip, 0, len - 3);
                } else {
                    // Skip
                    byte[] skip = new byte[len - 1];
                    ByteBufferScan.get(skip, 0, len - 1);
                }
                if(ByteBufferScan.capacity() == 0) break;

            }
            catch (BufferUnderflowException e) {
                // A length running past the end of the array lands here; any id already read is
                // still returned.
                Log.d (TAG,"malformed advertisement data");
                break;
            }
        }
        return vendorId;
    }

    // This method returns the byte[] from a matching vendorId field from a raw byte stream complaint with BT ADV format
    public static byte[] getManufData(byte[] scanRecord,short expectedVid) {
        // Stays null when no structure carries the expected id.
        byte[] manufData = null;
        // Store scanRecord buffer
        ByteBuffer ByteBufferScan = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while (true)
        {
            try {
                int len = ByteBufferScan.get() & 0xFF;
                int type = ByteBufferScan.get() & 0xFF;
                if(len == 0) {
                    break;
                }

                if(type == 0xff) {
                    if(len < 3) {
                        Log.d (TAG,"malformed advertisement data");
                        break;
                    }
                    int vid = ByteBufferScan.getShort() & 0xFFFF;
                    // Only the first matching structure is copied; the loop stops there.
                    if(vid == expectedVid) {
                        // extract 'MnufacturerData'
                        manufData = new byte[len - 3];
                        ByteBufferScan.get(manufData, 0, len - 3);
                        break;
                    } else {
                        byte[] skip = new byte[len - 3];
                        ByteBufferScan.get(skip, 0, len - 3);
                    }
                } else {
                    // skip
                    byte[] skip = new byte[len - 1];
                    ByteBufferScan.get(skip, 0, len - 1);
                }
                if(ByteBufferScan.capacity() == 0) break;

            }
            catch (BufferUnderflowException e) {
                Log.d (TAG,"malformed advertisement data");
                break;
            }
        }
        return manufData;
    }

    public static final short RaltatroVendorID = 207;
    public static final short ColorBulbVendorID = 18009;

    // This method returns the manufaturer data field from a BT ADV matching RaltatroVendorId
    public static byte[] getManufData(byte[] scanRecord)
    {
        return getManufData(scanRecord, RaltatroVendorID);
    }

    /**
     * Reads a signed 16-bit little-endian value, so data starting 02 80 gives -32766. Returns -1
     * for a null record, no matching data or fewer than two data bytes.
     */
    public static int getFilterType (byte[] scanRecord){
        int fType = -1;
        if (scanRecord != null) {
            byte[] advDatas = getManufData(scanRecord);
            if (advDatas != null && advDatas.length >= 2) {
                ByteBuffer byteBufferData = ByteBuffer.wrap(advDatas).order(ByteOrder.LITTLE_ENDIAN);
                fType = byteBufferData.getShort();
            }
        }
        return fType;
    }
}
