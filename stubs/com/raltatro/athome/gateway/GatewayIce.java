/*
 * Stand-in for the home gateway program (a separate host that commands the peripherals; not part
 * of the app). The gateway's side of an app's ICE session, opened through the cloud stand-in's
 * signalling: the shared library's ICE manager as the controlling agent, whose pseudo-TCP socket
 * then carries the app's protocol as a LAN socket does.
 */
package com.raltatro.athome.gateway;

import com.raltatro.athome.lib.connect.ice.IceManager;
import com.raltatro.athome.lib.connect.ice.IceManagerIce4jImpl;
import com.raltatro.athome.lib.connect.ice.IceManagerListener;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

class GatewayIce {

	private static final long SDP_TIMEOUT_S = 30;

	/** Starts the session the app's SDP opens; returns the gateway's SDP. */
	static String answer(final GatewayStandIn gateway, final String appSdp, int sessionId, final List<String> iceUrls) throws Exception {
		final CompletableFuture<String> own = new CompletableFuture<>();
		final IceManager ice = new IceManagerIce4jImpl(true, sessionId, new IceManagerListener() {
			@Override
			public String onSdpReady(String sdp) {
				own.complete(sdp);
				return appSdp;
			}

			@Override
			public void onSdpUpdate(String sdp) {
			}

			@Override
			public void onIceComplete(boolean fail) {
			}
		});
		Thread session = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String remote = ice.initiateSession(-1, iceUrls, "gateway", "gateway");
					Socket socket = ice.createSocket(remote);
					gateway.serve(socket, false, new Runnable() {
						@Override
						public void run() {
							ice.destroy();
						}
					});
				} catch (Exception e) {
					System.out.println("[gateway] ICE session failed: " + e);
					own.completeExceptionally(e);
					ice.destroy();
				}
			}
		}, "gateway-ice");
		session.setDaemon(true);
		session.start();
		return own.get(SDP_TIMEOUT_S, TimeUnit.SECONDS);
	}
}
