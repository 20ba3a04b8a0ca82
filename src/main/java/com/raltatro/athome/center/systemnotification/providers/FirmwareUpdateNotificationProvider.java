/*
 * Keeps one firmware-update system notification for peripherals with the FWUPDATE feature. A
 * peripheral counts when an update is available or allowed, or when it is currently updating. Each
 * update for such a peripheral adds or removes its uid in mPeripheralNotifications, and the
 * manager is asked to refresh only when that map changes. getNotification turns the map into a
 * single blue item whose tap posts a firmware-update request for the listed peripherals.
 */
package com.raltatro.athome.center.systemnotification.providers;

import android.content.Context;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.event.PeripheralFirmwareUpdateRequest;
import com.raltatro.athome.center.model.IFwUpdateFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.systemnotification.SystemNotificationItemData;

import java.util.ArrayList;
import java.util.List;

public class FirmwareUpdateNotificationProvider extends PeripheralSystemNotificationProvider {
    public FirmwareUpdateNotificationProvider(SystemNotificationProvider.ManagerInterface manager) {
        super(manager);
    }

    @Override
    protected boolean mustBeTracked(IPeripheral peripheral) {
        return peripheral.hasFeature(FeatureType.FWUPDATE);
    }

    /**
     * Asks the peripheral's FWUPDATE feature for update info, so availability can be known without
     * waiting for a change.
     */
    @Override
    protected void forceCheckFirstUpdate(IPeripheral peripheral) {
        IFwUpdateFeature fwUpdateFeature = (IFwUpdateFeature) peripheral.getFeature(FeatureType.FWUPDATE);
        fwUpdateFeature.requestUpdateInfo();
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        boolean update = false;
        IFwUpdateFeature fwUpdate = (IFwUpdateFeature) peripheral.getFeature(FeatureType.FWUPDATE);
        boolean updateAvailableOrAllowed = fwUpdate.updateAvailable() || fwUpdate.updateAllowed();
        // A peripheral in UPDATING status keeps its entry even when the feature reports neither
        // available nor allowed, so the item does not vanish mid-update.
        if(peripheral.getStatus() == IPeripheral.Status.UPDATING)
            updateAvailableOrAllowed = true;
        Log.d("SystemNotificationProvider", "mFirmwareUpdateListener onPeripheralUpdate " + peripheral.getName() + " " + updateAvailableOrAllowed);
        if (updateAvailableOrAllowed) {
            // A uid already present is kept as is, avoiding a second refresh for the same
            // peripheral.
            if (!mPeripheralNotifications.containsKey(peripheral.getUid())) {
                Log.d("SystemNotificationProvider", " adding FirmwareUpdateNotification for " + peripheral.getName());
                mPeripheralNotifications.put(peripheral.getUid(), new PeripheralNotification(peripheral));
                update = true;
            }
        } else {
            // Removing an absent uid returns null and requests no refresh.
            PeripheralNotification n = mPeripheralNotifications.remove(peripheral.getUid());
            if (n != null) {
                Log.d("SystemNotificationProvider", " removed FirmwareUpdateNotification for " + peripheral.getName());
                update = true;
            }
        }
        if (update) {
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
                // The single text names no peripheral; only the plural text takes the count, e.g.
                // size 2 fills in 2.
                text = ctx.getString(R.string.notification_firmware_update_single);
            } else {
                text = ctx.getString(R.string.notification_firmware_update_multiple, size);
            }
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    // The map is read at tap time, so the request lists the peripherals still
                    // pending then.
                    List<IPeripheral> peripherals = PeripheralNotification.getPeripherals(mPeripheralNotifications.values());
                    GlobalEventBus.post(new PeripheralFirmwareUpdateRequest(peripherals));
                }
            };
            result = new ArrayList<>();
            result.add(new SystemNotificationItemData(R.drawable.ic_system_notification_firmware_update, ctx.getResources().getColor(R.color.blue),
                    ctx.getResources().getString(R.string.notification_firmware_update_title), text, true, action));
        }
        return result;
    }
}
