/*
 * Parses one captured frame from a byte stream: the first 8 bytes are a packed header whose bit
 * fields are unpacked into the public fields, and the bytes after them become imageBuffer. The
 * constructor checks the header's frame size against the stream length, then adjusts the block
 * count; only frames with refFrm set or cMode 0 or 1 get through, and other modes throw
 * NotImplementedException. finalBitmap, finalFile and finalFileName are not filled here.
 */
package com.raltatro.athome.gattlib.helpers.camera;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class CnxImageData {
    private static final String TAG = "CnxImageData";

    public Bitmap finalBitmap;
    public byte[] finalFile;
    public String finalFileName;

    public String toString(){

        return String.format("imageInfo { capture_timestamp=%d ref_frm=%s, dif_frm=%s, dir_frm=%s, cMode=%d, frame_timestamp=%d, frmSize=%d, zeroPadding=%d, numEncMCUs=%d, chromaOff=%s, format=%d, width=%d, height=%d, compressionLevel=%d} / %s",
                captureTimeStamp, refFrm, difFrm, dirFrm, cMode, timestamp, frmSize, zeroPadding, numEncMCUs, chromaOff, format,width,height, compressionLevel, JpegBuilder.hexString(qwordBuffer));
    }

    public  boolean refFrm;
    public  boolean difFrm;
    public  boolean dirFrm;
    public  int cMode;
    public  int timestamp;
    public  int frmSize;
    public  int zeroPadding;
    public  int numEncMCUs;
    public  boolean chromaOff;
    public int format;
    public int width;
    public int height;
    public int compressionLevel;
    public byte[] qwordBuffer;
    public byte[] imageBuffer;
    public byte[] ctrlBitsBuffer;
    public long captureTimeStamp;

    private void fixUpNumEncMCU() {
        // Scale of 2
        if (numEncMCUs > 0xFFFF) {
            numEncMCUs = (width * height) >> 6;   // get number of luma MCUs
            if (! chromaOff) {
                numEncMCUs = numEncMCUs / 2;      // exists 2 chroma MCUs for each luma MCU
                                                  //  (in 4:2:0, exists 2*2 time lower chroma samples on X and Y)
            }
        }
    }

    public CnxImageData(int width, int height, int format, int compressionLevel, ByteArrayOutputStream imageBuffer) throws Exception, NotImplementedException {

        byte[] rawImageBuffer = imageBuffer.toByteArray();

        this.qwordBuffer = Arrays.copyOfRange(rawImageBuffer, 0, 8);

        this.width = width;
        this.height = height;
        this.format = format;
        this.compressionLevel = compressionLevel;

        this.refFrm = ((qwordBuffer[0] >> 7) & 0x01) == 1;
        this.difFrm = ((qwordBuffer[0] >> 6) & 0x01) == 1;
        this.dirFrm = ((qwordBuffer[0] >> 5) & 0x01) == 1;
        this.cMode = (qwordBuffer[0] >> 2) & 0x07;
        // A 16-bit value: the low 2 bits of byte 0 give bits 14-15, byte 1 gives bits 6-13, and
        // the top 6 bits of byte 2 give bits 0-5.
        this.timestamp = ((qwordBuffer[0] & 0x03) << 14) | ((qwordBuffer[1] & 0xFF) << 6) | ((qwordBuffer[2] & 0xFF) >> 2);
        // A 22-bit payload length built from the low nibble of byte 7, the low 2 bits of byte 2,
        // and bytes 3 and 4.
        this.frmSize = ((qwordBuffer[7] & 0x0f) << 18) | ((qwordBuffer[2] & 0x03) << 16) | ((qwordBuffer[3] & 0xFF) << 8) | (qwordBuffer[4] & 0xFF);
        this.numEncMCUs = ((qwordBuffer[5] & 0xFF) << 8) | (qwordBuffer[6] & 0xFF);
        this.chromaOff = (((qwordBuffer[7] >> 4) & 0x01) == 1);
        // Bytes after the header beyond frmSize; with a 1000-byte stream and frmSize 990 this is
        // 2, which passes the 0..7 check below.
        this.zeroPadding = rawImageBuffer.length - 8 - frmSize;

        if ((zeroPadding < 0) || (zeroPadding >= 8)) {
            throw new Exception("inconsistent data, padding is wrong.");
        }

        this.fixUpNumEncMCU();

        if ((this.refFrm == true) || (this.cMode <= 1)) {
            // ok

            this.imageBuffer = Arrays.copyOfRange(rawImageBuffer, 8, rawImageBuffer.length);
        } else if (this.cMode == 0x03) {

            this.imageBuffer = Arrays.copyOfRange(rawImageBuffer, 8, rawImageBuffer.length);

            throw new NotImplementedException("not supported CMODE");
        } else {
            // depends on cMode

            this.imageBuffer = Arrays.copyOfRange(rawImageBuffer, 8, rawImageBuffer.length);

            throw new NotImplementedException("not supported CMODE");
        }

        // Here imageBuffer is the constructor's stream parameter, which shadows the field, so this
        // logs the stream length.
        Log.d(TAG, "Stream Size : " + imageBuffer.size());
        Log.d(TAG, "RAW Size : " + rawImageBuffer.length);
        Log.d(TAG, "QWORD Size : " + this.qwordBuffer.length);
        Log.d(TAG, "DATA Size : " + this.imageBuffer.length);
    }
}
