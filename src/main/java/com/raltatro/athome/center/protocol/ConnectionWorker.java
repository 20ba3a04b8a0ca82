/*
 * Runs one socket connection to a Home as a task on an executor. start() sets the starting state
 * and submits the task. The task opens a socket through the SocketSupplier, wraps it in an SSL
 * layer, and starts a SendWorker that drains the write queue. It then loops, reading delimited
 * protobuf messages; keep-alives go to the KeepAliveManager, and other messages pass the
 * MessageChecker and reach the MessageHandler. All state fields are guarded by mStateLock, each
 * change is validated, and the listener is notified on the UI thread. Any end of the task goes
 * through setDone and closes the supplier; cancel() moves to disconnecting first so that end
 * counts as intentional.
 */
package com.raltatro.athome.center.protocol;

import android.content.Context;

import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.connect.RaltatroProgrammingException;
import com.raltatro.athome.lib.connect.pki.Pki;
import com.raltatro.athome.lib.connect.ssl.SSLayer;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.raltatro.athome.lib.keepalive.KeepAliveManager;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.ProtocolCompatFilter;
import com.raltatro.athome.lib.utils.ErrorLoggingFutureTask;
import com.raltatro.athome.lib.utils.UiThread;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.X509KeyManager;

/**
 * Handles one connection to a Home.
 *
 * This class establishes a connection on starting the {@code FutureTask}. All further state transitions are handled mostly internally.
 *
 * It starts the {@link SendWorker}, filters errors and does basic packet handling.
 */
public class ConnectionWorker implements RawConnection {
    protected static final Logger LOG = Logger.getInstance("Proto-Read");
    /**
     * Shared counter, so each worker gets the next id, starting at 1.
     */
    protected static final AtomicInteger CURRENT_CONNECTION_ID = new AtomicInteger();
    /**
     * Number of tasks currently inside run(); used only for the log line when a connection starts.
     */
    protected static final AtomicInteger CONCURRENT_CONNECTIONS = new AtomicInteger();
    protected final Context mContext;
    protected final int mConnectionId;
    protected final FutureTask<Void> mTask;
    protected final ExecutorService mExecutorService;
    /**
     * Unbounded queue filled by send() and drained by the SendWorker, so offer does not fail for
     * lack of room.
     */
    protected final BlockingQueue<AppProtocol.PbMessage> mWriteQueue = new LinkedBlockingQueue<>();
    protected final Home mHome;
    protected final SocketSupplier mSocketSupplier;
    /**
     * Written on the worker thread and read elsewhere, hence volatile.
     */
    protected volatile Socket mSocket;
    /** set once cancel() has been called */
    protected volatile boolean mCancelled;
    protected MessageHandler mMessageHandler;

    private volatile KeepAliveManager mKeepAliveManager;
    private RawConnection.RawConnectionListener mListener;

    private RawConnection.MessageChecker mMessageChecker;

    /**
     * Guards mState, mDisconnectReason, mDisconnectException, mAddress and mStateSnapShot.
     */
    private final Object mStateLock = new Object();
    private RawConnection.ConnectionState mState;
    private ErrorType mDisconnectReason;
    private RaltatroErrorTypeException mDisconnectException;
    private InetAddress mAddress;
    /**
     * Cached result of getSnapShot, cleared on every state change so a stale state is never
     * returned.
     */
    private RawConnection.StateSnapshot mStateSnapShot;

    public ConnectionWorker(final ExecutorService executorService, final SocketSupplier socketSupplier, final Home home) {
        mExecutorService = executorService;
        mContext = home.getAppContext();
        // Instance field initializers run before the constructor body, so mRunnable is already
        // assigned here even though it is declared further down.
        mTask = new ErrorLoggingFutureTask<>(mRunnable, null);
        mSocketSupplier = socketSupplier;
        mConnectionId = CURRENT_CONNECTION_ID.incrementAndGet();
        mHome = home;
        // Default handler; start(listener, handler, checker) replaces it.
        mMessageHandler = home.mHomeManagerCallbacks.queryHandler;
        mState = ConnectionState.S0_NOT_STARTED;
    }

    protected void setState(ConnectionState newState) {
        setState(newState, null);
    }

    /**
     * The address is only overwritten when non-null, so later states keep the socket address
     * recorded at S3. The listener is posted to the UI thread after the lock is released, so it
     * runs after the state change and never under the lock.
     */
    protected void setState(ConnectionState newState, InetAddress address) {
        synchronized (mStateLock) {
            mState.validateTransitionTo(newState);
            mState = newState;
            if (address != null) {
                mAddress = address;
            }
            mStateSnapShot = null;
        }

        LOG.d("setState: %s", newState);

        UiThread.runLater(new Runnable() {
            @Override
            public void run() {
                mListener.onConnectionStateChanged();
            }
        });
    }


    /**
     * Moves forward only when the current state allows the target, so finishing or cancelling a
     * connection that is already further along returns false and changes nothing. The nested
     * setState re-enters mStateLock, which Java monitors allow.
     */
    private boolean setStateAtLeast(final ConnectionState connectionState) {
        synchronized (mStateLock) {
            if (mState.transitionValidTo(connectionState)) {
                setState(connectionState);
                return true;
            } else {
                return false;
            }
        }
    }


