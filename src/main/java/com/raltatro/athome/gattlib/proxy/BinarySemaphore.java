/*
 * A one-permit, non-reentrant lock built on AbstractQueuedSynchronizer in shared mode, where state
 * 1 means free and 0 means held. Each acquire variant flips 1 to 0 by compare-and-set, and they
 * differ only in whether they block, time out or fail at once. Release flips 0 back to 1 and wakes
 * waiters, and any thread may release, not only the acquirer.
 */
package com.raltatro.athome.gattlib.proxy;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

public class BinarySemaphore {
    private static final int LOCKED = 0;
    private static final int UNLOCKED = 1;

    private static final int FAILURE = -1;
    private static final int SUCCESS = 0;
    @SuppressWarnings("unused")
    private static final int IGNORED = 1;

    private final Sync sync;

    public BinarySemaphore(boolean locked) {
        sync = new Sync(locked);
    }

    public void acquire() throws InterruptedException {
        sync.acquireSharedInterruptibly(1);
    }

    public void acquireUninterruptibly() {
        sync.acquireShared(1);
    }

    public boolean tryAcquire() {
        return sync.tryAcquireShared(1) == SUCCESS;
    }

    public boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException {
        return sync.tryAcquireSharedNanos(1, unit.toNanos(timeout));
    }

    /**
     * Returns false when the lock is already free, so repeated releases never hold more than one
     * permit.
     */
    public boolean release() {
        return sync.releaseShared(1);
    }

    public boolean isLocked() {
        return sync.isLocked();
    }

    private static class Sync extends AbstractQueuedSynchronizer {
        private static final long serialVersionUID = 9071082527748134984L;

        Sync(boolean locked) {
            setState(locked ? LOCKED : UNLOCKED);
        }

        @Override
        protected int tryAcquireShared(int arg) {
            // The argument is ignored; returning 0 rather than a positive value tells the
            // synchronizer that no other shared acquirer can succeed after this one.
            return compareAndSetState(UNLOCKED, LOCKED) ? SUCCESS : FAILURE;
        }

        @Override
        protected final boolean tryReleaseShared(int arg) {
            return compareAndSetState(LOCKED, UNLOCKED);
        }

        public boolean isLocked() {
            return getState() == LOCKED;
        }
    }
}
