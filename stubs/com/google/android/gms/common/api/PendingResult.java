// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): the
// stand-in services finish their work at once, so the result is known when this is made and goes
// to the callback on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }

    /**
     * The result is already there, so the time limit never runs out.
     */
    public void setResultCallback(ResultCallback<R> callback, long maxWait, TimeUnit unit) {
        setResultCallback(callback);
    }
}
