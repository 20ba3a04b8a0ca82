/*
 * Creates named threads that apply an Android thread priority to themselves before running their
 * task. newThread wraps each task in PriorityRunnable, which sets the chosen priority on the new
 * thread and then delegates, while Priority maps its constants to Process priority values.
 */
package com.raltatro.athome.lib.utils;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class NamedThreadFactory implements ThreadFactory {

  /**
   * Shared by all factories, so factories named "io" then "db" produce "io-1" then "db-2", not two
   * threads numbered 1.
   */
  private static final AtomicLong sNumber = new AtomicLong();

  private final int mPriority;
  private final String mName;

  public NamedThreadFactory(String name) {
    this(name, Priority.BACKGROUND);
  }

  public NamedThreadFactory(String name, Priority priority) {
    mName = name;
    // A null priority falls back to BACKGROUND, as with the one-argument constructor.
    mPriority = priority != null ? priority.processPriority : Priority.BACKGROUND.processPriority;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    return new Thread(new PriorityRunnable(mPriority, runnable), mName + "-"
        + sNumber.incrementAndGet());
  }

  /**
   * Calls {@link Process#setThreadPriority(int)} with the supplied mPriority value before the
   * delegate runnable is run.
   */
  private static class PriorityRunnable implements Runnable {

    private final int mPriority;
    private final Runnable mDelegate;

    public PriorityRunnable(int priority, Runnable delegate) {
      mPriority = priority;
      mDelegate = delegate;
    }

    @Override
    public void run() {
      // Runs on the new thread because setThreadPriority(int) affects the calling thread; calling
      // it inside newThread would change the creating thread instead.
      Process.setThreadPriority(mPriority);
      mDelegate.run();
    }
  }

  /**
   * Lower values mean higher priority, so BACKGROUND_HIGHER (BACKGROUND - 1) is slightly more
   * urgent than BACKGROUND.
   */
  public enum Priority {
    /** {@link Process#THREAD_PRIORITY_URGENT_DISPLAY} */
    URGENT_DISPLAY(Process.THREAD_PRIORITY_URGENT_DISPLAY),

    /** {@link Process#THREAD_PRIORITY_DISPLAY} */
    DISPLAY(Process.THREAD_PRIORITY_DISPLAY),

    /** {@link Process#THREAD_PRIORITY_DEFAULT} */
    DEFAULT(Process.THREAD_PRIORITY_DEFAULT),

    /** {@link Process#THREAD_PRIORITY_BACKGROUND} - 1 */
    BACKGROUND_HIGHER(Process.THREAD_PRIORITY_BACKGROUND - 1),

    /** {@link Process#THREAD_PRIORITY_BACKGROUND} */
    BACKGROUND(Process.THREAD_PRIORITY_BACKGROUND),

    /** {@link Process#THREAD_PRIORITY_BACKGROUND} + 1 */
    BACKGROUND_LOWER(Process.THREAD_PRIORITY_BACKGROUND + 1),

    /** {@link Process#THREAD_PRIORITY_LOWEST} */
    LOWEST(Process.THREAD_PRIORITY_LOWEST);

    public final int processPriority;

    private Priority(int priority) {
      processPriority = priority;
    }
  }

}
