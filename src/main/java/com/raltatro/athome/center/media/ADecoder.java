/*
 * Base for the decoder threads: subclasses loop while mIsThreadRun holds, pull one packet at a
 * time into the shared mStreamData through fetchData, and check mRestartDecoder to reinitialise.
 * restart and stopThread only set flags that the running loop reads.
 */
package com.raltatro.athome.center.media;

import android.util.Log;

import com.raltatro.athome.center.ui.liveview.FoscamLiveView;
import com.ipc.sdk.AVStreamData;

public abstract class  ADecoder extends Thread {

    private static final String TAG = "ADecoder";

    protected final boolean DBG_DECOD = false;
    protected final boolean DBG_STREAM = false;
    protected final boolean DUMP_STREAM = false;

    protected FoscamLiveView foscamLiveView;
    protected FoscamStreamerClient foscamStreamerClient;
    protected boolean mFirstDataReceived = false;
    /**
     * Volatile so that a stopThread() call from another thread is seen by the decoding loop.
     */
    protected volatile boolean mIsThreadRun = true;
    protected boolean mRestartDecoder = false;
    protected AVStreamData mStreamData = new AVStreamData();

    abstract protected boolean fetchData();

    public void restart() {
        mRestartDecoder = true;
    }

    public void stopThread() {
        mIsThreadRun = false;
    }

    //Decoder thread sleep
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "could not sleep");
        }
    }
}
