package com.raltatro.athome.center.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raltatro.athome.center.EntryActivity;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;

import java.util.UUID;

public class NotificationIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationIntentReceiver";

    public static final String EXTRA_HOME_ID = "EXTRA_HOME_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        /* Determine which Home this notification receiver intent is for. If none is found, the intent is ignored */
        final UUID homeId = (UUID) intent.getSerializableExtra(EXTRA_HOME_ID);
        Log.d(TAG, "onReceive " + intent.getAction() + " for Home " + homeId);
        Home home = HomeManager.getInstance().getHome(homeId);
        // The action is compared only after a home is found, and it must be non-null for equals.
        if (home == null) {
            Log.e(TAG, "No Home found for ID " + homeId);
            return;
        }

        /* The dismiss intent was triggered to remove a gateway's notifications */
        if (intent.getAction().equals("com.raltatro.athome.center.notification.NotificationDismiss"))
        {
            // Both actions clear the home's displayed notifications, and only a click also opens
            // the UI.
            home.resetDisplayedNotifications();
        }
        /* The click intent was triggered to remove a gateway's notifications and open the EntryActivity */
        else if (intent.getAction().equals("com.raltatro.athome.center.notification.NotificationClick"))
        {
            home.resetDisplayedNotifications();

            Intent intentToOpenFragments = new Intent(context, EntryActivity.class);
            // Putting the home id in the action makes intents for different homes distinct.
            intentToOpenFragments.setAction(home.getHomeId().toString());
            // NEW_TASK is required when starting an activity from a receiver. CLEAR_TOP with
            // SINGLE_TOP reuses a running EntryActivity.
            intentToOpenFragments.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intentToOpenFragments);
        }
    }
}
