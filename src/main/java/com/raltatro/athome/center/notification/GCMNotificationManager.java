/*
 * Cloud-messaging receiver whose own logic is one helper that posts an auto-cancelling status-bar
 * notification. The notification uses the app name as its title and the given message as its text,
 * and tapping it opens MainActivity.
 */
package com.raltatro.athome.center.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.lib.connect.cm.CloudMessagingReceiver;

/**
 * Receives cloud messages.
 */
@SuppressWarnings("unused")
public class GCMNotificationManager extends CloudMessagingReceiver {
    private static final String TAG = "GCMNotificationManager";

    public GCMNotificationManager(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * Create a status bar notification that will open Center UI when clicked.
     */
    private static void generateNotification(Context ctx, String message) {
        int icon = R.drawable.ic_launcher_status_temperature;

        NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String title = ctx.getString(R.string.app_name);
        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP removes activities above an existing MainActivity and
        // hands the intent to that instance instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(icon)
                .setLargeIcon(null)
                .setContentIntent(intent)
                .setAutoCancel(true);
        // With the fixed id 0, each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, builder.build());
    }
}
