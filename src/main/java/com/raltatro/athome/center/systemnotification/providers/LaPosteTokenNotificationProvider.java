/*
 * Shows a token notification while the last token state received from the home cannot be used.
 * Token messages arrive through HomeMessageHandler, where this provider registers for
 * HOME_MSG_LAPOSTE_TOKEN. Each message sets mNotifyLaPosteToken and asks the manager to refresh.
 * Connection events for the selected home come from the global event bus: any non-connected state
 * clears the flag, and a connect replays the handler's last stored token message. Tapping the item
 * opens the gateway's auth wizard when a local gateway is present, and otherwise shows a toast.
 */
package com.raltatro.athome.center.systemnotification.providers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.HomeMessage;
import com.raltatro.athome.center.protocol.HomeMessageHandler;
import com.raltatro.athome.center.protocol.HomeMessageLaposte;
import com.raltatro.athome.center.systemnotification.SystemNotificationItemData;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.lib.protocol.HomeMessageType;
import com.raltatro.athome.lib.protocol.LaposteTokenState;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class LaPosteTokenNotificationProvider extends SystemNotificationProvider implements HomeMessageHandler.HomeMessageListener {

    private Context mAppContext;
    private boolean mNotifyLaPosteToken = false;
    /**
     * Shared handler instance, used both for registering and for fetching the last token message
     * on connect.
     */
    private HomeMessageHandler mHomeMessageHandler = HomeMessageHandler.getInstance();

    public LaPosteTokenNotificationProvider(
            SystemNotificationProvider.ManagerInterface manager, Context appContext) {
        super(manager);
        mAppContext = appContext;

        mHomeMessageHandler.registerMessageListener(HomeMessageType.HOME_MSG_LAPOSTE_TOKEN, this);

        GlobalEventBus.register(this);
    }

    @Subscribe
    public void onHomeStateEvent(Home.HomeStateEvent event) {
        Log.d("SystemNotificationProvider", "onHomeStateEvent " + event.state());
        // Events for a home that is not the selected one return early.
        if (event.getHome() != HomeManager.getInstance().getSelectedHome()) {
            // handle states for selected home only
            return;
        }
        // reset only clears the flag; no manager refresh is requested here.
        if (event.state() != Home.ConnectionState.STATE_CONNECTED) {
            // we want to reset on disconnect
            reset();
        } else if (event.state() == Home.ConnectionState.STATE_CONNECTED) {
            // get last state immediately on connection
            HomeMessage message = mHomeMessageHandler.getLastLapoteTokenMessage();
            if (message != null) {
                onMsgReceived(message);
            }
        }
    }

    @Override
    public void onMsgReceived(HomeMessage msg) {
        // Messages of any other class are ignored.
        if (msg instanceof HomeMessageLaposte) {
            HomeMessageLaposte laposteMsg = (HomeMessageLaposte) msg;
	        LaposteTokenState laposteTokenState = laposteMsg.getState();
	        Log.d("SystemNotificationProvider", "LaposteTokenState = "+laposteTokenState);
            // A state whose canBeUsed returns false sets the flag to true; the manager is
            // refreshed for every such message, even when the flag keeps its value.
            boolean notify = !laposteTokenState.canBeUsed();
            mNotifyLaPosteToken = notify;
            mManager.notifyUpdate();
        }
	}

    @Override
    public List<SystemNotificationItemData> getNotification(final Context context) {
        List<SystemNotificationItemData> result = null;
        if (mNotifyLaPosteToken) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    // open user auth wizard
                    if (HomeManager.hasLocalGateway(mAppContext)) {
                        Intent intent = new Intent();
                        // Starts an activity in the gateway package by explicit class name;
                        // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not
                        // an Activity.
                        intent.setClassName("com.raltatro.athome.gateway", "com.raltatro.athome.gateway.ui.LaPosteAuthWizardActivity");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mAppContext.startActivity(intent);
                    } else {
                        // the auth wizard can only be opened with a local gateway
                        UIUtils.showOnlyAvailableOnGatewayToast(mAppContext);
                    }
                }
            };
            result = new ArrayList<>();
            result.add(new SystemNotificationItemData(R.drawable.ic_system_notification_token,
                    context.getResources().getColor(R.color.orange),
                    context.getResources().getString(R.string.notification_laposte_token_title),
                    context.getString(R.string.notification_laposte_token_text),
                    true, action));
        }
        // Null when there is no token issue, otherwise a one-item list.
        return result;
    }

    /**
     * Called from onHomeStateEvent on any non-connected state; clears the flag only.
     */
    @Override
    public void reset() {
        mNotifyLaPosteToken = false;
    }
}