    protected void setDoneWrapException(final ErrorType errorType, final Throwable throwable) {
        setDone(new RaltatroErrorTypeException(errorType, throwable));
    }

    /**
     * If cancel() already set S5, the error is replaced by CANCEL_EXCEPTION with type OK and
     * logged at debug level; otherwise it is logged as an error. Only the call that actually
     * reaches S6 records the reason and exception; any later call returns early, so the first
     * outcome wins.
     */
    protected void setDone(RaltatroErrorTypeException exception) {
        ErrorType errorType = exception.getType();
        final boolean print;
        synchronized (mStateLock) {
            print = mState != ConnectionState.S5_DISCONNECTING;
            if (!print) {
                errorType = ErrorType.OK;
                exception = ProtocolConnection.CANCEL_EXCEPTION;
            }
            if (setStateAtLeast(ConnectionState.S6_DISCONNECTED)) {
                mDisconnectReason = exception.getType();
                mDisconnectException = exception;
            } else return;
        }
        if (print) {
            LOG.e("setDone: %s / %s", exception, errorType, exception);
        } else {
            LOG.d("setDone: %s / %s", errorType, exception);
        }

    }

    /**
     * Sets the listener, handler and checker that setState and the receive loop use, before the
     * task starts.
     */
    public void start(RawConnection.RawConnectionListener listener, MessageHandler messageHandler, RawConnection.MessageChecker messageChecker) {
        mListener = listener;
        mMessageHandler = messageHandler;
        mMessageChecker = messageChecker;
        start();
    }

    public KeepAliveManager getKeepAliveManager(){
        return mKeepAliveManager;
    }

    public void start() {
        setState(ConnectionState.S1_STARTING);
        mExecutorService.execute(mTask);
    }

    /**
     * Setting S5 before interrupting matters: the exception caused by the interruption then
     * reaches setDone in the disconnecting state and is recorded as a cancel with type OK, not as
     * an error.
     */
    public void cancel() {
        mCancelled = true;

        if (!setStateAtLeast(ConnectionState.S5_DISCONNECTING)) {
            LOG.d("cancel() called although already disconnected.");
        }

        mTask.cancel(true);
    }

    public int getConnectionId() {
        return mConnectionId;
    }

    public HomeConnection.ConnectionType getConnectionType() {
        return mSocketSupplier.getConnectionType();
    }

    /**
     * Returns false once the state is no longer valid, so messages are not queued for a finished
     * connection.
     */
    public boolean send(AppProtocol.PbMessage message) {
        return isValid() && mWriteQueue.offer(message);
    }

    @Override
    public boolean isValid() {
        synchronized (mStateLock) {
            return mState.isValid();
        }
    }

    @Override
    public ErrorType getDisconnectReason() {
        synchronized (mStateLock) {
            return mDisconnectReason;
        }
    }

    @Override
    public RaltatroErrorTypeException getDisconnectException() {
        synchronized (mStateLock) {
            return mDisconnectException;
        }
    }

    @Override
    public ConnectionState getState() {
        synchronized (mStateLock) {
            return mState;
        }
    }

    /**
     * Repeated calls return the same snapshot object until the next setState clears it.
     */
    @Override
    public StateSnapshot getSnapShot() {
        synchronized(mStateLock) {
            if (mStateSnapShot == null) {
                mStateSnapShot = new StateSnapshot(mState, mDisconnectReason, mDisconnectException, mAddress);
            }
            return mStateSnapShot;
        }
    }

    public Home getHome() {
        return mHome;
    }

    /**
     * Passed to the SendWorker, so setCompatibilityLevel also affects messages written after the
     * connection has started.
     */
    private final ProtocolCompatFilter mFilter = new ProtocolCompatFilter();


    public void setCompatibilityLevel(String appCompatCode) {
        mFilter.setCompatibilityLevel(appCompatCode);
    }

