package com.raltatro.athome.center.protocol.pairing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltatro.athome.gateway.GatewayStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileInputStream;

/**
 * The host's part for the pairing tests besides AndroidHost's: the network the phone is on and the
 * home's gateway.
 */
class PhoneHost {

	/** The home's gateway. */
	static GatewayStandIn startGateway() throws Exception {
		return GatewayStandIn.start(GatewayStandIn.PORT, new FileInputStream(GatewayStandIn.DATA_FILE));
	}

	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}
}
