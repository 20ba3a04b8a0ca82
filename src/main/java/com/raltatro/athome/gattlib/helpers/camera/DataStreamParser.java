/*
 * Reassembles image and audio blocks that arrive as GATT characteristic notifications, one packet
 * per write call. A 19-byte header packet gives the stream type and total length, and for video
 * also the picture id and encoding bits. Each following 20-byte data packet carries a 1-byte
 * prefix and 19 payload bytes, which are appended to a buffer until the announced length is
 * reached. Finished blocks are queued in the image or audio Vector, and Observable observers are
 * told at block start, periodically during reception and at block end, reading progress through
 * the getters. init must run before write; after abort only test packets are accepted until init
 * runs again, and waitEndOfParser lets another thread block until the current block ends.
 */
package com.raltatro.athome.gattlib.helpers.camera;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Observable;
import java.util.Vector;

public class DataStreamParser extends Observable {

    private static final String TAG = "DataStreamParser";
    private static final boolean DBG = false;

    private Vector<CnxImageData> cnxImageFifo = null;
    private Vector<CnxAudioData> cnxAudioFifo = null;

    /**
     * WaitingHeader is the idle state between blocks; NotStarted is entered only through abort,
     * and only init leaves it.
     */
    enum streamState {WaitingHeader, WaitingVideoData, WaitingAudioData, NotStarted};
 
    streamState mStreamState = streamState.WaitingHeader;

    private final static int STREAM_TYPE_NONE = 0; 
    private final static int STREAM_TYPE_VIDEO = 1; 
    private final static int STREAM_TYPE_AUDIO = 3; 
    private final static int STREAM_TYPE_TEST = 255; 

    /**
     * Stream type read from byte 1 of the last header; STREAM_TYPE_TEST matters only in the
     * NotStarted state.
     */
    int mCurrentStreamType = STREAM_TYPE_NONE;
    
    private final static int HEADER_OFFSET_STREAM_TYPE = 1;
    /**
     * The 32-bit data length is stored as two little-endian 16-bit halves, at offsets 3 and 7.
     */
    private final static int HEADER_PACKET_LEN = 19;
    private final static int HEADER_OFFSET_DATA_LEN_LO = 3;
    private final static int HEADER_OFFSET_DATA_LEN_HI = 7;
    private final static int HEADER_OFFSET_DATA_TYPE = 2;
    private final static int HEADER_OFFSET_PICTURE_ID = 5;
    private final static int DATA_PACKET_LEN = 20;
    private final static int DATA_PACKET_PAYLOAD_LEN = 19;

    /**
     * Announced block length in bytes and payload bytes counted so far; checkStreamWrite keeps the
     * count in step, packet by packet.
     */
    private int mCurrentDataLen = 0;
    private int mCurrentDataReceivedLen = 0;

    private int mCurrentDataPacketCount = 0;
    private int mCurrentDataPacketReceivedCount = 0;

    private ByteArrayOutputStream currentStream = null;

    /**
     * Bytes per second over the current block, updated only by notifyProgress.
     */
    private int mEffectiveDataBandwidth = 0;
    private final static int NOTIFY_PROGRESS_PERIOD_MS = 500;
    private long mBlockReceptionStartTime;
    private long mBlockReceptionLastTime;

    private int mImageId = -1;
    private int mImageCount = 0;
    private int mImageColorSpace;
    private int mImageScale;
    private int mImageCompressionLevel;
    private long mInitTimeStamp;

    private String logPrefix = "";
    
    /**
     * Call before the first write, and again to recover after abort. It replaces both FIFOs, so a
     * Vector obtained earlier from a getter keeps the old queue. The timestamp taken here is later
     * stamped on every image.
     */
    public void init() {
        Log.d(TAG, logPrefix + "init.");
        setStreamState(streamState.WaitingHeader);
        cnxImageFifo = new Vector<CnxImageData>();
        cnxAudioFifo = new Vector<CnxAudioData>();
        mCurrentDataLen = 0;
        mEffectiveDataBandwidth = 0;
        mCurrentDataLen = 0;
        mCurrentDataReceivedLen = 0;
        mCurrentStreamType = STREAM_TYPE_NONE;
        mImageId = -1;
        mImageCount = 0;
        mInitTimeStamp = System.currentTimeMillis();
    }
    
    /**
     * Moves to NotStarted, where write rejects every packet except a test packet; a second call
     * only logs.
     */
    public void abort() {
        if (isRunning()) {
            setStreamState(streamState.NotStarted);
            Log.e(TAG, logPrefix + "abort.");
        } else {
            Log.e(TAG, logPrefix + "abort (again).");
        }
    }

