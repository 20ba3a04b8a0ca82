/*
 * Base for a test step that runs on its own background thread and reports one result to a caller's
 * Handler. doStep stores the target and starts a HandlerThread named after getName. Onto that
 * thread it posts startStepInThread and, if a timeout is set, a TimeoutRunnable. The step ends
 * either through sendResult, which shuts the thread down before sending the result message, or
 * through clean, which also stops the peripheral's services.
 */
package com.raltatro.athome.center.tests.steps;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.center.tests.peripherals.BleBasePeripheral;
import com.raltatro.athome.gattlib.services.Constants;

abstract public class StepRoot {
	private final static String TAG = "StepRoot";
	private boolean mIsRunning = false;

	private HandlerThread mHandlerThread;
	protected Handler mAsyncEventHandler;
	private Handler mTarget;
	/**
	 * Milliseconds, where 0 means no timeout; TimeoutRunnable also checks it, so setting it to
	 * zero disarms a timer already queued.
	 */
	private long mTimeout = 0;
	protected int mResult = -1;
	protected BleBasePeripheral mPeripheral = null;
	protected Context mContext;
	protected View mView = null;

	private TimeoutRunnable mTimeoutRunnable;

	// DataChanged
	public interface OnDataChangedListener {
	    public void onDataChanged();
	}
	protected OnDataChangedListener mListener;


	public StepRoot(BleBasePeripheral peripheral, Context context) {
		mPeripheral = peripheral;
		mContext = context;
		mTimeout = 0;
		mTimeoutRunnable = new TimeoutRunnable();
	}

	// Public method
	public abstract String getName();
	public abstract int getDescriptionId();
	public abstract void startStepInThread(); // "Run" function
	public abstract View StepViewInflate(LayoutInflater inflater, ViewGroup container);
	public abstract void updateUi();

	protected void cleanAll() {
		stopTimeout();
	}


	public void clean() {
		if (mPeripheral != null) mPeripheral.stopAllServices();
		cleanAll();
		stopStep();
	}

	/**
	 * All pending runnables, the timeout included, are removed before the looper quits, so nothing
	 * queued runs after the step stops.
	 */
	private void stopStep() {
		mIsRunning = false;
		if (mAsyncEventHandler != null) {
			mAsyncEventHandler.removeCallbacksAndMessages(null);
		}
		if (mHandlerThread != null) {
			mHandlerThread.getLooper().quit(); // terminate properly
			mHandlerThread.interrupt();
			mHandlerThread = null;
		}
	}

	private void startStep() {
		mHandlerThread = new HandlerThread(getName(), Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		mAsyncEventHandler = new Handler(mHandlerThread.getLooper());

		// start thread
		mAsyncEventHandler.post( new Runnable() {
			public void run() {
				mIsRunning = true;
				notifyDataChanged(); // notify status changed
				startStepInThread();
			}
		});

		// Posted after the start runnable on the same looper, so the timeout can never run before
		// startStepInThread has begun.
		if (mTimeout > 0) {
			mAsyncEventHandler.postDelayed(mTimeoutRunnable, mTimeout);
		}
	}

	public boolean doStep(Handler target) {
		boolean ret = false;
		// Without both a peripheral and a target nothing starts and false is returned.
		if ( mPeripheral != null && target != null ) {
	    	mTarget = target;
			startStep();
			ret = true;
		}

		return ret;

	}

	public void sendResult(int result) {
		// Stopping first removes the pending timeout, so a result is never followed by a timeout
		// result.
		stopStep();

		mResult = result;
		// what holds the raw result code, arg1 its resource id from Constants.getResultId, and
		// arg2 is 0.
		Message msg = Message.obtain(mTarget, result, Constants.getResultId(result), 0);
    	msg.sendToTarget();
	}

	public int getTextLastResultId() {
		return Constants.getResultId(mResult);
	}

	public int getTextResultId(int result) {
		return Constants.getResultId(result);
	}

	public boolean canCancel() {
		return false;
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	public boolean Cancel() {
		return false;
	}

	public boolean isExitUseCaseStep() {
		return true; // default: Exit use case step
	}

	protected void OnTimeout() {
		Log.d(TAG, "OnTimeout");
		cleanAll();
		sendResult(Constants.STATUS_ERROR_TIMEOUT);
	}

	protected void setTimeout (long timeout) {
		mTimeout = timeout;
	}

	/**
	 * Replaces any running timer: for example, startTimeout(5000) during a step restarts a 5 s
	 * count from now, and 0 only cancels it.
	 */
	protected void startTimeout (long timeout) {
		if (mAsyncEventHandler != null) mAsyncEventHandler.removeCallbacks(mTimeoutRunnable);
		mTimeout = timeout;
		if (mTimeout > 0 && mAsyncEventHandler != null) {
			mAsyncEventHandler.postDelayed(mTimeoutRunnable, mTimeout);
		}
	}

	protected void stopTimeout() {
		Log.d(TAG, "stopTimeout");
		// Zeroing mTimeout also means a later doStep posts no timeout until setTimeout or
		// startTimeout sets one again.
		mTimeout = 0;
		if (mAsyncEventHandler != null) mAsyncEventHandler.removeCallbacks(mTimeoutRunnable);
	}

	private class TimeoutRunnable implements Runnable {
		public void run() {
			 if (mTimeout > 0) OnTimeout();
		 }
	};

	// DataChanged listener
	public void registerOnDataChangedListener(OnDataChangedListener l) {
		// Only one listener is kept and a new one replaces the old; startStep calls it on the step
		// thread.
		mListener = l;
	}

	protected void notifyDataChanged() {
	    if(mListener!= null){
	        mListener.onDataChanged();
	    }
	}


}
