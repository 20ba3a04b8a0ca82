/*
 * Base for the client of the remote service API: it fixes the transport at HTTPS on port 443 with
 * a fixed server address, and declares the configuration, info, registration, pairing, echo, STUN
 * signaling and cloud message calls that concrete transports implement. create picks the subclass
 * from PROTOCOL_TYPE and hands it an authentication strategy. A ServerProtocolAuth supplies one
 * property as a key and value: either a token under X-Token or the Base64 client certificate under
 * X-Client-Cert, read from the Pki's first key manager. The nested response classes hold parsed
 * results in final fields.
 */
package com.raltatro.athome.lib.connect.ahs;

import android.content.Context;
import android.util.Base64;

import com.raltatro.athome.lib.connect.RaltatroProgrammingException;
import com.raltatro.athome.lib.connect.pki.Pki;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;

import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

public abstract class ServerProtocol {

    /**
     * PROTOCOL_TYPE is HTTPS; SSL would fall to the default branch of create and also yield the
     * HTTPS subclass.
     */
    private enum protocolType { SSL,HTTP,HTTPS};
    static final protocolType PROTOCOL_TYPE = protocolType.HTTPS;
    
    static final int PORT = 443;
    
    public static class ServerProtocolAuthCert implements ServerProtocolAuth {
        private static final String TAG = "ServerProtocolAuthCert";
        private final Pki mPki;
        /**
         * Null means the key manager chooses the alias itself when the certificate is encoded.
         */
        private final String mClientAlias;

        public ServerProtocolAuthCert(Pki pki) {
            mPki = pki;
            mClientAlias = null;
        }

        public ServerProtocolAuthCert(Pki pki, String clientAlias) {
            mPki = pki;
            mClientAlias = clientAlias;
        }


        /**
         * Returns null when there is no key manager, the first one is not an X509KeyManager or it
         * has no chain for the alias; otherwise the first certificate of the chain, DER-encoded,
         * as Base64.
         */
        private String getEncodedClientCertificate(Pki pki) throws RaltatroProgrammingException {
            java.security.cert.X509Certificate[] chain = null;
            String ret = null;

            KeyManager[] mgrs = pki.getKeyManager();
            if ((mgrs.length > 0) && (mgrs[0] instanceof X509KeyManager)) {
                String alias;

                if (mClientAlias == null) {
                    // Null key types, issuers and socket leave the choice of alias entirely to the
                    // key manager.
                    alias = ((X509KeyManager)mgrs[0]).chooseClientAlias(null, null, null);
                    chain = ((X509KeyManager)mgrs[0]).getCertificateChain(alias);
                } else {
                    chain = ((X509KeyManager)mgrs[0]).getCertificateChain(mClientAlias);
                }
            }

            if ((chain != null) && (chain.length != 0)) {
                try {
                    // NO_WRAP keeps the Base64 on one line with no line breaks.
                    ret = Base64.encodeToString(chain[0].getEncoded(), Base64.NO_WRAP);
                } catch (CertificateEncodingException e) {
                    // An encoding failure is reported as a programming error rather than a
                    // connection error.
                    throw new RaltatroProgrammingException("Encoding Client Certificate Failed", e);
                }
            }

            return ret;
        }

        @Override
        public String getPropertyKey() {
            return "X-Client-Cert";
        }

        @Override
        public String getPropertyValue() throws RaltatroProgrammingException {
            // Encoded afresh on each call rather than cached, and null when no client certificate
            // is found.
            return getEncodedClientCertificate(mPki);
        }
    }

    /**
     * Passes the caller's token through unchanged, null included.
     */
    public static class ServerProtocolAuthToken implements ServerProtocolAuth {
        private final String mToken;

        public ServerProtocolAuthToken(String token) {
            mToken = token;
        }

        @Override
        public String getPropertyKey() {
            return "X-Token";
        }

        @Override
        public String getPropertyValue() {
            return mToken;
        }
    }

    /**
     * The value may throw because the certificate strategy derives it on demand.
     */
    public interface ServerProtocolAuth {
        public String getPropertyKey();
        public String getPropertyValue() throws RaltatroProgrammingException;
    }

    /**
     * Both branches use PORT; since PROTOCOL_TYPE is a constant, the same subclass is built on
     * every call.
     */
    public static ServerProtocol create(ServerProtocolAuth auth) {
        switch(PROTOCOL_TYPE){
        case HTTP:
            return new ServerProtocolHTTP(auth, PORT);
        case HTTPS:
        default:
            return new ServerProtocolHTTPS(auth, PORT);
        }
        
    }

