/*
 * Implements each server call by encoding its arguments into a JSONObject, POSTing it with
 * getReply to a path named after the call, and reading fields from the JSON reply. getReply opens
 * the connection through the overridable createConnection, adds a JSON content type, an optional
 * auth header from the inherited mProtocolAuth, a byte-exact Content-Length and timeouts, then
 * writes the body and hands off to receiveResponse. Non-2xx statuses become
 * RaltatroErrorTypeException through exceptionFromStatus, and transport failures are mapped to
 * ErrorType values by exception class. Registration also creates a key pair and a PEM CSR, and
 * stores the certificate the server returns together with that key pair through Pki.
 */
package com.raltatro.athome.lib.connect.ahs;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.raltatro.athome.lib.connect.RaltatroProgrammingException;
import com.raltatro.athome.lib.connect.pki.Pki;
import com.raltatro.athome.lib.connect.pki.PkiUtils;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.raltatro.athome.lib.utils.IOUtils;
import com.raltatro.athome.lib.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.openssl.PEMReader;
import org.spongycastle.openssl.PEMWriter;
import org.spongycastle.util.io.pem.PemObject;

public class ServerProtocolHTTP extends ServerProtocol {
    private static final String TAG = "ServerProtocolHTTP";

    /******************************* CONSTANTS PART **************************/
    protected static final String REGISTER = "register";
    protected static final String PAIRING_REQUEST = "pairing_request";
    private static final String PUSH_NOTIFICATION = "push_notification";
    private static final String PUSH_EXTRA_DATA_REQUEST = "push_extra_data";
    private static final String PUSH_UPDATE = "push_update";
    private static final String STUN_SIGNALING_FROM_INITIATOR = "from_initiator";
    private static final String STUN_SIGNALING_TO_INITIATOR = "to_initiator";
    private static final String POLL_SIGNALING_RESPONSE = "signaling_response";
    private static final String INFO_REQUEST = "info";
    private static final String CONFIG_REQUEST = "config";
    private static final String ECHO_REQUEST = "echo";


    /**
     * LinkedHashMap keeps insertion order, so these headers are added to every request in the
     * order they are put here.
     */
    private static final Map<String, String> STATIC_HEADER = new LinkedHashMap<String,String>();
    static {
        STATIC_HEADER.put("Content-Type", "application/json; charset=utf-8");
    }

    /**
     * Milliseconds, used separately as both the connect timeout and the read timeout, so a request
     * can wait up to 65 seconds in each phase.
     */
    private static final int SOCKET_TIMEOUT = 65000;
    /**
     * Returned by getContentBytes when the connection has no stream to read; it has no elements,
     * so one shared instance serves every caller.
     */
    private static final byte[] EMPTY_CONTENT = new byte[0] ;
    /******************************* CONSTANTS PART ENDS **************************/

    public ServerProtocolHTTP(ServerProtocolAuth protocolAuth, final int port) {
        super(protocolAuth, port);
    }

