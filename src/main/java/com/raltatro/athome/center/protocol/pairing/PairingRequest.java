/*
 * Pairs this app with a home gateway. The worker runs on a supplied executor: it makes a key pair
 * and CSR, then reaches the gateway either directly by socket on a fixed port or through an ICE
 * session set up with the cloud server's help. Both routes wrap the socket in SSLayer and send one
 * PbPairingRequest. The reply's home, CRT and CSR bytes are written into the shared
 * PairingContext; run then saves the certificates and the home and posts a success event. Any
 * failure is recorded in PairingContext.reason and posted as a failed event on the UI thread, and
 * a scheduled KillTask bounds the exchange.
 */
package com.raltatro.athome.center.protocol.pairing;

import android.content.Context;

import com.raltatro.athome.center.home.admin.HomeDatabaseManager;
import com.raltatro.athome.center.protocol.GatewayProtocolException;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.ProtocolConnectionImpl;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.IOUtils;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.center.utils.UUIDUtils;
import com.raltatro.athome.lib.connect.RaltatroProgrammingException;
import com.raltatro.athome.lib.connect.ahs.ServerProtocol;
import com.raltatro.athome.lib.connect.cm.CloudMessagingReceiver;
import com.raltatro.athome.lib.connect.home.AHome;
import com.raltatro.athome.lib.connect.ice.IceManager;
import com.raltatro.athome.lib.connect.ice.IceManagerIce4jImpl;
import com.raltatro.athome.lib.connect.ice.IceManagerListener;
import com.raltatro.athome.lib.connect.pki.Pki;
import com.raltatro.athome.lib.connect.pki.PkiUtils;
import com.raltatro.athome.lib.connect.ssl.SSLayer;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.utils.ErrorLoggingFutureTask;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Takes care of the mechanics of pairing requesting.
 */
public class PairingRequest {

    /**
     * Gateway port for direct (local) pairing connections.
     */
    private static final int REQUEST_PORT = 9995;
    /**
     * Milliseconds before KillTask aborts the exchange, so 200000 gives the gateway 200 seconds to
     * reply.
     */
    private static final long REQUEST_TIMEOUT = 200000;
    /**
     * Shares the pairing manager's logger, so pairing output stays under one tag.
     */
    static final Logger LOG = HomePairingManager.LOG;
    private final TokenWorker mTokenWorker;

    public PairingRequest(ScheduledExecutorService executorService, PairingContext pairingContext) {
        // The worker reads the app context, local-mode flag, own UUID and cloud registration id
        // once, here, so later changes to the PairingContext flag have no effect.
        mTokenWorker = new TokenWorker(executorService, pairingContext);
    }

    public void execute() {
        // The worker's future is not kept, so callers learn the outcome only through
        // HomePairingEvents.
        mTokenWorker.execute();
    }

    /**
     * Runs the pairing request on the executor, either locally or through ICE.
     */
    private static class TokenWorker implements IceManagerListener, Runnable {

        private static final int SIGNALING_RESPONSE_TIMEOUT = 40;
        private static final TimeUnit SIGNALING_RESPONSE_TIMEOUT_UNIT = TimeUnit.SECONDS;
        private final PairingContext mPairingContext;
        private final Context mContext;
        private final String mRegId;
        private final ScheduledExecutorService mExecutorService;
        private final boolean mLocalPairing;
        private final UUID mOwnUUID;
        private final CountDownLatch mStunWaitLatch = new CountDownLatch(1);
        private final CountDownLatch mLocalSdpLatch = new CountDownLatch(1);
        private FutureTask<Void> mTask;
        /**
         * Set by onSdpReady and rethrown by stunPairing; volatile so a write from whatever thread
         * calls the listener is seen by the worker thread.
         */
        private volatile RaltatroErrorTypeException mSignalingError;

        public TokenWorker(ScheduledExecutorService executorService, PairingContext pairingContext) {
            mExecutorService = executorService;
            mPairingContext = pairingContext;
            mContext = pairingContext.appContext;
            mLocalPairing = pairingContext.localMode;
            mOwnUUID = HomeManager.getInstance().getOwnUUID(mContext);
            mRegId = CloudMessagingReceiver.getRegId(mContext);
        }