    /**
     * Returns true at once when idle between blocks and false after abort. Mid-block it waits up
     * to 10 seconds for the notifyAll in setStreamState, and succeeds only if the state is back at
     * WaitingHeader by then.
     */
    public boolean waitEndOfParser(){
        Log.d(TAG, logPrefix + "waitEndOfParser : " + mStreamState);
        boolean success = true;
        synchronized (this)
        {
        if(mStreamState == streamState.WaitingHeader) {
            success = true;
        } else if(mStreamState == streamState.NotStarted) {
            success =  false; // end before has started ??!
        } else { // other state, parser may be busy, wait for it to finish
                try {
                    this.wait(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            success = (mStreamState == streamState.WaitingHeader); 
            // parser has failed to finish on time
        }
        }
        return success;
    }
    
    /**
     * Every state change wakes threads blocked in waitEndOfParser so they can recheck the state.
     */
    private void setStreamState(streamState newState) {
        mStreamState = newState;
        synchronized(this)
        {
            this.notifyAll();
        }
    }

    public boolean isRunning() {
        return (mStreamState != streamState.NotStarted);
    }

    public void setLogPrefix(String prefix) {
        logPrefix = prefix;
    }

    /**
     * The data-type byte is split by shifts and masks: byte >> 4 gives the scale, bits 3-2 the
     * compression level and bits 1-0 the chroma. Example: 0x25 gives scale 2, compression 1 and
     * chroma 422.
     */
    private void setupNewImage(BluetoothGattCharacteristic characteristic) {
        // The picture id is kept as an unsigned 16-bit value, 0 to 65535.
        mImageId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, HEADER_OFFSET_PICTURE_ID);
        byte imageDataType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,HEADER_OFFSET_DATA_TYPE).byteValue();
        mImageScale = (imageDataType >> 4); // scale factor
        mImageCompressionLevel = ((imageDataType >> 2) & 0x03); // compression level
        if((imageDataType & 0x03) == 0) // chroma format
            mImageColorSpace = 420;
        else
            mImageColorSpace = 422;
        
        // This one value replaces the decoded fields with fixed CameraConstants defaults.
        if(imageDataType == 42) { // special data type: fixed defaults
            mImageScale = CameraConstants.IMAGE_DEFAULT_SCALE;
            mImageCompressionLevel = CameraConstants.IMAGE_COMP_AGGRESSIVE_QUANTIZATION;
            mImageColorSpace = CameraConstants.IMAGE_DEFAULT_JPEG_COLORSPACE;
        }          
        
        Log.d(TAG, logPrefix + "Header : Image Data Type " + imageDataType + " Id " + mImageId);
        // A fresh buffer for each block, so no bytes carry over from the previous block.
        currentStream = new ByteArrayOutputStream();
        setStreamState(streamState.WaitingVideoData);
    }

