/*
 * A Handler that runs on its own HandlerThread, started in the constructor, and passes each
 * message to two callback lists. Callbacks in mCallbacks get every message, while those in
 * mCallbackFiltered get it only when the message's data bundle does not set KEY_FILTERED to true.
 * Each list is guarded by its own monitor and rejects duplicates, so other threads can register or
 * unregister while the looper thread dispatches. finalize quits the looper thread.
 */
package com.raltatro.athome.gattlib.services;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ServiceHandler extends Handler {

    public static final String KEY_DEVICE_ADDRESS = "address";
    public static final String KEY_FILTERED = "filtered";

    private static final String TAG = "ServiceHandler";

    private List<Callback> mCallbacks = null;
    private List<Callback> mCallbackFiltered = null;


    public ServiceHandler(String name) {
        // createLooper is static because it must run before the superclass constructor; the thread
        // is started first, since getLooper waits for a running thread's looper to be ready.
        super(createLooper(name));

        mCallbacks = new ArrayList<Callback>();
        mCallbackFiltered = new ArrayList<Callback>();
    }

    private static Looper createLooper(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread.getLooper();
    }

    /**
     * The thread is interrupted and its looper quit, which ends the thread and drops any pending
     * messages; only mCallbacks is cleared here.
     */
    protected void finalize() throws Throwable {
        mCallbacks.clear();
        try {
            HandlerThread thread = (HandlerThread) getLooper().getThread();
            if (thread != null) {
                Log.d(TAG, "stopping running thread=" + thread.getName());
                thread.interrupt();
                thread.quit();
            }
        } finally {
            super.finalize();
        }
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // A message without the key counts as unfiltered, so it reaches both lists.
        boolean filtered = msg.getData().getBoolean(KEY_FILTERED, false);

        // The lock is held for the whole dispatch, so a callback must not register or unregister
        // on this same list from inside handleMessage while it is being iterated.
        synchronized (mCallbacks) {
            for (Callback cb : mCallbacks) {
                // The callback's boolean result is ignored; each registered callback receives the
                // message.
                cb.handleMessage(msg);
            }
        }

        if(!filtered) {
            synchronized (mCallbackFiltered) {
                for (Callback cb : mCallbackFiltered) {
                    cb.handleMessage(msg);
                }
            }
        } else {
            Log.w(TAG, "Filtered message " + msg);
        }

    }

    public void registerCallback(Callback cb) {
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(cb)) {
                mCallbacks.add(cb);
            }
        }
    }

    public void unregisterCallback(Callback cb) {
        synchronized (mCallbacks) {
            if (mCallbacks.contains(cb)) {
                mCallbacks.remove(cb);
            }
        }
    }

    public void registerCallbackFiltered(Callback cb) {
        synchronized (mCallbackFiltered) {
            if (!mCallbackFiltered.contains(cb)) {
                mCallbackFiltered.add(cb);
            }
        }
    }

    public void unregisterCallbackFiltered(Callback cb) {
        synchronized (mCallbackFiltered) {
            if (mCallbackFiltered.contains(cb)) {
                mCallbackFiltered.remove(cb);
            }
        }
    }

    public interface Callback {
        boolean handleMessage(Message msg);
    }
}
