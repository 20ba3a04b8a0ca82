/*
 * Wraps a BLE peripheral that offers a presence service and a battery service, on top of the
 * BleBasePeripheral lifecycle. The constructor lists the two service UUIDs in a ServicesGroup.
 * startMainServices then initializes that group, takes the typed service objects out of it, hooks
 * up the handler and starts everything. stopMainServices undoes this in reverse. Until a start has
 * filled the service fields they stay null, and each read or get call returns false.
 */
package com.raltatro.athome.center.tests.peripherals;

import android.bluetooth.BluetoothDevice;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.tests.peripherals.features.FeaturePresence;
import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.services.BatteryService;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.PresenceService;
import com.raltatro.athome.gattlib.services.ServiceHandler;
import com.raltatro.athome.gattlib.services.ServicesGroup;

import java.util.UUID;

public class BleMotionBall
        extends BleBasePeripheral
        implements FeaturePresence {

    /**
     * Android resource ids, boxed as Integer so that getNameId and getImageId return them as they
     * are.
     */
    public static final Integer NAME_ID = R.string.test_peripheral_motion_ball;
    public static final Integer IMAGE_ID = R.drawable.accessory_list_motion_ball;

    /**
     * Built once in the constructor and reused by start, stop and getGroupService; it is never
     * replaced.
     */
    private ServicesGroup mServicesGroup = null;

    private PresenceService mPresenceService = null;
    private BatteryService mBatteryService = null;

    /* Constructor and initialization methods
     */

    public BleMotionBall(GattProxyService gattProxy, BluetoothDevice peripheral, ServiceHandler.Callback handlerCallback) {
        super(gattProxy, peripheral, handlerCallback);

        // Gatt services of the peripheral
        UUID[] gattServices = new UUID[] {
                Constants.PRESENCE_SERV_UUID,
                Constants.BATTERY_SERV_UUID
        };

        mServicesGroup = new ServicesGroup(gattProxy, peripheral, gattServices);
    }

    @Override
    public boolean startMainServices()
    {
        // Initialize services
        if (!mServicesGroup.isInitialized() && !mServicesGroup.init()) {
            // Init runs only while the group is not yet initialized, so a later start skips it;
            // when init fails the method leaves before any handler or callback is touched.
            return false;
        }

        // Retrieve the gatt services
        mPresenceService = (PresenceService) mServicesGroup.getCreatedService(Constants.PRESENCE_SERV_UUID);
        // Each lookup is cast to the class that matches its UUID; these fields are what the read
        // and get methods check for null.
        mBatteryService = (BatteryService) mServicesGroup.getCreatedService(Constants.BATTERY_SERV_UUID);

        // Register for receiving gatt signals
        if (mHandlerCallback != null) {
            // The caller's callback goes on the base handler before that handler is given to the
            // group and the services start.
            mServiceHandler.registerCallback(mHandlerCallback);
        }
        mServicesGroup.setHandler(mServiceHandler);

        // Start the services
        if (!mServicesGroup.startServices() || !super.startMainServices()) {
            // Unregister from receiving gatt signals
            if (mHandlerCallback != null) {
                // The || short-circuits, so the base start runs only once the group has started;
                // either failure removes the callback, while the group stays initialized and the
                // fields stay set.
                mServiceHandler.unregisterCallback(mHandlerCallback);
            }
            return false;
        }

        return true;
    }

    @Override
    public void stopMainServices() {
        // Unregister from receiving gatt signals
        if (mServiceHandler != null && mHandlerCallback != null) {
            mServiceHandler.unregisterCallback(mHandlerCallback);
        }

        // Destroy the gatt services
        mServicesGroup.destroy();

        super.stopMainServices();
    }


    /* Device public generic methods
     */

    @Override
    public boolean readBatteryLevel() {
        // Gives false without a read when no battery service object has been taken from the group.
        if (mBatteryService == null) {
            return false;
        }
        return mBatteryService.readBatteryLevel();
    }


    /* Features
     */

    @Override
    public boolean readPresence() {
        if (mPresenceService == null) {
            return false;
        }
        return mPresenceService.readPresence();
    }

    @Override
    public boolean getPresence() {
        if (mPresenceService == null) {
            return false;
        }
        return mPresenceService.getPresence();
    }

    @Override
    public int getType() {
        return Constants.TYPE_MOTION_BALL;
    }

    @Override
    protected ServicesGroup getGroupService() {
        return mServicesGroup;
    }

    @Override
    public Integer getNameId() {
        return NAME_ID;
    }

    @Override
    public Integer getImageId() {
        return IMAGE_ID;
    }
}
