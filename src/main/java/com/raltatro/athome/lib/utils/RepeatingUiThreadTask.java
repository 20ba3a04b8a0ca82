package com.raltatro.athome.lib.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple implementation to create a time based repeating UI thread task. Supports delayed start.
 */
public abstract class RepeatingUiThreadTask {

  public enum TickAfterStart {
    /** Perform first tick immediately before scheduling regular ticks. */
    IMMEDIATE,

    /** Start task and wait a fixed, custom interval before the first scheduled tick happens. */
    DELAYED
  }

  /**
   * This guards start and stop, so repeated calls never post a second runnable.
   */
  private final AtomicBoolean mRunning = new AtomicBoolean();

  /**
   * Bound to the main looper, so onTick runs on the UI thread whichever thread calls start().
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  private final long mTimeBetweenTicks;
  private final TickAfterStart mTickAfterStart;

  private final Runnable mRunnable = new Runnable() {
    @Override
    public void run() {
      onTick();

      // This is checked after onTick, so onTick can call stop() to end the loop without another
      // tick being posted.
      if (mRunning.get()) {
        // Drop any tick posted by a restart during onTick, so only one chain keeps running.
        mHandler.removeCallbacks(this);
        // The delay counts from the end of the tick, so the period is the tick duration plus the
        // interval and drifts over time.
        mHandler.postDelayed(this, mTimeBetweenTicks);
      }
    }
  };

  public RepeatingUiThreadTask(long timeBetweenTicks, TickAfterStart tickAfterStart) {
    // Zero and negative intervals are rejected.
    if (timeBetweenTicks < 1) {
      throw new IllegalArgumentException("timeBetweenTicks must be positive");
    }

    mTimeBetweenTicks = timeBetweenTicks;
    mTickAfterStart = tickAfterStart;
  }

  /**
   * Calls {@link #onTick()} for the first time as soon as supported by the {@link TickAfterStart}
   * instance supplied during construction, then repeatedly with the supplied interval.
   */
  public final RepeatingUiThreadTask start() {
    if (mRunning.compareAndSet(false, true)) {
      if (mTickAfterStart == TickAfterStart.IMMEDIATE) {
        // IMMEDIATE still posts, so the first tick runs on the next loop iteration, not inside
        // start().
        mHandler.post(mRunnable);
      } else {
        mHandler.postDelayed(mRunnable, mTimeBetweenTicks);
      }
    }

    return this;
  }

  /** Stops all ticks. Ticks already in progress will continue to execute. */
  public final RepeatingUiThreadTask stop() {
    if (mRunning.compareAndSet(true, false)) {
      mHandler.removeCallbacks(mRunnable);
    }

    return this;
  }

  /** Called once every interval from the UI thread until the task is {@link #stop() stopped}. */
  public abstract void onTick();

}
