package com.raltatro.athome.lib.connect.ssl;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

public class SSLayer {

	private static final String TAG = "SSLayer";

	private static final int BUFFER_LENGTH = 4096;

	private class Message {
		public boolean isEncrypted;
		public ByteBuffer buf;

		public Message(boolean isEncrypted, ByteBuffer buf) {
			this.isEncrypted = isEncrypted;
			this.buf = buf;
		}
	}

	private SSLContext mContext;
	private SSLEngine mEngine;

	// Socket carrying the framed (encrypted or plain) messages
	private final Socket mSocket;

	// Decrypted Receiving Buffer: stores the raw bytes received from the
	// mDecOutStream interface
	private ByteBuffer mDecRXBuf;

	// Decrypted Send Buffer: holds the Decrypted bytes from the Socket
	private ByteBuffer mDecTXBuf;

	// Encrypted Transmit Buffer: framed message written to the Socket
	private ByteBuffer mEncTXBuf;

	// Encrypted Receive Buffer: encrypted bytes read from the Socket
	private ByteBuffer mEncRXBuf;

	private boolean mEncrypt;

	// Set once the peer's records carry application data; plain frames are refused from then on
	private boolean mPeerSecure;

	private final Object mDecTXBufLock = new Object();

	private final Object mDecRXBufLock = new Object();

	// This is the Stream we write on...
	private final OutputStream mDecOutStream = new OutputStream() {
		@Override
		public void write(int oneByte) throws IOException {

			synchronized (mDecRXBufLock) {
				if (mDecRXBuf == null) {
					throw new IOException("Unable to write to an uninitialized Buffer");
				}
				if (!mDecRXBuf.hasRemaining()) {
					mDecRXBuf = expand(mDecRXBuf, 512);
				}
				mDecRXBuf.put((byte) (oneByte & 0xff));
			}

			try {
				if (mEngine.getHandshakeStatus() == HandshakeStatus.FINISHED
						|| mEngine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
					sendMessage();
				}
			} catch (NullPointerException e) {
				Log.e(TAG,
						"Unable to send message: " + e.getLocalizedMessage());
				die();
			}
		}

		@Override
		public void write(byte[] buffer, int offset, int count)
				throws IOException, IndexOutOfBoundsException {
			synchronized (mDecRXBufLock) {
				if (mDecRXBuf == null) {
					throw new IOException("Unable to write to an uninitialized Buffer");
				}
				if (mDecRXBuf.remaining() < count) {
					mDecRXBuf = expand(mDecRXBuf, count - mDecRXBuf.remaining());
				}
				mDecRXBuf.put(buffer, offset, count);
			}

			try {
				if (mEngine.getHandshakeStatus() == HandshakeStatus.FINISHED
						|| mEngine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
					sendMessage();
				}
			} catch (NullPointerException e) {
				Log.e(TAG,
						"Unable to send message: " + e.getLocalizedMessage());
				die();
			}
		}

		@Override
		public void close() {
			die();
		}
	};

	public OutputStream getOutputStream() {
		return mDecOutStream;
	}

