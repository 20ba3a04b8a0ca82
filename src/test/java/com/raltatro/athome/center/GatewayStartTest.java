/*
 * Launches the app as TabletWithGateway through AndroidHost, then waits at most a minute until a
 * running MainActivity, whether on top or not, shows both texts checked below.
 */
package com.raltatro.athome.center;

import com.raltatro.athome.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A home tablet: the app starts beside the gateway stand-in and shows the home's rooms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TabletWithGateway.class)
public class GatewayStartTest {
	@After
	public void stopGateway() {
		// Runs after each test, whether it passes or fails, so GatewayStandIn does not outlive the
		// test.
		GatewayStandIn.stop();
	}

	@Test
	public void startShowsTheRoomsOfTheGatewayHome() throws Exception {
		AndroidHost host = new AndroidHost();
		host.launchApp();
		host.waitFor("main screen with the home's rooms", () -> host.activities().stream().anyMatch(a -> a instanceof MainActivity
				&& AndroidHost.hasText(a.getWindow().getDecorView(), "Living room")
				&& AndroidHost.hasText(a.getWindow().getDecorView(), "Lamp")));
	}
}
