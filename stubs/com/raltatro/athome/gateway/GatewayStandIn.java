/*
 * Stand-in for the home gateway program (a separate host that commands the peripherals; not part
 * of the app). It listens on localhost (port 9995 unless told otherwise) and speaks the app's
 * protocol: length-delimited PbMessages, carried in the plain frames of the app's SSLayer (a 2-byte
 * 'P', a 4-byte length that counts the 6 header bytes, then the bytes). It answers the hello, the
 * keep-alive config and pings, and hands every query to the home it keeps (GatewayHome).
 *
 * Run alone: java ... com.raltatro.athome.gateway.GatewayStandIn [port] [data file]
 */
package com.raltatro.athome.gateway;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.raltatro.athome.lib.protocol.AppProtocol.PbErrorCode;
import com.raltatro.athome.lib.protocol.AppProtocol.PbKeepAlive;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPing;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GatewayStandIn {

	public static final int PORT = 9995;
	/** The data file, from the project folder. */
	public static final String DATA_FILE = "stubs/com/raltatro/athome/gateway/home.textproto";
	private static final long SCAN_MS = 3000;

	private static GatewayStandIn sRunning;

	private final GatewayHome mHome;
	private final ServerSocket mServer;
	private final List<Connection> mConnections = new CopyOnWriteArrayList<>();
	private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(daemon("gateway-timer"));

	/** Starts a stand-in with the home read from data; a running one is stopped first. */
	public static synchronized GatewayStandIn start(int port, InputStream data) throws IOException {
		stop();
		sRunning = new GatewayStandIn(port, new GatewayHome(data));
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
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		daemon("gateway-accept").newThread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Connection c = new Connection(mServer.accept());
						mConnections.add(c);
						daemon("gateway-connection").newThread(c).start();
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

	private void close() {
		try {
			mServer.close();
		} catch (IOException ignored) {
		}
		for (Connection c : mConnections) c.close();
		mTimer.shutdownNow();
	}

	private void broadcast(PbQuery notify, Connection except) {
		if (notify == null) return;
		for (Connection c : mConnections) {
			if (c != except) c.send(PbMessage.newBuilder().setQuery(notify).build());
		}
	}

	private class Connection implements Runnable {
		private final Socket mSocket;
		/** The id the app gave in its hello. */
		private String mAppId = "";

		Connection(Socket socket) {
			mSocket = socket;
		}

		@Override
		public void run() {
			log("app connected from " + mSocket.getRemoteSocketAddress());
			try {
				InputStream in = new FrameInput(mSocket.getInputStream());
				PbMessage message;
				while ((message = PbMessage.parseDelimitedFrom(in)) != null) {
					if (message.hasKeepAlive()) {
						send(PbMessage.newBuilder().setKeepAlive(PbKeepAlive.newBuilder().setInterval(message.getKeepAlive().getInterval())).build());
					} else if (message.hasPing()) {
						send(PbMessage.newBuilder().setPing(PbPing.getDefaultInstance()).build());
					} else if (message.hasQuery()) {
						onQuery(message.getQuery());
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
			PbQuery[] answer = mHome.handle(query, mAppId);
			if (answer[0] != null) send(PbMessage.newBuilder().setQuery(answer[0]).build());
			broadcast(answer[1], this);
			if (query.hasHello()) {
				PbQuery pending = mHome.pendingNotifications();
				if (pending != null) send(PbMessage.newBuilder().setQuery(pending).build());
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

		/** One plain frame per message. */
		synchronized void send(PbMessage message) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				message.writeDelimitedTo(bytes);
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(frame);
				out.writeChar('P');
				out.writeInt(bytes.size() + 6);
				bytes.writeTo(out);
				mSocket.getOutputStream().write(frame.toByteArray());
				mSocket.getOutputStream().flush();
			} catch (IOException e) {
				log("send failed: " + e);
				close();
			}
		}

		void close() {
			if (mConnections.remove(this) && !mAppId.isEmpty()) broadcast(mHome.disconnected(mAppId), this);
			try {
				mSocket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** The bytes of the plain frames the app sends, one after the other. */
	private static class FrameInput extends InputStream {
		private final DataInputStream mIn;
		private byte[] mFrame = new byte[0];
		private int mPos;

		FrameInput(InputStream in) {
			mIn = new DataInputStream(in);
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
				if (mode != 'P') throw new IOException("encrypted frame: the stand-in speaks plain frames only");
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
