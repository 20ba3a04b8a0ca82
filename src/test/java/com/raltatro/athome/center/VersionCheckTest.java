/*
 * Runs the app on OutdatedGateway, which leaves the gateway package at version code 37 after
 * TabletWithGateway's setup. The test checks that launch lands on VersionCheckActivity with only
 * the gateway's text shown. It also checks that the gateway button starts an activity for result
 * with the store details URI for the gateway package.
 */
package com.raltatro.athome.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.raltatro.athome.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A home tablet whose gateway app is outdated: the start asks for the gateway's update, not the app's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VersionCheckTest.OutdatedGateway.class)
public class VersionCheckTest {
	/** The tablet with the gateway's last outdated version (37) installed. */
	public static class OutdatedGateway extends TabletWithGateway {
		@Override
		public void onCreate() {
			// super.onCreate starts the gateway, installs version 38 and runs CustomApplication's
			// start. Installing the same package name again replaces it with 37 before the test
			// launches the app.
			super.onCreate();
			PackageInfo gateway = new PackageInfo();
			gateway.packageName = GATEWAY_PACKAGE;
			gateway.versionCode = 37;
			shadowOf(getPackageManager()).installPackage(gateway);
		}
	}

	@After
	public void stopGateway() {
		// Stops the gateway that TabletWithGateway started for this test.
		GatewayStandIn.stop();
	}

	@Test
	public void outdatedGatewayAsksForTheGatewayUpdate() throws Exception {
		AndroidHost host = new AndroidHost();
		host.launchApp();
		host.waitFor("the version check", () -> host.top() instanceof VersionCheckActivity);
		assertTrue(host.top().findViewById(R.id.text_gateway).isShown());
		assertFalse(host.top().findViewById(R.id.text_hacenter).isShown());
		host.top().findViewById(R.id.button_gateway).performClick();
		assertEquals("market://details?id=com.raltatro.athome.gateway",
				shadowOf(host.top()).getNextStartedActivityForResult().intent.getDataString());
	}
}
