/*
 * Adds to StepBase what a step needs when the user takes part: a small state machine run on
 * mManualHandler, and an alert dialog built from the subclass's ManualViewInflate. setState moves
 * to a new state and posts the subclass's task. postResult records the result once and moves to
 * INTERNAL_STATE_DONE, after which further transitions and results are ignored. The dialog buttons
 * call onSuccess or onError, and cleanAll dismisses any dialog still open.
 */
package com.raltatro.athome.center.tests.steps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.tests.peripherals.BleBasePeripheral;
import com.raltatro.athome.gattlib.services.Constants;

abstract public class StepRootManual extends StepBase  {
	private final static String TAG = "StepRootManual";
	/**
	 * Terminal state, set only by postResult and kept clear of the small state numbers that
	 * subclasses use.
	 */
	protected static final int INTERNAL_STATE_DONE = 100;

	protected View mManualView = null;
	protected Handler mManualHandler = null;
	protected int mInternalState = -1;
	private Dialog mDialog = null;


	public StepRootManual(BleBasePeripheral peripheral, Context context) {
		super(peripheral, context);

		// Created with no Looper argument, so it uses the Looper of the thread that builds the
		// step, and every task it posts runs there.
		mManualHandler = new Handler();
	}

	public abstract View ManualViewInflate(LayoutInflater inflater, ViewGroup container);
	public abstract void onError();

	protected void onSuccess() {
	}

	@Override
	public void cleanAll() {
		super.cleanAll();
		dismissDialog();
	}

	protected void setState(int newstate, long delay, Runnable task) {
		// Requests for the current state, and any request after DONE, are dropped. Pending work is
		// removed first so that only the latest transition's task runs: for example, moving to 1
		// and then quickly to 2 leaves only the task for 2.
		if ( mInternalState != INTERNAL_STATE_DONE && mInternalState != newstate && mManualHandler != null ) {
			Log.d(TAG, "setState old="+mInternalState+" new="+newstate);
			mInternalState = newstate;
			mManualHandler.removeCallbacksAndMessages(null);
			if ( delay > 0 ) mManualHandler.postDelayed(task, delay);
			else mManualHandler.post(task);
		}
	}

	protected void postResult(int result, Runnable task) {
		// The first result wins; a later call, such as onError after success, changes nothing.
		if ( mInternalState != INTERNAL_STATE_DONE ) {
			mManualHandler.removeCallbacksAndMessages(null);
			mResult = result;
			mInternalState = INTERNAL_STATE_DONE;
			mManualHandler.post(task);
		}
	}

	protected void removeCallbacksAndMessage() {
		if ( mInternalState != INTERNAL_STATE_DONE ) mManualHandler.removeCallbacksAndMessages(null);
	}

	protected void showDialogWithOk() {
		LayoutInflater inflater = LayoutInflater.from(mContext);

		if ( inflater == null ) {
			sendStepResult(Constants.STATUS_ERROR_UNKNOWN);
			return;
		}

		mManualView = ManualViewInflate(inflater, null);
		if ( mManualView == null ) {
			sendStepResult(Constants.STATUS_ERROR_UNKNOWN);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    // OK goes to onSuccess, which does nothing unless a subclass overrides it, and Cancel goes
	    // to onError.
	    builder.setView(mManualView)
	    	.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   onSuccess();
	               }
	           })
	    	.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   onError();
	               }
	           });
	    mDialog = builder.create();
	    mDialog.show();
	}

	protected void showDialog() {
		LayoutInflater inflater = LayoutInflater.from(mContext);

		if ( inflater == null ) {
			sendStepResult(Constants.STATUS_ERROR_UNKNOWN);
			return;
		}

		mManualView = ManualViewInflate(inflater, null);
		if ( mManualView == null ) {
			sendStepResult(Constants.STATUS_ERROR_UNKNOWN);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setView(mManualView)
	    	.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   onError();
	               }
	           });
	    mDialog = builder.create();
	    mDialog.show();
	}

	protected void dismissDialog() {
		// Does nothing when no dialog was built or it is no longer on screen.
		if ( mDialog != null && mDialog.isShowing() ) {
			mDialog.dismiss();
		}
	}
}
