/*
 * Shows one notification while the gateway reports a cloud registration state other than
 * REGISTERED, unless the user has chosen to hide it. The state arrives two ways: the query handler
 * picks up routed queries for the GW_CLOUD_REGISTRATION_STATUS field, and a get query is sent
 * whenever the selected home connects. Both paths end in notifyIssue, which stores the flag and
 * asks the manager to refresh only when it changes. A preference listener also triggers a refresh
 * when the hide flag is written, so getNotification is re-run against the new preference.
 */
package com.raltatro.athome.center.systemnotification.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeConnection;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.protocol.QueryHandler;
import com.raltatro.athome.center.protocol.QueryRouter;
import com.raltatro.athome.center.systemnotification.ShowCloudRegistrationIssueDialog;
import com.raltatro.athome.center.systemnotification.SystemNotificationItemData;
import com.raltatro.athome.lib.error.ErrorType;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;
import java.util.List;

public class CloudRegistrationNotificationProvider extends SystemNotificationProvider {

    /**
     * Key in the default shared preferences, read by getNotification and watched by
     * mPreferenceChangeListener.
     */
    private static final String KEY_HIDE_NOTIFICATION = "CloudRegistrationNotificationProvider_hide_notification";

    private boolean mNotifyIssue;

    private static final boolean TEST_ERROR = false;

    public CloudRegistrationNotificationProvider(SystemNotificationProvider.ManagerInterface manager) {
        super(manager);

        GlobalEventBus.register(this);

        // The query handler and preference listener are field initializers, which run before this
        // constructor body, so both are already set when registered here.
        HomeManager.getInstance().getQueryRouter().registerForAllWithField(
                mQueryHandler, QueryRouter.Field.GW_CLOUD_REGISTRATION_STATUS);

        PreferenceManager.getDefaultSharedPreferences(manager.getAppContext()).
                registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    /**
     * Held in a field because SharedPreferences keeps change listeners only by weak reference; an
     * anonymous listener passed in directly could be collected.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Changes to any other key in the shared file are ignored.
            if (KEY_HIDE_NOTIFICATION.equals(key)) {
                mManager.notifyUpdate();
            }
        }
    };

    public static boolean getHideNotificationPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_HIDE_NOTIFICATION, false);
    }

    public static void setHideNotificationPreference(Context context, boolean hidden) {
        // commit writes synchronously; when the value changes, mPreferenceChangeListener sees the
        // key and refreshes the notification list.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_HIDE_NOTIFICATION, hidden).commit();
    }

    private final QueryHandler mQueryHandler = new QueryHandler() {

        @Override
        public boolean handleQuery(HomeConnection connection, int packetNumber,
                AppProtocol.PbFileQuery msg) {
            // File queries are never consumed by this handler.
            return false;
        }

        @Override
        public boolean handleQuery(HomeConnection connection, int packetNumber, AppProtocol.PbQuery request) {
            boolean handled = false;

            // handle a notification that the state is changing
            if (request.hasCloudRegistration()) {
                AppProtocol.PbCloudRegistration cloudRegistration = request.getCloudRegistration();
                if (cloudRegistration.hasState()) {
                    AppProtocol.PbCloudRegistration.PbCloudRegistrationState state = cloudRegistration.getState();
                    ErrorType error = ErrorType.OK;
                    // Without a last error number the error stays OK.
                    if (cloudRegistration.hasLastErrorNumber()) {
                        error = ErrorType.fromCode(cloudRegistration.getLastErrorNumber());
                    }
                    // Any state other than REGISTERED counts as an issue; the query is reported
                    // handled only when a state was present.
                    notifyIssue(state != AppProtocol.PbCloudRegistration.PbCloudRegistrationState.REGISTERED, error);
                    handled = true;
                }
            }
            return handled;
        }
    };

    private static void queryStateOnConnect(Home home) {
        // query the state on connection
        AppProtocol.PbCloudRegistration request = AppProtocol.PbCloudRegistration.getDefaultInstance();
        // Asks for the current registration state, using an empty PbCloudRegistration as the get
        // template.
        home.sendTrackedQuery(Queries.newGetQuery(request), new QueryCallback() {
            @Override
            public boolean onQueryResult(AppProtocol.PbQuery request, AppProtocol.PbQuery reply,
                    AppProtocol.PbMessage message) {
                return false;
            }
        });
    }

    private void notifyIssue(boolean notifyIssue, ErrorType error) {
        // Equal values return early, so repeated reports of the same state cause no refresh.
        if (mNotifyIssue != notifyIssue) {
            // FIXME: handle error from server
            mNotifyIssue = notifyIssue;
            mManager.notifyUpdate();
        }
    }

    @Subscribe
    public void onHomeStateEvent(Home.HomeStateEvent event) {
        Log.d("SystemNotificationProvider", "onHomeStateEvent " + event.state());
        Home home = event.getHome();
        // Events from homes other than the selected one are ignored.
        if (home == HomeManager.getInstance().getSelectedHome()) {
            if (event.state() == Home.ConnectionState.STATE_CONNECTED) {
                queryStateOnConnect(home);
            } else {
                // Every state other than connected clears the flag and tells the manager if it
                // changed.
                notifyIssue(false, ErrorType.OK);
            }
        }
    }

    @Override
    public List<SystemNotificationItemData> getNotification(Context ctx) {
        SystemNotificationItemData item = null;
        // Both conditions are checked on every call, so toggling the preference hides or restores
        // the item without touching mNotifyIssue.
        if (mNotifyIssue && !getHideNotificationPreference(ctx)) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    GlobalEventBus.post(ShowCloudRegistrationIssueDialog.newInstance());
                }
            };
            item = new SystemNotificationItemData(R.drawable.ic_system_notification_cloud_registration, ctx.getResources().getColor(R.color.orange),
                    ctx.getResources().getString(R.string.notification_cloud_register_issue_title), ctx.getString(R.string.notification_cloud_register_issue), false, action);
        }
        // Returns null when there is nothing to show, otherwise a one-item list.
        return item == null ? null : Collections.singletonList(item);
    }

    /**
     * Clears the flag without requesting a manager refresh.
     */
    @Override
    public void reset() {
        mNotifyIssue = false;
    }
}
