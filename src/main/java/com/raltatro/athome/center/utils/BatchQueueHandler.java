/*
 * Collects results from any thread in a lock-free queue and passes them, in arrival order, to
 * handleArrival on the thread of the given Looper. Each enqueueResult offers the item first and
 * then asks the ScheduleOnceHelper subclass to schedule a drain after mMaxDelay. executeOnce then
 * empties the whole queue, so results that pile up before it runs are handled together in one
 * pass.
 */
package com.raltatro.athome.center.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BatchQueueHandler<T> {
    private final long mMaxDelay;
    private final ConcurrentLinkedQueue<T> mQueue = new ConcurrentLinkedQueue<T>();
    private final ScheduleOnceImpl mSchedule;

    public BatchQueueHandler(long maxBatchTime, Looper looper) {
        mMaxDelay = maxBatchTime;
        mSchedule = new ScheduleOnceImpl(looper, mQueue);
    }

    protected abstract void handleArrival(T result);

    public final void enqueueResult(T result) {
        // Offering before scheduling makes sure the item is already queued when a drain that is
        // running or about to run polls.
        mQueue.offer(result);
        mSchedule.schedule(mMaxDelay);
    }

    private class ScheduleOnceImpl extends ScheduleOnceHelper {
        private final ConcurrentLinkedQueue<T> mQueueInternal;

        public ScheduleOnceImpl(Looper looper, ConcurrentLinkedQueue<T> queue) {
            super(new Handler(looper));
            mQueueInternal = queue;
        }

        @Override
        protected void executeOnce() {
            // We cannot get false positive ConcurrentModificationExceptions with a ConcurrentLinkedQueue
            T result;
            // poll removes each item before it is handled, so every queued result reaches
            // handleArrival once, including items offered while this loop is running.
            while ((result = mQueueInternal.poll()) != null) {
                handleArrival(result);
            }
        }
    }
}
