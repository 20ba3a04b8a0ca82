/*
 * Stand-in for the home gateway program (a separate host that commands the peripherals; not part
 * of the app). It listens on localhost (port 9995 unless told otherwise) and speaks the app's
 * protocol: length-delimited PbMessages, carried in the frames of the app's SSLayer (a 2-byte 'P'
 * for plain or 'S' for TLS, a 4-byte length that counts the 6 header bytes, then the bytes). It answers the hello, the
 * keep-alive config and pings, and hands every query to the home it keeps (GatewayHome); it
 * sends the files the home names (from FILES) and plays a firmware update the app allows to its
 * end.
 * It pairs apps (a CSR signed by its own CA, GatewayCa), takes the TLS of the app's SSLayer in 'S'
 * frames (GatewayTls), advertises its home on the LAN (advertise) and, through the cloud stand-in,
 * answers an app's ICE session (GatewayIce) and applies the cloud messages the apps send it.
 *
 * Run alone: java ... com.raltatro.athome.gateway.GatewayStandIn [port] [data file]
 */
package com.raltatro.athome.gateway;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.raltatro.athome.cloud.CloudStandIn;
import com.raltatro.athome.lib.protocol.AppProtocol.PbErrorCode;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbKeepAlive;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPairingRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPairingTokenRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPing;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbStatus;
import com.raltatro.athome.lib.protocol.BroadcastAdvertisement.PbAdvertisementData;
import com.google.protobuf.ByteString;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GatewayStandIn {

	public static final int PORT = 9995;
	/** The data file, from the project folder. */
	public static final String DATA_FILE = "stubs/com/raltatro/athome/gateway/home.textproto";
	/** The folder of the files that the home names (pictures, videos), from the project folder. */
	public static final String FILES = "stubs/com/raltatro/athome/gateway";
	private static final int FILE_CHUNK = 64 * 1024;
	private static final long SCAN_MS = 3000;
	private static final long UPDATE_STEP_MS = 1000;

	private static GatewayStandIn sRunning;

	private final GatewayHome mHome;
	private final ServerSocket mServer;
	private final List<Connection> mConnections = new CopyOnWriteArrayList<>();
	private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(daemon("gateway-timer"));
	/** The gateway's id (its hello id) and the id of the home it keeps, made from it. */
	private final UUID mGatewayId;
	private final UUID mHomeId;
	private final GatewayCa mCa;
	/** Pairing tokens the cloud gave for this home, each good for one pairing. */
	private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
	private CloudStandIn mCloud;

	/** Starts a stand-in with the home read from data; a running one is stopped first. */
	public static synchronized GatewayStandIn start(int port, InputStream data) throws IOException {
		stop();
		sRunning = new GatewayStandIn(port, new GatewayHome(data));
		return sRunning;
	}

	/** The stand-in started last, or null. */
	public static synchronized GatewayStandIn running() {
		return sRunning;
	}

	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.close();
			sRunning = null;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		try (InputStream data = new FileInputStream(args.length > 1 ? args[1] : DATA_FILE)) {
			start(port, data);
		}
		log("listening on port " + port);
		Thread.currentThread().join();
	}

	private GatewayStandIn(int port, GatewayHome home) throws IOException {
		mHome = home;
		mGatewayId = UUID.fromString(home.hello().getId());
		mHomeId = UUID.nameUUIDFromBytes(("home " + mGatewayId).getBytes());
		try {
			mCa = new GatewayCa(mHomeId);
		} catch (Exception e) {
			throw new IOException("cannot make the gateway's CA", e);
		}
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		daemon("gateway-accept").newThread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						serve(mServer.accept(), true, null);
					}
				} catch (IOException e) {
					log("stopped accepting: " + e);
				}
			}
		}).start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public UUID getHomeId() {
		return mHomeId;
	}

	/**
	 * Attaches the home to the cloud, which then relays apps' ICE sessions and hands apps' cloud
	 * messages to this gateway.
	 */
	public void connectCloud(CloudStandIn cloud) {
		mCloud = cloud;
		cloud.attach(mHomeId, mCa.certificate, new CloudStandIn.Gateway() {
			@Override
			public String onInitiatorSdp(String sdp, int sessionId, List<String> iceUrls) throws Exception {
				return GatewayIce.answer(GatewayStandIn.this, sdp, sessionId, iceUrls);
			}

			/** The JSON the app wraps a query in: its sender and the query in Base64; applied as from that app. */
			@Override
			public void onCloudMessage(String enc, String message) throws Exception {
				JSONObject m = new JSONObject("utf8".equals(enc) ? URLDecoder.decode(message, "UTF-8") : message);
				if (!"protobuf".equals(m.optString("type"))) return;
				PbQuery query = PbQuery.parseFrom(Base64.getMimeDecoder().decode(m.getString("message")));
				broadcast(mHome.handle(query, m.getString("sender"), false)[1], null);
			}
		});
	}

	/** A pairing token from the cloud, as the gateway shows it to the user for a remote pairing. */
	public String pairingToken() {
		String token = mCloud.pairingToken(mHomeId);
		mTokens.add(token);
		return token;
	}

	/** Serves the app on a socket; only a LAN connection may pair without a token. */
	void serve(Socket socket, boolean lan, Runnable onClose) {
		Connection c = new Connection(socket, lan, onClose);
		mConnections.add(c);
		daemon("gateway-connection").newThread(c).start();
	}

	/** Advertises the home to the LAN listeners of this machine on the given UDP port, every second. */
	public void advertise(final int udpPort) {
		mTimer.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				byte[] data = PbAdvertisementData.newBuilder().setHomeName(mHome.hello().getName())
						.setGatewayId(mGatewayId.toString()).setHomeId(mHomeId.toString()).build().toByteArray();
				try (DatagramSocket socket = new DatagramSocket()) {
					socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), udpPort));
				} catch (IOException e) {
					log("advertisement not sent: " + e);
				}
			}
		}, 0, 1, TimeUnit.SECONDS);
	}

	private void close() {
		try {
			mServer.close();
		} catch (IOException ignored) {
		}
		for (Connection c : mConnections) c.close();
		mTimer.shutdownNow();
	}

	/** Plays the peripheral's firmware update, if it runs, through to its end, a step at a time. */
	private void playUpdate(final String uid) {
		mTimer.schedule(new Runnable() {
			@Override
			public void run() {
				PbQuery step = mHome.updateStep(uid);
				if (step == null) return;
				broadcast(step, null);
				mTimer.schedule(this, UPDATE_STEP_MS, TimeUnit.MILLISECONDS);
			}
		}, UPDATE_STEP_MS, TimeUnit.MILLISECONDS);
	}

	private void broadcast(PbQuery notify, Connection except) {
		if (notify == null) return;
		for (Connection c : mConnections) {
			if (c != except) c.send(PbMessage.newBuilder().setQuery(notify).build());
		}
	}

	private class Connection implements Runnable, GatewayTls.Frames {
		private final Socket mSocket;
		private final boolean mLan;
		private final Runnable mOnClose;
		/** The id the app gave in its hello. */
		private String mAppId = "";
		/** The app said hello and has not had the pending notifications yet. */
		private boolean mPendingDue;
		/** The TLS the app started, if it did. */
		private volatile GatewayTls mTls;

		Connection(Socket socket, boolean lan, Runnable onClose) {
			mSocket = socket;
			mLan = lan;
			mOnClose = onClose;
		}

		@Override
		public void run() {
			log("app connected from " + mSocket.getRemoteSocketAddress());
			try {
				InputStream in = new FrameInput(mSocket.getInputStream(), this);
				PbMessage message;
				while ((message = PbMessage.parseDelimitedFrom(in)) != null) {
					if (message.hasKeepAlive()) {
						send(PbMessage.newBuilder().setKeepAlive(PbKeepAlive.newBuilder().setInterval(message.getKeepAlive().getInterval())).build());
					} else if (message.hasPing()) {
						send(PbMessage.newBuilder().setPing(PbPing.getDefaultInstance()).build());
					} else if (message.hasQuery()) {
						onQuery(message.getQuery());
					} else if (message.hasFileQuery()) {
						sendFile(message.getFileQuery().getName());
					} else if (message.hasQuit()) {
						break;
					} else {
						log("not handled: " + message);
					}
				}
			} catch (IOException | RuntimeException e) {
				log("connection ended: " + e);
			} finally {
				close();
			}
		}

		private void onQuery(PbQuery query) {
			if (query.hasPairingRequest()) {
				send(PbMessage.newBuilder().setQuery(PbQuery.newBuilder().setId(query.getId()).setType(PbQuery.PbQueryType.RESULT)
						.setPairingRequest(pair(query.getPairingRequest()))).build());
				return;
			}
			if (query.hasPairingTokenRequest()) {
				// a token for a remote pairing comes from the cloud: none while the home is not attached to it
				PbPairingTokenRequest.Builder token = PbPairingTokenRequest.newBuilder().setResult(mCloud != null);
				if (mCloud != null) token.setToken(pairingToken());
				send(PbMessage.newBuilder().setQuery(PbQuery.newBuilder().setId(query.getId()).setType(PbQuery.PbQueryType.RESULT)
						.setPairingTokenRequest(token)).build());
				return;
			}
			if (query.hasHello() && versionOf(query.getHello().getVersion()) < versionOf(GatewayHome.MIN_VERSION)) {
				// the app is older than this gateway takes: answer the hello and quit
				PbMessage.Builder quit = PbMessage.newBuilder()
						.setQuery(PbQuery.newBuilder().setId(query.getId()).setType(PbQuery.PbQueryType.RESULT).setHello(mHome.hello()))
						.setStatus(PbStatus.newBuilder().setErrorCode(PbErrorCode.ERROR).setErrorMessage("version too old"));
				FieldDescriptor f = PbMessage.getDescriptor().findFieldByName("quit");
				send(quit.setField(f, f.getJavaType() == FieldDescriptor.JavaType.MESSAGE
						? quit.newBuilderForField(f).build() : Boolean.TRUE).build());
				close();
				return;
			}
			if (query.hasHello()) mAppId = query.getHello().getId();
			// the app on the gateway's own tablet comes plain over loopback; a paired phone speaks TLS
			PbQuery[] answer = mHome.handle(query, mAppId, mLan && mTls == null);
			if (answer[0] != null) send(PbMessage.newBuilder().setQuery(answer[0]).build());
			broadcast(answer[1], null);
			// the app takes notifications once it counts the home as connected: after its next query
			if (mPendingDue && !query.hasHello()) {
				mPendingDue = false;
				PbQuery pending = mHome.pendingNotifications();
				if (pending != null) send(PbMessage.newBuilder().setQuery(pending).build());
			}
			if (query.hasHello()) mPendingDue = true;
			for (PbPeripheral p : query.getPeripheralList()) {
				if (query.getType() == PbQuery.PbQueryType.SET && p.getFwUpdate().getFwUpdateRequestCount() > 0) playUpdate(p.getUid());
			}
			if (query.hasPeripheralScan() && query.getPeripheralScan().getScanning()) {
				mTimer.schedule(new Runnable() {
					@Override
					public void run() {
						broadcast(mHome.endScan(), null);
					}
				}, SCAN_MS, TimeUnit.MILLISECONDS);
			}
		}

		/**
		 * Sends a file that the home names, in chunks that carry its name, offset and size; the file
		 * is read from FILES by the last part of its name.
		 */
		private void sendFile(String name) throws IOException {
			File file = new File(FILES, new File(name).getName());
			if (!mHome.namesFile(name) || !file.isFile()) {
				log("no such file: " + name);
				return;
			}
			byte[] bytes = Files.readAllBytes(file.toPath());
			for (int offset = 0; offset == 0 || offset < bytes.length; offset += FILE_CHUNK) {
				send(PbMessage.newBuilder().setFileQuery(PbFileQuery.newBuilder().setName(name).setOffset(offset).setFileSize(bytes.length)
						.setData(ByteString.copyFrom(bytes, offset, Math.min(FILE_CHUNK, bytes.length - offset)))).build());
			}
		}

		/**
		 * Signs the app's CSR when the request may pair: over the LAN, or with a token the cloud
		 * gave for this home (used up by the pairing). A request with no CSR asks for a pairing token.
		 */
		private PbPairingRequest pair(PbPairingRequest request) {
			PbPairingRequest.Builder reply = PbPairingRequest.newBuilder().setVersion(GatewayHome.VERSION).setResult(false);
			if (!request.hasCsr()) {
				// no CSR to sign: a request for a pairing token, answered as a pairingTokenRequest is
				return mCloud == null ? reply.build() : reply.setResult(true).setToken(pairingToken()).build();
			}
			boolean allowed = request.hasToken() ? mTokens.remove(request.getToken()) : mLan;
			if (!allowed || versionOf(request.getVersion()) < versionOf(GatewayHome.MIN_VERSION)) return reply.build();
			try {
				byte[] cert = mCa.sign(request.getCsr().toByteArray());
				if (cert == null) return reply.build();
				log("paired " + request.getName());
				return reply.setResult(true).setName(mHome.hello().getName()).setHomeId(mHomeId.toString())
						.setCrt(ByteString.copyFrom(mCa.certificate.getEncoded())).setCsr(ByteString.copyFrom(cert)).build();
			} catch (Exception e) {
				log("pairing failed: " + e);
				return reply.build();
			}
		}

		/** The first 'S' frame starts the TLS; its records carry the app's bytes from then on. */
		byte[] onRecord(byte[] record) throws IOException {
			if (mTls == null) mTls = new GatewayTls(mCa.serverContext, this);
			return mTls.receive(record);
		}

		/** One frame per message, a TLS record once the app's TLS is up, else plain. */
		synchronized void send(PbMessage message) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				message.writeDelimitedTo(bytes);
				GatewayTls tls = mTls;
				if (tls != null && tls.isOpen()) {
					tls.send(bytes.toByteArray());
				} else {
					frame('P', bytes.toByteArray());
				}
			} catch (IOException e) {
				log("send failed: " + e);
				close();
			}
		}

		@Override
		public void frame(char mode, byte[] bytes) throws IOException {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(frame);
			out.writeChar(mode);
			out.writeInt(bytes.length + 6);
			out.write(bytes);
			// the socket's lock, not this one: the reader writes TLS handshake records while it holds the TLS
			synchronized (mSocket) {
				mSocket.getOutputStream().write(frame.toByteArray());
				mSocket.getOutputStream().flush();
			}
		}

		void close() {
			if (mConnections.remove(this) && !mAppId.isEmpty()) broadcast(mHome.disconnected(mAppId), this);
			try {
				mSocket.close();
			} catch (IOException ignored) {
			}
			if (mOnClose != null) mOnClose.run();
		}
	}

	/** The bytes the app sends in its frames, one after the other. */
	private static class FrameInput extends InputStream {
		private final DataInputStream mIn;
		private final Connection mConnection;
		private byte[] mFrame = new byte[0];
		private int mPos;

		FrameInput(InputStream in, Connection connection) {
			mIn = new DataInputStream(in);
			mConnection = connection;
		}

		@Override
		public int read() throws IOException {
			return fill() ? mFrame[mPos++] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) return 0;
			if (!fill()) return -1;
			int n = Math.min(len, mFrame.length - mPos);
			System.arraycopy(mFrame, mPos, b, off, n);
			mPos += n;
			return n;
		}

		private boolean fill() throws IOException {
			while (mPos >= mFrame.length) {
				char mode;
				try {
					mode = mIn.readChar();
				} catch (EOFException e) {
					return false;
				}
				mFrame = new byte[mIn.readInt() - 6];
				mIn.readFully(mFrame);
				mPos = 0;
				if (mode == 'S') mFrame = mConnection.onRecord(mFrame);
			}
			return true;
		}
	}

	private static float versionOf(String version) {
		try {
			return Float.parseFloat(version);
		} catch (NumberFormatException | NullPointerException e) {
			return -1;
		}
	}

	private static java.util.concurrent.ThreadFactory daemon(final String name) {
		return new java.util.concurrent.ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	private static void log(String text) {
		System.out.println("[gateway] " + text);
	}
}
