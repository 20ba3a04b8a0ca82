/*
 * Provides the live view lifecycle shared by concrete views, guarded by one initialized flag, plus
 * aspect-ratio-aware measuring. init calls the subclass's initLive only when connection info is
 * set, and the flag takes the result. start and stop reach startLive and stopLive only while
 * initialized. destroy clears the flag, then runs stopLive and destroyLive. onMeasure records the
 * measured size through setDisplaySize, then shrinks one dimension so the view matches the video
 * aspect ratio once it is known.
 */
package com.raltatro.athome.center.ui.liveview;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

public abstract class LiveView extends SurfaceView {

    private static final String TAG = "LiveView";

    /**
     * Set only from initLive's result and cleared only by destroy.
     */
    private boolean mInitialized = false;

    // video aspect ratio, negative when unknown
    protected double mVideoAspectRatio = -1;

    /** Live view connection info */
    protected LiveViewConnectionInfo mConnectionInfo = null;

    /** Means to display progress */
    protected ProgressCb mProgressCb = null;

    /**
     * Subclasses report progress through this callback; only one callback is held at a time.
     */
    public interface ProgressCb {
        void onError(int errorCode);
        void displayProgress(boolean value);
    }

    /**
     * Registering replaces any previous callback.
     */
    public void registerProgressCb(ProgressCb cb) {
        mProgressCb = cb;
    }

    public void unregisterDisplayProgress() {
        mProgressCb = null;
    }

    // Display coordinates
    protected int mDisplayHeight;
    protected int mDisplayWidth;

    public LiveView(Context context, int width, int height) {
        super(context);
        mDisplayHeight = height;
        mDisplayWidth = width;
    }

    /**
     * Set the connection info of the viewer
     * @param connectionInfo The connection info
     */
    public void setConnectionInfo(LiveViewConnectionInfo connectionInfo) {
        mConnectionInfo = connectionInfo;
    }

    /**
     * Get connection info
     * @return connection info
     */
    public LiveViewConnectionInfo getConnectionInfo() {
        return mConnectionInfo;
    }

    /**
     * Initialize live view
     * @return false if there is no connection info, true otherwise
     */
    public boolean init() {
        // init returns true even when initLive fails, because only missing connection info yields
        // false. Callers should check isInitialized. Calling it again after success does nothing
        // and returns true.
        boolean ok = true;
        if (!mInitialized) {
            if (mConnectionInfo == null) {
                ok = false;
            } else {
                mInitialized = initLive();
            }
        }
        return ok;
    }

    /**
     * Destroy live view
     * @return true if destroyed
     */
    public boolean destroy() {
        boolean ret = true;
        if (mInitialized) {
            // The flag is cleared before teardown, so a destroy reached again during stopLive or
            // destroyLive does nothing.
            mInitialized = false;
            stopLive();
            // Only destroyLive's result is returned; stopLive's result is ignored.
            ret = destroyLive();
        }
        return ret;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Start live
     * @return true if started
     */
    public boolean start() {
        boolean ret = false;
        if (mInitialized) {
            // Returns false without starting anything if init has not succeeded.
            ret = startLive();
        }
        return ret;
    }

    /**
     * Stop live
     * @return true if stopped
     */
    public boolean stop() {
        boolean ret = false;
        if (mInitialized) {
            ret = stopLive();
        }
        return ret;
    }

    public abstract boolean startLive();

    public abstract boolean stopLive();

    public abstract boolean initLive();

    public abstract boolean destroyLive();

    public int getDisplayHeight() {
        return mDisplayHeight;
    }

    public int getDisplayWidth() {
        return mDisplayWidth;
    }

    /**
     * FoscamLiveView overrides this to also recompute the video placement.
     */
    public void setDisplaySize(int width, int height) {
        mDisplayHeight = height;
        mDisplayWidth = width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, "onMeasure target=" + mVideoAspectRatio + " width=[" + MeasureSpec.toString(widthMeasureSpec) + "] height=[" + MeasureSpec.toString(heightMeasureSpec) + "]");
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The full measured size, padding included, is recorded before any aspect correction.
        setDisplaySize(width, height);

        if (mVideoAspectRatio > 0) {
            int hPadding = getPaddingLeft() + getPaddingRight();
            int vPadding = getPaddingTop() + getPaddingBottom();
            width -= hPadding;
            height -= vPadding;

            double viewAspectRatio = (double) width / height;
            // A positive difference means the video is wider than the view. Example: for video at
            // 16/9 ≈ 1.778 and a 1000x1000 view, the difference is about 0.778, so the height
            // becomes (int)(1000 / 1.778) = 562 and the view is 1000x562 plus padding.
            double aspectDiff = mVideoAspectRatio / viewAspectRatio - 1;

            // A mismatch under 1% leaves the incoming measure specs unchanged.
            if (Math.abs(aspectDiff) < 0.01) {
                Log.d(TAG, "aspect ratio is good (target=" + mVideoAspectRatio + ", view=" + width + "x" + height + ")");
            } else {
                // change surface size
                if (aspectDiff > 0) {
                    // height is too big
                    height = (int) (width / mVideoAspectRatio);
                } else {
                    // width is too big
                    width = (int) (height * mVideoAspectRatio);
                }
                Log.d(TAG, "new size=" + width + "x" + height + " + padding " + hPadding + "x" + vPadding);
                width += hPadding;
                height += vPadding;
                // EXACTLY specs force the corrected size, with padding added back, onto
                // SurfaceView's measurement.
                widthMeasureSpec  = MeasureSpec.makeMeasureSpec(width,  MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
