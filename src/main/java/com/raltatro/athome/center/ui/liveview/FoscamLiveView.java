/*
 * Plays a camera stream on a SurfaceView. A streamer client handles stream selection, login and
 * the session. startLive creates fresh video and audio decoder threads that read from that client.
 * A hardware decoder is used for H264 cameras on API 16 and later, and a software decoder
 * otherwise. updateSizes fits the decoded video inside the display size, keeping its proportions
 * and centering it, and onDraw hands the canvas to the decoder. Surface callbacks track the
 * current Surface, wake one waiter on lock when it appears, and tear the session down through
 * LiveView.destroy when it disappears.
 */
package com.raltatro.athome.center.ui.liveview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.raltatro.athome.center.media.AVideoDecoder;
import com.raltatro.athome.center.media.AudioDecoder;
import com.raltatro.athome.center.media.FoscamStreamerClient;
import com.raltatro.athome.center.media.HwVideoDecoder;
import com.raltatro.athome.center.media.SwVideoDecoder;

/**
 * A view containing the live view session
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class FoscamLiveView extends LiveView implements SurfaceHolder.Callback {

    private static final String TAG = "FoscamLiveView";

    /**
     * Evaluated once when the class loads; useHwDecoding combines it with the camera type on each
     * start.
     */
    private static final boolean HW_DECODING = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /** Streaming channel */
    public static final int STREAM_TYPE_SUB = 0;                   // sub stream
    public static final int STREAM_TYPE_MAIN = 1;                  // main stream

    /** Camera device type */
    public static final int DEVICE_TYPE_MJPEG = 0;                 // mjpeg camera
    public static final int DEVICE_TYPE_H264 = 1;                  // h264 camera


    // Video and audio decoder
    private AVideoDecoder videoDecoder;
    private AudioDecoder audioDecoder;

    /** Streamer client */
    private final FoscamStreamerClient foscamStreamerClient;

    private Surface mSurface;

    /**
     * Code elsewhere can wait on this monitor until surfaceCreated calls notify. notify wakes only
     * one waiting thread.
     */
    public final Object lock = new Object();

    /**
     * These offsets and the scale keep their defaults until updateSizes runs with a decoder
     * present.
     */
    private float mTopHeight = 1.0f;
    private float mTopWidth  = 1.0f;
    private float mScale = 1f;

    public FoscamLiveView(Context context, int width, int height) {
        super(context, width, height);
        foscamStreamerClient = new FoscamStreamerClient(this);
        getHolder().addCallback(this);
        setWillNotDraw(false);
        setFocusable(true);
        // The sub stream is chosen at construction. startLive also passes STREAM_TYPE_SUB together
        // with the client's channel id at login.
        foscamStreamerClient.selectStreamChannel(STREAM_TYPE_SUB);
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Check if we can use the hw decoder, which needs API 16 and an h264 camera
     * @return true if hw decoding should be used
     */
    private boolean useHwDecoding() {
        // MJPEG cameras, and devices below API 16, get the software decoder.
        return HW_DECODING && mConnectionInfo.getCameraType() == DEVICE_TYPE_H264;
    }

    public void updateSizes(){
        // Before the first startLive there is no decoder, so display sizes are only stored and no
        // placement is computed.
        if (videoDecoder == null) {
            return;
        }
        // The decoder's aspect ratio is stored for LiveView.onMeasure, which uses it to shape the
        // view.
        mVideoAspectRatio = videoDecoder.videoAspectRatio();

        // Example: for a 1280x720 display and 640x480 video, the height scale is 1.5 and the width
        // scale is 2.0. The minimum, 1.5, gives a 960x720 picture with a top offset of 0 and a
        // left offset of (1280-960)/2 = 160.
        float lScaleHeight = mDisplayHeight*1f / videoDecoder.videoHeight();
        float lScaleWidth  = mDisplayWidth *1f / videoDecoder.videoWidth();

        mScale = Math.min(lScaleHeight, lScaleWidth);

        mTopHeight = (mDisplayHeight - mScale*videoDecoder.videoHeight())/2f;
        mTopWidth  = (mDisplayWidth - mScale*videoDecoder.videoWidth())/2f;
        // Only the software decoder receives the computed scale and offsets.
        if (videoDecoder instanceof SwVideoDecoder) {
            ((SwVideoDecoder) videoDecoder).setPlacement(mScale, mTopWidth, mTopHeight);
        }

        Log.d(TAG, "updateSizes dw=" + mDisplayWidth + " dh=" + mDisplayHeight + " vw=" + videoDecoder.videoWidth() + " vh=" + videoDecoder.videoHeight() + " scale=" + mScale);
    }

    @Override
    public void setDisplaySize(int width, int height) {
        super.setDisplaySize(width, height);
        updateSizes();
    }

    /**
     * Clear the decoded buffer and redraw
     */
    protected void clearScreen() {
        if (videoDecoder != null) {
            videoDecoder.clearDecodedBuffer();
        }
        // postInvalidate can be called from any thread; the next onDraw renders the cleared
        // buffer.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (videoDecoder != null) {
            videoDecoder.render(canvas);
        }
    }

    @Override
    public boolean initLive() {
        Log.d(TAG, "initLive");
        foscamStreamerClient.initLive();
        return true;
    }

    @Override
    public boolean destroyLive() {
        Log.d(TAG, "destroyLive");
        foscamStreamerClient.destroyLive();
        return true;
    }

    @Override
    public boolean startLive() {
        Log.d(TAG, "startLive");
        // Starting again while a session is running first stops it, which logs out and stops both
        // decoder threads.
        if (foscamStreamerClient.isLiveStarted()) {
            stopLive();
        }
        foscamStreamerClient.liveStart();

        displayProgress(true);

        // connect to the camera
        foscamStreamerClient.logIn(mConnectionInfo.getTargetIp(), mConnectionInfo.getTargetPort(), mConnectionInfo.getTargetPort(), mConnectionInfo.getUsername(), mConnectionInfo.getPassword(), mConnectionInfo.getCameraType(), STREAM_TYPE_SUB, foscamStreamerClient.getStreamChannelId());

        // The decoder is chosen on each start, from the current connection info, and replaces any
        // previous decoder reference.
        if (useHwDecoding()) {
            videoDecoder = new HwVideoDecoder(this, foscamStreamerClient);
        } else {
            videoDecoder = new SwVideoDecoder(this, foscamStreamerClient);
        }
        videoDecoder.start();

        // start the audio decoding thread
        audioDecoder = new AudioDecoder(foscamStreamerClient);
        audioDecoder.start();
        return true;
    }

    @Override
    public boolean stopLive() {
        Log.d(TAG, "stopLive");
        displayProgress(false);

        // logout
        foscamStreamerClient.stop();
        // The stream is stopped before logging out.
        foscamStreamerClient.logOut();

        // stop decoding threads
        if (videoDecoder != null) {
            // The decoder references are kept after their threads stop, so clearScreen can still
            // clear the last decoded buffer.
            videoDecoder.stopThread();
        }
        if (audioDecoder != null) {
            audioDecoder.stopThread();
        }

        clearScreen();

        return true;
    }

    public void displayProgress(boolean value) {
        if (mProgressCb != null) {
            mProgressCb.displayProgress(value);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceCreated");
        mSurface = surfaceHolder.getSurface();
        Log.d(TAG, "mSurface object is: " + mSurface);
        // Only one thread waiting on lock is woken.
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged, width is " + width + " height is " + height);
        mSurface = surfaceHolder.getSurface();
        Log.d(TAG, "mSurface object is: " + mSurface);
        // Display width and height are not taken from this callback. updateSizes uses the last
        // values from setDisplaySize or onMeasure.
        updateSizes();
        invalidate();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceDestroyed");
        mSurface = null;
        // destroy acts only when the view is initialized, running stopLive and then destroyLive. A
        // later new surface does not restart the session by itself.
        destroy();
    }
}
