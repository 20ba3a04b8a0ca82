/*
 * Stand-in for the home gateway program (a separate host that commands the peripherals; not part
 * of the app). The gateway's side of the app's SSL layer (lib/connect/ssl SSLayer): TLS records
 * travel in 'S' frames (a 2-byte 'S', a 4-byte length that counts the 6 header bytes, then the
 * bytes); the app starts the handshake, the gateway answers as the server.
 */
package com.raltatro.athome.gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;

class GatewayTls {

	interface Frames {
		void frame(char mode, byte[] bytes) throws IOException;
	}

	private final SSLEngine mEngine;
	private final Frames mOut;
	/** Received record bytes not yet taken by the engine. */
	private ByteBuffer mIn = ByteBuffer.allocate(0);

	GatewayTls(SSLContext context, Frames out) {
		mOut = out;
		mEngine = context.createSSLEngine();
		mEngine.setUseClientMode(false);
		mEngine.setWantClientAuth(true);
		// take what the platform can: the app offers TLS 1.2 and, for an older peer, TLSv1 and static RSA suites
		mEngine.setEnabledProtocols(mEngine.getSupportedProtocols());
		mEngine.setEnabledCipherSuites(mEngine.getSupportedCipherSuites());
	}

	/** Whether the handshake is over, so application data goes in records. */
	synchronized boolean isOpen() {
		return mEngine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING && mEngine.getSession().isValid();
	}

	/** Takes the bytes of one 'S' frame and returns the application bytes they complete. */
	synchronized byte[] receive(byte[] record) throws IOException {
		ByteBuffer in = ByteBuffer.allocate(mIn.remaining() + record.length);
		in.put(mIn).put(record).flip();
		mIn = in;
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ByteBuffer app = ByteBuffer.allocate(mEngine.getSession().getApplicationBufferSize());
		while (true) {
			SSLEngineResult r = mEngine.unwrap(mIn, app);
			plain.write(app.array(), 0, app.position());
			app.clear();
			if (r.getStatus() == Status.BUFFER_OVERFLOW) {
				app = ByteBuffer.allocate(app.capacity() * 2);
				continue;
			}
			handshake();
			if (r.getStatus() != Status.OK || !mIn.hasRemaining()) break;
		}
		return plain.toByteArray();
	}

	/** Sends application bytes in records. */
	synchronized void send(byte[] bytes) throws IOException {
		ByteBuffer src = ByteBuffer.wrap(bytes);
		do {
			wrap(src);
		} while (src.hasRemaining());
	}

	private void handshake() throws IOException {
		while (true) {
			HandshakeStatus status = mEngine.getHandshakeStatus();
			if (status == HandshakeStatus.NEED_TASK) {
				Runnable task;
				while ((task = mEngine.getDelegatedTask()) != null) task.run();
			} else if (status == HandshakeStatus.NEED_WRAP) {
				wrap(ByteBuffer.allocate(0));
			} else {
				return;
			}
		}
	}

	private void wrap(ByteBuffer src) throws IOException {
		ByteBuffer out = ByteBuffer.allocate(mEngine.getSession().getPacketBufferSize());
		SSLEngineResult r = mEngine.wrap(src, out);
		if (r.getStatus() != Status.OK) throw new IOException("TLS: " + r.getStatus());
		if (r.getHandshakeStatus() == HandshakeStatus.FINISHED) {
			System.out.println("[gateway] TLS up: " + mEngine.getSession().getProtocol() + " " + mEngine.getSession().getCipherSuite());
		}
		if (out.position() > 0) {
			byte[] record = new byte[out.position()];
			out.flip();
			out.get(record);
			mOut.frame('S', record);
		}
	}
}
