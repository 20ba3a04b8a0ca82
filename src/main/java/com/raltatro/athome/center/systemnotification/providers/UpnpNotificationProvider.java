/*
 * Shows a UPnP-problem notification driven by UPnP status fields carried in queries from the home,
 * and lets the user hide it through a shared preference. The query handler sets or clears the
 * issue flag and asks for a refresh. The preference listener refreshes when the hide key changes,
 * and a home state change away from connected clears the flag. getNotification shows the item only
 * when the flag is set and the preference does not hide it.
 */
package com.raltatro.athome.center.systemnotification.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeConnection;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.QueryHandler;
import com.raltatro.athome.center.protocol.QueryRouter;
import com.raltatro.athome.center.systemnotification.ShowUpnpIssueDialog;
import com.raltatro.athome.center.systemnotification.SystemNotificationItemData;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class UpnpNotificationProvider extends SystemNotificationProvider {

    /** notification will be shown when this flag is true */
    private boolean mNotifyUpnpIssue = false;

    /** for test, to pretend there is a UPnP issue */
    private boolean TEST_ERROR = false;

    /** hide the notification if user had check the box */
    private static final String KEY_HIDE_NOTIFICATION = "UpnpNotificationProvider_hide_notification";


    /**
     * Registered with the query router only for the UPNP_STATUS field.
     */
    private final QueryHandler mUpnpStateQueryHandler = new QueryHandler() {
        // unused here, we only register for field UPNP_STATUS
        @Override
        public boolean handleQuery(HomeConnection connection, int connectionId, AppProtocol.PbFileQuery message) {
            // File queries are never handled by this provider.
            return false;
        }

        // used
        @Override
        public boolean handleQuery(HomeConnection connection, int connectionId, AppProtocol.PbQuery message) {
            final boolean handled;
            if (message.hasUpnpStatus()) {
                handled = true;
                final AppProtocol.PbUPnPStatus status = message.getUpnpStatus();
                final AppProtocol.PbUPnPState state = status.getUpnpState();
                // UDP_OPEN and UNKNOWN count as no issue, and every other state raises it. With
                // TEST_ERROR true the flag is forced on whatever the state; with UDP_OPEN and
                // TEST_ERROR false it becomes false.
                if ((state == AppProtocol.PbUPnPState.UDP_OPEN || state == AppProtocol.PbUPnPState.UNKNOWN) && !TEST_ERROR) {
                    mNotifyUpnpIssue = false;
                } else {
                    mNotifyUpnpIssue = true;
                }
                // A refresh is requested on every status message, even if the flag did not change.
                mManager.notifyUpdate();
            } else {
                // Queries without a UPnP status are reported as not handled.
                handled = false;
            }
            return handled;
        }
    };

    /**
     * SharedPreferences keeps only a weak reference to registered listeners, so this field holds
     * the listener to keep it from being garbage-collected.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the hide key matters. getNotification rereads the preference, so toggling it
            // shows or hides the item without touching the flag.
            if(KEY_HIDE_NOTIFICATION.equals(key))
                mManager.notifyUpdate();
        }
    };


    public UpnpNotificationProvider (ManagerInterface manager) {
        super(manager);
        // Needed so onHomeStateEvent receives home state events.
        GlobalEventBus.register(this);

        HomeManager homeSelector = HomeManager.getInstance();
        homeSelector.getQueryRouter().registerForAllWithField(mUpnpStateQueryHandler, QueryRouter.Field.UPNP_STATUS);

        // Uses the same default preferences that the static helpers read and write.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(manager.getAppContext());
        preferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    public static boolean getHideNotificationPreference(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so the notification is shown unless the user opted out.
        return prefs.getBoolean(KEY_HIDE_NOTIFICATION, false);
    }

    public static void setHideNotificationPreference(Context context, boolean hide) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, and a change of this key reaches the listener above, which
        // requests a refresh.
        prefs.edit().putBoolean(KEY_HIDE_NOTIFICATION, hide).commit();
    }

    @Subscribe
    public void onHomeStateEvent(Home.HomeStateEvent event) {
        Log.d(TAG, "onHomeStateEvent "+event.state());
        // Same rule as the firmware provider: only the selected home counts, and any non-connected
        // state clears the flag without a refresh call.
        if(event.getHome() == HomeManager.getInstance().getSelectedHome() && event.state() != Home.ConnectionState.STATE_CONNECTED)
            reset();
    }


    @Override
    public List<SystemNotificationItemData> getNotification(Context context) {
        List<SystemNotificationItemData> notifs = null;

        // Both conditions are needed; an active issue stays hidden while the user preference is
        // set.
        if (mNotifyUpnpIssue && !getHideNotificationPreference(context)) {
            Runnable tapAction = new Runnable() {
                public void run() {
                    GlobalEventBus.post(ShowUpnpIssueDialog.newInstance());
                }
            };

            notifs = new ArrayList<SystemNotificationItemData>();
            notifs.add(new SystemNotificationItemData(R.drawable.router_wireless24dp,
                    context.getResources().getColor(R.color.Orange_400),
                    context.getResources().getString(R.string.upnp_problem_peripheral),
                    context.getString(R.string.upnp_problem_tablet),
                    false, tapAction));
        }
        return notifs;
    }

    @Override
    public void reset() {
        // Only the flag is cleared; a later status message can raise it again.
        mNotifyUpnpIssue = false;
    }

}
