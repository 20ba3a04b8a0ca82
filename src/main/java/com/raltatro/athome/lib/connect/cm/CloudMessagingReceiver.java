/*
 * Obtains a GCM registration ID, retrying until it succeeds, and passes incoming GCM messages to
 * registered listeners. The constructor reuses a stored ID only if it is still valid and Play
 * Services are present. Otherwise it watches connectivity and, while online, retries every two
 * seconds; a flag lets only one registration task run at a time. Success stores the ID, stops
 * retrying and notifies the static registration listeners. Pushes go from GcmBroadcastReceiver to
 * GcmIntentService under a wake lock and then to the static notification listeners, and
 * requestLongMessage delivers server-fetched text the same way.
 */
package com.raltatro.athome.lib.connect.cm;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.raltatro.athome.lib.connect.ahs.ServerProtocol;
import com.raltatro.athome.lib.connect.pki.Pki;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.utils.ConnectivityUtils;
import com.raltatro.athome.lib.utils.RepeatingUiThreadTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for all cloud message receiving.
 *
 * This will obtain the GCM registration id. If successful it will immediately notify the
 * {@link com.raltatro.athome.lib.connect.cm.CloudMessagingRegistrationListener}s.
 * The handling of incoming messages is done by our own internal BroadcastReceiver and IntentService.
 *
 * THINGS TO NOTICE WHEN TESTING:
 * - This needs a current Google Play Services implementation. See {@link com.google.android.gms.gcm.GoogleCloudMessaging}.
 */
public abstract class CloudMessagingReceiver {

    /**
     * The GCM sender ID used to register at Google Cloud Messaging.
     */
    private final static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String TAG = "CloudMessagingReceiver";
    private final static String TAG_REGID = TAG + "-RegID";

    /**
     * Static, so a listener registered before any receiver is built still hears about the ID.
     * setDoneWithRegId may notify during the constructor, so listeners added after construction
     * miss that call and must use getRegId instead.
     */
    private final static ArrayList<CloudMessagingRegistrationListener> mRegistrationListeners;
    static {
        mRegistrationListeners = new ArrayList<CloudMessagingRegistrationListener>();
    }

    /**
     * Used for the Play Services checks and the GCM instance, and passed on to every registration
     * listener.
     */
    protected final Context mAppContext;

