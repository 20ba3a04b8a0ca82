/*
 * Runs a SmartCam device scenario end to end under Robolectric. A simulated camera is put on the
 * air through shadows, the GATT proxy service is bound for the test activity, and that activity
 * builds and runs the scenario steps for the SmartCam type. The main looper is advanced in 10 ms
 * slices while the test flips presence and noise on the device whenever a PIR or audio step is
 * running. It stops once the last step has a result other than the unknown-error text, then checks
 * that six steps all succeeded and that the device was reset once.
 */
package com.raltatro.athome.center.tests;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.raltatro.athome.center.tests.steps.StepAudioAlert;
import com.raltatro.athome.center.tests.steps.StepRoot;
import com.raltatro.athome.center.tests.steps.StepStatePirPresence;
import com.raltatro.athome.gattlib.R;
import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.smartcam.SmartCamDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {SmartCamOnShadows.ShadowBondingDevice.class})
public class SmartCamScenarioTest {

	@Test
	public void smartCamScenarioStepsReachTheirResults() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SmartCamDevice cam = new SmartCamDevice();
		SmartCamOnShadows air = new SmartCamOnShadows(cam, "5C:09:87:65:43:21");
		// Registering the service's binder makes Robolectric answer any bindService call for this
		// component with it; without that the activity's bind would never connect.
		GattProxyService service = Robolectric.setupService(GattProxyService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GattProxyService.class),
				service.onBind(new Intent(app, GattProxyService.class)));

		Intent intent = new Intent(app, TestUcActivity.class).putExtra(Constants.EXTRA_TYPE, SmartCamDevice.TYPE);
		TestUcActivity activity = Robolectric.buildActivity(TestUcActivity.class, intent).setup().get();
		// Queued main-thread work, including the bind and the fragment's setup, runs before the
		// device starts advertising.
		shadowOf(Looper.getMainLooper()).idle();
		air.advertise();

		TestUcFragment fragment = (TestUcFragment) activity.getSupportFragmentManager()
				.findFragmentById(com.raltatro.athome.center.R.id.host_fragment_root);
		assertNotNull(fragment);
		int steps = 0;
		boolean presence = false, noise = false;
		// At most 3000 rounds: 30 s of looper time in 10 ms slices, plus 5 ms of real sleep per
		// round so other threads get time to run.
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
			steps = fragment.mScenario.getCount();
			// A step still showing the unknown-error text is treated as having no result yet. The
			// loop ends on any other result of the last step, a failure included, which the
			// asserts below then report per step.
			if ((steps > 0) && (lastResult(fragment, steps - 1) != R.string.gattlib_status_error_unknown)) {
				break;
			}
			// A person walks by the sensor, then noise is made, while their steps wait for it.
			for (int s = 0; s < steps; s++) {
				StepRoot step = (StepRoot) fragment.mScenario.getItem(s);
				// Every 20 rounds, that is every 200 ms of looper time, the awaited state flips,
				// so a running step sees it both come on and go off.
				if (step.isRunning() && (i % 20 == 0)) {
					if (step instanceof StepStatePirPresence) {
						// The assignment inside the call flips the flag and passes its new value
						// to the device.
						cam.setPresence(presence = !presence);
					} else if (step instanceof StepAudioAlert) {
						cam.setNoise(noise = !noise);
					}
				}
			}
		}

		assertEquals(6, steps);
		for (int s = 0; s < steps; s++) {
			assertEquals("step " + s, R.string.gattlib_status_success, lastResult(fragment, s));
		}
		// The device counts its resets, and the whole scenario must cause exactly one.
		assertEquals(1, cam.getResetCount());
	}

	// Gives the string resource id of the text for the step's last result at that position in the
	// scenario.
	private static int lastResult(TestUcFragment fragment, int position) {
		return ((StepRoot) fragment.mScenario.getItem(position)).getTextLastResultId();
	}
}
