/*
 * Plays the camera's audio on its own thread. The constructor builds an 8000 Hz mono 16-bit PCM
 * streaming AudioTrack, and run() writes each fetched packet into it until stopThread() is called,
 * then stops and releases the track.
 */
package com.raltatro.athome.center.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioDecoder extends ADecoder {

    private static final String TAG = "AudioDecoder";
    private AudioTrack mAudioTrack;

    public AudioDecoder(FoscamStreamerClient streamerClient) {
        foscamStreamerClient = streamerClient;
        mIsThreadRun = true;
        init();
    }

    private void init() {
        // Buffer sized to the platform minimum for this rate, channel layout and encoding; the
        // track below must be created with the same three values.
        int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    @Override
    public void run() {
        // The run flag is set in the constructor, so a stopThread() issued before run() begins
        // is honoured.
        mAudioTrack.play();
        while (mIsThreadRun) {
            // An empty packet or a failed fetch pauses the loop for 20 ms instead of spinning.
            if (fetchData()) {
                if (mStreamData.dataLen > 0) {
                    mAudioTrack.write(mStreamData.data, 0, mStreamData.dataLen);
                } else
                    ADecoder.sleep(20);
            } else {
                ADecoder.sleep(20);
            }

        }

        // Reached only after stopThread(). Playback stops and the track is released on this thread.
        mAudioTrack.stop();
        mAudioTrack.release();
    }

    @Override
    protected boolean fetchData() {
        boolean res = true;

        if (foscamStreamerClient.isStreaming()) {
            try {
                foscamStreamerClient.getAudioStreamData(mStreamData);
            } catch (Exception e) {
                res = false;
            }
        }
        return res;
    }
}