    private void writeImageData(byte[] data) {
        // Byte 0 of each data packet is not payload; only bytes 1 onward are stored.
        currentStream.write(data, 1, data.length - 1);
    }
    private void setupNewAudio(BluetoothGattCharacteristic characteristic) {
        int audioDataType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,HEADER_OFFSET_DATA_TYPE);
        Log.d(TAG, logPrefix + "Header : CnxAudioData Data Type " + audioDataType);
        currentStream = new ByteArrayOutputStream();
        setStreamState(streamState.WaitingAudioData);
    }

    private void writeAudioData(byte[] data) {
        currentStream.write(data, 1, data.length - 1);
    }


    private boolean checkStreamWrite(byte[] data) {
        /*
         * Check if packet lengths are consistent; returns false on a short packet
         * or on a total size mismatch at the last packet of the block
         */
        boolean success = false;
        mCurrentDataPacketReceivedCount++;
        // Only the final packet may be short, and only there is the running total compared with
        // the header length. Example: for 100 announced bytes there are 6 packets; 5 full ones add
        // 95 and a final 6-byte packet adds 5.
        if (mCurrentDataPacketCount == mCurrentDataPacketReceivedCount) { // end of a block
            // check total data lenght
            mCurrentDataReceivedLen += data.length - 1;
            if (mCurrentDataReceivedLen != mCurrentDataLen) { // check image data size
                Log.e(TAG, logPrefix + "Size Mismatch (" + mCurrentDataReceivedLen + " instead of " + mCurrentDataLen + ") at last packet ("
                        + mCurrentDataPacketReceivedCount + ")");
                Log.e(TAG, logPrefix + "packet: " + Arrays.toString(data) + " len " + data.length);
            } else
                success = true;
        } else { // not end of a block : check len is expected one
            // Every earlier packet must be exactly 20 bytes; it is counted as 19 payload bytes
            // without looking at its content.
            if (data.length != DATA_PACKET_LEN) {
                Log.e(TAG, logPrefix + "Short Packet " + data.length + " while waiting for packet " + mCurrentDataPacketReceivedCount + " of "
                        + mCurrentDataPacketCount);
                Log.e(TAG, logPrefix + "packet: " + Arrays.toString(data));
            } else {
                mCurrentDataReceivedLen += DATA_PACKET_PAYLOAD_LEN;
                success = true;
            }

        }
        return success;
    }

    /**
     * Sets the block start used for the bandwidth figure and for spacing out progress
     * notifications.
     */
    private void notifyStart() {
        mBlockReceptionStartTime = System.currentTimeMillis();
        mBlockReceptionLastTime = mBlockReceptionStartTime;
        setChanged();
        notifyObservers();
    }

    /**
     * write calls this after each accepted packet. A notification goes out when more than 500 ms
     * have passed since the last one, or on the final packet.
     */
    private void notifyProgress() {
        int percentage;
        boolean trigger = false;
        long currentTimeMs = System.currentTimeMillis();
        long currentBlockReceptionTimeMs = (currentTimeMs - mBlockReceptionStartTime);
        long currentBlockReceptionTime = currentBlockReceptionTimeMs / 1000; // to sec

        if (mCurrentDataLen != 0)
            percentage = (mCurrentDataReceivedLen * 100 / mCurrentDataLen);
        else
            percentage = 0;

        if ((currentTimeMs - mBlockReceptionLastTime) > NOTIFY_PROGRESS_PERIOD_MS) // > 500 ms
            trigger = true;
        if (mCurrentDataReceivedLen == 0) // first packet
            trigger = true;
        if (mCurrentDataReceivedLen == mCurrentDataLen) // last packet
            trigger = true;

        // Elapsed time is cut to whole seconds, so nothing is sent during a block's first second,
        // which also keeps the division from being by zero. Example: 380 bytes after 2 seconds
        // gives 190 bytes per second.
        if ((trigger) && (currentBlockReceptionTime != 0)) {
            mEffectiveDataBandwidth = (int) (mCurrentDataReceivedLen / currentBlockReceptionTime);
            mBlockReceptionLastTime = currentTimeMs;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Sent after the finished block has been queued, or dropped if it could not be built.
     */
    private void notifyEndOfStream() {
        setChanged();
        notifyObservers();
    }

    /**
     * Returns received minus expected packets for the current block, so mid-block it is minus the
     * number still missing (2 of 6 received gives -4), and 0 once a block completes or a test
     * packet is accepted. IOException means a null value, a non-test packet after abort, a header
     * of the wrong size or a bad data packet; a bad data packet also aborts.
     */
    public int write(BluetoothGattCharacteristic characteristic) throws IOException {
        byte[] data = characteristic.getValue();
        if (data == null)
            throw new IOException();

        switch (mStreamState) {
        case NotStarted:
            mCurrentStreamType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                    HEADER_OFFSET_STREAM_TYPE);
            if (mCurrentStreamType == STREAM_TYPE_TEST) {
                Log.d(TAG, logPrefix + "write: got testPacket");
            } else
                throw new IOException();
            return 0;
        case WaitingHeader:
            if (data.length == HEADER_PACKET_LEN) {
                Log.d(TAG, logPrefix + "New Header @ "+ (System.currentTimeMillis()-mInitTimeStamp) +"ms");
                mCurrentStreamType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                        HEADER_OFFSET_STREAM_TYPE);
                mCurrentDataLen = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
                        HEADER_OFFSET_DATA_LEN_LO);
                // Example: low half 0x1234 and high half 1 give 0x11234, that is 70196 bytes.
                mCurrentDataLen += (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
                        HEADER_OFFSET_DATA_LEN_HI) << 16);
                mCurrentDataReceivedLen = 0;
                // Ceiling division: 100 bytes gives 5 full packets plus one partial packet, 6 in
                // all.
                mCurrentDataPacketCount = mCurrentDataLen / DATA_PACKET_PAYLOAD_LEN;
                // end packet may not be full, count it
                if((mCurrentDataLen % DATA_PACKET_PAYLOAD_LEN) != 0)
                    mCurrentDataPacketCount++; 
                mCurrentDataPacketReceivedCount = 0;
                Log.d(TAG, logPrefix + "Header : Type " + mCurrentStreamType + " / len " + mCurrentDataLen);
                Log.d(TAG, logPrefix + "Header : Expected packet count " + mCurrentDataPacketCount);
                Log.d(TAG, logPrefix + "Header : " + Arrays.toString(data));

                switch (mCurrentStreamType) {
                case STREAM_TYPE_VIDEO:
                    setupNewImage(characteristic);
                    break;
                case STREAM_TYPE_AUDIO:
                    setupNewAudio(characteristic);
                    break;
                // Other types leave the state at WaitingHeader, so the next packet is parsed as a
                // header again, though observers still get the start notification.
                default:
                }
                notifyStart();
            } else {
                Log.e(TAG, logPrefix + "Header: Wrong size : " + data.length);
                Log.e(TAG, logPrefix + "Header : " + Arrays.toString(data));
                throw new IOException();
            }

            break;
        case WaitingVideoData:
            boolean complete = checkStreamWrite(data);
            if (!complete) {
                // The state becomes NotStarted, so the rest of this block is rejected until init.
                abort();
                throw new IOException();
            } else {
                writeImageData(data);
                notifyProgress();
                // Only the final packet ends the block; earlier packets fall through to the
                // packet-count return below.
                if (mCurrentDataPacketCount == mCurrentDataPacketReceivedCount) { // end of a block
                    Log.d(TAG, logPrefix + "CnxImageData Data Complete");
                    CnxImageData image;
                    try {
                        // 640/480 divided by the scale factor : received resolution
                        image = new CnxImageData(CameraConstants.IMAGE_DEFAULT_WIDTH/mImageScale, CameraConstants.IMAGE_DEFAULT_HEIGHT/mImageScale, mImageColorSpace, mImageCompressionLevel, currentStream);
                        
                        // Every image gets the time of init, not the time its own block arrived.
                        image.captureTimeStamp = mInitTimeStamp;
                        cnxImageFifo.add(image);
                    } catch (Exception e) {
                        // A failed construction drops the block; the counters are still reset and
                        // observers are still notified.
                        e.printStackTrace();
                    }

                    mImageCount++;
                    mCurrentDataReceivedLen = 0;
                    mCurrentDataLen = 0;
                    mCurrentDataPacketCount = 0;
                    mCurrentDataPacketReceivedCount = 0;
                    notifyEndOfStream();
                    setStreamState(streamState.WaitingHeader);
                    return 0;
                }
            }
            break;
        case WaitingAudioData:
            complete = checkStreamWrite(data);
            if (!complete) {
                abort();
                throw new IOException();
            } else {
                writeAudioData(data);
                notifyProgress();
                if (mCurrentDataPacketCount == mCurrentDataPacketReceivedCount) { // end of a block
                    Log.i(TAG, logPrefix + "CnxAudioData Data Complete");
                    CnxAudioData audio;

                    try {
                        audio = new CnxAudioData(CameraConstants.AUDIO_DEFAULT_FORMAT, CameraConstants.AUDIO_DEFAULT_SAMPLERATE, currentStream);
                        cnxAudioFifo.add(audio);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    notifyEndOfStream();
                    setStreamState(streamState.WaitingHeader);
                    return 0;
                }
            }
            break;
        default:
        }
        return mCurrentDataPacketReceivedCount - mCurrentDataPacketCount;
    }

    /**
     * Returns the live Vector that write appends to; init replaces it rather than clearing it.
     */
    public Vector<CnxImageData> getCnxImageFifo() {
        return cnxImageFifo;
    }

    public Vector<CnxAudioData> getCnxAudioFifo() {
        return cnxAudioFifo;
    }

    public int getBandwidth() {
        return mEffectiveDataBandwidth;
    }
    public int getCurrentDataLen() {
        return mCurrentDataLen;
    }
    public int getCurrentDataReceivedLen() {
        return mCurrentDataReceivedLen;
    }
    public int getCurrentStreamType() {
        return mCurrentStreamType;
    }
    /**
     * -1 unless the latest header announced a video block.
     */
    public int getCurrentImageId() {
        if(mCurrentStreamType  == STREAM_TYPE_VIDEO)
            return mImageId;
        else
        return -1;
    }
    public int getImageCount() {
        return mImageCount;
    }
    /**
     * Time of the last progress notification, or of the block start if none has been sent yet.
     */
    public long getBlockReceptionLastTime() {
        return mBlockReceptionLastTime;
    }
}
