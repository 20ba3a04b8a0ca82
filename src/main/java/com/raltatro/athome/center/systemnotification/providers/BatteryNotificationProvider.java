/*
 * Keeps a low-battery system notification for peripherals whose BATTERYV2 level is critical. Each
 * reported update either adds the peripheral to mPeripheralNotifications, keyed by its uid, or
 * removes it. The manager is asked to refresh only when that map actually changes. getNotification
 * then folds the whole map into one orange item, and tapping it requests details for every listed
 * peripheral.
 */
package com.raltatro.athome.center.systemnotification.providers;

import android.content.Context;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.event.PeripheralDetailsRequest;
import com.raltatro.athome.center.model.IBatteryV2Feature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.systemnotification.SystemNotificationItemData;

import java.util.ArrayList;
import java.util.List;

public class BatteryNotificationProvider extends PeripheralSystemNotificationProvider {
    public BatteryNotificationProvider(SystemNotificationProvider.ManagerInterface manager) {
        super(manager);
    }

    /**
     * Selects peripherals that expose BATTERYV2, the feature onPeripheralUpdate casts to
     * IBatteryV2Feature.
     */
    @Override
    protected boolean mustBeTracked(IPeripheral peripheral) {
        return peripheral.hasFeature(FeatureType.BATTERYV2);
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        boolean update = false;
        IBatteryV2Feature battery = (IBatteryV2Feature) peripheral.getFeature(FeatureType.BATTERYV2);
        // A peripheral with no level reported yet is left alone: nothing is added or removed and
        // no refresh is requested.
        if (battery.getLevel() != null) {
            IBatteryV2Feature.BatteryLevel level = battery.getLevel().getValue();
            Log.d("SystemNotificationProvider", "onPeripheralUpdate " + peripheral.getName() + " " + level);
            if(level == IBatteryV2Feature.BatteryLevel.BATTERY_LEVEL_CRITICAL) {
                // Repeated critical reports for the same uid keep the existing entry, so an
                // unchanged list causes no second refresh.
                if(!mPeripheralNotifications.containsKey(peripheral.getUid())) {
                    Log.d("SystemNotificationProvider", "  adding LowBatteryNotification for " + peripheral.getName());
                    mPeripheralNotifications.put(peripheral.getUid(), new PeripheralNotification(peripheral));
                    update = true;
                }
            } else {
                // Any non-critical level clears the entry; remove returns null when none existed,
                // so a peripheral that was never critical triggers no refresh.
                PeripheralNotification n = mPeripheralNotifications.remove(peripheral.getUid());
                if (n != null) {
                    Log.d("SystemNotificationProvider", "  removed LowBatteryNotification for " + peripheral.getName());
                    update = true;
                }
            }
        }
        if(update) {
            mManager.notifyUpdate();
        }
    }

    @Override
    public List<SystemNotificationItemData> getNotification(Context ctx) {
        List<SystemNotificationItemData> result;
        int size = mPeripheralNotifications.size();
        if (size < 1) {
            result = null;
        } else {
            String text;
            if (size == 1) {
                IPeripheral peripheral = mPeripheralNotifications.values().iterator().next().mPeripheral;
                // With one peripheral its name is wrapped in double quotes, e.g. Kitchen sensor
                // becomes "Kitchen sensor".
                text = ctx.getString(R.string.notification_low_battery_single, "\"" + peripheral.getName() + "\"");
            } else {
                String names = PeripheralNotification.concatNamesWithSeparator(mPeripheralNotifications.values());
                // With two or more, the count and the concatenated names fill the plural text,
                // e.g. size 3 and three names.
                text = ctx.getString(R.string.notification_low_battery_multiple, size, names);
            }
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    // The map is read when the item is tapped, not when it is built, so the
                    // request carries the peripherals still low at that moment.
                    List<IPeripheral> peripherals = PeripheralNotification.getPeripherals(mPeripheralNotifications.values());
                    GlobalEventBus.post(new PeripheralDetailsRequest(peripherals));
                }
            };
            result = new ArrayList<>();
            result.add(new SystemNotificationItemData(R.drawable.ic_system_notification_battery, ctx.getResources().getColor(R.color.orange),
                    ctx.getResources().getString(R.string.notification_low_battery_title), text, false, action));
        }
        return result;
    }
}
