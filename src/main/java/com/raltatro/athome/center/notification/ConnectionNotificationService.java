/*
 * Android service that keeps an ongoing "connected" notification for a home, running in the
 * foreground while that home is connected. On start, it shows the notification if the selected
 * home is already connected, then subscribes to the global event bus. Home state events then
 * change mConnectedHome and show or remove the notification. Destruction removes the notification
 * and unsubscribes. mConnectedHome is the state shared by start-up, event handling and the
 * notification text, which shows that home's name.
 */
package com.raltatro.athome.center.notification;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raltatro.athome.center.EntryActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.google.common.eventbus.Subscribe;

/**
 * Handles the notification in the notification bar:
 * - listens to home connection events
 * - displays/removes a "persistent" foreground notification while a home is connected
 */
public class ConnectionNotificationService extends Service {
    private final static boolean DBG = true;
    private final static String TAG = "ConnectionNotificationService";
    // Simple but must be unique
    private final static int mStateNotificationId = 1;
    // The connected Home
    private Home mConnectedHome = null;

    @Override
    public IBinder onBind(final Intent intent) {
        // Returns null, so clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (DBG) Log.d(TAG, "onStartCommand");

        // Show the notification if the selected home is already connected
        if (HomeManager.getInstance().getSelectedHome() != null &&
                HomeManager.getInstance().getSelectedHome().state() == Home.ConnectionState.STATE_CONNECTED) {
            // Must be set before displayNotification, because the notification text reads this
            // home's name.
            mConnectedHome = HomeManager.getInstance().getSelectedHome();
            displayNotification(true);
        }
        // Listen for events
        GlobalEventBus.register(this);
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private void displayNotification(final boolean isConnected) {
        if (DBG) Log.d(TAG, "displayNotification " + isConnected);
        /* With a local gateway no notification is shown */
        if (HomeManager.hasLocalGateway(this) == false) {
            if (!isConnected) {
                cancelNotification();
            } else {
                // Build the notification
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_archoscloud_title)
                                .setContentTitle(getString(R.string.title_connected))
                                .setContentText(mConnectedHome.getHomeName())
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, EntryActivity.class), 0))
                                .setOngoing(isConnected); // persistent notification

                // Add the disconnection button
                Intent buttonIntent = new Intent(this, DisconnectionService.class);
                // Tapping the action starts DisconnectionService. FLAG_UPDATE_CURRENT refreshes an
                // existing matching pending intent instead of creating another.
                PendingIntent btPendingIntent = PendingIntent.getService(this, 0,
                        buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.ic_power, getString(R.string.disconnect), btPendingIntent);

                // Finally build it
                startForeground(mStateNotificationId, mBuilder.build());
            }
        }
    }

    @Subscribe
    public void onHomeStateEvent(Home.HomeStateEvent event) {
        if (DBG) Log.d(TAG, "onHomeStateEvent " + event);
        if (event.state() == Home.ConnectionState.STATE_CONNECTED) {
            // Only a change of connected home rebuilds the notification; repeated CONNECTED events
            // for the same home are ignored.
            if (mConnectedHome != event.getHome()) {
                // TODO: do it only if notif not already displayed?
                if (DBG) Log.d(TAG, "onHomeStateEvent connected");
                mConnectedHome = event.getHome();
                displayNotification(true);
            }
        } else if (event.getHome() == mConnectedHome) {
            // Any non-connected state of the tracked home clears it and removes the notification.
            mConnectedHome = null;
            if (DBG) Log.d(TAG, "onHomeStateEvent " + event.state());
            displayNotification(false);
        } else {
            // Other home, of no interest
            if (DBG) Log.d(TAG, "onHomeStateEvent unimportant home: " + event.toString());
        }
    }

    public void cancelNotification() {
        Log.d(TAG, "cancelNotification");
        // Passing true leaves the foreground state and also removes the notification posted by
        // startForeground.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        cancelNotification();
        // Pairs with the registration in onStartCommand, so a destroyed service receives no
        // further events.
        GlobalEventBus.unregister(this);
    }
}
