/*
 * Combines repeated change notifications into single rounds of listener callbacks.
 * notifyAllListeners posts this Runnable to the Handler only when the dirty flag changes from
 * false to true, and run clears the flag before it invokes call for each registered listener.
 */
package com.raltatro.athome.center.utils;

import android.os.Handler;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CallbackHelper<CallbackInterface> implements Runnable {

    private final Handler mHandler;
    /**
     * A set backed by ConcurrentHashMap lets listeners be added or removed from any thread, even
     * while run is iterating.
     */
    private final Set<CallbackInterface> mCallbacks = Collections.newSetFromMap(new ConcurrentHashMap<CallbackInterface, Boolean>());
    private final AtomicBoolean mDirty = new AtomicBoolean();

    public CallbackHelper(Handler handler) {
        mHandler = handler;
    }

    public abstract void call(CallbackInterface callback);

    public void addListener(CallbackInterface callback) {
        mCallbacks.add(callback);
    }

    public void removeListener(CallbackInterface callback) {
        mCallbacks.remove(callback);
    }

    public void notifyAllListeners() {
        // compareAndSet stops a second post while one is still pending; a notify that arrives
        // after run has cleared the flag posts again.
        if (mDirty.compareAndSet(false, true)) {
            mHandler.post(this);
        }
    }

    @Override
    public void run() {
        // The flag is cleared before the callbacks, so a notify made from inside a callback
        // schedules a new round instead of being lost.
        if (mDirty.compareAndSet(true, false)) {
            for (CallbackInterface callback : mCallbacks) {
                call(callback);
            }
        }
    }

}
