/*
 * Shows a tablet firmware-update notification once the home reports an update ready to apply, and
 * drops it when the selected home leaves the connected state. It listens for firmware-update
 * messages through the message handler and for home state changes through the event bus. A boolean
 * flag carries the state: onMsgReceived sets it, reset clears it, and getNotification reads it.
 */
package com.raltatro.athome.center.systemnotification.providers;

import android.content.Context;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.HomeMessage;
import com.raltatro.athome.center.protocol.HomeMessageFwUpdate;
import com.raltatro.athome.center.protocol.HomeMessageHandler;
import com.raltatro.athome.center.systemnotification.SystemNotificationItemData;
import com.raltatro.athome.center.systemnotification.TabletFirmwareUpdateDialog;
import com.raltatro.athome.lib.protocol.HomeMessageType;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TabletFirmwareUpdateNotificationProvider extends SystemNotificationProvider implements HomeMessageHandler.HomeMessageListener {
    /**
     * The flag is set only by the APPLY display state; no other message state clears it, only
     * reset does.
     */
    private boolean mNotifyTabletFw = false;
    private HomeMessageHandler mHomeMessageHandler;

    public TabletFirmwareUpdateNotificationProvider(ManagerInterface manager) {
        super(manager);
        mHomeMessageHandler = HomeMessageHandler.getInstance();
        // Only messages of the HOME_MSG_FW_UPDATE type reach onMsgReceived.
        mHomeMessageHandler.registerMessageListener(HomeMessageType.HOME_MSG_FW_UPDATE, this);
        GlobalEventBus.register(this);
    }

    @Subscribe
    public void onHomeStateEvent(Home.HomeStateEvent event) {
        Log.d(TAG, "onHomeStateEvent "+event.state());
        // Events are matched by reference to the selected home, so other homes are ignored. Any
        // state other than connected clears the flag. reset itself does not call notifyUpdate, so
        // the change shows on the manager's next query.
        if(event.getHome() == HomeManager.getInstance().getSelectedHome() && event.state() != Home.ConnectionState.STATE_CONNECTED)
            reset();
    }
    
    @Override
    public void onMsgReceived(HomeMessage message) {
        // The instanceof check skips any other message type that may be delivered.
        if (message instanceof HomeMessageFwUpdate) {
            HomeMessageFwUpdate fwupdateMsg = (HomeMessageFwUpdate) message;
            HomeMessageFwUpdate.HomeFwUpdateDisplay state = fwupdateMsg.getDisplayState();
            switch(state) {
            case HOME_FW_UPDATE_DISPLAY_APPLY :
                Log.d(TAG, "HOME_FW_UPDATE_DISPLAY_APPLY");
                // The refresh is requested on every APPLY message, even when the flag was already
                // true.
                mNotifyTabletFw = true;
                mManager.notifyUpdate();
                break;
            // Other display states are only logged and leave the flag as it was.
            default :
                Log.d(TAG, state.toString());
                break;
            }
        }
    }

    @Override
    public List<SystemNotificationItemData> getNotification(Context context) {
        List<SystemNotificationItemData> notifs = null;
        if (mNotifyTabletFw) {
            Runnable tapAction = new Runnable() {
                public void run() {
                    // Each tap posts a fresh dialog instance on the event bus.
                    GlobalEventBus.post(TabletFirmwareUpdateDialog.newInstance());
                }
            };

            notifs = new ArrayList<SystemNotificationItemData>();
            notifs.add(new SystemNotificationItemData(R.drawable.ic_update_white_24dp,
                    context.getResources().getColor(R.color.Cyan_400),
                    context.getResources().getString(R.string.upgrading_title),
                    context.getString(R.string.tablet_upgrading),
                    false, tapAction));
        }
        return notifs;
    }

    @Override
    public void reset() {
        mNotifyTabletFw = false;
    }
}
