package com.raltatro.athome.center.utils;

import android.os.Handler;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Posts itself as a runnable either via a given Handler or via a given View,
 * at most once until it has been executed. This hides all the handler related
 * details from the caller.
 */
public abstract class ScheduleOnceHelper implements Runnable {

    /**
     * True from a successful schedule until run starts, so at most one post is pending at any
     * time.
     */
    private final AtomicBoolean mAlreadyScheduled = new AtomicBoolean();
    private final Handler mHandler;
    private final View mView;

    /**
     * Constructor taking the handler explicitly. It is up to the caller to enforce
     * single thread execution of this helper.
     * @param handler the handler to execute with, e.g. to a UI thread.
     */
    public ScheduleOnceHelper(Handler handler) {
        mHandler = handler;
        mView = null;
    }

    /**
     * Constructor taking the handler implicitly via the view; the helper is posted
     * to the given view.
     * @param view the View to post the helper to
     */
    public ScheduleOnceHelper(View view) {
        mHandler = null;
        mView = view;
    }

    /**
     * Posts the helper to execute exactly once; any subsequent post of the helper before
     * it has run, e.g. with a different delay, is dropped and ignored. The helper tracks
     * if it has been scheduled and does not need to be removed by the user.
     * @param delayMillis delay in milliseconds
     */
    public void schedule(long delayMillis) {
        // The atomic swap makes concurrent schedule calls still post only once. Later calls are
        // dropped whatever their delay.
        if (mAlreadyScheduled.compareAndSet(false, true)) {
            if (mView != null) {
                mView.postDelayed(this, delayMillis);
            } else {
                // The constructors always set exactly one of mHandler and mView.
                mHandler.postDelayed(this, delayMillis);
            }
        }
    }

    /**
     * Schedule this helper for immediate execution
     */
    public void schedule() {
        schedule(0);
    }


    /**
     * Execute if the helper is scheduled.
     */
    @Override
    public void run() {
        // The flag is reset before executeOnce, so executeOnce may schedule again. Calling run
        // with nothing pending does nothing.
        if (mAlreadyScheduled.compareAndSet(true, false)) {
            executeOnce();
        }
    }

    protected abstract void executeOnce();
}