	public boolean secureConnection() {
		synchronized (mEngine) {
			try {
				mEngine.beginHandshake();
				return true;
			} catch (SSLException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	// TLS 1.2 with forward secrecy first; TLSv1 and the static RSA suites stay for a peer that has nothing else
	private static final String[] SSL_PROTOCOL_LIST = { "TLSv1.2", "TLSv1" };

	private static final String[] SSL_CIPHERSUITE_LIST = {
			"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_RSA_WITH_AES_128_CBC_SHA",
			"TLS_RSA_WITH_AES_256_CBC_SHA"
	};

	// The wanted names that the engine supports (older platforms lack TLS 1.2 or the GCM suites), in the wanted order
	private static String[] supported(String[] wanted, String[] supported) {
		List<String> names = new ArrayList<String>(Arrays.asList(wanted));
		names.retainAll(Arrays.asList(supported));
		return names.toArray(new String[names.size()]);
	}

	public SSLayer(Socket socket, TrustManager[] trustedKeys, KeyManager[] myKeys) {
		try {
			mEncrypt = false;
			mContext = SSLContext.getInstance("TLS");
			mContext.init(myKeys, trustedKeys, new SecureRandom());
			mEngine = mContext.createSSLEngine();
			mEngine.setUseClientMode(false);
			mEngine.setNeedClientAuth(true);
			mEngine.setEnabledProtocols(supported(SSL_PROTOCOL_LIST, mEngine.getSupportedProtocols()));
			mEngine.setEnabledCipherSuites(supported(SSL_CIPHERSUITE_LIST, mEngine.getSupportedCipherSuites()));
			mEngine.setEnableSessionCreation(true);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new IllegalStateException("Unable to initialise SSL context", e);
		} catch (KeyManagementException e) {
			e.printStackTrace();
			throw new IllegalStateException("Unable to initialise SSL context", e);
		}

		mSocket = socket;

		mDecRXBuf = ByteBuffer.allocate(mEngine.getSession().getPacketBufferSize() * 2);
		mDecTXBuf = ByteBuffer.allocate(mEngine.getSession().getApplicationBufferSize() * 2);
		mEncTXBuf = ByteBuffer.allocate(mEngine.getSession().getPacketBufferSize() * 2);
		mEncRXBuf = ByteBuffer.allocate(mEngine.getSession().getApplicationBufferSize() * 2);

		// mDecTXBuf starts empty in get mode
		mDecTXBuf.flip();
	}

	public void doHandshake() throws IOException {
		mEngine.setNeedClientAuth(true);
		mEngine.setUseClientMode(true);
		mEncrypt = true;
		try {
			mEngine.beginHandshake();
		} catch (SSLException e) {
			e.printStackTrace();
			throw e;
		}
		sendMessage();
	}

	public boolean isSecure() {
		return mEngine.getSession().isValid();
	}

	/**
	 * Method to deal with handshake non-blocking.
	 * 
	 * @param result
	 * @param engine
	 * @throws Exception
	 */
	private void runDelegate(SSLEngineResult result, SSLEngine engine)
			throws Exception {
		HandshakeStatus status = HandshakeStatus.FINISHED;
		if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {

			Runnable run;
			synchronized (engine) {
				run = engine.getDelegatedTask();
			}

			while (run != null) {
				synchronized (engine) {
					run.run();
					run = engine.getDelegatedTask();
					HandshakeStatus hsStatus = engine.getHandshakeStatus();
					if (run == null && hsStatus == HandshakeStatus.NEED_TASK) {
						throw new Exception(
								"handshake shouldn't need additional tasks");
					}
				}
			}
		}

		/*
		 * If we are doing server authentification or handshaking we must check
		 * if after the new input we have a new output. In this case we must
		 * automatically push the message, so that we are not stuck waiting for
		 * user input.
		 */
		if (mEngine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP
				|| ((mEngine.getHandshakeStatus() == HandshakeStatus.FINISHED 
				|| mEngine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) 
				&& mDecRXBuf.position() > 0)) {
			sendMessage();
		}
	}

	private static ByteBuffer expand(ByteBuffer buffer, int expandBy) {
		ByteBuffer b = ByteBuffer.allocate(buffer.capacity() + expandBy);
		buffer.flip();
		b.put(buffer);
		return b;
	}

	/**
	 * Reads more data from the socket and appends it to the local recieve
	 * Buffer. Called if the getInputStream().read() finds no buffered data.
	 * The method may hang in case of asynchronous IO.
	 * 
	 * @throws IOException
	 */
	public void getMoreData() throws IOException {
		InputStream encInStream = mSocket.getInputStream();

		while (!mDecTXBuf.hasRemaining()) {
			Message msg = getMessage(encInStream);

			if (msg != null) {
				if (msg.isEncrypted) {
					synchronized (mDecTXBufLock) {

						if (msg.buf.remaining() > mEncRXBuf.remaining()) {
							mEncRXBuf = expand(mEncRXBuf, msg.buf.remaining());
						}
						mEncRXBuf.put(msg.buf);

						mDecTXBuf.compact();

						try {
							mEncRXBuf.flip();
							SSLEngineResult res = unwrap(mEncRXBuf, mDecTXBuf,
									mEngine);

							while (mEncRXBuf.hasRemaining()
            && !(res.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)) {
								res = unwrap(mEncRXBuf, mDecTXBuf, mEngine);
							}

							mEncRXBuf.compact();
							// mDecTXBuf was empty before this frame (see the loop's condition)
							mPeerSecure |= mDecTXBuf.position() > 0;
							/*
							 * Method to check for non-blocking states in SSL
							 * (for example Server verification) in this case we
							 * must wait until above results are complete
							 */
							runDelegate(res, mEngine);
						} catch (SSLException e) {
							e.printStackTrace();
							Log.e(TAG, "Unable to decrypt");
							mDecTXBuf.flip();
							die();
							throw e;
						} catch (Exception e) {
							e.printStackTrace();
							die();
						}

						mDecTXBuf.flip(); // switch from put to get mode
						mDecTXBufLock.notifyAll();
						continue;
					}
				} else {
					if (mPeerSecure) {
						die();
						throw new IOException("Plain message received on a secured connection");
					}
					synchronized (mDecTXBufLock) {

						mDecTXBuf.compact();

						if (mDecTXBuf.remaining() < msg.buf.remaining()) {
							mDecTXBuf = expand(mDecTXBuf, msg.buf.remaining());
						}

						mDecTXBuf.put(msg.buf);

						mDecTXBuf.flip(); // switch from put to get mode
						mDecTXBufLock.notifyAll();

						continue;
					}
				}
			} else {
				Log.e(TAG, "Error reading from Input Stream");
				break;
			}
		}
	}
	
	private final InputStream mDecInStream = new InputStream() {
		// Private Class-field, that indicates, whether Blocking IO is needed or
		// not. At Moment is in no implemented method used, although Blocking IO
		// is provided.
		private final boolean shouldBlock = true;

		@Override
		public int read() throws IOException {

			boolean hasMore;
			synchronized (mDecTXBufLock) {
				if (mDecTXBuf == null) {
					throw new IOException("No Buffer to read from");
				}
				hasMore = (mDecTXBuf.hasRemaining());
			}

			if (!hasMore) {
				getMoreData();
			}

			synchronized (mDecTXBufLock) {
				return (mDecTXBuf.hasRemaining()) ? (mDecTXBuf.get() & 0xFF)
						: -1;
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			boolean hasMore;
			synchronized (mDecTXBufLock) {
				if (mDecTXBuf == null) {
					throw new IOException("No Buffer to read from");
				}
				hasMore = mDecTXBuf.hasRemaining();
			}

			if (!hasMore) {
				getMoreData();
			}

			synchronized (mDecTXBufLock) {
				int i = -1;
				if (mDecTXBuf.hasRemaining()) {
					i = (mDecTXBuf.remaining() < len) ? mDecTXBuf.remaining()
							: len;
					mDecTXBuf.get(b, off, i);
				}
				return i;
			}
		}

		@Override
		public void close() {
			die();
		}
	};

	private void die() {
		// TODO Cleanup of Buffers and quit mDecInStream and mDecOutStream
	}

	/**
	 * Sends the data buffered in mDecRXBuf over the socket. Every message is
	 * framed with a mode char ('S' for SSL, 'P' for plain) and the total
	 * length. While the engine needs to wrap, the handshake data is sent.
	 * 
	 * @throws IOException
	 */
	private void sendMessage() throws IOException {

		OutputStream encOutStream = mSocket.getOutputStream();

		try {

			if (mEngine.getHandshakeStatus().equals(
					HandshakeStatus.NEED_WRAP)) {
				SSLEngineResult res;
				synchronized (mDecRXBufLock) {
					mEncTXBuf.clear();
					mEncTXBuf.putChar('S');
					mEncTXBuf.putInt(0);

					/*
					 * Exception or error may occur in this
					 * method!
					 * 
					 * TODO: Must check wether handshake is
					 * succeded and session.isValid().
					 * Otherwise renegotiation failed.
					 */
					mDecRXBuf.flip();
					res = wrap(mDecRXBuf, mEncTXBuf, mEngine);
					mDecRXBuf.compact();
					mEncTXBuf.flip();
					mEncTXBuf.getChar();
					mEncTXBuf.putInt(mEncTXBuf.limit());
					mEncTXBuf.rewind();

					encOutStream.write(mEncTXBuf.array(),
							mEncTXBuf.arrayOffset(), mEncTXBuf.remaining());
					encOutStream.flush();
				}
				runDelegate(res, mEngine);
			} else {

				synchronized (mDecRXBufLock) {
					if (mEngine.getSession() != null
							&& (mEngine.getSession().isValid() || mEncrypt)) {
						mEncTXBuf.clear();
						mEncTXBuf.putChar('S');
						mEncTXBuf.putInt(0);

						mDecRXBuf.flip();
						SSLEngineResult res = wrap(mDecRXBuf, mEncTXBuf,
								mEngine);
						if (res.bytesConsumed() > 0) {
							mDecRXBuf.compact();
						} else {
							mDecRXBuf.clear();
						}

						mEncTXBuf.flip();
						mEncTXBuf.getChar();
						mEncTXBuf.putInt(mEncTXBuf.limit());
						mEncTXBuf.rewind();

						encOutStream.write(mEncTXBuf.array(),
								mEncTXBuf.arrayOffset(), mEncTXBuf.remaining());
						encOutStream.flush();
						runDelegate(res, mEngine);

					} else {
						mDecRXBuf.flip();

						/*
						 * The buffer is expanded if the clear package does
						 * not fit into it.
						 */
						if (mEncTXBuf.remaining() < mDecRXBuf.remaining() + 10) {
							mEncTXBuf = expand(mEncTXBuf, mDecRXBuf.remaining() + 10);
						} else {
							mEncTXBuf.clear();
						}

						mEncTXBuf.putChar('P');
						mEncTXBuf.putInt(0);

						/*
						 * The Clear TCP-package is put into the Array and then
						 * Send.
						 */
						mEncTXBuf.put(mDecRXBuf);
						mDecRXBuf.clear();

						mEncTXBuf.flip();
						mEncTXBuf.getChar();
						mEncTXBuf.putInt(mEncTXBuf.limit());
						mEncTXBuf.rewind();

						encOutStream.write(mEncTXBuf.array(),
								mEncTXBuf.arrayOffset(), mEncTXBuf.remaining());
						encOutStream.flush();
						mEncTXBuf.clear();
					}
				}
			}
		} catch (IOException e) {
			/*
			 * As SSL-Protocol Exceptions are threated internally only IO-Ex as
			 * from the encOutStream are passed to the underlying application
			 */
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			die(); // Not Recoverable
			throw new IOException("SSL internal error " + e.getMessage(), e);
		}
	}

	/**
	 * Encrypts a message data before transmission. The method is private and
	 * should only be called from sendMessage(). Mode should be checked before
	 * calling this method.
	 * 
	 * @param src
	 *            Buffer with a message to encrypt.
	 * @param dst
	 *            Target buffer in which the encrypted message should be written
	 * @throws SSLException
	 */
	private static SSLEngineResult wrap(ByteBuffer src, ByteBuffer dst,
			SSLEngine engine) throws SSLException {

		// Locks the engine until it is finished
		SSLEngineResult res;

		src.position();

		synchronized (engine) {
			res = engine.wrap(src, dst);
			while (res.getStatus() != Status.OK) {
				switch (res.getStatus()) {
				/*
				 * If Buffer Overflow occurs the Buffer is expanded and the
				 * encryption is called again in order to work with the new
				 * Object.
				 */
				case BUFFER_OVERFLOW:

					if ((dst.capacity() - dst.position()) <= engine.getSession()
							.getPacketBufferSize())
						dst = expand(dst, (engine.getSession()
								.getPacketBufferSize() - dst.capacity())
								+ dst.position() + 1);
					res = engine.wrap(src, dst);
					continue;

				case CLOSED:
					break;

				default:
					Log.e(TAG, "An Error occurred while trying to encrypt a message");
				}
				break;

			}
			return res;
		}
	}

	public InputStream getInputStream() {
		return mDecInStream;
	}

	/**
	 * While unwrapping the ByteBuffer src a problem with destination Buffer
	 * Overflow (due to too little space) can occur.
	 * 
	 * dst MUST! be expandable (not locked!)
	 * 
	 * @param src
	 * @param dst
	 * @return the result of the last unwrap call
	 */
	private SSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst,
			SSLEngine engine) throws SSLException {

		int msgLen = dst.position();

		SSLEngineResult res = null;
		synchronized (engine) {
			res = mEngine.unwrap(src, dst);
			while (res.getStatus() != Status.OK) {
				switch (res.getStatus()) {
				case BUFFER_OVERFLOW:

					dst.clear();
					dst.position(msgLen);

					if ((dst.capacity() - dst.position()) < engine
							.getSession().getApplicationBufferSize()) {
						ByteBuffer expanded = expand(dst, engine.getSession()
								.getApplicationBufferSize());
						if (dst == mDecTXBuf) {
							mDecTXBuf = expanded;
						}
						dst = expanded;
					}

					dst.clear();
					dst.position(msgLen);
					res = engine.unwrap(src, dst);
					continue;

				case CLOSED:
					die();
					break;

				case BUFFER_UNDERFLOW:
					Log.d(TAG, "The received SSL Message was too short");
					break;
				default:
					Log.e(TAG, "Unable to decrypt");
				}
				break;
			}
			return res;
		}
	}

	/**
	 * Function breaks down to only count up to 2^31 Bytes, i.e. 2GB. Larger
	 * packages can not be transmitted in one stream-mode
	 * 
	 * @param s
	 *            InputStream from which the data is read
	 * @return {@link Message} with a Boolean value indicating whether the
	 *         message was Encrypted, and the rest in a {@link ByteBuffer}. The
	 *         Message-object will be null if a read error occurred.
	 * @throws IOException
	 */
	private Message getMessage(InputStream s) throws IOException {
		boolean isEncrypted;
		InputStream encInStream = mSocket.getInputStream();

		int read = 0;
		int i = 0;
		byte[] buf = new byte[BUFFER_LENGTH];
		while (true) {
			/*
			 * First two bytes define the format of the data package: 'S' for SSL
			 * and 'P' for Plain TCP-datagram.
			 */
			while (read < 2) {
				try {
					i = encInStream.read(buf, read, 2 - read);

					if (i == -1) {
						Log.d(TAG, "EOF while reading length");
						return null;
					} else {
						read += i;
					}
				} catch (IOException e) {
					e.printStackTrace();
					die();
					return null;
				} catch (BufferOverflowException e) {
					e.printStackTrace();
					die();
				}
			}

			char mode = ByteBuffer.wrap(buf).getChar();
			isEncrypted = (mode == 'S') ? true : false;
			read = 0;

			while (read < 4) {
				try {
					i = encInStream.read(buf, read, 4 - read);

					if (i == -1) {
						Log.d(TAG, "EOF while reading mode");
						return null;
					} else {
						read += i;
					}
				} catch (IOException e) {
					e.printStackTrace();
					die();
					return null;
				}
			}

			// The transmitted length includes the 6 header bytes
			int length = ByteBuffer.wrap(buf).getInt() - 6;

			final int MAX_CONTENT_LENGTH = 10485760; /* 10MB */

			if (length > MAX_CONTENT_LENGTH) {
				/*
				 * Packet too large!
				 */
				return null;
			}

			/*
			 * Resize buf in case it can not accomodate that much data.
			 */
			if (buf.length < length) {
				buf = new byte[length];
			}

			// Read the remaining, i.e. length bytes, i.e. the message.
			read = 0;
			while (read < length) {
				try {
					i = encInStream.read(buf, read, length - read);
					if (i == -1) {
						Log.d(TAG, "EOF while reading message");
						return null;
					}
					read += i;
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					die();
					return null;
				}
			}

			return new Message(isEncrypted, ByteBuffer.wrap(buf, 0, read));
		}
	}
}