        public Future<Void> execute() {
            // mTask doubles as the guard against reuse; Guava's checkArgument throws
            // IllegalArgumentException on a second call.
            Preconditions.checkArgument(mTask == null, "Can not execute twice");
            // Local mode announces REQUESTING_TOKEN, remote mode REQUESTING_PAIRING, before any
            // network work starts.
            if (mLocalPairing) {
                HomePairingManager.getInstance().postEvent(
                        new HomePairingEvent(HomePairingEvent.State.REQUESTING_TOKEN,
                                mPairingContext));
            } else {
                HomePairingManager.getInstance().postEvent(
                        new HomePairingEvent(HomePairingEvent.State.REQUESTING_PAIRING,
                                mPairingContext));
            }
            // mTask must be assigned before the task runs, since onConnectionToGateway hands it to
            // KillTask as the future to cancel.
            mTask = new ErrorLoggingFutureTask<>(this, null);
            mExecutorService.execute(mTask);
            return mTask;
        }

        /**
         * Parses certificate bytes from the gateway; both parse errors map to
         * GATEWAY_PROTOCOL_BAD_DATA so the UI shows one bad-data reason.
         */
        private static X509Certificate convertToCertificate(final byte[] cert)
                throws RaltatroErrorTypeException {
            try {
                return PkiUtils.crtToCertificate(cert);
            } catch (CertificateException e) {
                throw new RaltatroErrorTypeException(ErrorType.GATEWAY_PROTOCOL_BAD_DATA, e);
            } catch (IOException e) {
                throw new RaltatroErrorTypeException(ErrorType.GATEWAY_PROTOCOL_BAD_DATA, e);
            }
        }

        @Override
        public void run() {
            try {
                // The CSR goes into the context before connecting, because getCrtAndAHome sends it
                // in the request.
                KeyPair keyPair = prepareCsr();

                if (mLocalPairing) {
                    localPairing();
                } else {
                    stunPairing();
                }

                // The Pki is bound to this device's UUID and the new home's UUID, which exists
                // only after the reply has been parsed.
                Pki pki = new Pki(mContext, mOwnUUID, mPairingContext.newAHome.getUUID(), null);
                // After the reply, csr holds the bytes the gateway returned; they are parsed as a
                // certificate and stored with the private key under the home UUID.
                X509Certificate certificate = convertToCertificate(mPairingContext.csr);

                pki.saveCert(certificate, mPairingContext.newAHome.getUUID().toString(), keyPair);
                certificate = convertToCertificate(mPairingContext.crt);
                // The CRT is stored under its own subject DN with no key pair.
                pki.saveCert(certificate, certificate.getSubjectDN().toString(), null);

                // Save home //
                HomeDatabaseManager.getInstance().save(mContext, mPairingContext.newAHome);

                HomePairingManager.getInstance().postEventToUiThread(
                        new HomePairingEvent(HomePairingEvent.State.REQUESTING_PAIRING_SUCCESS,
                                mPairingContext));
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException must be caught before IOException, its superclass, or it
                // would be reported as a plain connect error.
                failWithWrap(ErrorType.GATEWAY_CONNECTION_TIMEOUT, e);
            } catch (IOException e) {
                failWithWrap(ErrorType.GATEWAY_CONNECT_ERROR, e);
            } catch (RaltatroErrorTypeException e) {
                failWith(e);
            } catch (Throwable e) {
                // The catch-all means every failure, unchecked ones included, ends in a
                // REQUESTING_PAIRING_FAILED event instead of vanishing in the executor.
                failWithWrap(ErrorType.APP_WTF, e);
            }
        }

        private void failWithWrap(ErrorType errorType, Throwable e) {
            // Wraps the raw cause so failWith always receives a typed error.
            failWith(new RaltatroErrorTypeException(errorType, e));
        }

        private void failWith(RaltatroErrorTypeException exception) {
            LOG.e("Pairing failed.", exception);
            // Reason and cause are stored on the context before posting, so the UI-thread listener
            // can read them from the event's context.
            mPairingContext.reason = exception.getType();
            mPairingContext.reasonThrowable = exception;
            HomePairingManager.getInstance().postEventToUiThread(
                    new HomePairingEvent(HomePairingEvent.State.REQUESTING_PAIRING_FAILED,
                            mPairingContext));
        }

