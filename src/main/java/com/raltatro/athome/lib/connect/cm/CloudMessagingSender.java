/*
 * Sends push messages and registration-ID updates to the home server without blocking the caller.
 * Each public entry point wraps its arguments in a Runnable and starts a new Thread for it, so the
 * call returns at once; failures are only logged and never reported back. SendPushUpdateService
 * passes the registration ID and software version to updateCloudMessageId. SendService URL-encodes
 * the message as UTF-8 and sends it, labelled "utf8", with or without a remote type. Both
 * authenticate with a certificate built from the given Pki and the home UUID string.
 */
package com.raltatro.athome.lib.connect.cm;

import android.util.Log;

import com.raltatro.athome.lib.connect.ahs.ServerProtocol;
import com.raltatro.athome.lib.connect.pki.Pki;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class CloudMessagingSender {

    private static final String TAG          = "CloudMessageNotification";

    /**
     * With a remote type, run() uses the sendCloudMessage overload that takes it.
     */
    public static void notify(UUID uuid, UUID homeUUID, Pki pki, String usrUUID, String token, String message, String remoteType){
        Runnable service = new SendService(uuid, homeUUID, pki, usrUUID, token, message, remoteType);
        Thread mythread = new Thread(service);
        mythread.start();

    }

    /**
     * Without a remote type, SendService leaves mRemoteType null and run() uses the shorter
     * sendCloudMessage call.
     */
    public static void notify(UUID uuid, UUID homeUUID, Pki pki, String usrUUID, String token, String message){
        Runnable service = new SendService(uuid, homeUUID, pki, usrUUID, token, message);
        Thread mythread = new Thread(service);
        mythread.start();

    }

    /**
     * Message-only form: the user UUID and the token are sent as null.
     */
    public static void notify(UUID uuid, UUID homeUUID, Pki pki, String message){
        notify(uuid,homeUUID,pki,null,null,message);
    }

    /**
     * Reports this device's registration ID and software version for the home on a fresh thread.
     */
    public static void updateRegistrationId(UUID uuid, UUID homeUUID, Pki pki, String regId, Long SWVersion) {
        Runnable service = new SendPushUpdateService(uuid, homeUUID, pki, regId, SWVersion);
        Thread mythread = new Thread(service);
        mythread.start();
    }

    private static class SendPushUpdateService implements Runnable {

        private final UUID mUUID;
        private final UUID mHomeUUID;
        private final Pki mPki;
        private final String mRegId;
        private final Long mSWVersion;

        public SendPushUpdateService(UUID uuid, UUID homeUUID, Pki pki, String regId, Long SWVersion) {
            super();
            mUUID = uuid;
            mHomeUUID = homeUUID;
            mPki = pki;
            mRegId = regId;
            mSWVersion = SWVersion;
        }
        @Override
        public void run() {
            final ServerProtocol server;
            server = ServerProtocol.create(new ServerProtocol.ServerProtocolAuthCert(mPki, mHomeUUID.toString()));
            try {
                // The same UUID fills both the first and the third argument.
                server.updateCloudMessageId(mUUID, mHomeUUID, mUUID, mRegId, mSWVersion);
            } catch (RaltatroErrorTypeException e) {
                Log.e(TAG, "Update RegId Error", e);
            }
        }
    }

    /**
     * Holds one outgoing message; a null mRemoteType selects the server call without a remote
     * type.
     */
    private static class SendService implements Runnable {

        private final UUID mUUID;
        private final UUID mHomeUUID;
        private final Pki mPki;
        private final String mUsrUUID;
        private final String mMsg;
        private final String mToken;
        private final String mRemoteType;

        public SendService(UUID uuid, UUID homeUUID, Pki pki, String usrUUID, String token, String msg) {
            super();
            mUUID = uuid;
            mHomeUUID = homeUUID;
            mPki = pki;
            mUsrUUID = usrUUID;
            mMsg = msg;
            mToken = token;
            mRemoteType = null;
        }

        public SendService(UUID uuid, UUID homeUUID, Pki pki, String usrUUID, String token, String msg, String remoteType) {
            super();
            mUUID = uuid;
            mHomeUUID = homeUUID;
            mPki = pki;
            mUsrUUID = usrUUID;
            mMsg = msg;
            mToken = token;
            mRemoteType = remoteType;
        }

        @Override
        public void run() {
            final ServerProtocol server;
            server = ServerProtocol.create(new ServerProtocol.ServerProtocolAuthCert(mPki, mHomeUUID.toString()));
            try {
                // URL-encoding turns "Door open" into "Door+open"; the "utf8" label is the value
                // GcmIntentService checks before decoding it again.
                if (mRemoteType == null)
                    server.sendCloudMessage(mUUID, mHomeUUID, mUsrUUID, mToken,"utf8", URLEncoder.encode(mMsg,"UTF-8"));
                else
                    server.sendCloudMessage(mUUID, mHomeUUID, mUsrUUID, mToken,"utf8", URLEncoder.encode(mMsg,"UTF-8"), mRemoteType);

                // Reached only when the send call returns without an exception.
                HAGoogleAnalytics.reportEvent("Notification", "GCM/APN", null);
            } catch (RaltatroErrorTypeException e) {
                Log.e(TAG, "Sending Message Error", e);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Sending Message Error. utf8 encoding failed", e);
            }
        }
    }
}
