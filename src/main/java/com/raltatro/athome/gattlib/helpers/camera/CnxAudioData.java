/*
 * Holds one finished audio capture: the constructor copies the stream's bytes, keeps the capture
 * format and sample rate, and maps the capture format to a WAV format code; getAudioSamples then
 * hands back the stored bytes for the formats it supports.
 */
package com.raltatro.athome.gattlib.helpers.camera;

import java.io.ByteArrayOutputStream;

public class CnxAudioData {
    public int mConexantAudioFormat;
    public int mWavFormat;
    public int mSampleRateInHz;
    public byte[] audioBuffer;

    public CnxAudioData(int audioFormat, int audioSampleRate, ByteArrayOutputStream audioBuffer) {

        mConexantAudioFormat = audioFormat;
        mSampleRateInHz = audioSampleRate;
        // toByteArray takes a copy, so later writes to the stream do not change this object.
        this.audioBuffer = audioBuffer.toByteArray();

        // Formats other than the three listed fall through and leave mWavFormat at 0.
        switch (mConexantAudioFormat) {
            case CameraConstants.AUDIO_FORMAT_RAW:
                mWavFormat = CameraConstants.WAV_FORMAT_PCM;
                break;
            case CameraConstants.AUDIO_FORMAT_ADPCM4BIT:
                mWavFormat = CameraConstants.WAV_FORMAT_IMA_ADPCM;
                break;
            case CameraConstants.AUDIO_FORMAT_ADPCM2BIT:
                // 2-bit ADPCM has no WAV format mapping yet
                throw new NotImplementedException();
        }
    }

    public byte[] getAudioSamples () {
        byte[]  result;

        switch (mConexantAudioFormat) {
            case CameraConstants.AUDIO_FORMAT_RAW:
                // no modification required
                result = audioBuffer;
                break;
            case CameraConstants.AUDIO_FORMAT_ADPCM4BIT:
                // no modification required
                result = audioBuffer;
                break;
            default:
                throw new NotImplementedException();
        }
        return result;
    }
}
