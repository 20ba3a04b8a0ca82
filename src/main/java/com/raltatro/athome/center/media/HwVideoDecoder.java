/*
 * Decodes H.264 video with the platform MediaCodec straight onto the live view's Surface. The
 * thread waits on the view's lock until a Surface exists and configures the codec. It then skips
 * packets until the first H.264 key frame, queues that frame's parameter sets as codec config, and
 * queues later frames timed from it, draining one output buffer per pass. An output format change
 * updates the video size and asks the view for a new layout; render and clearDecodedBuffer do
 * nothing because frames go to the Surface.
 */
package com.raltatro.athome.center.media;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.raltatro.athome.center.ui.liveview.FoscamLiveView;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class HwVideoDecoder extends AVideoDecoder {

    private static final String TAG = "HwVideoDecoder";
    private MediaFormat mFormat;
    private MediaCodec hwDecoder;
    /**
     * Microseconds, as the MediaCodec dequeue calls take them: 10 ms per wait.
     */
    private final int TIMEOUT_USEC = 10000;
    /**
     * Eight SPS bytes read as a long, used to spot a changed SPS; 0 before any SPS has been seen.
     */
    private long SPS_hash = 0;
    /**
     * True from the first key frame until its parameter sets have been queued as codec config.
     */
    private boolean mConfigBuffer = false;


    public HwVideoDecoder(FoscamLiveView foscamLiveView, FoscamStreamerClient foscamStreamerClient) {
        this.foscamLiveView = foscamLiveView;
        this.foscamStreamerClient = foscamStreamerClient;
    }

    /**
     * Searches the first 64 bytes of a key frame for a 00 00 00 01 start code followed by NAL type
     * 7 (SPS). marker keeps the last four bytes read, so it equals 1 right after such a start
     * code.
     */
    private boolean SPSChanged() {
        if (mStreamData.isKeyFrame == 1) {
            boolean isSPS = false;
            ByteBuffer bb = ByteBuffer.wrap(mStreamData.data, 0, Math.min(64, mStreamData.dataLen));
            int marker = -1;

            while (!isSPS && bb.hasRemaining()) {
                int val = bb.get() & 0xFF;
                if (marker == 1) {
                    isSPS = ((val & 0x1F) == 0x07);
                }
                marker = (marker << 8) | val;
            }
            if (isSPS) {
                // Skips five bytes after the NAL header, then reads eight as the fingerprint. A
                // new fingerprint is always stored but reported only when no codec config is
                // pending, so the first key frame never triggers a flush.
                for (int i = 0; i < 5; i++) bb.get();
                long current_hash = bb.getLong();
                if (current_hash != SPS_hash) {
                    SPS_hash = current_hash;
                    if (!mConfigBuffer) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Bytes ahead of the first slice NAL (types 1 to 5) of the frame, which hold its SPS and PPS.
     * As in SPSChanged, only four-byte start codes are matched; with no slice, the whole frame.
     */
    private int configSize() {
        int marker = -1;
        for (int i = 0; i < mStreamData.dataLen; i++) {
            int val = mStreamData.data[i] & 0xFF;
            // Example: SPS start code at 0, PPS at 16, and a start code at 24 followed by header
            // 0x65 (type 5) at 28; marker equals 1 when i is 28, so 24 bytes are returned.
            if (marker == 1 && (val & 0x1F) >= 1 && (val & 0x1F) <= 5) {
                return i - 4;
            }
            marker = (marker << 8) | val;
        }
        return mStreamData.dataLen;
    }

    @Override
    public void run() {
        runHwDecodingLoop();
    }

    private void runHwDecodingLoop() {

        boolean sawInputEOS = false;
        long ts = System.currentTimeMillis();

        mFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mVideoWidth, mVideoHeight);
        try {
            hwDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // Waits once on the view's lock when no Surface exists yet; configure then takes
            // whatever getSurface returns.
            synchronized (foscamLiveView.lock) {
                if (foscamLiveView.getSurface() == null) {
                    // wait until the surface is available
                    try {
                        foscamLiveView.lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(TAG, "mSurface object is: " + foscamLiveView.getSurface());
            hwDecoder.configure(mFormat, foscamLiveView.getSurface(), null, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        hwDecoder.start();

        ByteBuffer[] codecInputBuffers = hwDecoder.getInputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (mIsThreadRun) {

            if (foscamStreamerClient.isStreaming()) {
                if (fetchData()) {
                    if (mStreamData.dataLen > 0) {
                        if (!mFirstDataReceived) {
                            // Only an H.264 key frame can start decoding, because the decoder
                            // needs its parameter sets first; earlier packets are dropped with a
                            // 10 ms pause. This frame also resets the timestamp origin ts.
                            if (mStreamData.videoFormat == 0 && mStreamData.isKeyFrame == 1) {
                                mFirstDataReceived = true;
                                mConfigBuffer = true;
                                ts = System.currentTimeMillis();
                                foscamLiveView.displayProgress(false);
                            } else {
                                ADecoder.sleep(10);
                                continue;
                            }
                        }

                        if (mStreamData.videoFormat == 0) {
                            mVideoFormat = 0;
                            if (!sawInputEOS) {
                                // A new SPS means the stream parameters changed, so flush discards
                                // buffers the codec still holds before the new frame is fed.
                                if (SPSChanged()) {
                                    hwDecoder.flush();
                                }

                                // Read the input data if there's another sample
                                int inputBufIndex = hwDecoder.dequeueInputBuffer(TIMEOUT_USEC);

                                if (inputBufIndex >= 0) {
                                    ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                                    dstBuf.clear();

                                    // A packet longer than the input buffer is cut to its
                                    // capacity.
                                    if (mStreamData.dataLen >= 0)
                                        dstBuf.put(mStreamData.data, 0, Math.min(mStreamData.dataLen, dstBuf.capacity()));

                                    if (mStreamData.dataLen < 0) {
                                        // Signal the end of stream to the decoder.
                                        hwDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        sawInputEOS = true;
                                    } else {
                                        int buffsize = dstBuf.position();
                                        int flag = 0;

                                        if (mConfigBuffer) {
                                            // Only the parameter sets ahead of the first slice of
                                            // this key frame are queued, flagged as codec config.
                                            // The rest of that frame is not decoded.
                                            buffsize = configSize();
                                            flag = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                                            mConfigBuffer = false;
                                        }
                                        // Milliseconds since the first key frame, converted to
                                        // microseconds below; for example 1,500 ms becomes
                                        // 1,500,000.
                                        long timestamp = System.currentTimeMillis() - ts;

                                        hwDecoder.queueInputBuffer(inputBufIndex, 0, buffsize, timestamp * 1000, flag);
                                    }

                                }

                                info.flags = 0;
                                info.size = 0;
                                info.offset = 0;
                                info.presentationTimeUs = 0;
                                int res = hwDecoder.dequeueOutputBuffer(info, TIMEOUT_USEC);

                                switch (res) {
                                    // The decoder reports the real frame size here, replacing the
                                    // 640x480 default; for example 1280x720 gives an aspect ratio
                                    // of about 1.78.
                                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                        mFormat = hwDecoder.getOutputFormat();
                                        Log.d(TAG, "New mFormat " + mFormat);
                                        // get the real video resolution from the decoder
                                        mVideoWidth = mFormat.getInteger(MediaFormat.KEY_WIDTH);
                                        mVideoHeight = mFormat.getInteger(MediaFormat.KEY_HEIGHT);
                                        mVideoAspectRatio =  ((double) mVideoWidth) / mVideoHeight;
                                        // aspectRatio may have changed: request a new measure to reposition the view correctly
                                        foscamLiveView.post(new Runnable(){
                                            public void run() {foscamLiveView.requestLayout();}
                                        });
                                        break;
                                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                        Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                                        break;
                                    // -1 is MediaCodec.INFO_TRY_AGAIN_LATER: no output was ready
                                    // within TIMEOUT_USEC.
                                    case -1:
                                        Log.d(TAG, "dequeueOutputBuffer timed out!");
                                        break;
                                    default:
                                        if (info.size > 0) {
                                            long ptsoutMs = info.presentationTimeUs / 1000;
                                            long latencyMs = (System.currentTimeMillis() - ts) - ptsoutMs;
                                            // Renders the frame to the Surface, then holds the
                                            // loop until 100 ms have passed since the frame's
                                            // timestamp. For example, a frame stamped 2,000 ms and
                                            // released at 2,030 ms elapsed waits until about 2,100
                                            // ms. An empty output buffer is released without
                                            // rendering.
                                            hwDecoder.releaseOutputBuffer(res, true);

                                            while (100 > ((System.currentTimeMillis() - ts) - ptsoutMs))
                                                ADecoder.sleep(10);

										/* for now display frames as decoded, should do lateness correction */
                                        } else {
                                            hwDecoder.releaseOutputBuffer(res, false);
                                        }
                                        break;
                                }
                            }
                        }
                    } else {
                        ADecoder.sleep(20);
                    }
                }

            } else {
                ADecoder.sleep(10);
            }
        }

        // Runs once stopThread ends the loop; the codec is stopped and released on this thread.
        hwDecoder.stop();
        hwDecoder.release();

    }

    @Override
    public void render(Canvas canvas) {
    }

    @Override
    public void clearDecodedBuffer() {
    }

}