        private KeyPair prepareCsr() throws RaltatroProgrammingException {
            // The private key stays local; only the encoded CSR, tagged with this device's UUID,
            // is sent to the gateway.
            final KeyPair keyPair = PkiUtils.createKeyPair();
            mPairingContext.csr = PkiUtils.createEncodedClientCsr(keyPair, mOwnUUID);
            return keyPair;
        }

        private void localPairing() throws IOException, RaltatroErrorTypeException {
            try {
                // Protect localPairing with semaphore.
                Semaphore pairingSemaphore = mPairingContext.home.getPairingSemaphore();
                // The semaphore comes from the home object, so local pairing attempts that share
                // that semaphore run one at a time; release sits in a finally so a failure never
                // leaves it held.
                pairingSemaphore.acquire();
                try {
                    IOUtils.Closer closer = new IOUtils.Closer();
                    try {
                        Socket socket = closer.add(new Socket(mPairingContext.localAddress,
                                REQUEST_PORT));
                        SSLayer sslayer = new SSLayer(closer.add(socket), null, null);
                        InputStream in = closer.add(sslayer.getInputStream());
                        OutputStream out = closer.add(sslayer.getOutputStream());
                        onConnectionToGateway(socket, in, out);
                        // On success the closer closes normally, so close errors propagate;
                        // closeFinally then handles whatever is left on every path.
                        closer.closeRegular();
                    } finally {
                        closer.closeFinally();
                    }
                } finally {
                    pairingSemaphore.release();
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting for the semaphore, such as from cancelling the task,
                // is reported as a denied pairing.
                throw new RaltatroErrorTypeException(ErrorType.GATEWAY_PAIRING_DENIED);
            }
        }

        private void stunPairing() throws RaltatroErrorTypeException, IOException {
            // A refused token (403) keeps the cloud's error type, which the pairing screen names.
            ServerProtocol protocol = ServerProtocol
                    .create(new ServerProtocol.ServerProtocolAuthToken(mPairingContext.token));
            // Fetches ICE server URLs and credentials using the pairing token; a failure here
            // propagates before any ICE state exists.
            ServerProtocol.ConfigResponse ice_config = protocol.config(mOwnUUID, null, null);
            LOG.d("Gateway Software Version: " + ice_config.mSWVersion);
            LOG.d("urls: " + ice_config.mUrls);
            LOG.d("username: " + ice_config.mUsername);
            IceManager iceman = new IceManagerIce4jImpl(false, 0, this);
            try {
                String serverSdp;
                try {
                    // initiateSession takes the cloud credentials for the ICE servers.
                    serverSdp = iceman.initiateSession(-1, ice_config.mUrls, ice_config.mUsername, ice_config.mPassword);
                } finally {
                    // A signaling error recorded by onSdpReady is thrown from this finally,
                    // replacing whatever initiateSession returned or threw, so the cloud's error
                    // type reaches the user.
                    if (mSignalingError != null) {
                        throw mSignalingError;
                    }
                }

                // Connect through ICE.
                IOUtils.Closer closer = new IOUtils.Closer();
                try {
                    // The server SDP from signaling is turned into a socket to the gateway, which
                    // then carries the same SSLayer exchange as local pairing.
                    Socket socket = closer.add(iceman.createSocket(serverSdp));
                    SSLayer sslayer = new SSLayer(closer.add(socket), null, null);

                    InputStream in = closer.add(sslayer.getInputStream());
                    OutputStream out = closer.add(sslayer.getOutputStream());
                    onConnectionToGateway(socket, in, out);
                } finally {
                    closer.closeFinally();
                }
            } finally {
                // Runs after the exchange and on every failure path, so the ICE session is always
                // torn down.
                iceman.destroy();
            }
        }

        @Override
        public void onSdpUpdate(String sdp) throws RaltatroErrorTypeException {
        }

        @Override
        public String onSdpReady(String clientSdp) {
            // Sends this client's SDP to the cloud with the pairing token and returns the
            // gateway's SDP from the response.
            ServerProtocol serverProtocol =
                    ServerProtocol.create(new ServerProtocol
                            .ServerProtocolAuthToken(mPairingContext.token));
            String serverSdp = null;
            try {
                ServerProtocol.STUNSignalingResponse response = serverProtocol
                        .signalingFromInitiator(mOwnUUID, null, clientSdp, null, 99, 0);
                // Signaling failures are kept for stunPairing to rethrow, and null is returned in
                // their place.
                serverSdp = response.mSDP;
            } catch (RaltatroErrorTypeException e) {
                // Errors are not thrown from this callback; stunPairing rethrows the stored one
                // after initiateSession returns.
                mSignalingError = e;
            }
            return serverSdp;
        }

        @Override
        public void onIceComplete(boolean failed) {
        }

        private void onConnectionToGateway(final Socket socket, final InputStream in,
                                           final OutputStream out)
                throws IOException, RaltatroErrorTypeException {
            LOG.d("TokenWorker Connected via " + socket);
            final KillTask killTask = new KillTask(mTask, socket);
            // Watchdog: if the exchange takes longer than REQUEST_TIMEOUT, KillTask cancels the
            // worker and closes the socket, which unblocks a blocked read.
            final ScheduledFuture<?> killTaskFuture =
                    mExecutorService.schedule(killTask, REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
            // Write request.
            boolean failure = true;
            try {
                getCrtAndAHome(in, out, mPairingContext);
                failure = false;
            } finally {
                // cancel returns false once KillTask has run. Example: the gateway stays silent
                // for 200 s, KillTask closes the socket, readMessage throws IOException, and this
                // finally replaces it with GATEWAY_PAIRING_DENIED; a normal completion or an
                // earlier error keeps its own outcome.
                if (!killTaskFuture.cancel(true) && failure) {
                    throw new RaltatroErrorTypeException(ErrorType.GATEWAY_PAIRING_DENIED);
                }
            }
        }

        /**
         * Sends the pairing request and reads the home and CRT from the reply.
         */
        private static void getCrtAndAHome(
                final InputStream in,
                final OutputStream out,
                final PairingContext pairingContext)
                throws IOException, RaltatroErrorTypeException {
            // Prepare query.
            AppProtocol.PbPairingRequest.Builder pairingRequest = AppProtocol.PbPairingRequest.newBuilder();
            pairingRequest.setName(pairingContext.ownDeviceName);
            // Local pairing may have no token; the request then goes out without one.
            if (pairingContext.token != null) {
                LOG.d("TokenWorker Requesting CRT and Home name with token");
                pairingRequest.setToken(pairingContext.token);
            } else {
                LOG.d("TokenWorker Requesting CRT and Home name without token");
            }
            pairingRequest.setCsr(ByteString.copyFrom(pairingContext.csr));

            // Both the version and the minimum supported version are sent, so the gateway can
            // check compatibility.
            pairingRequest.setVersion(Queries.PROTO_VERSION);
            pairingRequest.setMinVersion(Queries.MIN_PROTO_VERSION);

            AppProtocol.PbQuery sendQuery = Queries.newGetQuery(pairingRequest.build());

            // Send and get reply.
            AppProtocol.PbMessage replyMessage = getReplyFor(sendQuery, in, out);

            // Parse reply.
            // Read home name.
            if (!replyMessage.getQuery().hasPairingRequest()) {
                throw new GatewayProtocolException("Reply without PairingRequest", replyMessage);
            }
            AppProtocol.PbPairingRequest pairingReply = replyMessage.getQuery().getPairingRequest();
            // A reply without a version skips the compatibility check.
            if (pairingReply.hasVersion()) {
                RaltatroErrorTypeException exception =
                        Queries.checkRemoteVersion(pairingReply.getVersion());
                if (exception != null) {
                    throw exception;
                }
            }
            if (!pairingReply.hasResult()) {
                throw new GatewayProtocolException("No PairingRequest.Result", replyMessage);
            }
            // The result flag is checked before the other fields, so a refusal is reported as
            // denied rather than as missing data.
            if (!pairingReply.getResult()) {
                throw new RaltatroErrorTypeException(ErrorType.GATEWAY_PAIRING_DENIED);
            }
            if (!pairingReply.hasName()) {
                throw new GatewayProtocolException("No PairingRequest.HomeName", replyMessage);
            }

            // The home id is parsed from its string form; a null result is treated like a missing
            // field.
            UUID homeUUID = UUIDUtils.uuidFromString(pairingReply.getHomeId());
            if (homeUUID == null) {
                throw new GatewayProtocolException("No Home UUID", replyMessage);
            }

            // Read CRT.
            if (!pairingReply.hasCrt()) {
                throw new GatewayProtocolException("No PairingRequest.Crt", replyMessage);
            }
            if (!pairingReply.hasCsr()) {
                throw new GatewayProtocolException("No PairingRequest.Csr", replyMessage);
            }

            // The context is written only after every check has passed, so a rejected reply leaves
            // newAHome, crt and csr as they were.
            pairingContext.newAHome = new AHome(
                    homeUUID,
                    pairingReply.getName()
            );
            pairingContext.crt = pairingReply.getCrt().toByteArray();
            pairingContext.csr = pairingReply.getCsr().toByteArray();
        }

        /**
         * Sends the query and returns the first message carrying the same query id,
         * skipping any other messages.
         */
        private static AppProtocol.PbMessage getReplyFor(AppProtocol.PbQuery query,
                                                         final InputStream in,
                                                         final OutputStream out)
                throws IOException,
                RaltatroErrorTypeException {
            // The query id is the only link between request and reply, since the stream may carry
            // other messages.
            sendMessage(out, query);
            int id = query.getId();
            AppProtocol.PbMessage message;
            for (; ; ) {
                // The interrupt flag is checked between messages, so a cancel from KillTask stops
                // the loop even when messages keep arriving.
                if (Thread.currentThread().isInterrupted()) {
                    throw new RaltatroErrorTypeException(ErrorType.GATEWAY_PAIRING_DENIED);
                }
                // Error checks run before the id match, so an error message throws even if it
                // belongs to a different query.
                message = throwOnErrors(readMessage(in));
                if (message.getQuery().getId() == id) {
                    break;
                }
                LOG.d("Ignoring Message: " + message);
                // ignore.
            }
            LOG.d("Reply: " + message);
            return message;
        }

        private static AppProtocol.PbMessage throwOnErrors(AppProtocol.PbMessage pbMessage)
                throws RaltatroErrorTypeException, IOException {
            if (pbMessage == null) {
                // parseDelimitedFrom returns null at a clean end of stream, so null means the
                // gateway hung up.
                throw new IOException("Gateway closed connection");
            }
            // Uses the same checker as normal protocol connections, so gateway error replies map
            // to the same error types.
            RaltatroErrorTypeException exception = ProtocolConnectionImpl.MESSAGE_CHECKER.checkMessage(pbMessage);
            if (exception != null) {
                throw exception;
            }
            return pbMessage;
        }

        private static void sendMessage(OutputStream out, AppProtocol.PbQuery pbQuery)
                throws IOException {
            LOG.d("PairingRequest Send: %s", pbQuery.toString());
            AppProtocol.PbMessage pbMessage = AppProtocol.PbMessage.newBuilder().setQuery(pbQuery).build();
            // Writes a varint length prefix and then the message, the framing that readMessage's
            // parseDelimitedFrom expects; flush ensures the gateway has the request before the
            // worker blocks reading.
            pbMessage.writeDelimitedTo(out);
            out.flush();
        }

        private static AppProtocol.PbMessage readMessage(InputStream in) throws InvalidProtocolBufferException {
            // Blocks until a full framed message arrives, the stream ends (null), or the socket is
            // closed (IOException).
            return AppProtocol.PbMessage.PARSER.parseDelimitedFrom(in);
        }

        /**
         * Needed as {@link FutureTask#cancel(boolean)} does not interrupt blocking IO.
         */
        private class KillTask implements Runnable {
            private final Future<?> mTaskToInterrupt;
            private final Socket mSocketToClose;

            public KillTask(final Future<?> taskToInterrupt, final Socket socketToClose) {
                mTaskToInterrupt = taskToInterrupt;
                mSocketToClose = socketToClose;
            }

            @Override
            public void run() {
                // Cancelling with interrupt stops the reply loop and semaphore waits; closing the
                // socket next breaks a read that is already blocked.
                mTaskToInterrupt.cancel(true);
                IOUtils.closeSilently(mSocketToClose);
                LOG.d("TokenWorker Request Token timed out!");
            }
        }
    }
}
