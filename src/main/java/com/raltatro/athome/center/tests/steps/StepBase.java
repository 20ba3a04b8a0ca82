package com.raltatro.athome.center.tests.steps;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.tests.peripherals.BleBasePeripheral;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;

/**
 * Base step bound to the service handler of a peripheral
 */
public abstract class StepBase extends StepRoot {
	private static final String TAG = "StepBase";
	
	/** Service handler of the peripheral */
	private ServiceHandler mServiceHandler = null;
	
	/** pointer on Runnable to perform actions */
	private BaseActionsRunnable mBaseActionsRunnable;
	
	/** Handler to perform actions */
	protected Handler mActionHandler = null;
	
	/** Color used for error result */
	private int mErrorColor;
	
	/** Color used for description display */
	private int mDescColor;
	
	/**
	 * View holder containing elements used for the display
	 *
	 */
	static class ViewHolder{
		/** Step description */
		TextView sTestDesc;
		
		/** Progress indicator */
		ProgressBar sProgress;
		
		/** Result of the step*/
		TextView sResult;
	}
	
	/**
	 * Constructor of {@link StepBase}   
	 * @param peripheral instance of peripheral
	 * @param context of application
	 */
	public StepBase(BleBasePeripheral peripheral, Context context) {
		super(peripheral, context);
		mErrorColor = context.getResources().getColor(R.color.test_error_color);
		mDescColor = context.getResources().getColor(R.color.step_desc_color);
		// This Handler is bound to the looper of the constructing thread, which must have one.
		mActionHandler = new Handler();
		mBaseActionsRunnable = new BaseActionsRunnable();
	}

	/**
	 * The callback is unregistered before the result is sent, so no later notification reaches a
	 * finished step.
	 */
	protected void sendStepResult(int result){
		cleanAll();
		sendResult(result);
	}
	
	/**
	 * Only the first result counts, since mResult below 0 means no result yet. Pending actions are
	 * dropped and the result is sent from mActionHandler.
	 */
	protected void postResult(int result) {
		if (mResult < 0){
			mActionHandler.removeCallbacksAndMessages(null);
			mResult = result;
			mActionHandler.post(mBaseActionsRunnable);
		}
	}
	
	@Override
	public View StepViewInflate(LayoutInflater inflater, ViewGroup parent) {
		/** store all view using the tag */
		mView = inflater.inflate(R.layout.item_scan, parent, false);
		if (mView != null) {
			ViewHolder lHolder = new ViewHolder();
			lHolder.sTestDesc = (TextView) mView.findViewById(R.id.stepCheckTxt);
			lHolder.sProgress = (ProgressBar) mView
					.findViewById(R.id.stepProgress);
			lHolder.sResult = (TextView) mView.findViewById(R.id.stepResult);
			// The holder is stored in the tag so updateUi can reach the views without looking them
			// up again.
			mView.setTag(lHolder);
			updateUi();
		}

		return mView;
	}

	@Override
	public void updateUi() {
		if (mView != null) {
			ViewHolder lHolder = (ViewHolder) mView.getTag();
			if (lHolder != null) {
				lHolder.sTestDesc.setText(getDescriptionId());

				if (isRunning()) {
					lHolder.sResult.setVisibility(TextView.GONE);
					lHolder.sProgress.setVisibility(View.VISIBLE);
				} else {
					
					// mResult below 0 shows "not started", 0 shows valid, and any other code shows
					// an error.
					if (mResult < 0){
						lHolder.sResult.setText(R.string.test_not_started_result);
					}
					else if (mResult == 0){
						lHolder.sResult.setText(R.string.test_valid_result);
						lHolder.sResult.setTextColor(mView.getResources().getColor(R.color.test_ok_color));
					}
					else {
						lHolder.sResult.setText(R.string.test_error_result);
						lHolder.sResult.setTextColor(mView.getResources().getColor(R.color.test_error_color));
					}

					lHolder.sResult.setVisibility(View.VISIBLE);
					lHolder.sProgress.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Update {@link TextView} corresponding to the description 
	 * when the step is in progress
	 * @param resid id of the new description
	 */
	protected void setProgressDescText(int resid) {
		if (mView != null) {
			ViewHolder lHolder = (ViewHolder) mView.getTag();
		}

	}
	
	@Override
	public void cleanAll(){
		if (mServiceHandler != null){
			mServiceHandler.unregisterCallback(getHandlerCb());
		}
		super.cleanAll();
	}
	
	/**
	 * Method containing actions to be done in thread 
	 */
	public void startStepInThread() {
		Log.d(TAG, "startStepInThread");
		
		if (mPeripheral == null) {
			/** handle case when peripheral has been unpaired or lost */
			postResult(Constants.STATUS_ERROR_UNKNOWN_DEVICE);
		} else {
			/** retrieve the handler and init step */
			mServiceHandler = mPeripheral.getHandler();
			if (mServiceHandler != null) {
				// The callback is registered before onTestStart so replies to requests made there
				// are not missed.
				mServiceHandler.registerCallback(getHandlerCb());
				onTestStart();
			}
			else{
				// A peripheral without a service handler fails with code 46.
				postResult(Constants.STATUS_ERROR_STARTING_GATT_SERVICES);
			}
		}
	}
	
	abstract ServiceHandler.Callback getHandlerCb();

    abstract void onTestStart();
    
	private class BaseActionsRunnable implements Runnable{

		@Override
		public void run() {
			Log.d(TAG, "BaseActionsRunnable");
			sendStepResult(mResult);

		}
	}
}
