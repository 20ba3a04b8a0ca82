/*
 * Opens the socket to a remote home for the connection worker, either by direct TCP to the home's
 * local address or, when none is known, through an ICE session negotiated via a signaling server.
 * createWorker builds a fresh supplier each time, so the choice follows the home's current
 * address. On the ICE path, IceSocketSupplier takes a permit shared by all its instances, waits
 * for a push registration id and fetches the STUN config. It then lets IceManagerWrapper exchange
 * SDP, sending the local SDP and learning the gateway's SDP from polling or pushed signals. close
 * tears the session down and returns the permit.
 */
package com.raltatro.athome.center.protocol;

import android.content.Context;
import android.content.Intent;

import com.raltatro.athome.lib.connect.RaltatroGatewayUnreachableException;
import com.raltatro.athome.lib.connect.RaltatroProgrammingException;
import com.raltatro.athome.lib.connect.ahs.ServerProtocol;
import com.raltatro.athome.lib.connect.cm.CloudMessagingReceiver;
import com.raltatro.athome.lib.connect.device.ADevice;
import com.raltatro.athome.lib.connect.ice.IceManager;
import com.raltatro.athome.lib.connect.ice.IceManagerIce4jImpl;
import com.raltatro.athome.lib.connect.ice.IceManagerListener;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.raltatro.athome.lib.keepalive.KeepAliveManager;
import com.raltatro.athome.lib.utils.NamedThreadFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class RemoteHomeConnection extends HomeConnection {
    private static final String TAG = "RemoteHomeConnection";

    /**
     * Number of TCP connect attempts LanSocketSupplier makes before giving up; attempts follow
     * each other with no delay.
     */
    private static final int LOCAL_CONNECTION_ATTEMPTS = 5;

    /**
     * Gateways reporting a software version at or above this value get trickle mode on the ICE
     * manager.
     */
    private static final int SW_VERSION_TRICKLE_SUPPORT = 9999;
    /**
     * Total wait for a push registration id in milliseconds, checked in 100 ms steps, so at most
     * 100 checks.
     */
    private static final int REGID_TIMEOUT_MS = 10000;

    private final RemoteHome mHome;

    public RemoteHomeConnection(RemoteHome home) {
        super(home);
        mHome = home;
    }

    @Override
    protected boolean canConnect() {
        // Connection attempts are allowed only while NetworkState reports a connected network.
        return NetworkState.INSTANCE.isConnected();
    }

    @Override
    protected boolean canDisconnect() {
        return true;
    }

    @Override
    protected ConnectionWorker createWorker() {
        // A new supplier is made per worker, so the LAN or ICE choice is taken again each time.
        return new ConnectionWorker(HomeConnection.THREAD_POOL, createSocketSupplier(), mHome);
    }

    private SocketSupplier createSocketSupplier() {
        InetAddress address = mHome.getLocalAddress();

        // With a local address the supplier connects directly over TCP; without one it falls back
        // to an ICE session.
        if (address != null) {
            return new LanSocketSupplier(address, this);
        } else {
            return new IceSocketSupplier("", this);
        }
    }

    /**
     * createSocket and close must be paired: createSocket takes the shared permit and creates the
     * wrapper, and close is the only place that aborts the wrapper and releases the permit, so
     * even when createSocket throws, the permit stays taken until close is called.
     */
    private static class IceSocketSupplier implements SocketSupplier {

        private String mPassword;

        private final RemoteHomeConnection mConnection;
        private IceManagerWrapper mIceManagerWrapper;

        // Only one STUN connection may be established at a time.
        private static final Semaphore sConnectLimit = new Semaphore(1);
        private boolean mSemaphoreTaken; // Whether we're currently using the shared semaphore.
        /**
         * Bounds how long onSdpReady waits on the latch for the gateway's SDP; past it the connect
         * fails with an SDP timeout.
         */
        private static final int SIGNALING_RESPONSE_TIMEOUT = 40;
        private static final TimeUnit SIGNALING_RESPONSE_TIMEOUT_UNIT = TimeUnit.SECONDS;

        public IceSocketSupplier(String password, RemoteHomeConnection connection) {
            mConnection = connection;
            mPassword = password;
        }

        @Override
        public Socket createSocket(Context context) throws RaltatroErrorTypeException {
            // Wake up PUSH interfaces, do this only once per new connection.
            context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
            context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));

            boolean waitsForSemaphore = false;
            // This check only decides the log lines; the acquire below blocks either way, so a
            // stale permit count affects nothing else.
            if (sConnectLimit.availablePermits()==0) {
                waitsForSemaphore = true;
                LOG.d("Waiting for old STUN connection do vanish.");
            }
            try {
                // Blocks until the previous ICE supplier calls close; an interrupt here becomes a
                // connect error before any network work.
                sConnectLimit.acquire();
            } catch (InterruptedException e) {
                LOG.d("Connection cancel before doing STUN");
                throw new RaltatroErrorTypeException(ErrorType.GATEWAY_CONNECT_ERROR);
            }
            // Recorded so close releases the permit only if this instance took it, keeping the
            // semaphore at one permit.
            mSemaphoreTaken = true;
            if (waitsForSemaphore) LOG.d("Done waiting! STUN starting");

            // Get reg id
            String regId = null;
            int waitCounter = 0;
            // waitCounter grows only after a sleep, so the loop ends after 100 sleeps (10000 ms)
            // at most; the last check runs at 9900 ms, and an id found on any check breaks out
            // with the counter below the limit, so the test after the loop fires only when all 100
            // checks found nothing.
            while (waitCounter < REGID_TIMEOUT_MS) {
                regId = CloudMessagingReceiver.getRegId(context);
                if (regId != null && !regId.isEmpty()) break;
                try {
                    Thread.sleep(100);
                    waitCounter += 100;
                } catch (InterruptedException e) {
                    LOG.d("Connection cancel before doing STUN");
                    throw new RaltatroErrorTypeException(ErrorType.GATEWAY_CONNECT_ERROR);
                }
            }
            if ( waitCounter >= REGID_TIMEOUT_MS ){
                throw new RaltatroProgrammingException("No push id available for stun establishment");
            }

            LOG.d("creating remote connection");
            // The wrapper registers itself for pushed stun signals when built, so from here on
            // close must abort it to unregister.
            mIceManagerWrapper = new IceManagerWrapper(context, regId, mPassword, mConnection);

            String sdp;
            ServerProtocol.ConfigResponse config;
            try {
                // The client and server protocol objects are rebuilt for each request, here and in
                // the wrapper, from the own UUID, the password and the selected home's PKI.
                final ADevice client = mConnection.mHome.getHome().createClient(HomeManager.getInstance().getOwnUUID(context), mPassword, context);
                final ServerProtocol serverProtocol = ServerProtocol.create(new ServerProtocol.ServerProtocolAuthCert(HomeManager.getInstance().getSelectedHome().getHomePki(context), mConnection.mHome.getHome().getUUID().toString()));
                // Fetches the STUN server urls and credentials plus the gateway software version
                // tested below.
                config = serverProtocol.config(client.getUUID(), client.getHome().getUUID(), null);
                LOG.d("Gateway Software Version: " + config.mSWVersion);
                LOG.d("urls: " + config.mUrls);
                LOG.d("username: " + config.mUsername);
                LOG.d("password: " + (config.mPassword != null ? "<hidden>" : null));

                // Example: version 9998 keeps the default mode, 9999 or higher switches to trickle
                // mode before the session starts.
                if (config.mSWVersion >= SW_VERSION_TRICKLE_SUPPORT) {
                    mIceManagerWrapper.getIceManager().setTrickleMode();
                }

            } catch (RaltatroErrorTypeException e) {
                // Any server error while fetching the config is replaced by a programming
                // exception, so its error type is not passed on.
                throw new RaltatroProgrammingException("Cannot get gateway software version");
            }

            sdp =  mIceManagerWrapper.getIceManager().initiateSession(-1, config.mUrls, config.mUsername, config.mPassword);
            // A null SDP from initiateSession is reported as the gateway SDP timeout.
            if (sdp==null) throw new RaltatroErrorTypeException(ErrorType.SERVER_PROTO_FROM_INITIATOR_GW_SDP_TIMEOUT);

            // createSocket takes the SDP returned by initiateSession and yields the socket.
            return mIceManagerWrapper.getIceManager().createSocket(sdp);
        }

        @Override
        public KeepAliveManager.KeepAliveType getKeepAliveType() {
            return KeepAliveManager.KeepAliveType.STUN;
        }

        @Override
        public boolean needsNetwork() {
            return true;
        }

        @Override
        public ConnectionType getConnectionType() {
            return ConnectionType.STUN_SOCKET;
        }

        @Override
        public void close() {
            // The finally keeps the permit release even if abort throws, so the next ICE supplier
            // is not blocked forever.
            try {
                if (mIceManagerWrapper!=null) {
                    mIceManagerWrapper.abort();
                    mIceManagerWrapper = null;
                }
            } finally {
                if (mSemaphoreTaken) {
                    mSemaphoreTaken = false;
                    sConnectLimit.release();
                }
            }
        }

        @Override
        public HomeConnection getConnection() {
            return mConnection;
        }

        /**
         * Carries the signaling of one ICE session: outgoing SDP goes to the server with
         * increasing update ids, while remote SDP arrives both from polling and from pushed
         * signals, which all funnel into wakeup. Update id 0 is the gateway's answer that releases
         * onSdpReady; higher ids go to the ICE manager as updates.
         */
        private static class IceManagerWrapper implements Home.StunSignalListener, IceManagerListener, Runnable {

            private final String mPassword;
            private final Context mContext;
            /**
             * Set by abort and checked after the latch, so an abort that released the wait makes
             * onSdpReady throw instead of returning the SDP.
             */
            private boolean mAbort;
            private String mRemoteSdp;
            /**
             * Highest remote update id already taken; starting at -1 lets id 0 be accepted first,
             * and the poller asks for the id after it.
             */
            private int mLastUpdateId = -1;
            private final String mRegId;
            private Future<?> mPollingTask;
            private final RemoteHomeConnection mConnection;
            /**
             * Next update id for outgoing SDP; the first successful send uses 0, then 1, 2 and so
             * on.
             */
            private int mUpdateId = 0;
            /**
             * Single thread, so sends run one at a time in submission order.
             */
            private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("IceManagerWrapper"));
            /**
             * Runs the polling loop apart from the sends.
             */
            private final ExecutorService mPollingExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("IceManagerWrapperPolling"));
            /**
             * Counter shared by all wrappers, giving each session a distinct number; signals
             * carrying another number are dropped.
             */
            private static final AtomicInteger sSessionNumber = new AtomicInteger(0);
            private final int mSessionNumber;
            private final IceManager mIceManager;
            /**
             * Opened once by update id 0 or by abort; a latch cannot be reset, so one wrapper
             * serves one session.
             */
            private final CountDownLatch mStunWaitLatch = new CountDownLatch(1);
            public IceManagerWrapper(Context context, String regId, String password, RemoteHomeConnection connection) {
                mSessionNumber = sSessionNumber.incrementAndGet();
                mIceManager = new IceManagerIce4jImpl(false, mSessionNumber, this);
                mContext = context;
                mRegId = regId;
                mPassword = password;
                mAbort = false;
                mConnection = connection;
                // Pushed signals may now arrive before onSdpReady waits; wakeup still stores an
                // id-0 SDP and the open latch keeps it until the wait starts.
                mConnection.mHome.mStunSignalRegistry.registerListener(this);
            }

            public IceManager getIceManager() {
                return mIceManager;
            }

            /**
             * Synchronized because the polling thread and the push listener can deliver the same
             * update; returns true only for a new one. Example from mLastUpdateId -1: id 0 is
             * taken and opens the latch, a repeat of id 0 returns false, id 2 is taken and passed
             * to sdpUpdate, and a late id 1 is then dropped since 1 <= 2.
             */
            private synchronized boolean wakeup(int sessionId, int updateId, final String sdpUpdate) {
                // Ignore other sessions
                if (sessionId != mSessionNumber) return false;
                // Check if already done
                if (updateId <= mLastUpdateId) return false;
                // Do not process null messages
                if (sdpUpdate == null) return false;
                // Update last done
                mLastUpdateId = updateId;
                // Treat accordingly to the message content
                if (updateId == 0) {
                    // Remember the SDP for latter use when STUN is completed
                    mRemoteSdp = sdpUpdate;
                    // Signal sdp received
                    mStunWaitLatch.countDown();
                } else {
                    // Later updates go straight to the ICE manager
                    mIceManager.sdpUpdate(sdpUpdate);
                }
                return true;
            }

            /**
             * Asks the server for the update after mLastUpdateId, feeds it to wakeup, and sleeps 2
             * seconds only when nothing new came back, so a run of updates is fetched without
             * pause.
             */
            @Override
            public void run() {
                LOG.d("polling worker...");
                boolean done;
                try {
                    // An interrupt ends the loop either at this check or through the sleep's
                    // exception; any other throwable, a server error included, also ends polling
                    // for good, with no retry.
                    while (!Thread.interrupted()) {
                        final ADevice client = mConnection.mHome.getHome().createClient(HomeManager.getInstance().getOwnUUID(mContext), mPassword, mContext);
                        final ServerProtocol serverProtocol = ServerProtocol.create(new ServerProtocol.ServerProtocolAuthCert(HomeManager.getInstance().getSelectedHome().getHomePki(mContext), mConnection.mHome.getHome().getUUID().toString()));
                        final ServerProtocol.STUNSignalingResponse response = serverProtocol.pollSignalingResponse(client.getUUID(), client.getHome().getUUID(), mIceManager.getSessionId(), mLastUpdateId + 1);
                        done = wakeup(response.mSessionId, response.mUpdateId, response.mSDP);
                        if (!done)
                            Thread.sleep(2000);
                    }
                } catch (Throwable t) {
                    LOG.e("interrupted");
                }
                LOG.d("polling worker done!");
            }

            /**
             * Synchronized so update ids are used in send order. The id advances only after a
             * successful send, so a failed send reuses it on the next call.
             */
            private synchronized void sendOrThrow(String sdpUpdate) throws RaltatroErrorTypeException {
                final ADevice client = mConnection.mHome.getHome().createClient(HomeManager.getInstance().getOwnUUID(mContext), mPassword, mContext);
                ServerProtocol serverProtocol = ServerProtocol.create(new ServerProtocol.ServerProtocolAuthCert(HomeManager.getInstance().getSelectedHome().getHomePki(mContext), mConnection.mHome.getHome().getUUID().toString()));
                serverProtocol.signalingFromInitiator(client.getUUID(), client.getHome().getUUID(), sdpUpdate, mRegId, mIceManager.getSessionId(), mUpdateId);
                ++mUpdateId;
            }

            /**
             * Failures of an update are only printed.
             */
            private final synchronized void send(String sdpUpdate) {
                try {
                    sendOrThrow(sdpUpdate);
                } catch (RaltatroErrorTypeException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSdpUpdate(final String mUpdate) throws RaltatroErrorTypeException {
                // Sends are queued on the single-thread executor so the ICE callback returns at
                // once; after onIceComplete or abort shuts the executor down, submit rejects
                // further updates.
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        send(mUpdate);
                    }
                });
            }

            @Override
            public String onSdpReady(String mLocalSdp) throws RaltatroErrorTypeException {
                try {
                    // The local SDP is sent on the calling thread with the current update id, and
                    // polling starts only after that send succeeds.
                    sendOrThrow(mLocalSdp);
                    // Start polling thread to get the SDP at update id 0
                    mPollingTask = mPollingExecutor.submit(this);
                    try {
                        // Wait for sdp.
                        if (!mStunWaitLatch.await(SIGNALING_RESPONSE_TIMEOUT,SIGNALING_RESPONSE_TIMEOUT_UNIT)) {
                            LOG.d("Waiting for sdp timedout");
                            throw new RaltatroErrorTypeException(ErrorType.SERVER_PROTO_FROM_INITIATOR_GW_SDP_TIMEOUT);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt of the waiting thread is reported as an aborted connection.
                        throw new RaltatroErrorTypeException(ErrorType.GATEWAY_CONNECTION_ABORTED);
                    } finally {
                        LOG.d("onSdpReady done");
                    }
                } catch (RaltatroErrorTypeException e){
                    // Errors are printed and rethrown unchanged; a polling task already started
                    // keeps running until abort or onIceComplete cancels it.
                    e.printStackTrace();
                    throw e;
                }
                if(mAbort) throw new RaltatroErrorTypeException(ErrorType.GATEWAY_CONNECTION_ABORTED);
                // The id-0 SDP stored by wakeup before it opened the latch.
                return mRemoteSdp;
            }

            /**
             * Takes signals pushed through the home's registry; one whose session id matches this
             * wrapper, or one with no sequence, goes to wakeup. The result reflects only this
             * session check, since wakeup may still drop the update as old or null.
             */
            @Override
            public boolean onStunSignaling(Home.StunSignal signal) {
                boolean accepted = false;

                if (signal.getSessionId() == mSessionNumber) {
                    LOG.d("IceSocketSupplier onSTUNSignaling Sequence# Match! <-------------");
                    onStunSignalSuccess(signal);
                    accepted = true;
                } else if (signal.hasNoSequence()) {
                    LOG.d("IceSocketSupplier onSTUNSignaling assume match :( <------------------");
                    onStunSignalSuccess(signal);
                    accepted = true;
                } else {
                    LOG.d("IceSocketSupplier onSTUNSignaling : Not for me ----------------------");
                }

                return accepted;
            }

            private void onStunSignalSuccess(Home.StunSignal signal) {
                wakeup(signal.getSessionId(), signal.getUpdateId(), signal.getSdp());
            }

            /**
             * Order: stop pushed signals, stop polling and pending sends, mark aborted and open
             * the latch so a waiting onSdpReady returns and throws, then destroy the ICE session.
             */
            public void abort() {
                LOG.d("abort");
                mConnection.mHome.mStunSignalRegistry.unregisterListener(this);
                if (mPollingTask != null) {
                    mPollingTask.cancel(true);
                    mPollingTask = null;
                }
                mExecutor.shutdownNow();
                mPollingExecutor.shutdownNow();
                // Set before countDown so the released waiter sees the abort when it checks
                // mAbort.
                mAbort = true;
                // Release onSdpReady() if it is still waiting for the remote sdp
                mStunWaitLatch.countDown();
                mIceManager.destroy();
            }

            /**
             * Polling stops whether ICE succeeded or failed, and after shutdown the executor
             * still sends queued updates but takes no further ones.
             */
            @Override
            public void onIceComplete(boolean failed) {
                if (mPollingTask != null) {
                    mPollingTask.cancel(true);
                    mPollingTask = null;
                }
                mPollingExecutor.shutdownNow();
                mExecutor.shutdown();
            }
        }
    }

    /**
     * Connects straight to the home's local address on a fixed port; close only closes the last
     * socket made.
     */
    private static class LanSocketSupplier implements SocketSupplier {

        private final InetAddress mAddress;
        private Socket mSocket;
        private final RemoteHomeConnection mConnection;

        public LanSocketSupplier(InetAddress address, RemoteHomeConnection connection) {
            mAddress = address;
            mConnection = connection;
        }

        @Override
        public Socket createSocket(Context context) throws RaltatroErrorTypeException {
            int retries = LOCAL_CONNECTION_ATTEMPTS;
            IOException ex = null;
            // The post-decrement runs exactly LOCAL_CONNECTION_ATTEMPTS tries: after the first
            // failure retries is 4, so the log reads 1/5, and the fifth failure reads 5/5.
            while (retries-- > 0) {
                try {
                    mSocket = new Socket(mAddress, 9995);
                    return mSocket;
                } catch (IOException e) {
                    LOG.d("Gateway seems to be unreachable - retrying " + (LOCAL_CONNECTION_ATTEMPTS-retries) + "/" + LOCAL_CONNECTION_ATTEMPTS + " times");
                    ex = e;
                }
            }
            // Reached only when every attempt failed; the last IOException becomes the cause.
            throw new RaltatroGatewayUnreachableException(ex);
        }

        @Override
        public KeepAliveManager.KeepAliveType getKeepAliveType() {
            return KeepAliveManager.KeepAliveType.LAN;
        }

        @Override
        public boolean needsNetwork() {
            return true;
        }

        @Override
        public HomeConnection getConnection() {
            return mConnection;
        }

        @Override
        public ConnectionType getConnectionType() {
            return ConnectionType.LAN_SOCKET;
        }

        @Override
        public void close() {
            // Nothing to close when no attempt succeeded; a failing close is only logged.
            if (mSocket == null) return;
            try {
                mSocket.close();
            } catch (IOException e) {
                LOG.e("Socket close failed", e);
            }
        }
    }
}
