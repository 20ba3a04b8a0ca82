/*
 * Stand-in for the cloud server (a separate host, not part of the app) that lib/connect/ahs talks
 * to: JSON over HTTPS, POST /<request>, answered on this machine (port 443 of the loopback address,
 * which a hosts file given to the JVM makes the app's server name point at). Its certificate comes
 * from its own CA (getCaCertificate), with the subject the app's HostNameVerifier asks for. It keeps
 * the homes whose gateways attach to it, hands out pairing tokens for them, answers config and info
 * with the address of the STUN responder it runs, relays the ICE signalling between an app and the
 * home's gateway, keeps cloud messages and hands those addressed to the gateway on to the home's
 * gateway. A caller is known by its pairing token (X-Token) or by a certificate that the home's
 * gateway issued (X-Client-Cert); any other is refused: 403, with the body's responseCode (403,
 * Forbidden) that the app reads.
 */
package com.raltatro.athome.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {

	/** ServerProtocol.PORT */
	public static final int PORT = 443;
	private static final long SW_VERSION = 310;
	private static final char[] PASSWORD = "cloud".toCharArray();
	private static final String TOKEN_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	/** The gateway of a home, as the cloud reaches it. */
	public interface Gateway {
		/** An app's SDP opening an ICE session with the home; returns the gateway's SDP. */
		String onInitiatorSdp(String sdp, int sessionId, List<String> iceUrls) throws Exception;

		/** A cloud message from one of the home's apps, in its encoding ("utf8": URL-encoded). */
		void onCloudMessage(String enc, String message) throws Exception;
	}

	private static class HomeEntry {
		final X509Certificate ca;
		final Gateway gateway;

		HomeEntry(X509Certificate ca, Gateway gateway) {
			this.ca = ca;
			this.gateway = gateway;
		}
	}

	private static CloudStandIn sRunning;

	private final SecureRandom mRandom = new SecureRandom();
	private final Map<UUID, HomeEntry> mHomes = new ConcurrentHashMap<>();
	private final Map<String, UUID> mTokens = new ConcurrentHashMap<>();
	/** The gateway's SDP of each session, by home and session id. */
	private final Map<String, String> mAnswers = new ConcurrentHashMap<>();
	/** Cloud messages kept for their receivers, by message token. */
	private final Map<String, String> mMessages = new ConcurrentHashMap<>();
	/** Push registration ids of devices, by device uuid. */
	private final Map<String, String> mPushIds = new ConcurrentHashMap<>();
	private final X509Certificate mCa;
	private final HttpsServer mServer;
	private final DatagramSocket mStun;

	public static synchronized CloudStandIn start(int port) throws Exception {
		stop();
		sRunning = new CloudStandIn(port);
		return sRunning;
	}

	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.mServer.stop(0);
			sRunning.mStun.close();
			sRunning = null;
		}
	}

	private CloudStandIn(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, mRandom);
		KeyPair caKeys = generator.generateKeyPair();
		X500Name caName = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.DC, "com").addRDN(BCStyle.DC, "raltatro")
				.addRDN(BCStyle.OU, "RaltatroAtHome").addRDN(BCStyle.CN, "cloud CA").build();
		mCa = certificate(caName, caKeys.getPublic(), caName, caKeys, true);
		KeyPair keys = generator.generateKeyPair();
		X509Certificate cert = certificate(new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.DC, "com").addRDN(BCStyle.DC, "raltatro")
				.addRDN(BCStyle.OU, "RaltatroAtHome").addRDN(BCStyle.CN, "server").build(), keys.getPublic(), caName, caKeys, false);

		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null, null);
		store.setKeyEntry("server", keys.getPrivate(), PASSWORD, new Certificate[] {cert, mCa});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, mRandom);

		mStun = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		daemon(new Runnable() {
			@Override
			public void run() {
				stun();
			}
		}, "cloud-stun");

		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(tls) {
			@Override
			public void configure(HttpsParameters params) {
				// TLS 1.2 with RSA key exchange: the app puts an old security provider first (Pki), whose
				// keys and signatures the JDK's TLS 1.3 and ECDHE handshakes cannot use
				params.setProtocols(new String[] {"TLSv1.2"});
				params.setCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA"});
			}
		});
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				onRequest(exchange);
			}
		});
		mServer.start();
		log("listening on port " + port);
	}

	/** The CA the server's certificate chains to, for a client that is to trust this server. */
	public X509Certificate getCaCertificate() {
		return mCa;
	}

	/** A home's gateway attaches: apps with a certificate its CA issued may reach it. */
	public void attach(UUID homeId, X509Certificate homeCa, Gateway gateway) {
		mHomes.put(homeId, new HomeEntry(homeCa, gateway));
	}

	/** A new pairing token for an attached home, as "XXXX-XXXX-XXXX-XXXX". */
	public String pairingToken(UUID homeId) {
		if (!mHomes.containsKey(homeId)) throw new IllegalArgumentException("home not attached: " + homeId);
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			if (i > 0 && i % 4 == 0) token.append('-');
			token.append(TOKEN_CHARS.charAt(mRandom.nextInt(TOKEN_CHARS.length())));
		}
		mTokens.put(token.toString(), homeId);
		return token.toString();
	}

	private void onRequest(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject reply = new JSONObject();
		try {
			String request = exchange.getRequestURI().getPath().substring(1);
			JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			log("/" + request);
			UUID home = caller(exchange, body);
			if ("pairing_request".equals(request)) {
				UUID homeId = UUID.fromString(body.getString("home_uuid"));
				reply.put("uuid", body.getString("uuid")).put("token", pairingToken(homeId));
			} else if (home == null) {
				status = 403;
				reply.put("responseCode", status);
			} else if ("config".equals(request)) {
				reply.put("sw_version", SW_VERSION).put("urls", new JSONArray(iceUrls())).put("username", "cloud").put("password", "cloud");
			} else if ("info".equals(request) || "echo".equals(request)) {
				reply.put("sw_version", SW_VERSION);
			} else if ("from_initiator".equals(request)) {
				int seq = body.optInt("seq"), update = body.optInt("update_id");
				if (update == 0) {
					String sdp = mHomes.get(home).gateway.onInitiatorSdp(body.getString("sdp"), seq, iceUrls());
					mAnswers.put(home + "/" + seq, sdp);
					reply.put("sdp", sdp).put("seq", seq).put("update_id", 0);
				}
			} else if ("to_initiator".equals(request)) {
				mAnswers.put(home + "/" + body.optInt("seq"), body.getString("sdp"));
			} else if ("signaling_response".equals(request)) {
				int seq = body.optInt("seq");
				String sdp = mAnswers.get(home + "/" + seq);
				if (sdp != null && body.optInt("update_id") == 0) reply.put("sdp", sdp).put("seq", seq).put("update_id", 0);
			} else if ("push_update".equals(request)) {
				mPushIds.put(body.optString("remote_uuid", body.optString("uuid")), body.optString("reg_id"));
			} else if ("push_notification".equals(request)) {
				String token = UUID.randomUUID().toString();
				mMessages.put(token, body.optString("message"));
				if ("gateway".equals(body.optString("receiver_type"))) {
					mHomes.get(home).gateway.onCloudMessage(body.optString("enc"), body.optString("message"));
				}
				reply.put("token", token);
			} else if ("push_extra_data".equals(request)) {
				String message = mMessages.remove(body.optString("token"));
				if (message == null) status = 404;
				else reply.put("message", message);
			} else {
				status = 404;
			}
		} catch (Exception e) {
			log("request failed: " + e);
			status = 500;
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The home the caller belongs to: its token's, or the home whose gateway issued its certificate. */
	private UUID caller(HttpExchange exchange, JSONObject body) {
		String token = exchange.getRequestHeaders().getFirst("X-Token");
		if (token != null) return mTokens.get(token);
		String cert = exchange.getRequestHeaders().getFirst("X-Client-Cert");
		String homeId = body.optString("home_uuid", null);
		if (cert == null || homeId == null) return null;
		try {
			UUID home = UUID.fromString(homeId);
			HomeEntry entry = mHomes.get(home);
			X509Certificate client = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
			client.verify(entry.ca.getPublicKey());
			return home;
		} catch (Exception e) {
			log("unknown client certificate: " + e);
			return null;
		}
	}

	private List<String> iceUrls() {
		return Collections.singletonList("stun:" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mStun.getLocalPort());
	}

	/** Answers STUN binding requests (RFC 5389) with the address they came from. */
	private void stun() {
		byte[] in = new byte[1500];
		while (!mStun.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(in, in.length);
				mStun.receive(packet);
				ByteBuffer request = ByteBuffer.wrap(in, 0, packet.getLength());
				if (packet.getLength() < 20 || request.getShort(0) != 0x0001 || request.getInt(4) != 0x2112A442) continue;
				byte[] address = packet.getAddress().getAddress();
				ByteBuffer reply = ByteBuffer.allocate(20 + 8 + address.length);
				reply.putShort((short) 0x0101).putShort((short) (8 + address.length)).put(in, 4, 16);
				reply.putShort((short) 0x0020).putShort((short) (4 + address.length)).put((byte) 0).put((byte) (address.length == 4 ? 1 : 2))
						.putShort((short) (packet.getPort() ^ 0x2112));
				for (int i = 0; i < address.length; i++) address[i] ^= in[4 + i];
				reply.put(address);
				mStun.send(new DatagramPacket(reply.array(), reply.capacity(), packet.getSocketAddress()));
			} catch (IOException e) {
				if (!mStun.isClosed()) log("stun: " + e);
			}
		}
	}

	private static X509Certificate certificate(X500Name subject, PublicKey key, X500Name issuer, KeyPair issuerKeys, boolean ca) throws Exception {
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
				new Date(System.currentTimeMillis() - 3600000), new Date(System.currentTimeMillis() + 10L * 365 * 24 * 3600000), subject, key);
		builder.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void log(String text) {
		System.out.println("[cloud] " + text);
	}
}
