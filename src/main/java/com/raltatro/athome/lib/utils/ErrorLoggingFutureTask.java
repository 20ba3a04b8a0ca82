package com.raltatro.athome.lib.utils;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * FutureTask implementation which logs any unexpected exceptions thrown by the task.
 */
public class ErrorLoggingFutureTask<V> extends FutureTask<V> {
  public ErrorLoggingFutureTask(Callable<V> callable) {
    super(callable);
  }

  public ErrorLoggingFutureTask(Runnable runnable, V v) {
    super(runnable, v);
  }

  /**
   * Without this, a task's exception stays inside the future until someone calls get(), so a task
   * nobody waits on would fail silently. done() runs on success, failure and cancellation alike.
   */
  @Override
  protected void done() {
    try {
      // the task is already finished when done() is called, so get() returns immediately and
      // rethrows any exception thrown by the task
      get();
    } catch (InterruptedException e) {
      // cannot happen since the task is already completed
      Log.e("Future", "Impossible Interrupt after done", e);
    } catch (ExecutionException e) {
      // the exception thrown by the task
      Log.e("Future", "Uncaught Exception in task", e.getCause());
    } catch (CancellationException e) {
      // Cancellation is expected, so it is logged only at debug level.
      Log.d("Future", "Task cancelled before completion.");
    }
  }
}