    @Override
    public com.raltatro.athome.lib.connect.ahs.ServerProtocol.RegistrationResponse register(UUID gatewayUUID, UUID homeUUID, String gatewayType, String gatewayName,
                                                                                          String regId, String token, String password,
                                                                                          PublicKey publicKey, Long swVersion, Context context) throws RaltatroErrorTypeException {
        // Only uuid, type, name and context are checked; homeUUID, regId, token, password,
        // publicKey and swVersion may be null and are then left out of the request or passed on as
        // null.
        Log.d(TAG, "register: Generating new certificate");
        RaltatroProgrammingException.assertNotNull(gatewayUUID, "uuid");
        RaltatroProgrammingException.assertNotEmpty(gatewayType, "type");
        RaltatroProgrammingException.assertNotEmpty(gatewayName, "name");
        RaltatroProgrammingException.assertNotNull(context, "context");

        String publicKeyString = null;
        if (publicKey != null) {
            // The optional public key travels as PEM text in the JSON body.
            publicKeyString = pemObjectToString(publicKey);
        }

        // A fresh key pair is made on every call; only the CSR built from it is sent, and the
        // private key stays local until it is saved with the certificate.
        KeyPair keyPair = PkiUtils.createKeyPair();
        String csr = createCsr(gatewayUUID, keyPair);
        JSONObject request = jsonEncodeRegistrationRequest(gatewayUUID, homeUUID, gatewayType, gatewayName, regId, token, publicKeyString, csr, swVersion);
        JSONObject response = getReply(REGISTER, request);

        // uuid and home_uuid must both be present and parse as UUIDs, or a
        // SERVER_CONNECTION_BAD_DATA error ends the call before anything is saved.
        UUID gatewayUuid = uuidFromString(getRequiredJSONParam(response, "uuid"));
        UUID resultHomeUUID = uuidFromString(getRequiredJSONParam(response, "home_uuid"));
        String certString = getRequiredJSONParam(response, "cert");
        // A missing home name falls back to "New Home" instead of failing the registration.
        String homeName = response.optString("name", "New Home");
        Log.i(TAG, "uuid: " + gatewayUuid + " home uuid: " + resultHomeUUID + ", home name: " + homeName);

        // The reply's cert must hold a PEM certificate; a PEM object of any other type fails this
        // cast.
        X509Certificate cert = (X509Certificate)pemObjectFromString(certString);
        // The store is keyed by the gatewayUUID argument, not by the uuid read from the reply,
        // which is only logged.
        Pki pki = new Pki(context, gatewayUUID, null, password);
        // Saves the certificate together with the key pair generated above, so the two are kept as
        // a matching pair.
        pki.saveCert(cert, keyPair);
        Log.i(TAG, "return server response");
        return new RegistrationResponse(resultHomeUUID, homeName);
    }

    /**
     * Converts a key, certificate or PemObject to PEM text; a write failure on the in-memory
     * writer is treated as a programming error, not a server error.
     */
    private static String pemObjectToString(Object object) throws RaltatroProgrammingException {
        RaltatroProgrammingException.assertNotNull(object, "PEM object");
        Writer writer = new StringWriter();
        PEMWriter pemWriter = new PEMWriter(writer);
        try {
            pemWriter.writeObject(object);
            // Closing flushes the buffered PEM text into the StringWriter, so it must happen
            // before toString; the silent closes in finally cover the failure path.
            pemWriter.close();
            return writer.toString();
        } catch (IOException e) {
            throw new RaltatroProgrammingException("PEMWriter failed to convert: " + object, e);
        } finally {
            IOUtils.closeSilently(pemWriter);
            IOUtils.closeSilently(writer);
        }
    }

    /**
     * The input comes from the server, so a parse failure is reported as
     * SERVER_CONNECTION_BAD_DATA.
     */
    private static Object pemObjectFromString(String string) throws RaltatroErrorTypeException {
        PEMReader pemReader = new PEMReader(new StringReader(string));
        try {
            return pemReader.readObject();
        } catch (IOException e) {
            throw new RaltatroErrorTypeException(ErrorType.SERVER_CONNECTION_BAD_DATA, e);
        } finally {
            IOUtils.closeSilently(pemReader);
        }
    }

