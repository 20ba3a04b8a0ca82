/*
 * Joins the sample bytes of successive CnxAudioData chunks and, on request, puts a 44-byte
 * RIFF/WAVE header in front to build a complete mono WAV file in memory. Format and sample rate
 * come from the first chunk; later chunks with other values are only logged and are still
 * appended. buildWav can be called at any time and covers everything added so far.
 */
package com.raltatro.athome.gattlib.helpers.camera;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builds and converts audio data to wav format.
 *
 */
public class WavBuilder {

    private static final String TAG = "WavBuilder";

    private static final int HEADER_LENGTH = 0x2C; // 44 bytes

    ByteArrayOutputStream audioData = new ByteArrayOutputStream();

    private boolean mWaitsFirstData = true;
    private int mWavFormat;
    private int mSampleRateInHz;
    private int mNumBytes;

    public void addCnxAudioData(CnxAudioData cnxAudioData) {
        if (mWaitsFirstData) {
            mWavFormat = cnxAudioData.mWavFormat;
            mSampleRateInHz = cnxAudioData.mSampleRateInHz;
            mWaitsFirstData = false;
        } else {
            if ((mWavFormat != cnxAudioData.mWavFormat) || (mSampleRateInHz != cnxAudioData.mSampleRateInHz))
                Log.e(TAG, "Inconsistent data ???");
        }
        byte[] data = cnxAudioData.getAudioSamples();
        // mNumBytes tracks the total bytes written to audioData and feeds both size fields of the
        // header.
        mNumBytes += data.length;
        try {
            audioData.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing was added. The header is still built first, so an unsupported
     * format, including the zero default before any chunk, throws NotImplementedException even
     * then.
     */
    public byte[] buildWav() throws NotImplementedException {
        byte[] finalcnxAudioData = null;
        ByteArrayOutputStream outputFileStream = new ByteArrayOutputStream();

        byte[] header = buildWavHeader();

        // verify streams, write them to the file
        if (audioData.size() == 0) {
            finalcnxAudioData = null;
        } else {
            try {
                outputFileStream.write(header);
                outputFileStream.write(audioData.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
            finalcnxAudioData = outputFileStream.toByteArray();
        }
        return finalcnxAudioData;
    }

    private byte[] buildWavHeader() throws NotImplementedException {
        byte[] result;

        ByteArrayOutputStream hdrStream = new ByteArrayOutputStream();
        int numChannels = 1;
        int bitsPerSample = 16;

        // Format 1 (PCM) means 16 bits; 2 and 17 mean 8 bits; anything else throws.
        switch (mWavFormat) {
        default:
            throw new NotImplementedException();
        case CameraConstants.WAV_FORMAT_PCM:
            bitsPerSample = 16;
            break;
        case CameraConstants.WAV_FORMAT_MS_ADPCM:
        case CameraConstants.WAV_FORMAT_IMA_ADPCM:
            bitsPerSample = 8;
            break;
        }

        try {
            writeId(hdrStream, "RIFF");
            // RIFF chunk size is the whole file minus the 8 bytes of this id and size field, so 36
            // header bytes plus the data.
            writeInt(hdrStream, 36 + mNumBytes);
            writeId(hdrStream, "WAVE");
            writeId(hdrStream, "fmt ");
            writeInt(hdrStream, 16); // Subchunk1Size for PCM
            writeShort(hdrStream, mWavFormat);
            writeShort(hdrStream, numChannels);
            writeInt(hdrStream, mSampleRateInHz);
            // Example: 8000 Hz, mono, 16 bits gives 16000 bytes per second and a block align of 2.
            writeInt(hdrStream, mSampleRateInHz * numChannels * bitsPerSample / 8); // ByteRate
            writeShort(hdrStream, (numChannels * bitsPerSample / 8));
            writeShort(hdrStream, bitsPerSample);
            writeId(hdrStream, "data");
            writeInt(hdrStream, mNumBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        result = hdrStream.toByteArray();
        return result;
    }

    private static void writeId(ByteArrayOutputStream out, String id) throws IOException {
        for (int i = 0; i < id.length(); i++)
            out.write(id.charAt(i));
    }

    /**
     * Writes little-endian; ByteArrayOutputStream.write keeps only the low 8 bits of each shifted
     * value, so 44100 (0xAC44) is written as 44 AC 00 00.
     */
    private static void writeInt(ByteArrayOutputStream out, final int val) throws IOException {
        out.write(val >> 0);
        out.write(val >> 8);
        out.write(val >> 16);
        out.write(val >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, final int val) throws IOException {
        out.write(val >> 0);
        out.write(val >> 8);
    }
}
