/*
 * Turns a camera image that holds only a JPEG scan into a complete baseline JPEG file. buildJpg
 * writes SOI, then DQT, SOF0, DHT and SOS segments built from the image's height, width, format,
 * chromaOff and compressionLevel fields, copies the scan and ends with EOI. Static helpers write
 * markers, big-endian lengths, components and tables into one ByteArrayOutputStream, so segments
 * appear in the order they are called. The finished bytes are stored on the image and decoded into
 * its bitmap.
 */
package com.raltatro.athome.gattlib.helpers.camera;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.raltatro.athome.gattlib.util.Tools;

import java.io.ByteArrayOutputStream;

public class JpegBuilder {

    private static final String TAG = "JpegBuilder";

    // Builds a full jpg from a received image.
    // The camera sends only the entropy-coded scan of a baseline JPEG (frmSize bytes, then up to
    // 7 padding bytes). The headers are rebuilt here from what the image header tells: size,
    // chroma format (420 or 422, none when chromaOff) and compression level, which selects the
    // quantization tables. The Huffman tables are the standard ones of the JPEG specification.

    /**
     * Quality of the quantization tables for each compression level: IMAGE_COMP_NORMAL_QUANTIZATION,
     * IMAGE_COMP_AGGRESSIVE_QUANTIZATION, IMAGE_COMP_CUSTOM_QUANTIZATION.
     */
    private static final int[] QUALITY_BY_COMPRESSION_LEVEL = {75, 50, 90};

    /**
     * Entry i is the row-major position in an 8x8 block of the i-th coefficient in zigzag order;
     * writeQuantTable reads the base tables through it.
     */
    private static final int[] ZIGZAG = {
            0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
            12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
            35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
            58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};

    /**
     * Base table in row-major 8x8 order, scaled by quality before writing; used for component 1
     * (luma).
     */
    private static final int[] LUMA_QUANT = {
            16, 11, 10, 16, 24, 40, 51, 61,
            12, 12, 14, 19, 26, 58, 60, 55,
            14, 13, 16, 24, 40, 57, 69, 56,
            14, 17, 22, 29, 51, 87, 80, 62,
            18, 22, 37, 56, 68, 109, 103, 77,
            24, 35, 55, 64, 81, 104, 113, 92,
            49, 64, 78, 87, 103, 121, 120, 101,
            72, 92, 95, 98, 112, 100, 103, 99};

    /**
     * Base table for the two chroma components, written only when the image is in colour.
     */
    private static final int[] CHROMA_QUANT = {
            17, 18, 24, 47, 99, 99, 99, 99,
            18, 21, 26, 66, 99, 99, 99, 99,
            24, 26, 56, 99, 99, 99, 99, 99,
            47, 66, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99};

