package com.raltatro.athome.center.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.Preconditions;

/**
 * This class holds a reference that is valid for a set time, and
 * can update the reference before the previous update expires causing
 * the life of the reference to prolong.
 * @param <T> the type of the reference
 */
public final class LimitedLifeReference<T> {

    /**
     * A callback interface for capturing events related to reference
     * lifetime events. This can be used to capture an event when the
     * reference has timed out too long without any updates.
     * @param <T> the type of the reference
     */
    public interface ReferenceTimeoutHandler<T> {

        /**
         * A callback to indicate that a reference has timed out.
         * @param referenced the referenced object at that time of the timeout
         */
        public void onReferenceTimedOut(T referenced);
    }

    /**
     * The timeout callback being triggered when no update happens in the defined timeout.
     */
    private final ReferenceTimeoutHandler<T> mDeathHandler;

    /**
     * The @{Handler.Callback} to call on the @{Handler} once the timeout for an update was
     * exceeded.
     */
    private final Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // This always runs on the main looper's thread, whichever thread called update.
            handleTimeoutDeath();
            // Returning true marks the timeout message as handled.
            return true;
        }
    };

    /**
     * The Handler on the main looper used for a delayed message after the given timeout.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), mCallback);

    /**
     * The lifetime of the reference in milliseconds.
     */
    private final long mTimeout;

    /**
     * A reference that is valid during its lifetime.
     */
    private T mReferenced;

    /**
     * Creates a new LimitedLifeReference that has an initial state without any object
     * referenced. As such, the initial state is not valid.
     * @param timeout the timeout in milliseconds after the last update.
     * @param timeoutHandler the handler to inform about a timeout
     */
    public LimitedLifeReference(long timeout, ReferenceTimeoutHandler<T> timeoutHandler) {
        // A zero or negative timeout throws IllegalArgumentException here.
        Preconditions.checkArgument(timeout > 0, "timeout must be > 0");
        mTimeout = timeout;
        mDeathHandler = timeoutHandler;
    }

    /**
     * Update the reference. If not null, this automatically prolongs the life
     * of the reference by the specified timeout.
     * @param referenced the new referenced object, may be null
     */
    public void update(T referenced) {
        mReferenced = referenced;

        // Any pending timeout is cancelled first, so each update restarts the full lifetime. For
        // example, with 5000 ms, updates at 0 and 3000 ms make the reference expire at 8000 ms.
        mHandler.removeMessages(0);
        // Updating to null cancels the timeout without notifying the timeout handler.
        if (mReferenced != null) {
            mHandler.sendEmptyMessageDelayed(0, mTimeout);
        }
    }

    /**
     * Clear the referenced object and invalidate the LimitedLifeReference.
     */
    public void clear() {
        mReferenced = null;
        // Clearing never triggers the timeout callback.
        mHandler.removeMessages(0);
    }

    /**
     * Get the reference to the object that is held here. May be null, if
     * we hold no object, i.e. are in an unref'd status.
     * @return the reference, or null.
     */
    public T get() {
        return mReferenced;
    }

    /**
     * Check if we hold a reference, or are in an unref'd state.
     * @return true if we hold a reference, false otherwise.
     */
    public boolean isValid() {
        return mReferenced != null;
    }

    /**
     * Handle the event of a timeout death. This clears the held reference and
     * notifies the @{link ReferenceTimeoutHandler} if such was set on construction
     * of this class instance.
     */
    void handleTimeoutDeath() {
        T referenced = mReferenced;
        // The reference is cleared before the callback, so isValid is already false inside it. The
        // callback may call update to start a new lifetime.
        mReferenced = null;

        if (mDeathHandler != null) {
            mDeathHandler.onReferenceTimedOut(referenced);
        }
    }
}
