// Stand-in for Google Play services' cloud messaging client (com.google.android.gms.gcm): no
// cloud messaging service is reachable here. register() makes a registration id on this device
// and keeps it; deliver() hands a message to the app the way the service does, as an ordered
// broadcast that the app's own GCM receiver picks up.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /** The action the app's receiver listens to for incoming messages. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** The extra that says which kind of message an intent carries; a message when absent. */
    public static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static final String PREFS = "gcm_standin";
    private static final String KEY_REG_ID = "registration_id";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Returns this device's registration id, made on the first call and kept across restarts.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_REG_ID, null);
            if (id == null) {
                id = "standin-" + UUID.randomUUID();
                prefs.edit().putString(KEY_REG_ID, id).commit();
            }
            return id;
        }
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Delivers a message with the given data to this app, if it holds the registration id the
     * message is addressed to.
     *
     * @return false when the id is not this device's
     */
    public static boolean deliver(Context context, String registrationId, Bundle data) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (registrationId == null || !registrationId.equals(prefs.getString(KEY_REG_ID, null))) {
            return false;
        }
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtras(data);
        context.sendOrderedBroadcast(intent, null);
        return true;
    }
}
