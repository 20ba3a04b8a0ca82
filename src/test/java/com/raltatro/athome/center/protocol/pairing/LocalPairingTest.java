package com.raltatro.athome.center.protocol.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.EntryActivity;
import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.ui.connection.GatewayLocalPairingActivity;
import com.raltatro.athome.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * A phone on the home's Wi-Fi finds the home the gateway stand-in advertises, pairs with it
 * locally, connects over the LAN with TLS and ends in MainActivity with the home. The JVM's TLS
 * plays Android's (its settings in the surefire argLine).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LocalPairingTest {

	private final AndroidHost mHost = new AndroidHost();

	@After
	public void tearDown() {
		GatewayStandIn.stop();
	}

	@Test
	public void localPairingThenLanConnection() throws Exception {
		GatewayStandIn gateway = PhoneHost.startGateway();
		gateway.advertise(9994);
		PhoneHost.network(ConnectivityManager.TYPE_WIFI);

		mHost.launch(new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class), -1);
		// no home paired: the pairing menu, then local pairing, where the advertised home shows up
		mHost.waitFor("pairing menu", () -> mHost.top() != null && mHost.top().findViewById(R.id.line_button_bottom) != null);
		mHost.top().findViewById(R.id.line_button_bottom).performClick();
		mHost.waitFor("home found on the LAN", () -> mHost.top() instanceof GatewayLocalPairingActivity
				&& ((ViewGroup) mHost.top().findViewById(R.id.scroll_content)).getChildCount() > 0);
		((ViewGroup) mHost.top().findViewById(R.id.scroll_content)).getChildAt(0).performClick();
		// paired, then connected: the screen offers its OK button
		mHost.waitFor("paired and connected", () -> mHost.top().findViewById(R.id.scroll_button).getVisibility() == View.VISIBLE);
		mHost.top().findViewById(R.id.scroll_button).performClick();

		mHost.waitFor("main screen with the home's rooms", () -> mHost.top() instanceof MainActivity && mHost.shows("Living room"));
		Home home = HomeManager.getInstance().getSelectedHome();
		assertEquals(gateway.getHomeId(), home.getHomeId());
		assertTrue(home.isInRange());
		assertTrue(HomeManager.getInstance().isConnected());
	}
}
