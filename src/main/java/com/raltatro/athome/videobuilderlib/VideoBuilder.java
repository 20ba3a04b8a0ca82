/*
 * Java side of a native media builder: the public methods configure inputs and outputs, feed audio
 * and video bytes, and run the job in native code, either blocking or asynchronously. Native code
 * calls back into the static jni_ methods, always passing a WeakReference, which either forwards
 * events to a Listener or drives an AndroidCodec wrapping a MediaCodec AAC encoder. AndroidCodec
 * shares mStop and mEncoding under its own monitor, so release waits for an encode that is
 * running. getThumbnail shows one full sequence: construct, set the input, set up the output,
 * runAsync, wait for the thumbnail event, then release.
 */
package com.raltatro.athome.videobuilderlib;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class VideoBuilder {
    private final static String TAG = "VideoBuilder";

    /**
     * True only when every library below loaded; the first failing load skips the rest, leaving it
     * false.
     */
    private static final boolean LOADED;
    static {
        boolean loaded = false;
        try {
            System.loadLibrary("avutil");
            System.loadLibrary("avcodec");
            System.loadLibrary("avformat");
            System.loadLibrary("swscale");
            System.loadLibrary("avresample");
            System.loadLibrary("vb");
            System.loadLibrary("vb_jni");
            loaded = true;
        } catch (UnsatisfiedLinkError ule) {
            Log.v(TAG, "Can't load library: " + ule);
        } catch (SecurityException se) {
            Log.v(TAG, "Encountered a security issue when loading gateway_jni library: " + se);
        }
        LOADED = loaded;
    }

    /**
     * Values passed as the what argument of Listener.onEvent.
     */
    public final static int RUN_ASYNC_FINISHED = 0;
    public final static int RUN_ASYNC_PROGRESS = 1;
    public final static int RUN_ASYNC_THUMBNAIL = 2;

    public interface Listener {
        public void onEvent(int what, int arg1, int arg2, Object obj);
    }

    private int mHandle = 0;
    /**
     * Strong reference held because native code gets only a WeakReference; without it the listener
     * could be collected and its events silently dropped.
     */
    private Listener mListener;
    /**
     * Kept for the same reason as mListener: native code holds only a weak reference to this
     * encoder.
     */
    private AndroidCodec mAndroidCodec;

    public VideoBuilder() {
        init();
    }

    public native void release();
    private native void init() throws IllegalArgumentException;

    public native void setInDataSource(String path) throws IllegalArgumentException;
    public native void setOutDataSource(String path) throws IllegalArgumentException;
    public native void setOutMetadata(String key, String value) throws IllegalArgumentException;
    /**
     * Events whose listener has been collected are dropped. For a thumbnail, obj arrives as a byte
     * array and is replaced by a Bitmap with width arg1 and height arg2.
     */
    private static void jni_Listener_onEvent(Object ref, int what, int arg1, int arg2, Object obj) {
        Listener l = (Listener)((WeakReference<?>)ref).get();
        if (l != null) {
            if (what == VideoBuilder.RUN_ASYNC_THUMBNAIL && obj != null) {
                // get pixels from the buffer
                IntBuffer ib = ByteBuffer.wrap((byte[])obj).asIntBuffer();
                int pixels[] = new int[ib.remaining()];
                ib.get(pixels);
                obj = Bitmap.createBitmap(pixels, arg1, arg2, Bitmap.Config.ARGB_8888);
            }
            l.onEvent(what, arg1, arg2, obj);
        }
    }

    // callbacks from native code to the Android audio encoder
    private static int jni_AndroidCodec_init(Object ref, int codec, int sampleRate, int channelCount, int bitRate) {
        // Returns -1 when the codec was collected or creating the encoder threw IOException;
        // otherwise returns init's own 0 or -1.
        AndroidCodec c = (AndroidCodec)((WeakReference<?>)ref).get();
        if (c != null) {
            try {
                return c.init(codec, sampleRate, channelCount, bitRate);
            } catch (IOException e) {
            }
        }
        return -1;
    }

    private static int jni_AndroidCodec_release(Object ref) {
        AndroidCodec c = (AndroidCodec)((WeakReference<?>)ref).get();
        return c != null ? c.release() : -1;
    }

    private static int jni_AndroidCodec_stop(Object ref) {
        AndroidCodec c = (AndroidCodec)((WeakReference<?>)ref).get();
        return c != null ? c.stop() : -1;
    }

    private static int jni_AndroidCodec_getAudioFormat(Object ref) {
        AndroidCodec c = (AndroidCodec)((WeakReference<?>)ref).get();
        return c != null ? c.getAudioFormat() : -1;
    }

    private static int jni_AndroidCodec_getAudioFrameSize(Object ref) {
        AndroidCodec c = (AndroidCodec)((WeakReference<?>)ref).get();
        return c != null ? c.getAudioFrameSize() : -1;
    }

    /**
     * A positive flush becomes encode's config flag, which marks the queued input as end of
     * stream.
     */
    private static Object jni_AndroidCodec_encode(Object ref, byte[] inBuffer, int offset, int size, int flush) {
        AndroidCodec c = (AndroidCodec)((WeakReference<?>)ref).get();
        return c != null ? c.encode(inBuffer, offset, size, flush > 0) : null;
    }

    public void setOutDate(Date d) throws IllegalArgumentException {
        // Produces an ISO 8601 date and time, with "<" reusing the same argument. Fields come from
        // a UTC calendar, so the trailing literal Z is accurate.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(d);
        setOutMetadata("creation_time", String.format("%tFT%<tTZ", c));
    }

    public native void setupVideoInput(int codec, int width, int height, int pixelFormat) throws IllegalArgumentException;
    public native void setupVideoOutput(int codec, int width, int height, int bitrate) throws IllegalArgumentException;

    public native void setupAudioInput(int codec, int channelLayout, int sampleRate) throws IllegalArgumentException;
    public native void setupAudioOutput(int codec, int channelLayout, int sampleRate, int bitrate, WeakReference<AndroidCodec> androidCodec) throws IllegalArgumentException;
    public void setupAudioOutput(int codec, int channelLayout, int sampleRate, int bitrate) throws IllegalArgumentException {
        setupAudioOutput(codec, channelLayout, sampleRate, bitrate, false);
    }
    /**
     * With androidCodec true, a new encoder is kept in mAndroidCodec and passed weakly to native
     * code; otherwise null is passed.
     */
    public void setupAudioOutput(int codec, int channelLayout, int sampleRate, int bitrate, boolean androidCodec) throws IllegalArgumentException {
        if (androidCodec) {
            mAndroidCodec = new AndroidCodec();
            setupAudioOutput(codec, channelLayout, sampleRate, bitrate, new WeakReference<AndroidCodec>(mAndroidCodec));
        } else {
            setupAudioOutput(codec, channelLayout, sampleRate, bitrate, null);
        }
    }

    public native void prepare() throws IllegalArgumentException;
    public native void run() throws IllegalArgumentException;

    /**
     * Wraps a MediaCodec AAC encoder for native callbacks; encode works on the codec outside the
     * monitor, and stop and release coordinate with it through mStop and mEncoding.
     */
    private static class AndroidCodec {
        private static final String TAG = "VideoBuilderCodec";
        private MediaCodec mMediaCodec = null;
        private ByteBuffer[] mInputBuffers;
        private ByteBuffer[] mOutputBuffers;
        private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        /**
         * True while encode uses the codec without holding the lock; release waits until it
         * clears.
         */
        private boolean mEncoding = false;
        /**
         * Once set, new encode calls return null and unknown output errors end the drain instead
         * of retrying.
         */
        private boolean mStop = false;
        /**
         * Reused output buffer whose backing array is handed out in EncodeResult; its position
         * marks the valid byte count.
         */
        private ByteBuffer mOutputByteBuffer = null;
        private int mAudioFrameSize;

        public AndroidCodec() {
        }

        /**
         * Only codec 3 is handled; other values return -1 untouched. ret becomes 0 only after the
         * codec starts; IllegalStateException or NullPointerException leaves it at -1.
         */
        public int init(int codec, int sampleRate, int channelCount, int bitRate) throws IOException {
            int ret = -1;
            if (codec == 3) { // AAC
                Log.d(TAG, "init(" + sampleRate + ", " + channelCount + ", " + bitRate + ")");
                synchronized(this) {
                    try {
                        mMediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                        if(mMediaCodec != null) {
                            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
                            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                            // 16-bit PCM samples
                            mAudioFrameSize = 1024 * channelCount * 2;
                            // One input holds 1024 samples per channel at 2 bytes each: stereo
                            // gives 1024 * 2 * 2 = 4096 bytes.
                            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mAudioFrameSize);
                            // A non-positive bitrate falls back to 128000.
                            format.setInteger(android.media.MediaFormat.KEY_BIT_RATE, bitRate > 0 ? bitRate : 128000);
                            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            mMediaCodec.start();
                            mInputBuffers = mMediaCodec.getInputBuffers();
                            mOutputBuffers = mMediaCodec.getOutputBuffers();
                            ret = 0;
                        }
                    } catch (IllegalStateException e) {
                    } catch (NullPointerException e) {
                    }
                }
            }
            return ret;
        }

        public int getAudioFormat() {
            return AudioFormat.ENCODING_PCM_16BIT;
        }

        public int getAudioFrameSize() {
            return mAudioFrameSize;
        }

        /**
         * Only sets the flag; the codec stays allocated until release.
         */
        public int stop() {
            Log.d(TAG, "stop");
            synchronized (this) {
                if (!mStop && mMediaCodec != null) {
                    mStop = true;
                }
            }
            return 0;
        }

        /**
         * Setting mStop first makes new encode calls return null, then the loop waits until a
         * running encode clears mEncoding and notifies. An interrupt returns -1 with the codec
         * still allocated and mStop still true.
         */
        public int release() {
            Log.d(TAG, "release");
            synchronized (this) {
                if (mMediaCodec == null)
                    return 0;
                mStop = true;
                while (mEncoding) try {
                    wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "release failed" + e);
                    return -1;
                }
                // another release may have ended while this one waited
                if (mMediaCodec == null)
                    return 0;
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaCodec = null;
                mInputBuffers = null;
                mOutputBuffers = null;
                mOutputByteBuffer = null;
                // Clearing the flag lets a later init and encode run again.
                mStop = false ;
            }
            return 0;
        }
        
        /**
         * Returns the byte count copied into mOutputByteBuffer from one output buffer, 0 if none
         * is ready within timeoutUs, or -1 on an unknown status after stop. Buffer-change and
         * format-change statuses loop and retry.
         */
        private int writeOutputBuffer(long timeoutUs) {
            // Reset so that flags from an earlier buffer can't satisfy the end-of-stream check in
            // encode.
            mBufferInfo.flags = 0;
            mBufferInfo.size = 0;
            mBufferInfo.offset = 0;
            mBufferInfo.presentationTimeUs = 0;
            while (true) {
                int outIdx = mMediaCodec.dequeueOutputBuffer(mBufferInfo, timeoutUs);
                if (outIdx >= 0) {
                    final ByteBuffer buffer = mOutputBuffers[outIdx];
                    buffer.position(mBufferInfo.offset);
                    // The buffer only grows: outputs of 300 then 200 bytes reuse the 300-byte
                    // array.
                    if (mOutputByteBuffer == null || mBufferInfo.size > mOutputByteBuffer.capacity()) {
                        Log.d(TAG, "allocating new buffer: size: " + mBufferInfo.size);
                        mOutputByteBuffer = ByteBuffer.allocate(mBufferInfo.size);
                        mOutputByteBuffer.rewind();
                    }
                    buffer.get(mOutputByteBuffer.array(), 0, mBufferInfo.size);
                    mOutputByteBuffer.position(mBufferInfo.size);
                    mMediaCodec.releaseOutputBuffer(outIdx, false);
                    return mOutputByteBuffer.position();
                } else if (outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    mOutputBuffers = mMediaCodec.getOutputBuffers();
                } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                } else if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return 0;
                } else {
                    // Unknown negative statuses retry until mStop is set.
                    synchronized (this) {
                        if (!mStop) {
                            continue;
                        }
                        Log.e(TAG, "dequeueOutputBuffer failed: " + outIdx);
                        if (outIdx >= 0)
                            mMediaCodec.releaseOutputBuffer(outIdx, false);
                        return -1;
                    }
                }
            }
        }

        /**
         * read is the input bytes consumed; data is the codec's reused array, valid up to dataSize
         * and overwritten by the next encode; config is true when the output buffer carried only
         * the codec-config flag.
         */
        public static class EncodeResult {
            public final int read;
            public final byte[] data;
            public final int dataSize;
            public final boolean config;
            public EncodeResult(int read, byte[] data, int dataSize, boolean config) {
                this.read = read;
                this.data = data;
                this.dataSize = dataSize;
                this.config = config;
            }
        }

        /**
         * Clears mEncoding and wakes a waiting release before building the result; returns null
         * when this call produced no output.
         */
        public EncodeResult encodeEnd(int read) {
            EncodeResult ret = null;
            synchronized(this) {
                mEncoding = false;
                notifyAll();
                if (mOutputByteBuffer != null && mOutputByteBuffer.position() > 0) {
                    ret = new EncodeResult(read, mOutputByteBuffer.array(), mOutputByteBuffer.position(),
                            mBufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                }
            }
            return ret;
        }

        /**
         * Marks encoding under the lock, then queues one input and drains output without it. Each
         * call returns at most one output buffer, or null when stopped, released, or on an input
         * error.
         */
        public EncodeResult encode(byte[] inBuffer, int offset, int size, boolean config) {
            synchronized(this) {
                if (mStop)
                    return null;
                if (mMediaCodec == null) {
                    return null;
                }
                mEncoding = true;
            }
            int read = 0;
            // Position 0 means encodeEnd reports output only if this call wrote some.
            if (mOutputByteBuffer != null) {
                mOutputByteBuffer.rewind();
            }
            while (true) {
                int inIdx = mMediaCodec.dequeueInputBuffer(1000);
                if (inIdx >= 0) {
                    // Oversized input is not queued; read stays 0.
                    if (size > mInputBuffers[inIdx].capacity()) {
                        Log.e(TAG, "byteCount > buffer capacity");
                        return encodeEnd(read);
                    }
                    mInputBuffers[inIdx].clear();
                    // With a null inBuffer nothing is copied and read stays 0.
                    if (inBuffer != null) {
                        mInputBuffers[inIdx].put(inBuffer, offset, size);
                        read = size;
                    }
                    int flags = config ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
                    mMediaCodec.queueInputBuffer(inIdx, 0, size, 0, flags);
                    int ret;
                    // Polls with a 1 microsecond timeout until output arrives, end of stream is
                    // flagged, or an error returns -1.
                    do {
                        ret = writeOutputBuffer(1);
                    } while (mBufferInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM && ret == 0);
                    return encodeEnd(read);
                } else {
                    synchronized(this) {
                        // Only an empty-queue timeout before stop is retried; any other status
                        // ends the call and notifies release.
                        if (mStop || inIdx != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            Log.e(TAG, "dequeueInputBuffer failed: " + inIdx);
                            mEncoding = false;
                            notifyAll();
                            return null;
                        }
                    }
                }
                // While no input slot is free, draining one output can free one; if output is
                // produced, it is returned with read 0.
                if (writeOutputBuffer(1) > 0) {
                    return encodeEnd(read);
                }
            }
        }
    }

    public native double writeAudio(byte[] buffer, int offset, int length)
            throws IllegalArgumentException;

    /**
     * Writes the whole array; a null buffer throws NullPointerException on buffer.length.
     */
    public double writeAudio(byte[] buffer) throws IllegalArgumentException {
        return writeAudio(buffer, 0, buffer.length);
    }

    public native double writeVideo(byte[] buffer, int offset, int length)
            throws IllegalArgumentException;

    public double writeVideo(byte[] buffer) throws IllegalArgumentException {
        return writeVideo(buffer, 0, buffer.length);
    }

    public native String getMetadata(String key) throws IllegalArgumentException;

    private native void runAsync(WeakReference<Listener> l) throws IllegalArgumentException;
    /**
     * Holds the listener strongly, since native code gets only the weak reference.
     */
    public void runAsync(Listener l) {
        mListener = l;
        runAsync(new WeakReference<Listener>(l));
    }

    /**
     * Blocks the caller until a thumbnail event arrives, then releases the builder in finally even
     * if a setup call throws.
     */
    public static Bitmap getThumbnail(String path) {
        // ready covers an event that fires before waitResult starts waiting; notify(Bitmap)
        // overloads Object.notify rather than replacing it.
        final class ThumbnailLock {
            public boolean ready = false;
            public Bitmap result;
            public void notify(Bitmap result) {
                synchronized(this) {
                    ready = true;
                    this.result = result;
                    notifyAll();
                }
            }
            public Bitmap waitResult() {
                synchronized(this) {
                    if (!ready) {
                        try {
                            // An interrupt ends the wait and returns whatever result holds,
                            // possibly null.
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    return result;
                }
            }
        };
        final ThumbnailLock lock = new ThumbnailLock();
        Listener listener = new Listener() {
            @Override
            public void onEvent(int what, int arg1, int arg2, Object obj) {
                if (what == VideoBuilder.RUN_ASYNC_THUMBNAIL) {
                    // obj is already a Bitmap built by jni_Listener_onEvent, or null when no
                    // pixels arrived.
                    lock.notify((Bitmap)obj);
                }
            }
        };
        VideoBuilder vb = new VideoBuilder();
        try {
            vb.setInDataSource(path);
            vb.setupVideoOutput(5, 0, 0, 0);
            vb.runAsync(listener);
            return lock.waitResult();
        } finally {
            vb.release();
        }
    }
}
