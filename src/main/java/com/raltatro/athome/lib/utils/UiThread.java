package com.raltatro.athome.lib.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Convenience class providing convenience methods to perform tasks on the UI thread. Includes
 * supporting {@link #runBlocking(Runnable)} which might be used provide functional support to
 * {@link android.graphics.SurfaceTexture.OnFrameAvailableListener} or
 * {@link android.hardware.SensorEventListener} which can only specify the thread their events are
 * dispatched on.
 */
public final class UiThread {
  private static final Looper MAIN_LOOPER = Looper.getMainLooper();
  private static final Handler HANDLER = new Handler(MAIN_LOOPER);

  public static Handler getHandler() {
    return HANDLER;
  }

  /** Queues up the supplied runnable for the next iteration of the UI thead's message loop. */
  public static void runLater(Runnable task) {
    HANDLER.post(task);
  }

  /**
   * @see {@link Handler#postDelayed(Runnable, long)}
   */
  public static void runDelayed(long delayMillis, Runnable task) {
    HANDLER.postDelayed(task, delayMillis);
  }

  /** Removes all pending runnables matching the supplied runnable from the UI thread's scheduler. */
  public static void removeTask(Runnable task) {
    HANDLER.removeCallbacks(task);
  }

  /**
   * Blocking version of {@link #runLater} which takes care of running the supplied task before
   * returning control.
   */
  public static void runBlocking(final Runnable task) throws InterruptedException {
    // On the UI thread the task runs inline. Posting and waiting there would deadlock, because the
    // loop cannot run the post while it is blocked.
    if (isCurrentThread()) {
      task.run();
    } else {
      final CountDownLatch latch = new CountDownLatch(1);
      runLater(new Runnable() {
        @Override
        public void run() {
          try {
            task.run();
          } finally {
            // Counted down in finally so a throwing task still releases the waiter. The exception
            // is thrown on the UI thread and does not reach the caller.
            latch.countDown();
          }
        }
      });

      // If this thread is interrupted while waiting, InterruptedException is thrown and the task
      // may still run later.
      latch.await();
    }
  }

  /** Whether the caller is on the main (UI-interaction capable) thread. */
  public static boolean isCurrentThread() {
    // A thread without a looper has a null myLooper, so it reports false.
    return Looper.myLooper() == MAIN_LOOPER;
  }

  private UiThread() {
    // hide
  }
}
