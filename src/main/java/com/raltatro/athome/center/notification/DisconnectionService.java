package com.raltatro.athome.center.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.raltatro.athome.center.protocol.HomeManager;

/**
 * Started by the "disconnect" button of the connection notification (see
 * ConnectionNotificationService): disconnects the selected home, then stops.
 */
public class DisconnectionService extends Service {
    private final static String TAG = "DisconnectionService";

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Same as the disconnect button of the connection screen. The notification goes away
        // through the home state event that follows.
        HomeManager.getInstance().deselectHome();
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
