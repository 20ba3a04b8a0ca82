/*
 * Tests the app's connection code against a peer run in the same test over loopback sockets. In
 * the hello test a pool thread plays the home: it accepts, reads the app's length-prefixed hello
 * and answers with a RESULT under the same query id. That answer moves the RemoteHome to connected
 * with the answer's name, gateway id and feature. The TLS test gives both ends one self-signed key
 * as key and trust and sends 40000 random bytes through. The router test checks routing by query
 * field, and LoopbackConnection plugs a loopback socket into ConnectionWorker.
 */
package com.raltatro.athome.center.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.raltatro.athome.lib.connect.home.AHome;
import com.raltatro.athome.lib.connect.ssl.SSLayer;
import com.raltatro.athome.lib.keepalive.KeepAliveManager;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFeatureActivation;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHello;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPairingRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPairingTokenRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.FeatureActivation;

import org.junit.Test;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * One round trip over a loopback socket: the app's hello query goes out through SendWorker and the
 * app's frames, the home's answer comes back through ConnectionWorker's reader and connects.
 * The home's end uses the same SSLayer frames and SendWorker's writer. The same frames also carry
 * the TLS between two ends that hold a certificate.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProtocolRoundTripTest {

	@Test
	public void helloQueryGoesOutAndItsAnswerConnects() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UUID gatewayId = UUID.randomUUID();
		// Port 0 takes any free port, and a backlog of 1 is enough for the single connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Home home = new RemoteHome(app, new AHome(UUID.randomUUID(), "Before"), HomeManager.getInstance().new HomeManagerCallbacks());
			HomeConnection connection = new LoopbackConnection(home, server.getLocalPort());

			// The home's side runs on a pool thread so that this thread can drive the app's
			// connection; the future yields the hello the app sent.
			CompletableFuture<PbMessage> received = CompletableFuture.supplyAsync(() -> {
				try {
					Socket socket = server.accept();
					SSLayer frames = new SSLayer(socket, null, null);
					// parseDelimitedFrom reads a varint length and then one message of that many
					// bytes.
					PbMessage hello = PbMessage.parseDelimitedFrom(frames.getInputStream());
					// The app's own protocol version and minimum are echoed back so the version
					// check passes; the id, name and RF433 feature are what the assertions below
					// look for.
					PbHello answer = PbHello.newBuilder().setClient("gateway").setVersion(Queries.PROTO_VERSION)
							.setMinVersion(Queries.MIN_PROTO_VERSION).setId(gatewayId.toString()).setName("Round trip")
							.addFeature(PbFeatureActivation.FA_RF433).build();
					// Reusing the hello's query id with type RESULT lets the app match this answer
					// to its pending hello.
					SendWorker.sendMessage(frames.getOutputStream(), PbMessage.newBuilder().setQuery(PbQuery.newBuilder()
							.setId(hello.getQuery().getId()).setType(PbQuery.PbQueryType.RESULT).setHello(answer)).build());
					return hello;
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});

			connection.ensureConnected();
			// Polls for the connected state for at most 30 s of wall time.
			long end = System.currentTimeMillis() + 30000;
			while (home.state() != Home.ConnectionState.STATE_CONNECTED && System.currentTimeMillis() < end) {
				// the main looper's clock keeps pace with the real one, so the app's timeouts keep their length
				shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
				Thread.sleep(20);
			}

			// 1 s is enough here, since the home side has already answered unless the loop above
			// timed out.
			PbMessage hello = received.get(1, TimeUnit.SECONDS);
			assertEquals(Queries.PROTO_VERSION, hello.getQuery().getHello().getVersion());
			// The app identifies itself with its own UUID from HomeManager, not with the home's.
			assertEquals(HomeManager.getInstance().getOwnUUID(app).toString(), hello.getQuery().getHello().getId());
			assertEquals(Home.ConnectionState.STATE_CONNECTED, home.state());
			assertEquals("Round trip", home.getHomeName());
			assertEquals(gatewayId, home.getMasterGateway());
			assertTrue(connection.isFeatureActivated(FeatureActivation.FA_RF433));
			// Disconnecting and destroying the home leaves no worker running into the next test.
			connection.disconnect();
			home.onDestroy();
		}
	}

	/** Once the TLS is up, one write longer than a TLS record (16 KB) reaches the other end whole. */
	@Test
	public void writeLongerThanOneRecordArrivesWholeOverTls() throws Exception {
		// A fresh RSA key pair and a certificate valid for one hour, signed by its own key, with
		// the same name as issuer and subject.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=round trip");
		Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 3600000), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		// One store serves as both key and trust source for both ends, so each accepts the other's
		// certificate; the key password is empty.
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null, null);
		store.setKeyEntry("both ends", keys.getPrivate(), new char[0], new Certificate[] {certificate});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, new char[0]);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		// 40000 bytes need three TLS records of at most 16384 bytes each; the fixed seed gives the
		// same bytes every run.
		byte[] sent = new byte[40000];
		new Random(1).nextBytes(sent);
		// The client connects against the backlog before accept runs; all three sockets close at
		// the end of the block.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket home = server.accept()) {
			SSLayer app = new SSLayer(socket, tmf.getTrustManagers(), kmf.getKeyManagers());
			SSLayer homeEnd = new SSLayer(home, tmf.getTrustManagers(), kmf.getKeyManagers());
			CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
				try {
					byte[] bytes = new byte[sent.length];
					// readFully keeps reading across records until all 40000 bytes arrive, or
					// throws EOFException if the stream ends first.
					new DataInputStream(homeEnd.getInputStream()).readFully(bytes);
					return bytes;
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});
			// The app's end starts the handshake before any data is written.
			app.doHandshake();
			// the app's reader takes the home's handshake records, as ConnectionWorker's does
			CompletableFuture.runAsync(() -> {
				try {
					app.getInputStream().read();
				} catch (IOException e) {
					// the sockets close at the end
				}
			});
			app.getOutputStream().write(sent);
			assertArrayEquals(sent, received.get(30, TimeUnit.SECONDS));
			assertTrue(app.isSecure());
			// two ends of today agree on TLS 1.2 with an ephemeral key exchange
			Field engine = SSLayer.class.getDeclaredField("mEngine");
			engine.setAccessible(true);
			SSLSession session = ((SSLEngine) engine.get(app)).getSession();
			assertEquals("TLSv1.2", session.getProtocol());
			assertTrue(session.getCipherSuite(), session.getCipherSuite().startsWith("TLS_ECDHE_"));
		}
	}

	/** A handler registered for pairing-token queries gets those, and not the pairing requests. */
	@Test
	public void pairingTokenQueriesReachTheirOwnHandler() {
		List<PbQuery> handled = new ArrayList<>();
		QueryRouter router = new QueryRouter();
		// Registered only for queries whose PAIRING_TOKEN_REQUEST field is set; the PbQuery
		// handler returns add's result, true.
		router.registerForAllWithField(new QueryHandler() {
			@Override
			public boolean handleQuery(HomeConnection connection, int connectionId, PbQuery query) {
				return handled.add(query);
			}

			@Override
			public boolean handleQuery(HomeConnection connection, int connectionId, PbFileQuery query) {
				return false;
			}
		}, QueryRouter.Field.PAIRING_TOKEN_REQUEST);
		PbQuery token = PbQuery.newBuilder().setPairingTokenRequest(PbPairingTokenRequest.newBuilder().setToken("T")).build();
		// A null connection and id 0 are enough because the handler ignores both; this pairing
		// request must not reach it.
		router.routeQuery(null, 0, PbQuery.newBuilder().setPairingRequest(PbPairingRequest.newBuilder().setName("N")).build());
		router.routeQuery(null, 0, token);
		// Exactly the token query was handled, once.
		assertEquals(Arrays.asList(token), handled);
	}

	/** A connection to a home at a loopback port, through the app's own ConnectionWorker. */
	private static class LoopbackConnection extends HomeConnection {
		private final int mPort;

		LoopbackConnection(Home home, int port) {
			super(home);
			mPort = port;
		}

		@Override
		protected boolean canConnect() {
			return true;
		}

		@Override
		protected boolean canDisconnect() {
			return true;
		}

		@Override
		protected ConnectionWorker createWorker() {
			// Each worker gets a supplier that opens a new plain socket to the loopback port; a
			// failed connect becomes an IllegalStateException.
			return new ConnectionWorker(THREAD_POOL, new SocketSupplier() {
				@Override
				public Socket createSocket(Context context) {
					try {
						return new Socket(InetAddress.getLoopbackAddress(), mPort);
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
				}

				@Override
				public KeepAliveManager.KeepAliveType getKeepAliveType() {
					// LAN keep-alive, and needsNetwork false, since the peer is on loopback.
					return KeepAliveManager.KeepAliveType.LAN;
				}

				@Override
				public boolean needsNetwork() {
					return false;
				}

				@Override
				public HomeConnection getConnection() {
					return LoopbackConnection.this;
				}

				@Override
				public ConnectionType getConnectionType() {
					return ConnectionType.LAN_SOCKET;
				}

				@Override
				public void close() {
				}
			}, getHome());
		}
	}
}
