/*
 * Raises one high-temperature notification for peripherals that have a switch feature. The base
 * class registers this provider with each such peripheral. Its default first check calls
 * onPeripheralUpdate immediately, so a switch that is already hot is flagged as soon as it is
 * registered. Each update adds or removes the peripheral's uid entry according to the switch's
 * temperature alert state, and the manager is refreshed only on a change. getNotification names
 * the single hot switch, or lists all names when there are several.
 */
package com.raltatro.athome.center.systemnotification.providers;

import android.content.Context;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.event.PeripheralDetailsRequest;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.ISwitchFeature;
import com.raltatro.athome.center.systemnotification.SystemNotificationItemData;

import java.util.ArrayList;
import java.util.List;

/**
 * switch temperature
 */
public class SwitchTemperatureNotificationProvider extends PeripheralSystemNotificationProvider {

    public SwitchTemperatureNotificationProvider(ManagerInterface manager) {
        super(manager);
    }

    @Override
    protected boolean mustBeTracked(IPeripheral peripheral) {
        return peripheral.hasFeature(FeatureType.SWITCH);
    }


    @Override
    public void onPeripheralUpdate(IPeripheral p) {
        boolean update = false;
        // SWITCH HIGH TEMP ALERT
        ISwitchFeature sf = (ISwitchFeature) p.getFeature(FeatureType.SWITCH);
        // Precondition: this is only called for peripherals that passed mustBeTracked, so the
        // switch feature is expected to be present; sf is used without a null check.
        ISwitchFeature.SwitchTempAlertState tempAlert = sf.getTempAlert();

        // Logs the alert state only when DBG is set.
        if(DBG) Log.d(TAG, "mSwitchListener onPeripheralUpdate " + p.getName() + " " + tempAlert);

        // switch is hot: add the notification, otherwise remove it
        if (tempAlert == ISwitchFeature.SwitchTempAlertState.SWITCH_TEMP_HIGH || tempAlert == ISwitchFeature.SwitchTempAlertState.SWITCH_TEMP_EMERGENCY) {
            // only add if not already in the map
            if (!mPeripheralNotifications.containsKey(p.getUid())) {
                if(DBG) Log.d(TAG, "  adding SwitchTemperatureNotification for " + p.getName());
                // Only HIGH and EMERGENCY add an entry, and an existing entry is left untouched so
                // the map holds one entry per uid.
                mPeripheralNotifications.put(p.getUid(), new PeripheralNotification(p));
                update = true;
            }
        } else {
            // Any other state, including a null one, falls here and clears the entry; remove
            // returns null when nothing was stored, so no refresh happens then.
            PeripheralNotification n = mPeripheralNotifications.remove(p.getUid());
            if (n != null) {
                if(DBG) Log.d(TAG, " removed SwitchTemperatureNotification for " + p.getName());
                update = true;
            }
        }

        // The manager is notified only when the map changed, which avoids redundant redraws on
        // frequent switch updates.
        if (update) {
            mManager.notifyUpdate();
        }
    }

    @Override
    public List<SystemNotificationItemData> getNotification(Context context) {
        List<SystemNotificationItemData> notifs = null;

        // The notification is built from the map size at call time.
        int count = mPeripheralNotifications.size();
        if (count >= 1) {
            String msg;
            if (count == 1) {
                IPeripheral p = mPeripheralNotifications.values().iterator().next().mPeripheral;
                msg = context.getString(R.string.temp_problem_single_peripheral, "\"" + p.getName() + "\"");
            } else {
                // Unlike the connection provider, several switches are listed by name; "Kitchen"
                // and "Hall" give the quoted names joined by ", " as the format argument.
                String concatenatedNames = PeripheralNotification.concatNamesWithSeparator(mPeripheralNotifications.values());
                msg = context.getString(R.string.temp_problem_s_peripherals, concatenatedNames);
            }

            Runnable tapAction = new Runnable() {
                public void run() {
                    // The map is read again when the user taps, so the list reflects the switches
                    // flagged at tap time.
                    List<IPeripheral> peripheralList = PeripheralNotification.getPeripherals(mPeripheralNotifications.values());
                    GlobalEventBus.post(new PeripheralDetailsRequest(peripheralList));
                }
            };

            notifs = new ArrayList<SystemNotificationItemData>();
            notifs.add(new SystemNotificationItemData(R.drawable.thermometer_lines,
                    context.getResources().getColor(R.color.Orange_400),
                    context.getResources().getString(R.string.temp_problem_peripheral),
                    msg, true, tapAction));
        }
        // Null when no switch is hot.
        return notifs;
    }

}
