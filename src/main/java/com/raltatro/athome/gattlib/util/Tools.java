/*
 * Formats bytes as hex text for logs and packs integers into byte buffers in little-endian order
 * using BLE format codes. writeBuffer takes the byte count from the format code through getTypeLen
 * and, for signed formats, first passes the value through intToSignedBits.
 */
package com.raltatro.athome.gattlib.util;

import android.util.Log;

/**
 * Tools class Helper
 */
public class Tools {

    private final static String TAG = "Tools";

    /**
     * Prints a header row of column indices, then 16 bytes per row separated by " | "; only the
     * first min(value.length, size) bytes appear, so {0x01, 0xAB, 0xFF} with size 2 gives "01 |
     * AB" under the header. The text is also logged, except for a null array, which returns an
     * empty string.
     */
    public static String displayHexString(byte[] value, int size) {
        final StringBuilder hexString = new StringBuilder();
        if (value == null) return (hexString.toString());

        hexString.append("00 | 01 | 02 | 03 | 04 | 05 | 06 | 07 | 08 | 09 | 0A | 0B | 0C | 0D | 0E | 0F \n");

        for (int i = 0; i < Math.min(value.length, size); i++) {
            if (i % 16 != 0) hexString.append(" | ");
            else if (i != 0) hexString.append("\n");
            hexString.append(String.format("%02X", value[i]));
        }
        Log.d(TAG, hexString.toString());
        return (hexString.toString());
    }

    // Nulls and empty values are acceptable and give an empty String.
    public static String convertToHexString(byte[] value) {
        final StringBuilder hexString = new StringBuilder();
        if (value != null) {
            // Each byte becomes two uppercase digits and a space, so {0x0A, 0xFF} gives "0A FF "
            // with a trailing space.
            for (byte b : value)
                hexString.append(String.format("%02X ", b));
        }
        return (hexString.toString());
    }

    /**
     * For negative i, keeps the low size-1 bits and sets bit size-1, giving the two's-complement
     * pattern as a non-negative number: i=-1 with size 8 gives 128+127=255, and i=-128 gives 128.
     * Non-negative values pass unchanged, and for size 32 the result equals i.
     */
    public static int intToSignedBits(int i, int size) {
        if (i < 0) {
            i = (1 << size - 1) + (i & ((1 << size - 1) - 1));
        }
        return i;
    }

    /**
     * Common format type BLE
     */

    private static final int FORMAT_UINT8 = 0x11;
    /**
     * The low nibble is the byte width (1, 2 or 4), which getTypeLen extracts; a high nibble of 1
     * marks unsigned and 2 signed.
     */
    private static final int FORMAT_UINT16 = 0x12;
    private static final int FORMAT_UINT32 = 0x14;
    private static final int FORMAT_SINT8 = 0x21;
    private static final int FORMAT_SINT16 = 0x22;
    private static final int FORMAT_SINT32 = 0x24;

    private static int getTypeLen(int formatType) {
        return (formatType & 0xF);
    }

    /**
     * Returns false and writes nothing for a null buffer, a width running past the end, or an
     * unknown format. Example: 0x1234 as FORMAT_UINT16 at offset 0 stores 0x34 then 0x12.
     */
    public static boolean writeBuffer(byte[] buffer, int value, int formatType, int offset) {
        boolean suceed = false;

        if (buffer != null) {
            if ((offset + getTypeLen(formatType)) <= buffer.length) {
                switch (formatType) {
                    case FORMAT_UINT8:
                        buffer[offset] = (byte) (value & 0xFF);
                        suceed = true;
                        break;
                    case FORMAT_UINT16:
                        buffer[offset++] = (byte) (value & 0xFF);
                        buffer[offset] = (byte) ((value >> 8) & 0xFF);
                        suceed = true;
                        break;
                    case FORMAT_UINT32:
                        buffer[offset++] = (byte) (value & 0xFF);
                        buffer[offset++] = (byte) ((value >> 8) & 0xFF);
                        buffer[offset++] = (byte) ((value >> 16) & 0xFF);
                        buffer[offset] = (byte) ((value >> 24) & 0xFF);
                        suceed = true;
                        break;
                    case FORMAT_SINT8:
                        value = intToSignedBits(value, 8);
                        buffer[offset] = (byte) (value & 0xFF);
                        suceed = true;
                        break;
                    // Example: -2 becomes 65534 (0xFFFE) and is stored as FE FF.
                    case FORMAT_SINT16:
                        value = intToSignedBits(value, 16);
                        buffer[offset++] = (byte) (value & 0xFF);
                        buffer[offset] = (byte) ((value >> 8) & 0xFF);
                        suceed = true;
                        break;
                    case FORMAT_SINT32:
                        value = intToSignedBits(value, 32);
                        buffer[offset++] = (byte) (value & 0xFF);
                        buffer[offset++] = (byte) ((value >> 8) & 0xFF);
                        buffer[offset++] = (byte) ((value >> 16) & 0xFF);
                        buffer[offset] = (byte) ((value >> 24) & 0xFF);
                        suceed = true;
                        break;
                    default:
                        break;
                }
            }
        }
        return suceed;
    }
}
