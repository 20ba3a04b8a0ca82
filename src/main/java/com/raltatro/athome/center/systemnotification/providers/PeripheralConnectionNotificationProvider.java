/*
 * Raises one connection-problem notification for BLE peripherals whose reconnection alert is set.
 * The base class registers this provider as the update listener of each BLE peripheral, and each
 * update adds or removes that peripheral's entry in the shared uid-keyed map. The manager is asked
 * to refresh only when the map actually changed. getNotification turns the whole map into a single
 * item that names the peripheral when there is one and gives a count when there are several.
 * Tapping it posts a details request listing every flagged peripheral.
 */
package com.raltatro.athome.center.systemnotification.providers;

import android.content.Context;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.event.PeripheralDetailsRequest;
import com.raltatro.athome.center.model.IFwUpdateFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.systemnotification.SystemNotificationItemData;

import java.util.ArrayList;
import java.util.List;

public class PeripheralConnectionNotificationProvider extends PeripheralSystemNotificationProvider {

    public PeripheralConnectionNotificationProvider(ManagerInterface manager) {
        super(manager);
    }

    @Override
    protected boolean mustBeTracked(IPeripheral peripheral) {
        // Only BLE peripherals get registered, so no other peripheral can ever appear in this
        // notification.
        return peripheral.getConnectivity() == IPeripheral.Connectivity.BLE;
    }

    @Override
    protected void forceCheckFirstUpdate(IPeripheral p) {
        // This replaces the base default, which would run onPeripheralUpdate at once. No alert
        // check happens here, so a peripheral already in alert is only picked up on its next
        // update callback. getFeature may return null, and the null check covers peripherals
        // without the firmware-update feature.
        IFwUpdateFeature fwUpdateFeature = (IFwUpdateFeature) p.getFeature(FeatureType.FWUPDATE);
        if (fwUpdateFeature != null)
            fwUpdateFeature.requestUpdateInfo();
    }

    @Override
    public void onPeripheralUpdate(IPeripheral p) {
        boolean update = false;
        // ALERT RECONNECTION
        boolean connectionAlert = false;
        // A peripheral that does not report the alert counts as not in alert, so its entry is
        // removed below.
        if (p.hasAlertReconnection()) {
            connectionAlert = p.getAlertReconnection();
        }
        if(DBG) Log.d(TAG, "mPeripheralConnectionListener onPeripheralUpdate " + p.getName() + " " + connectionAlert);

        if (connectionAlert) {
            // The map is keyed by uid, which gives at most one entry per peripheral; a repeated
            // alert changes nothing and triggers no refresh.
            if (!mPeripheralNotifications.containsKey(p.getUid())) {
                if(DBG) Log.d(TAG, " adding PeripheralConnectionNotification for " + p.getName());
                mPeripheralNotifications.put(p.getUid(), new PeripheralNotification(p));
                update = true;
            }
        } else {
            // remove returns null when there was no entry, so repeated "no alert" updates do not
            // trigger a refresh.
            PeripheralNotification removed = mPeripheralNotifications.remove(p.getUid());
            if (removed != null) {
                if(DBG) Log.d(TAG, " removed PeripheralConnectionNotification for " + p.getName());
                update = true;
            }
        }

        if (update) {
            mManager.notifyUpdate();
        }
    }

    @Override
    public List<SystemNotificationItemData> getNotification(Context context) {


        // Stays null, not an empty list, when nothing is flagged, as the base contract requires.
        List<SystemNotificationItemData> notifs = null;

        int count = mPeripheralNotifications.size();
        if (count >= 1) {
            String msg;
            if (count == 1) {
                // With exactly one entry, the first value of the map is the only one.
                IPeripheral p = mPeripheralNotifications.values().iterator().next().mPeripheral;
                msg = context.getString(R.string.conn_problem_single_peripheral, "\"" + p.getName() + "\"");
            } else {
                // Several peripherals are summarised by their number only; with 3 flagged, 3 is
                // passed as the format argument.
                msg = context.getString(R.string.conn_problem_s_peripherals, count);
            }

            Runnable tapAction = new Runnable() {
                public void run() {
                    // The map is read when the user taps, not when the item is built, so the list
                    // reflects the entries present at tap time.
                    List<IPeripheral> peripheralList = PeripheralNotification.getPeripherals(mPeripheralNotifications.values());
                    GlobalEventBus.post(new PeripheralDetailsRequest(peripheralList));
                }
            };

            notifs = new ArrayList<SystemNotificationItemData>();
            notifs.add(new SystemNotificationItemData(R.drawable.ic_warning_white_24dp,
                    context.getResources().getColor(R.color.Orange_400),
                    context.getResources().getString(R.string.conn_problem_peripheral),
                    msg, true, tapAction));
        }
        return notifs;
    }

}