    /**
     * Each BITS array has 16 entries, the number of codes of length 1 to 16; their sum must equal
     * the length of the paired values array, since writeHuffmanTable writes both verbatim.
     */
    private static final int[] DC_LUMA_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] DC_CHROMA_BITS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    private static final int[] DC_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    private static final int[] AC_LUMA_BITS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
    private static final int[] AC_LUMA_VALUES = {
            0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
            0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
            0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
            0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
            0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
            0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
            0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
            0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
            0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
            0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
            0xf9, 0xfa};

    private static final int[] AC_CHROMA_BITS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
    private static final int[] AC_CHROMA_VALUES = {
            0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
            0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
            0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
            0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
            0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
            0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
            0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
            0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
            0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
            0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
            0xf9, 0xfa};

    /**
     * Throws IllegalArgumentException when the image or its data is missing. It mutates image:
     * finalFile becomes the full JPEG and finalBitmap its decoded bitmap (null when it cannot be
     * decoded).
     */
    public byte[] buildJpg(CnxImageData image) throws IllegalArgumentException {
        // Called on null input, the method fails before anything is written or changed on the
        // image.
        if ((image == null) || (image.imageBuffer == null)) {
            throw new IllegalArgumentException();
        }
        // chromaOff gives a single-component (greyscale) file; every later segment sizes itself
        // from this flag.
        boolean color = !image.chromaOff;
        int quality = QUALITY_BY_COMPRESSION_LEVEL[0];
        // A compressionLevel outside the table falls back to index 0, quality 75; for example
        // level 1 gives quality 50.
        if (image.compressionLevel >= 0 && image.compressionLevel < QUALITY_BY_COMPRESSION_LEVEL.length) {
            quality = QUALITY_BY_COMPRESSION_LEVEL[image.compressionLevel];
        }

        // Room for the scan plus headers; the stream grows on its own if that is not enough.
        ByteArrayOutputStream out = new ByteArrayOutputStream(image.imageBuffer.length + 1024);
        writeMarker(out, 0xD8); // SOI

        // DQT
        writeMarker(out, 0xDB);
        // Length covers its own 2 bytes plus 65 per table (1 id byte and 64 values): 132 in
        // colour, 67 in greyscale.
        writeShort(out, 2 + (color ? 2 : 1) * 65);
        writeQuantTable(out, 0, LUMA_QUANT, quality);
        if (color) {
            writeQuantTable(out, 1, CHROMA_QUANT, quality);
        }

        // SOF0: baseline, 8 bits. Luma is sampled 2x2 in 4:2:0 and 2x1 in 4:2:2.
        writeMarker(out, 0xC0);
        // 8 bytes are the length, precision, height, width and component count, then 3 per
        // component: 17 in colour, 11 in greyscale.
        writeShort(out, 8 + (color ? 3 : 1) * 3);
        out.write(8);
        // SOF stores height before width; writeShort keeps only the low 16 bits of each.
        writeShort(out, image.height);
        writeShort(out, image.width);
        if (color) {
            out.write(3);
            // The sampling byte holds horizontal factor in the high nibble and vertical in the
            // low: 0x21 for format 422, 0x22 for any other format; both chroma components are 1x1
            // and use quantization table 1.
            writeComponent(out, 1, image.format == 422 ? 0x21 : 0x22, 0);
            writeComponent(out, 2, 0x11, 1);
            writeComponent(out, 3, 0x11, 1);
        } else {
            out.write(1);
            writeComponent(out, 1, 0x11, 0);
        }

        // DHT
        writeMarker(out, 0xC4);
        // Each Huffman table takes 1 class/id byte, 16 length counts and its values.
        int dhtLength = 2 + huffmanTableLength(DC_VALUES) + huffmanTableLength(AC_LUMA_VALUES);
        if (color) {
            dhtLength += huffmanTableLength(DC_VALUES) + huffmanTableLength(AC_CHROMA_VALUES);
        }
        writeShort(out, dhtLength);
        // High nibble 0 is a DC table and 1 an AC table, low nibble the table id that SOS below
        // selects.
        writeHuffmanTable(out, 0x00, DC_LUMA_BITS, DC_VALUES);
        writeHuffmanTable(out, 0x10, AC_LUMA_BITS, AC_LUMA_VALUES);
        if (color) {
            writeHuffmanTable(out, 0x01, DC_CHROMA_BITS, DC_VALUES);
            writeHuffmanTable(out, 0x11, AC_CHROMA_BITS, AC_CHROMA_VALUES);
        }

        // SOS
        writeMarker(out, 0xDA);
        // 6 bytes are the length, component count and the three spectral bytes, then 2 per
        // component.
        writeShort(out, 6 + (color ? 3 : 1) * 2);
        if (color) {
            out.write(3);
            // Each component id is followed by its DC table id in the high nibble and AC table id
            // in the low: luma uses 0/0, chroma 1/1.
            out.write(1);
            out.write(0x00);
            out.write(2);
            out.write(0x11);
            out.write(3);
            out.write(0x11);
        } else {
            out.write(1);
            out.write(1);
            out.write(0x00);
        }
        // Spectral start 0, end 63 and approximation 0 put the whole spectrum in this single scan,
        // as baseline decoding expects.
        out.write(0);
        out.write(63);
        out.write(0);

        // scan data, without the trailing padding
        int length = image.imageBuffer.length;
        // frmSize trims the padding only when it is positive and shorter than the buffer;
        // otherwise the whole buffer is copied, e.g. a 1005-byte buffer with frmSize 1000 copies
        // 1000 bytes.
        if (image.frmSize > 0 && image.frmSize < length) {
            length = image.frmSize;
        }
        out.write(image.imageBuffer, 0, length);
        // EOI is added unless the copied data already ends with FF D9; the length check keeps
        // short or empty data from indexing out of range, and then EOI is always added.
        if (length < 2 || (image.imageBuffer[length - 2] & 0xFF) != 0xFF || (image.imageBuffer[length - 1] & 0xFF) != 0xD9) {
            writeMarker(out, 0xD9); // EOI
        }

        // finalFile is set before decoding, so it holds the JPEG even when decoding yields null or
        // runs out of memory; on OutOfMemoryError finalBitmap is not assigned.
        image.finalFile = out.toByteArray();
        try {
            image.finalBitmap = BitmapFactory.decodeByteArray(image.finalFile, 0, image.finalFile.length);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OOM: " + e);
        }
        Log.d(TAG, "JPEG Size : " + image.finalFile.length);
        return image.finalFile;
    }

    /**
     * Bytes as hex pairs, each followed by a space, e.g. "0A FF " (see Tools.convertToHexString).
     */
    public static String hexString(byte[] bytes) {
        return Tools.convertToHexString(bytes);
    }

    /**
     * A marker is the byte 0xFF followed by its code.
     */
    private static void writeMarker(ByteArrayOutputStream out, int marker) {
        out.write(0xFF);
        out.write(marker);
    }

    /**
     * Big-endian, high byte first, as JPEG lengths and dimensions are.
     */
    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private static void writeComponent(ByteArrayOutputStream out, int id, int sampling, int quantTable) {
        out.write(id);
        out.write(sampling);
        out.write(quantTable);
    }

    /**
     * Writes the table in zigzag order, scaled as the IJG library does: quality 50 keeps the
     * base table, 75 halves it, 25 doubles it; each value is kept in 1..255.
     */
    private static void writeQuantTable(ByteArrayOutputStream out, int id, int[] base, int quality) {
        // Below 50 the scale is 5000/quality, otherwise 200 - 2 × quality, as a percentage:
        // quality 75 gives 50, 90 gives 20, 50 gives 100.
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
        out.write(id);
        for (int i = 0; i < 64; i++) {
            // Adding 50 before dividing by 100 rounds to nearest; for quality 75 a base value 16
            // becomes (16 × 50 + 50) / 100 = 8.
            int value = (base[ZIGZAG[i]] * scale + 50) / 100;
            if (value < 1) {
                value = 1;
            } else if (value > 255) {
                value = 255;
            }
            out.write(value);
        }
    }

    /**
     * Same per-table size that writeHuffmanTable emits, so the DHT length matches the bytes
     * written.
     */
    private static int huffmanTableLength(int[] values) {
        return 1 + 16 + values.length;
    }

    /**
     * Writes the class/id byte, then the bits array and the values array verbatim, with no check
     * that their sizes agree.
     */
    private static void writeHuffmanTable(ByteArrayOutputStream out, int classAndId, int[] bits, int[] values) {
        out.write(classAndId);
        for (int b : bits) {
            out.write(b);
        }
        for (int v : values) {
            out.write(v);
        }
    }
}