    private final Runnable mRunnable = new Runnable() {
        // Network type that was active when the connection was made; stays -1 unless the supplier
        // needs the network.
        private volatile int mNetworkType = -1;

        @Override
        public void run() {
            // getAndIncrement returns the count before this task, so the log shows how many other
            // connections were running.
            final int activeConnections = CONCURRENT_CONNECTIONS.getAndIncrement();
            try {
                LOG.d("Establishing connection, there are already %d connections active.",
                        activeConnections);
                // handleConnection only leaves by an exception; the throw below catches a loop
                // that ended without one, for example after an interrupt.
                handleConnection();
                throw new RaltatroProgrammingException("This place should be unreachable");
            } catch (SocketTimeoutException e) {
                setDoneWrapException(ErrorType.GATEWAY_CONNECTION_TIMEOUT, e);
            } catch (IOException e) {
                setDoneWrapException(ErrorType.GATEWAY_CONNECT_ERROR, e);
            } catch (RaltatroErrorTypeException e) {
                setDone(e);
            } catch (Throwable e) {
                setDoneWrapException(ErrorType.WTF, e);
            } finally {
                // Runs whatever the outcome, so the counter is kept balanced and the supplier is
                // always closed.
                CONCURRENT_CONNECTIONS.decrementAndGet();
                handleCleanUp();
            }
        }

        // Delivered by the event bus only while registered, which happens only when the supplier
        // needs the network; it cancels when the matching network type goes away.
        @Subscribe
        public void onNetworkDisconnected(final NetworkState.NetworkDisconnectEvent event) {
            if (event.getTypeDisconnectedFrom() == mNetworkType) {
                LOG.d("Force Killing Connection! Network disconnected");
                cancel();
            }
        }

        private void handleCleanUp() {
            mSocketSupplier.close();
        }

        private void handleConnection() throws RaltatroErrorTypeException, IOException {
            setState(ConnectionState.S2_CONNECTING);

            SendWorker mSendWorker = null;
            boolean registeredEventBus = false;
            try {
                LOG.d("Creating new Socket");
                // A failure here, whether an IOException or a RaltatroErrorTypeException, reaches
                // run() and ends in setDone with the matching error type.
                final Socket socket = mSocket = mSocketSupplier.createSocket(mContext);
                setState(ConnectionState.S3_CONNECTED_SOCKET, socket.getInetAddress());
                LOG.d("Got Socket:" + socket + " addr: " + socket.getInetAddress());
                final Pki pki = new Pki(mContext, HomeManager.getInstance().getOwnUUID(mContext), mHome.getHomeId(), null);
                final X509KeyManager km = (X509KeyManager) pki.getKeyManager()[0];
                final SSLayer ssl = new SSLayer(socket, pki.getTrustManager(), pki.getKeyManager());
                final InputStream is = ssl.getInputStream();
                final OutputStream os = ssl.getOutputStream();
               // The certificate alias looked up is the home id as a string.
               if (km != null && km.getCertificateChain(mSocketSupplier.getConnection().getHome().getHomeId().toString()) != null) { // SSL handshake done only if mobile has certificate
                    ssl.doHandshake();
                }
                final KeepAliveManager keepAliveManager = new KeepAliveManager(mSocket, mSocketSupplier.getKeepAliveType());
                mKeepAliveManager = keepAliveManager;
                if(mSocketSupplier.needsNetwork()){
                    mNetworkType = NetworkState.INSTANCE.getType();
                    GlobalEventBus.register(this);
                    registeredEventBus = true;
                }
                // Full connection is reported only after the SSL layer, the keep-alive manager and
                // the optional network subscription are ready.
                setState(ConnectionState.S4_CONNECTED_FULL);

                mSendWorker = new SendWorker(os, mTask, mWriteQueue, keepAliveManager, mFilter);
                mSendWorker.start(mExecutorService);
                LOG.d("Entering receive loop");
                // Ends when the thread is interrupted, which cancel(true) on mTask causes.
                while (!Thread.interrupted()) {
                    // parsePartialDelimitedFrom returns null at end of stream and accepts messages
                    // with missing required fields; those missing fields are checked next.
                    final AppProtocol.PbMessage message = AppProtocol.PbMessage.PARSER.parsePartialDelimitedFrom(is);
                    // A message lacking required fields is logged and skipped instead of ending
                    // the connection.
                    if (message != null && !message.isInitialized()) {
                        LOG.d("Got incompatible message, missing: " + message.getInitializationErrorString() +
                                "\nmessage: " + message);
                        continue;
                    }
                    // Every read result, null included, is offered to the keep-alive manager
                    // first, and anything it consumes goes no further.
                    if (keepAliveManager.consumeMessage(message)) {
                        continue;
                    }
                    if(message != null && message.hasFileQuery()){
                        LOG.d("message contained FileQuery");
                    } else {
                        LOG.d(String.valueOf(message));
                    }
                    // End of stream means the gateway closed the connection.
                    if (message == null) {
                        throw new RaltatroErrorTypeException(ErrorType.GATEWAY_CONNECT_CLOSED_BY_GATEWAY);
                    }
                    // A non-null result from the checker ends the connection through setDone with
                    // that exception.
                    final RaltatroErrorTypeException ex = mMessageChecker.checkMessage(message);
                    if (ex != null) {
                        throw ex;
                    }

                    mMessageHandler.handleQuery(
                            mSocketSupplier.getConnection(),
                            mConnectionId,
                            message);

                }
            } finally {
                // Whichever way the loop ends, the send worker is stopped and the event-bus
                // subscription is removed.
                if (mSendWorker != null) mSendWorker.cancel();
                if (registeredEventBus) GlobalEventBus.unregister(this);
            }
        }
    };


    /**
     * Carries type OK, so it marks a deliberate end rather than a failure.
     */
    public static class IntentionalCancelException extends RaltatroErrorTypeException {
        private static final long serialVersionUID = 3387787009114956524L;

        public IntentionalCancelException() {
           super(ErrorType.OK);
       }
    }


}
