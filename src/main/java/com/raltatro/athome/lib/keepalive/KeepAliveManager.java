/*
 * Keeps a connection from going silent. Readers of an outgoing queue wait at most the
 * KeepAliveType's ping interval and get a ping when nothing arrived. Incoming messages go through
 * consumeMessage, which swallows pings and keepalive configs and turns a peer's announced interval
 * into the socket read timeout. getConfigMessage supplies the keepalive message carrying this
 * type's interval, the same form consumeMessage reads. With NONE, queue reads block indefinitely
 * and there is no config message.
 */
package com.raltatro.athome.lib.keepalive;

import android.util.Log;

import com.raltatro.athome.lib.protocol.AppProtocol;

import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ice4j.pseudotcp.Option;
import org.ice4j.pseudotcp.PseudoTcpSocket;

public class KeepAliveManager {
    /**
     * One immutable ping message is shared by every instance and returned for every idle interval.
     */
    private static final AppProtocol.PbMessage PING_MESSAGE = AppProtocol.PbMessage.newBuilder().setPing(AppProtocol.PbPing.getDefaultInstance()).build();
    private final Socket mSocket;
    private final KeepAliveType mKeepAliveType;
    private static final boolean DBG = false;


    /**
     * Static, so it can run before any manager exists. A null message counts as not keepalive.
     */
    public static boolean isKeepAliveMessage(AppProtocol.PbMessage msg) {
        return msg != null && (msg.hasPing() || msg.hasKeepAlive());
    }

    public KeepAliveManager(Socket socket, KeepAliveType keepAliveType) {
        mSocket = socket;
        mKeepAliveType = keepAliveType;
        if (keepAliveType == null) {
            throw new IllegalArgumentException("KeepAliveType must not be null");
        }
    }

    public boolean needsKeepAlive() {
        return mKeepAliveType.needsKeepalive;
    }

    private long getPingInterval() {
        return mKeepAliveType.pingIntervalMs;
    }

    public AppProtocol.PbMessage getConfigMessage() {
        return mKeepAliveType.configMessage;
    }

    public AppProtocol.PbMessage getMessageOrPing(BlockingQueue<AppProtocol.PbMessage> messageQueue) throws InterruptedException {
        if (needsKeepAlive()) {
            // poll returns null on timeout, which becomes a ping. With LAN, 3333 ms of quiet
            // produces a ping.
            AppProtocol.PbMessage msg = messageQueue.poll(getPingInterval(), TimeUnit.MILLISECONDS);
            return msg != null ? msg : PING_MESSAGE;
        } else {
            return messageQueue.take();
        }
    }

    /**
     * Adapts a queue element of another type to the wire message. It is only called with non-null
     * elements.
     */
    public interface MessageTransformer<T> {
        public AppProtocol.PbMessage transform(T message);
    }

    public <T> AppProtocol.PbMessage getMessageOrPing(BlockingQueue<T> messageQueue, MessageTransformer<T> transformer) throws InterruptedException {
        if (needsKeepAlive()) {
            T msg = messageQueue.poll(getPingInterval(), TimeUnit.MILLISECONDS);
            return msg != null ? transformer.transform(msg) : PING_MESSAGE;
        } else {
            return transformer.transform(messageQueue.take());
        }
    }

    /**
     * A null result means the interval elapsed with no message, which the caller can turn into a
     * ping via getPingIfNull.
     */
    public <T> T getNullOrMessage(BlockingQueue<T> messageQueue) throws InterruptedException {
        if (needsKeepAlive()) {
            return messageQueue.poll(getPingInterval(), TimeUnit.MILLISECONDS);
        } else {
            return messageQueue.take();
        }
    }

    public static AppProtocol.PbMessage getPingIfNull(AppProtocol.PbMessage pbMessage) {
        return pbMessage == null ? PING_MESSAGE : pbMessage;
    }

    /**
     * True means the message is protocol housekeeping (keepalive or ping) and needs no further
     * handling. False covers null and ordinary messages.
     */
    public boolean consumeMessage(AppProtocol.PbMessage message) throws SocketException {
        if (message == null) {
            return false;
        }
        if (message.hasKeepAlive()) {
            if (needsKeepAlive()) {
                AppProtocol.PbKeepAlive pbKeepAlive = message.getKeepAlive();
                // A negative interval is clamped to 0, and the timeout allows three intervals, so
                // a peer interval of 3333 gives 9999 ms. An interval of 0 gives a timeout of 0,
                // which java.net.Socket treats as no timeout.
                int interval = Math.max(pbKeepAlive.getInterval(), 0);
                int soTimeout = interval * 3;
                Log.d("KeepAlive", "Receiving messages every " + interval + "ms. SO_TIMEOUT:" + soTimeout);
                // The pseudo-TCP socket reads its timeout from its own option instead of
                // SO_TIMEOUT.
                if (mSocket instanceof PseudoTcpSocket) {
                    ((PseudoTcpSocket) mSocket).setOption(Option.OPT_READ_TIMEOUT, soTimeout);
                } else {
                    mSocket.setSoTimeout(soTimeout);
                }
            } else {
                // The config is still reported as consumed even though the timeout is left
                // unchanged.
                Log.d("KeepAlive", "Received keepalive config but we don't want that");
            }
            return true;
        } else if (message.hasPing()) {
            return true;
        } else {
            return false;
        }
    }

    public enum KeepAliveType {
        NONE(0),
        LAN(10),
        STUN(60);

        public final int timeoutSeconds;
        public final int pingIntervalMs;
        public final boolean needsKeepalive;
        public final AppProtocol.PbMessage configMessage;

        KeepAliveType(int timeoutSeconds) {
            if (timeoutSeconds > 0) {
                this.timeoutSeconds = timeoutSeconds;
                // Integer division: LAN gives 10000/3 = 3333 ms and STUN gives 60000/3 = 20000 ms.
                this.pingIntervalMs = (timeoutSeconds * 1000)/3; // we want to miss two pings before we timeout
                this.needsKeepalive = true;
                // Built once per constant, carrying this side's ping interval so the peer can set
                // its read timeout from it.
                this.configMessage = AppProtocol.PbMessage.newBuilder().setKeepAlive(AppProtocol.PbKeepAlive.newBuilder().setInterval(pingIntervalMs)).build();
            } else {
                // NONE ends up here, so needsKeepalive is false, the queue reads use take(), and
                // getConfigMessage returns null.
                this.timeoutSeconds = 0;
                this.pingIntervalMs = 0;
                this.needsKeepalive = false;
                this.configMessage = null;
            }
        }
    }
}
