/*
 * Runs a smart cam through six steps in a fixed order: a switch step with false, battery, PIR
 * presence, audio alert, the switch step again with true, then reset. Each list row is one step,
 * and the step draws its own view.
 */
package com.raltatro.athome.center.tests.scenarios;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.center.tests.peripherals.BleSmartCam;
import com.raltatro.athome.center.tests.steps.StepAudioAlert;
import com.raltatro.athome.center.tests.steps.StepCheckBattery;
import com.raltatro.athome.center.tests.steps.StepResetPeripheral;
import com.raltatro.athome.center.tests.steps.StepRoot;
import com.raltatro.athome.center.tests.steps.StepStatePirPresence;
import com.raltatro.athome.center.tests.steps.StepSwitchOvState;

public class ScenarioTestSmartCam extends ScenarioRoot {

	public ScenarioTestSmartCam(Context context) {
		super(context);	
	}
	
	protected void addSteps(){
		// With any other peripheral type, no steps are added and getCount returns 0.
		if (mPeripheral instanceof BleSmartCam) {
			BleSmartCam lBleSmartCam = (BleSmartCam)mPeripheral;
			mSteps.add(new StepSwitchOvState(lBleSmartCam, lBleSmartCam, false, mContext));
			mSteps.add(new StepCheckBattery(lBleSmartCam, mContext));
			mSteps.add(new StepStatePirPresence(lBleSmartCam, lBleSmartCam, mContext));
			mSteps.add(new StepAudioAlert(lBleSmartCam, lBleSmartCam, mContext));
			mSteps.add(new StepSwitchOvState(lBleSmartCam, lBleSmartCam, true, mContext));
			mSteps.add(new StepResetPeripheral(lBleSmartCam, mContext));
		}
	}

	@Override
	public int getCount() {
		return mSteps.size();
	}

	@Override
	public Object getItem(int position) {
		return mSteps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused. StepBase's StepViewInflate inflates a new row each call and
		// keeps it as the step's mView, so later updateUi calls act on the most recently built
		// row.
		StepRoot step = mSteps.get(position);
		return step.StepViewInflate(mInflater, parent);
	}


}