    protected final ServerProtocolAuth mProtocolAuth;
    protected final String mServerAddress;
    protected final int mPort;

    protected ServerProtocol(ServerProtocolAuth auth, int port) {
        // The address is fixed here rather than taken as a parameter, so every instance targets
        // the same host.
        mServerAddress = "api.service.example";
        mProtocolAuth = auth;
        mPort = port;
    }
    
    public abstract ConfigResponse config(UUID hubId, UUID accountId, UUID gatewayId) throws RaltatroErrorTypeException;
    public abstract InfoResponse info(UUID accountId, UUID gatewayId, UUID hubId) throws RaltatroErrorTypeException;

    public abstract RegistrationResponse register(UUID hubId, UUID accountId, String email, String password, String serialNumber, String deviceName, String pairingCode, PublicKey publicKey, Long swVersionCode, Context context) throws RaltatroErrorTypeException;

    /**
     * Two overloads: one identifies the request by device model, the other by account email,
     * pairing code and an expiration value.
     */
    public abstract String pairingRequest(UUID hubId, UUID accountId, String deviceModel) throws RaltatroErrorTypeException;
    public abstract String pairingRequest(UUID hubId,UUID accountId,String accountEmail,String pairingCode,long expiration)throws RaltatroErrorTypeException;
    public abstract void echo(UUID hubId, UUID accountId, String message) throws RaltatroErrorTypeException;

    /**
     * Signaling calls carry a sessionId and updateId; responses return the same pair alongside the
     * SDP and public key.
     */
    public abstract STUNSignalingResponse signalingFromInitiator(UUID hubId, UUID accountId, String initiatorPublicKey, String sdp, int sessionId, int updateId) throws RaltatroErrorTypeException;
    public abstract STUNSignalingResponse signalingToInitiator(UUID hubId, UUID accountId, String clientId, UUID userHubId, String initiatorSdp, String hubSdp, int sessionId, int updateId) throws RaltatroErrorTypeException;

    public abstract STUNSignalingResponse pollSignalingResponse(UUID hubId, UUID accountId, int sessionId, int updateId) throws RaltatroErrorTypeException;

    /**
     * Overloads differ by whether the message is addressed by a string message id, optionally with
     * extra data, or by a client UUID.
     */
    public abstract void sendCloudMessage(UUID hubId, UUID accountId, String messageId, String from, String message, String type) throws RaltatroErrorTypeException;
    public abstract void sendCloudMessage(UUID hubId, UUID accountId, String messageId, String from, String message, String type,String extraData) throws RaltatroErrorTypeException;
    public abstract void updateCloudMessageId(UUID hubId, UUID accountId, UUID clientId, String from,Long messageId) throws RaltatroErrorTypeException;
    public abstract void sendCloudMessage(UUID hubId, UUID accountId, UUID clientId, String from, String message, String type) throws RaltatroErrorTypeException;
    public abstract CloudMessageExtraDataResponse requestExtraDataOfCloudMessage(UUID hubId, UUID accountId, String from) throws RaltatroErrorTypeException;

    
    public static class STUNSignalingResponse {
        public final String mSDP;
        public final String mPublicKey;
        public final int mSessionId;
        public final int mUpdateId;
                
        public STUNSignalingResponse (String sdp, String publickey, int sessionId, int updateId) {
            mSDP = sdp;
            mPublicKey = publickey;
            mSessionId = sessionId;
            mUpdateId = updateId;
        }
    }

    public static class RegistrationResponse {

        public final UUID mUUID;
        public final String mName;

        public RegistrationResponse(UUID uuid, String name) {
            mUUID = uuid;
            mName = name;
        }
    }

    public static class ConfigResponse {
        /**
         * Boxed Long, so the version may be null.
         */
        public final Long mSWVersion;
        /**
         * The list is stored as passed, not copied.
         */
        public final List<String> mUrls;
        public final String mUsername;
        public final String mPassword;

        public ConfigResponse(Long swVersionCode, List<String> urls, String username, String password) {
            mSWVersion = swVersionCode;
            mUrls = urls;
            mUsername = username;
            mPassword = password;
        }
    }

    public static class InfoResponse {
        public final Long mSWVersion;

        public InfoResponse(Long swVersionCode) {
            mSWVersion = swVersionCode;
        }
    }
    
    public static class CloudMessageExtraDataResponse {
        public final String mMessage;

        public CloudMessageExtraDataResponse(String message) {
            mMessage = message;
        }
    }    
}
