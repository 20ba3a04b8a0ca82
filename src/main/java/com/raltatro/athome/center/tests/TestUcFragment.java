package com.raltatro.athome.center.tests;

import android.content.Context;

import com.raltatro.athome.center.tests.scenarios.ScenarioTestSmartCam;

/**
 * Use-case fragment that builds the scenario of the chosen peripheral type.
 */
public class TestUcFragment extends TestUcFragmentRoot {

	@Override
	protected boolean setAdapter(Context context, int filterType) {
		// 9 is the SmartCam type (BleSmartCam.getType()), the only one with a scenario.
		if (filterType == 9) {
			mScenario = new ScenarioTestSmartCam(context);
			return true;
		}
		return false;
	}
}