    /**
     * The single shared instance from GcmRegistrationId.get; its update persists a new ID together
     * with the current app version and apk time, so a later start can reuse it.
     */
    private final GcmRegistrationId mRegId;
    /**
     * Registered only while no ID is known. On connect it starts the retry timer and tries at
     * once; on disconnect it stops the timer so no ticks fire offline. mRetryRepeat is declared
     * below but is read only when a callback fires, after all field initializers have run.
     */
    private final ConnectivityUtils.ConnectivityReceiver mConnectivityReceiver =
            ConnectivityUtils.createReceiver(new ConnectivityUtils.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(boolean connected) {
            Log.d(TAG_REGID, "ConnectivityReceiver connected:" + connected);
            if (connected) {
                mRetryRepeat.start(); // Retry every 2 seconds while we have no regID
                // Try immediately rather than waiting for the first timer tick.
                maybeUpdateRegId();
            } else {
                mRetryRepeat.stop();
            }
        }
    });

    /**
     * Each tick calls maybeUpdateRegId, which does nothing once mDone is set; setDoneWithRegId
     * also stops this timer.
     */
    private final RepeatingUiThreadTask mRetryRepeat =
            new RepeatingUiThreadTask(2000, RepeatingUiThreadTask.TickAfterStart.DELAYED) {
        @Override
        public void onTick() {
            Log.d(TAG_REGID, "Retry tick");
            maybeUpdateRegId();
        }
    };

    /**
     * Set once by setDoneWithRegId and never cleared, so after success no further registration is
     * attempted.
     */
    private boolean mDone;
    /**
     * True from the start of registerInBackground until its onPostExecute, so ticks and
     * connectivity events that overlap a running attempt do not start a second gcm.register.
     */
    private boolean mRegistrationRunning;

    public CloudMessagingReceiver(Context appContext) {
        mAppContext = appContext;
        mRegId = GcmRegistrationId.get(appContext);

        // Both conditions are needed: isValid is true only when the stored ID's app version and
        // apk time match the current ones, and Play Services must be usable now. If either fails,
        // the ID is fetched again.
        if (mRegId.isValid() && hasPlayServices(mAppContext)) {
            setDoneWithRegId(mRegId.getRegIdString());
        } else {
            // Registered even when offline, so the first connection triggers an attempt.
            mConnectivityReceiver.register(appContext);
            // Already online: start the timer and the first attempt now instead of waiting for a
            // change event.
            if (ConnectivityUtils.isConnected(appContext)) {
                mRetryRepeat.start();
                maybeUpdateRegId();
            }
        }
    }

    /**
     * Shared entry point for the constructor, the connectivity callback and every tick; it skips
     * the attempt after success or when Play Services are unavailable.
     */
    private void maybeUpdateRegId() {
        if (!mDone && hasPlayServices(mAppContext)) {
            registerInBackground();
        }
    }

    private void registerInBackground() {
        if (mRegistrationRunning) {
            return; // Only one running registration
        }
        Log.d(TAG_REGID, "registerInBackground - starting.");
        mRegistrationRunning = true;
        final GoogleCloudMessaging gcm;
        gcm = GoogleCloudMessaging.getInstance(mAppContext);

        // THREAD_POOL_EXECUTOR keeps the blocking register call from queueing behind other
        // AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // An empty string marks failure; an IOException also yields "", so onPostExecute
                // stores nothing and a later tick tries again.
                String regId = "";
                try {
                    regId = gcm.register(SENDER_ID);
                } catch (IOException ex) {
                    Log.d(TAG_REGID, "registerInBackground - failed", ex);
                    regId = "";
                }
                return regId;
            }
            @Override
            protected void onPostExecute(String regId) {
                // Only a non-empty ID is stored and announced; on failure the state is unchanged
                // apart from the running flag below.
                if (!regId.isEmpty()) {
                    Log.d(TAG_REGID, "registerInBackground - success");
                    mRegId.update(regId);
                    setDoneWithRegId(regId);
                }
                // Cleared on both outcomes so a failed attempt does not block later ticks.
                mRegistrationRunning = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The order matters: mark done first so pending ticks become no-ops, then stop the timer and
     * the connectivity receiver, and only then call the listeners.
     */
    private void setDoneWithRegId(String regid) {
        Log.d(TAG_REGID, "Done! regID=" + regid);
        mDone = true;
        mRetryRepeat.stop();
        mConnectivityReceiver.unregister();
        // Only listeners present at this moment are called; nothing is replayed to listeners added
        // later.
        for (CloudMessagingRegistrationListener listener : mRegistrationListeners) {
            listener.onGCMRegistered(mAppContext, regid);
        }
    }

    /* Receiver stuff */

    /**
     * {@link IntentService} which is responsible for receiving GCM messages.
     */
    public static class GcmIntentService extends IntentService {

        /**
         * IntentService handles each intent in turn on its own worker thread, so onHandleIntent
         * may block.
         */
        public GcmIntentService() {
            super("GcmIntentService");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onHandleIntent(Intent intent) {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            // Empty extras skip all handling and go straight to releasing the wake lock at the
            // end.
            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                /*
                 * Filter messages based on message type; unrecognized message types are ignored.
                 */
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    Log.e(TAG, "Send error: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    Log.i(TAG, "Deleted messages on server: " + extras.toString());
                    // If it's a regular GCM message, do some work.
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    try {
                        // A missing "home" extra makes UUID.fromString throw NullPointerException
                        // and a malformed one IllegalArgumentException; both are caught below and
                        // drop the whole push. A bad percent escape in the message also throws
                        // IllegalArgumentException from URLDecoder.decode and ends in the same
                        // catch.
                        UUID homeUUID = UUID.fromString(extras.getString("home"));

                        String token = extras.getString("token");

                        String enc = extras.getString("enc");
                        String message;
                        // Decoding happens only when "enc" is absent or "utf8"; for example
                        // "Door%20open" or "Door+open" becomes "Door open". Any other enc value
                        // passes the text through unchanged.
                        if (extras.getString("message") != null && (enc == null || enc.equals("utf8"))) {
                            message = URLDecoder.decode(extras.getString("message"), "UTF-8");
                        } else {
                            // assume raw
                            message = extras.getString("message");
                        }

                        // One push can trigger both callbacks on each listener. A JSONException
                        // skips only the message callback; the token callback is still delivered.
                        final ArrayList<CloudMessagingNotificationListener> listeners;
                        // Copy the list under its lock, so listeners can register or unregister
                        // from inside a callback without changing the list being iterated, and no
                        // callback runs while the lock is held.
                        synchronized (mListeners) {
                            listeners = new ArrayList<CloudMessagingNotificationListener>(mListeners);
                        }
                        for (CloudMessagingNotificationListener listener : listeners) {
                            if (token != null) {
                                // The two-argument callback receives the token as its second
                                // argument.
                                listener.onNotificationReceived(homeUUID,token);
                            }
                            if (message != null) {
                                try {
                                    // The message must be a JSON object with "type" and "message"
                                    // keys; for example {"type":"alarm","message":"Door open"}
                                    // calls back with ("alarm", "Door open"). It is parsed again
                                    // for each listener, and a missing key throws JSONException
                                    // and skips only this callback.
                                    JSONObject jObj = new JSONObject(message);
                                    String _type = jObj.getString("type");
                                    String _msg = jObj.getString("message");
                                    listener.onNotificationReceived(homeUUID,_type,_msg);
                                } catch (JSONException e) {
                                    Log.i(TAG, "No json encapsulated data. Message not delivered");
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Does not support UTF8 decoding", e);
                    } catch (NullPointerException e) {
                        // in case of no home string
                        Log.e(TAG, "No home uuid", e);
                    } catch (IllegalArgumentException e) {
                        // in case of not valid home uuid
                        Log.e(TAG, "No valid home uuid", e);
                    }
                }
            }
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }


    }

    /**
     * {@link WakefulBroadcastReceiver} which is responsible for receiving GCM messages.
     */
    public static class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
        /**
         * Points the incoming intent at GcmIntentService and starts it while holding a wake lock,
         * which the service releases when it is done. RESULT_OK reports the broadcast as handled.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Explicitly specify that GcmIntentService will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        }
    }

    /**
     * Shared by all receivers and the intent service; register, unregister and the service's copy
     * step synchronize on this list object.
     */
    private static final ArrayList<CloudMessagingNotificationListener> mListeners;
    static {
        mListeners = new ArrayList<CloudMessagingNotificationListener>();
    }

    /**
     * Fetches the extra data of a message from the server on a pool thread. Then, on the UI
     * thread, it URL-decodes the text, reads "type" and "message" from the JSON and gives them to
     * each notification listener. The call returns at once, and failures are only logged.
     */
    public static void requestLongMessage(UUID uuid, UUID homeUUID, Pki pki, String token) {
        // fire a new background Asynctask
        final class LongMessageRequest {
            final UUID mUUID;
            final UUID mHomeUUID;
            final Pki mPki;
            final String mToken;

            LongMessageRequest(UUID uuid, UUID homeUUID, Pki pki, String token) {
                mUUID = uuid;
                mHomeUUID = homeUUID;
                mPki = pki;
                mToken = token;
            }
        }

        LongMessageRequest myTaskParams = new LongMessageRequest(uuid, homeUUID, pki, token);

        AsyncTask<LongMessageRequest, Void, LongMessageResponse> requestMessageTask =
                new AsyncTask<LongMessageRequest, Void, LongMessageResponse>() {
                        @Override
                        protected LongMessageResponse doInBackground(final LongMessageRequest... params) {
                            LongMessageRequest request = params[0];

                            LongMessageResponse longMessageResponse;
                            final ServerProtocol server;
                            // Authenticates with a certificate built from the given Pki and the
                            // home UUID string.
                            server = ServerProtocol.create(new ServerProtocol.ServerProtocolAuthCert(request.mPki, request.mHomeUUID.toString()));
                            try {
                                ServerProtocol.CloudMessageExtraDataResponse msgResponse = server.requestExtraDataOfCloudMessage(request.mUUID, request.mHomeUUID, request.mToken);
                                longMessageResponse = new LongMessageResponse(request.mUUID, request.mHomeUUID, msgResponse.mMessage);
                            } catch (RaltatroErrorTypeException e) {
                                Log.e(TAG,"requesting long message failed",e);
                                // A server error yields null, which onPostExecute logs as no data
                                // available and does not deliver.
                                longMessageResponse = null;
                            }
                            return longMessageResponse;
                        }

                        @Override
                        protected void onPostExecute(final LongMessageResponse msgResponse) {
                            if (msgResponse == null) {
                                // no error;
                                Log.i(TAG,"No cloud message extra data available");
                            } else {
                                Log.i(TAG,"message: " + msgResponse.mMessage);
                                try {
                                    String msg = msgResponse.mMessage;
                                    // Unlike the push path, this text is always URL-decoded,
                                    // whatever its encoding label.
                                    String decoded = URLDecoder.decode(msg, "UTF-8");
                                    JSONObject jObj = new JSONObject(decoded);
                                    String _type = jObj.getString("type");
                                    String _msg = jObj.getString("message");
                                    for (CloudMessagingNotificationListener listener: mListeners) {
                                        listener.onNotificationReceived(msgResponse.mHomeUUID,_type,_msg);
                                    }
                                } catch (JSONException e) {
                                    // A parse failure is printed and nothing reaches the
                                    // listeners.
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                };
        requestMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myTaskParams);
    }

    /**
     * Adds a listener once; a listener already in the list, compared by equals, is ignored.
     */
    public static void registerRegistrationListener(CloudMessagingRegistrationListener listener) {
        if (!mRegistrationListeners.contains(listener)) {
            mRegistrationListeners.add(listener);
        }
    }

    public static void unregisterRegistrationListener(CloudMessagingRegistrationListener listener) {
        if (mRegistrationListeners.contains(listener)) {
            mRegistrationListeners.remove(listener);
        }
    }

    /**
     * Same duplicate rule as for registration listeners, but under the lock the intent service
     * also uses.
     */
    public static void registerListener(CloudMessagingNotificationListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public static void unregisterListener(CloudMessagingNotificationListener listener) {
        synchronized (mListeners) {
            if (mListeners.contains(listener)) {
                mListeners.remove(listener);
            }
        }
    }

    /* Check stuff */

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     *
     * @return true if the device has a working GMS Implementation
     */
    public static boolean checkPlayServices(final Activity context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean ok;
        if (resultCode != ConnectionResult.SUCCESS) {
            // For a recoverable error, show the Play Services dialog and finish the activity when
            // it is dismissed; otherwise finish at once. Either way the method returns false right
            // away, without waiting for the user.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, context, PLAY_SERVICES_RESOLUTION_REQUEST);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        context.finish();
                    }
                });
                dialog.show();
            } else {
                context.finish();
            }
            ok = false;
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * Same availability test without any UI, for a non-Activity context; it gates each
     * registration attempt.
     */
    private static boolean hasPlayServices(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Request code given to getErrorDialog for the resolution activity it may start.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Reads the shared GcmRegistrationId; the result is "" unless its state is OK, for example
     * after an app update before registration succeeds again.
     */
    public static String getRegId(Context appContext) {
        return GcmRegistrationId.get(appContext).getRegIdString();
    }
}
