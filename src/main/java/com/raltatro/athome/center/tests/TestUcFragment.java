package com.raltatro.athome.center.tests;

import android.content.Context;

import com.raltatro.athome.center.tests.scenarios.ScenarioTestSmartCam;
import com.raltatro.athome.gattlib.services.Constants;

/**
 * Use-case fragment that builds the scenario of the chosen peripheral type.
 */
public class TestUcFragment extends TestUcFragmentRoot {

	@Override
	protected boolean setAdapter(Context context, int filterType) {
		// 9 is the SmartCam type (BleSmartCam.getType()), the only one with a scenario.
		if (filterType == Constants.TYPE_SMART_CAM) {
			mScenario = new ScenarioTestSmartCam(context);
			return true;
		}
		return false;
	}
}
