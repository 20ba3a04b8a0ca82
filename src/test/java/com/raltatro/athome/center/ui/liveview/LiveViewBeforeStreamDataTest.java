package com.raltatro.athome.center.ui.liveview;

import static org.junit.Assert.assertTrue;

import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.TabletWithGateway;
import com.raltatro.athome.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The Foscam camera's live view opened before the gateway has given its stream connection data
 * (CameraLiveViewTest's home less that data): the screen is laid out with no stream started. A
 * JVM of its own, as the app keeps the started home for the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TabletWithGateway.class)
public class LiveViewBeforeStreamDataTest {

	@After
	public void stopGateway() {
		GatewayStandIn.stop();
	}

	@Test
	public void liveViewOpensBeforeTheStreamDataComes() throws Exception {
		String home = new String(getClass().getResourceAsStream("foscam-home.textproto").readAllBytes(), StandardCharsets.UTF_8);
		GatewayStandIn.start(GatewayStandIn.PORT, new ByteArrayInputStream(
				home.replaceFirst("(?s)  liveView \\{.*?\\} \\} \\} \\}\n", "").getBytes(StandardCharsets.UTF_8)));
		AndroidHost host = CameraLiveViewTest.openLiveView();
		host.waitFor("the live view screen", () -> host.top() instanceof CameraLiveViewActivity);
		host.runFor(1000);
		assertTrue(host.top() instanceof CameraLiveViewActivity);
	}
}