    /**
     * Wraps the encoded CSR bytes from PkiUtils in a "CERTIFICATE REQUEST" PEM block so it can
     * travel as a JSON string.
     */
    private static String createCsr(UUID gatewayUUID, KeyPair keyPair) throws RaltatroProgrammingException {
        byte[] csr = PkiUtils.createEncodedClientCsr(keyPair, gatewayUUID);
        PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr);
        return pemObjectToString(pemObject);
    }

    /**
     * UUIDs are stored as objects and written out in their string form when getReply serializes
     * the request.
     */
    private static JSONObject jsonEncodeRegistrationRequest(UUID uuid, UUID homeUUID,
                                                            String type, String name, String reg_id,
                                                            String token, String public_key, String csr, Long swVersion)
            throws RaltatroProgrammingException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uuid", uuid);
            // putOpt skips a null value, so home_uuid is simply absent when the gateway has no
            // home yet.
            jsonParam.putOpt("home_uuid", homeUUID); // home UUID could be empty
            jsonParam.put("name", name);
            jsonParam.put("type", type);
            // putIfNotEmpty leaves a key out for both null and "", so the server never receives
            // empty token, regid or public_key values.
            putIfNotEmpty(jsonParam, "token", token);
            putIfNotEmpty(jsonParam, "regid", reg_id);
            putIfNotEmpty(jsonParam, "public_key", public_key);
            jsonParam.put("csr", csr);
            if (swVersion != null) {
                jsonParam.put("sw_version", swVersion);
            }
            return jsonParam;
        } catch (JSONException e) {
            throw new RaltatroProgrammingException("JSON conversion failed", e);
        }
    }

    /**
     * password and validity_period are sent only as a pair; with no password the validity value is
     * dropped, whatever it is.
     */
    private static JSONObject jsonEncodePairingRequest(UUID uuid, UUID homeUUID,
                                                       String token, String password, long validityPeriodInMin)
            throws RaltatroProgrammingException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uuid", uuid);
            jsonParam.put("home_uuid", homeUUID);
            jsonParam.put("token", token);
            if (password != null) {
                jsonParam.put("password", password);
                jsonParam.put("validity_period", validityPeriodInMin);
            }
            return jsonParam;
        } catch (JSONException e) {
            throw new RaltatroProgrammingException("JSON conversion failed", e);
        }
    }

    @Override
    public String pairingRequest(UUID gatewayUUID, UUID homeUUID, String token) throws RaltatroErrorTypeException {
        // Passes a null password, so the 0 validity period never reaches the request body.
        return pairingRequest(gatewayUUID, homeUUID, token, null, 0L);
    }

    @Override
    public String pairingRequest(UUID gatewayUUID, UUID homeUUID, String token, String password, long validityPeriodInMin) throws RaltatroErrorTypeException {
        JSONObject request = jsonEncodePairingRequest(gatewayUUID, homeUUID, token, password, validityPeriodInMin);
        JSONObject response = getReply(PAIRING_REQUEST, request);
        // uuid must be present for the call to succeed, but only the token is returned.
        String uuid = getRequiredJSONParam(response, "uuid");
        String pairingToken = getRequiredJSONParam(response, "token");
        Log.i(TAG, "uuid: " + uuid + ", token received");
        return pairingToken;
    }

    /**
     * receiver and badge_count are added only when remote_id is non-null; with org.json, put with
     * a null value removes the key, so a null badge_count, enc or type is simply absent.
     */
    private static JSONObject jsonEncodeCloudMessage(UUID gatewayUUID, UUID homeUUID, String remote_id, String badge_count, String enc, String type, String destination_name)
            throws RaltatroProgrammingException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uuid", gatewayUUID);
            jsonParam.put("home_uuid", homeUUID);
            jsonParam.put("receiver_type", destination_name);
            if (remote_id != null) {
                jsonParam.put("receiver", remote_id);
                jsonParam.put("badge_count", badge_count);
            }

            jsonParam.put("enc", enc);
            jsonParam.put("message", type);
            return jsonParam;
        } catch (JSONException e) {
            throw new RaltatroProgrammingException("JSON conversion failed", e);
        }
    }
    private static JSONObject jsonEncodeCloudMessage(UUID gatewayUUID, UUID homeUUID, String remote_id, String badge_count, String enc, String type)
            throws RaltatroProgrammingException {
        // Defaults the receiver type to "remote" for callers that do not name one.
        return jsonEncodeCloudMessage(gatewayUUID, homeUUID, remote_id, badge_count, enc, type, "remote");

    }

    private static JSONObject jsonEncodeCloudMessageRequestExtraData(UUID gatewayUUID, UUID homeUUID, String message_id)
            throws RaltatroProgrammingException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uuid", gatewayUUID);
            jsonParam.put("home_uuid", homeUUID);
            // The message id is sent under the key "token".
            jsonParam.put("token", message_id);
            return jsonParam;
        } catch (JSONException e) {
            throw new RaltatroProgrammingException("JSON conversion failed", e);
        }
    }

    @Override
    public void sendCloudMessage(UUID gatewayUUID, UUID homeUUID, UUID remote_id, String badge_count, String enc,
                                 String type) throws RaltatroErrorTypeException {
        // remote_id is dereferenced here, so this overload needs a non-null remote UUID and throws
        // NullPointerException otherwise.
        JSONObject request = jsonEncodeCloudMessage(gatewayUUID, homeUUID, remote_id.toString(), badge_count, enc, type);
        // The reply body is ignored, but getReply still throws on transport failure, a non-2xx
        // status or a body that is not a JSON object.
        getReply(PUSH_NOTIFICATION, request);
    }

    @Override
    public void sendCloudMessage(UUID gatewayUUID, UUID homeUUID, String remote_id, String badge_count, String enc,
                                 String type) throws RaltatroErrorTypeException {
        JSONObject request = jsonEncodeCloudMessage(gatewayUUID, homeUUID, remote_id, badge_count, enc, type);
        getReply(PUSH_NOTIFICATION, request);
    }

    @Override
    public void sendCloudMessage(UUID gatewayUUID, UUID homeUUID, String remote_id, String badge_count, String enc,
                                 String type, String remoteType) throws RaltatroErrorTypeException {
        JSONObject request = jsonEncodeCloudMessage(gatewayUUID, homeUUID, remote_id, badge_count, enc, type, remoteType);
        getReply(PUSH_NOTIFICATION, request);
    }

    @Override
    public CloudMessageExtraDataResponse requestExtraDataOfCloudMessage(UUID gatewayUUID, UUID homeUUID, String message_id)
            throws RaltatroErrorTypeException {
        JSONObject request = jsonEncodeCloudMessageRequestExtraData(gatewayUUID, homeUUID, message_id);
        JSONObject response = getReply(PUSH_EXTRA_DATA_REQUEST, request);
        // A reply without a message entry fails as SERVER_CONNECTION_BAD_DATA.
        String message = getRequiredJSONParam(response, "message");
        return new CloudMessageExtraDataResponse(message);
    }

    private static JSONObject jsonEncodePollSignallingResponseRequest(UUID gatewayUUID, UUID homeUUID, int sessionId, int updateId)
            throws RaltatroProgrammingException {
        try {
            JSONObject jsonParam = new JSONObject();
            // The session id travels under the key "seq".
            jsonParam.put("seq", sessionId);
            jsonParam.put("update_id", updateId);
            jsonParam.put("uuid", gatewayUUID);
            jsonParam.put("home_uuid", homeUUID);
            return jsonParam;
        } catch (JSONException e) {
            throw new RaltatroProgrammingException("JSON conversion failed", e);
        }
    }

    @Override
    public STUNSignalingResponse pollSignalingResponse(UUID gatewayUUID, UUID homeUUID, int sessionId, int updateId) throws RaltatroErrorTypeException{
        JSONObject request = jsonEncodePollSignallingResponseRequest(gatewayUUID, homeUUID, sessionId, updateId);
        JSONObject response = getReply(POLL_SIGNALING_RESPONSE, request);
        // sdp and public_key may be absent and then stay null; missing seq or update_id read as 0.
        String publicKey = response.optString("public_key", null);
        String sdpValue = response.optString("sdp", null);
        Long sessionIdLong = response.optLong("seq", 0);
        Long updateIdLong = response.optLong("update_id", 0);
        // optLong never yields null, so the null checks always take intValue, which keeps only the
        // low 32 bits: a seq of 4294967297 becomes 1. Unlike sdpRequest, an empty sdp is passed on
        // as is.
        return new STUNSignalingResponse(sdpValue, publicKey, sessionIdLong != null?sessionIdLong.intValue():0, updateIdLong != null?updateIdLong.intValue():0);

    }

    private static JSONObject jsonEncodeMessageId(UUID gatewayUUID, UUID homeUUID,  UUID remote_id, String message_id, Long swVersion)
            throws RaltatroProgrammingException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uuid", gatewayUUID);
            jsonParam.put("home_uuid", homeUUID);
            // The device and device type are always sent as "gateway"; remote_uuid is added only
            // when given.
            jsonParam.put("device", "gateway");
            jsonParam.put("device_type", "gateway");
            if (remote_id != null) {
                jsonParam.put("remote_uuid", remote_id);
            }
            // The cloud message id is sent under the key "reg_id".
            jsonParam.put("reg_id", message_id);
            if (swVersion != null) {
                jsonParam.put("sw_version", swVersion);
            }
            return jsonParam;
        } catch (JSONException e) {
            throw new RaltatroProgrammingException("JSON conversion failed", e);
        }
    }

    @Override
    public void updateCloudMessageId(UUID gatewayUUID, UUID homeUUID, UUID remote_id, String messageId, Long swVersion)
            throws RaltatroErrorTypeException {
        JSONObject request = jsonEncodeMessageId(gatewayUUID, homeUUID, remote_id, messageId, swVersion);
        getReply(PUSH_UPDATE, request);
    }

    /**
     * pushType receives the caller's destination type. The int values are boxed, so seq and
     * update_id are always present, while null UUIDs, ids or push type are omitted.
     */
    private static JSONObject jsonEncodeSDP(UUID gatewayUUID, UUID homeUUID, UUID remote_id,
                                            String pushType, String message_id, String sdp, int sessionId, int updateId)
            throws RaltatroProgrammingException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uuid", gatewayUUID);
            jsonParam.putOpt("home_uuid", homeUUID);
            jsonParam.putOpt("remote_uuid", remote_id);
            jsonParam.putOpt("reg_id", message_id);
            jsonParam.putOpt("push_type", pushType);
            jsonParam.put("sdp", sdp);
            jsonParam.putOpt("seq", sessionId);
            jsonParam.putOpt("update_id", updateId);
            return jsonParam;
        } catch (JSONException e) {
            throw new RaltatroProgrammingException("JSON conversion failed", e);
        }
    }


    @Override
    public STUNSignalingResponse signalingFromInitiator(UUID gatewayUUID, UUID homeUUID, String sdp, String messageId,
                                                        int sessionId, int updateId) throws RaltatroErrorTypeException {
        // The initiator path sends no remote UUID and always uses "android" as the push type.
        return sdpRequest(STUN_SIGNALING_FROM_INITIATOR, gatewayUUID, homeUUID, sdp, null, "android", messageId, sessionId,
                updateId);
    }

    @Override
    public STUNSignalingResponse signalingToInitiator(UUID gatewayUUID, UUID homeUUID, String sdp,
                                                      UUID remote_id, String messageId, String destinationType, int sessionId,
                                                      int updateId) throws RaltatroErrorTypeException {
        // assertNotNull returns its argument, so a null remote_id is rejected before any request
        // is built.
        return sdpRequest(STUN_SIGNALING_TO_INITIATOR, gatewayUUID, homeUUID, sdp, RaltatroProgrammingException.assertNotNull(remote_id, "remote_id"), destinationType,
                messageId, sessionId, updateId);
    }

    @Override
    public void echo(UUID gatewayUUID, UUID homeUUID, String destinationType) throws RaltatroErrorTypeException {
        JSONObject request = jsonEncodeEcho(gatewayUUID, homeUUID, destinationType);
        getReply(ECHO_REQUEST, request);
    }

    @Override
    public InfoResponse info(UUID gatewayUUID, UUID homeUUID, UUID remoteUUID) throws RaltatroErrorTypeException {
        JSONObject request = jsonEncodeInfo(gatewayUUID, homeUUID, remoteUUID);
        JSONObject response = getReply(INFO_REQUEST, request);
        // A reply without sw_version reports 0.
        Long swVersion = response.optLong("sw_version", 0);
        return new InfoResponse(swVersion);
    }

    @Override
    public ConfigResponse config(UUID gatewayUUID, UUID homeUUID, UUID remoteUUID) throws RaltatroErrorTypeException {
        // config reuses the info request body, so the two calls differ only in path and in how the
        // reply is read.
        JSONObject request = jsonEncodeInfo(gatewayUUID, homeUUID, remoteUUID);
        JSONObject response = getReply(CONFIG_REQUEST, request);
        Long swVersion = response.optLong("sw_version", 0);
        JSONArray urlArray = response.optJSONArray("urls");
        // Stays null when the reply has no urls array, so callers can tell "no list" apart from an
        // empty list.
        ArrayList<String> urisList = null;
        if(urlArray != null) {
            urisList = new ArrayList<String>();
            try {
                for(int i = 0; i < urlArray.length(); i++) {
                    urisList.add(urlArray.getString(i));
                }
            } catch (JSONException e) {
                // If reading an entry throws, the trace is printed and the list keeps the entries
                // read so far.
                e.printStackTrace();
            }
        }
        String userName = response.optString("username", null);
        String passsword = response.optString("password", null);
        return new ConfigResponse(swVersion, urisList, userName, passsword);
    }

    /**
     * Shared by both signaling directions; requestType picks the path and the rest of the body
     * comes from jsonEncodeSDP.
     */
    private STUNSignalingResponse sdpRequest(String requestType, UUID gatewayUUID, UUID homeUUID, String sdp,
                                             UUID remote_id, String destinationType, String messageId, int sessionId, int updateId)
            throws RaltatroErrorTypeException {
        JSONObject request = jsonEncodeSDP(gatewayUUID, homeUUID, remote_id, destinationType, messageId, sdp, sessionId, updateId);
        JSONObject response = getReply(requestType, request);
        String publicKey = response.optString("public_key", null);
        String sdpValue = response.optString("sdp", null);
        Long sessionIdLong = response.optLong("seq", 0);
        Long updateIdLong = response.optLong("update_id", 0);
        STUNSignalingResponse stunSignalingResponse = null;
        // A missing or empty sdp is normalised to null in the result, so callers need only a null
        // check.
        if (sdpValue != null && !sdpValue.isEmpty()) {
            // updateId 0 marks the first SDP exchange of a session, so a non-empty answer to it is
            // logged as the start of STUN.
            if (updateId == 0) {
                Log.e(TAG, "-- Initial SDP exchange done. Start STUN. :-) ------------------------------------------------------------------------------------------");
            }
            stunSignalingResponse = new STUNSignalingResponse(sdpValue, publicKey, sessionIdLong != null?sessionIdLong.intValue():0, updateIdLong != null?updateIdLong.intValue():0);
        } else {
            stunSignalingResponse = new STUNSignalingResponse(null, publicKey, sessionIdLong != null?sessionIdLong.intValue():0, updateIdLong != null?updateIdLong.intValue():0);
        }
        return stunSignalingResponse;
    }

    private static JSONObject jsonEncodeEcho(UUID gatewayUUID, UUID homeUUID, String type)
            throws RaltatroProgrammingException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uuid", gatewayUUID);
            jsonParam.put("home_uuid", homeUUID);
            jsonParam.put("type", type);
            return jsonParam;
        } catch (JSONException e) {
            throw new RaltatroProgrammingException("JSON conversion failed", e);
        }
    }

    private static JSONObject jsonEncodeInfo(UUID gatewayUUID, UUID homeUUID, UUID remoteUUID)
            throws RaltatroProgrammingException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uuid", gatewayUUID);
            jsonParam.put("home_uuid", homeUUID);
            // The remote UUID argument is sent under the key gateway_uuid.
            jsonParam.put("gateway_uuid", remoteUUID);
            return jsonParam;
        } catch (JSONException e) {
            throw new RaltatroProgrammingException("JSON conversion failed", e);
        }
    }

    protected HttpURLConnection createConnection(String request) throws RaltatroProgrammingException, IOException {
        final String urlStr = "http://home-cloud.example:" + mPort + "/" + request;
        URL url = urlFromString(urlStr);
        // openConnection does not contact the server; the actual connect happens in getReply.
        return (HttpURLConnection)url.openConnection();
    }

    public JSONObject getReply(String request, JSONObject jsonObject)
            throws RaltatroErrorTypeException {
        Log.d(TAG, "request to /" + request);
        HttpURLConnection connection = null;
        final JSONObject jsonReply;
        try {
            connection = createConnection(request);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The body is encoded as UTF-8 to match the charset declared in the static
            // Content-Type header.
            final String requestString = jsonObject.toString();
            byte[] requestData = StringUtils.toUTF8Bytes(requestString);
            for (Map.Entry<String, String> entry : STATIC_HEADER.entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());

            }

            // The auth header is added only when a value exists, so unauthenticated calls such as
            // registration can go through the same path.
            if (mProtocolAuth.getPropertyValue() != null) {
                connection.addRequestProperty(mProtocolAuth.getPropertyKey(), mProtocolAuth.getPropertyValue());
            }
            // The length counts bytes, not characters: a body holding "é" adds 2 to the count.
            connection.addRequestProperty("Content-Length", Integer.toString(requestData.length));
            connection.setConnectTimeout(SOCKET_TIMEOUT);
            connection.setReadTimeout(SOCKET_TIMEOUT);
            // All request properties and the method must be set before connect, since
            // HttpURLConnection rejects such changes once connected.
            connection.setRequestMethod("POST");
            connection.connect();

            // The body has to be written before the response code or reply body is read.
            send(connection.getOutputStream(), requestData);
            jsonReply = receiveResponse(connection);
            Log.d(TAG, "response from /" + request);
        } catch (ProtocolException e) {
            throw new RaltatroProgrammingException("HTTP Client does not support POST", e);
        } catch (ConnectException e) {
            throw new RaltatroErrorTypeException(ErrorType.SERVER_CONNECTION_UNREACHABLE, e);
        } catch (SSLHandshakeException e) {
            throw new RaltatroErrorTypeException(ErrorType.SERVER_CONNECTION_SSL, e);
        } catch (SocketTimeoutException e) {
            throw new RaltatroErrorTypeException(ErrorType.SERVER_CONNECTION_TIMEOUT, e);
        } catch (IOException e) {
            throw new RaltatroErrorTypeException(ErrorType.SERVER_CONNECTION_ERROR, e);
        } finally {
            // Runs on success and on every failure, so the connection is always released;
            // jsonReply is assigned on the only path that reaches the return.
            IOUtils.closeSilently(connection);
        }
        return jsonReply;
    }

    private static JSONObject jsonFromString(String string) throws RaltatroErrorTypeException {
        try {
            // A reply body that is not a single JSON object, including an empty one, becomes
            // SERVER_CONNECTION_BAD_DATA.
            return new JSONObject(string);
        } catch (JSONException e) {
            throw new RaltatroErrorTypeException(ErrorType.SERVER_CONNECTION_BAD_DATA, e);
        }
    }

    protected static URL urlFromString(String urlStr) throws RaltatroProgrammingException {
        try {
            return new URL(urlStr);
        } catch (MalformedURLException e) {
            // URLs are built internally, so a malformed one is a programming error rather than a
            // server error.
            throw new RaltatroProgrammingException("Invalid URL: " + urlStr, e);
        }
    }

    private static void send(OutputStream out, byte[] data) throws IOException {
        try {
            out.write(data);
            // Closing the stream completes the request body; the finally block also closes it when
            // the write throws.
            out.close();
        } finally {
            IOUtils.closeSilently(out);
        }
    }

    /**
     * Reading the input stream of a response with an error status throws IOException, so the error
     * stream is used instead; exceptionFromStatus relies on this to read error bodies.
     */
    private static byte[] getContentBytes(HttpURLConnection connection) throws IOException {
        InputStream is;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            is = connection.getErrorStream();
        }
        return is == null ? EMPTY_CONTENT : IOUtils.streamToBytes(is);
    }

    private static String getCharset(HttpURLConnection connection) {
        String contentType = connection.getContentType();
        if (contentType != null) {
            // Example: "application/json; charset=ISO-8859-1" splits into the media type and "
            // charset=ISO-8859-1", which after trim and split yields "ISO-8859-1". The key match
            // is exact and case-sensitive.
            String[] fields = contentType.split(";");
            // The first field is the media type itself
            for (int i = 1; i < fields.length; i++) {
                String[] kv = fields[i].trim().split("=");
                if (kv.length == 2 && kv[0].equals("charset")) {
                    return kv[1];
                }
            }
        }
        // Default charset when the content type names none
        return "UTF-8";
    }

    private JSONObject receiveResponse(HttpURLConnection connection) throws IOException,
            RaltatroErrorTypeException {

        // HttpURLConnection returns -1 when the reply is not valid HTTP, which is reported as a
        // generic connection error.
        int status = connection.getResponseCode();
        if (status == -1) {
            throw new RaltatroErrorTypeException(ErrorType.SERVER_CONNECTION_ERROR);
        }
        String statusMessage = connection.getResponseMessage();
        Log.i(TAG, "Status: " + status + " msg:" + statusMessage + " on port " + mPort);

        // Any status outside 200 to 299, including redirects left unfollowed, is turned into an
        // error before the body is read.
        if (status < 200 || status >= 300) {
            throw exceptionFromStatus(status, statusMessage, connection);
        }

        final byte[] contentBytes = getContentBytes(connection);
        final String charSet = getCharset(connection);
        // A charset name the platform does not support throws UnsupportedEncodingException, an
        // IOException that getReply reports as SERVER_CONNECTION_ERROR.
        final String contentReceived = new String(contentBytes, charSet);

        return jsonFromString(contentReceived);
    }

    /**
     * Returns instead of throwing so the caller controls the throw. The HTTP status sets the
     * default error; a JSON error body with an integer responseCode replaces it with the mapping
     * from fromServerResponseCode.
     */
    private static RaltatroErrorTypeException exceptionFromStatus(int status, String statusMessage,
                                                                HttpURLConnection connection) {
        ErrorType error = ErrorType.fromHttpStatus(status);
        try {
            byte[] contentBytes = getContentBytes(connection);
            // An empty error body keeps the status-based error and skips parsing.
            if (contentBytes.length == 0) {
                return new RaltatroErrorTypeException(statusMessage, error);
            }
            String charSet = getCharset(connection);
            String contentReceived = new String(contentBytes, charSet);
            Log.e(TAG, "Server Error response: " + contentReceived);
            JSONObject jsonReply = jsonFromString(contentReceived);
            int serverResponseCode = jsonReply.getInt("responseCode");
            return new RaltatroErrorTypeException(statusMessage,
                    ErrorType.fromServerResponseCode(serverResponseCode));
        } catch (IOException e) {
            Log.e(TAG, "Failed to get JSON error because " + e);
        } catch (RaltatroErrorTypeException e) {
            Log.e(TAG, "Failed to get JSON error because " + e);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to get JSON error because " + e);
        }
        return new RaltatroErrorTypeException(statusMessage, error);
    }

    private static void putIfNotEmpty(JSONObject jsonParam, String key, String value)
            throws RaltatroProgrammingException {
        // TextUtils.isEmpty is true for both null and "", so either leaves the object unchanged.
        if (!TextUtils.isEmpty(value)) {
            try {
                jsonParam.putOpt(key, value);
            } catch (JSONException e) {
                throw new RaltatroProgrammingException("JSON putOpt failed", e);
            }
        }
    }

    private static String getRequiredJSONParam(JSONObject jsonObject, String key)
            throws RaltatroErrorTypeException {

        // A missing key yields null and fails below; a present non-string value comes back in its
        // string form.
        String str = jsonObject.optString(key, null);
        if (str == null) {
            throw new RaltatroErrorTypeException("Missing JSON entry: " + key,
                    ErrorType.SERVER_CONNECTION_BAD_DATA);
        }
        return str;
    }

    private static UUID uuidFromString(String str) throws RaltatroErrorTypeException {
        try {
            return UUID.fromString(str);
        } catch (NullPointerException e) {
            throw new RaltatroErrorTypeException("no UUID received",
                    ErrorType.SERVER_CONNECTION_BAD_DATA);
        } catch (IllegalArgumentException e) {
            throw new RaltatroErrorTypeException("invalid UUID received: " + str,
                    ErrorType.SERVER_CONNECTION_BAD_DATA);
        }
    }

}
