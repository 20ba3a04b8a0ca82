/*
 * Wraps a BLE peripheral with motion-alert, magnetic-alert and battery services, using the
 * lifecycle of BleBasePeripheral. The constructor lists three UUIDs in a ServicesGroup.
 * startMainServices must run before any feature call: it initializes the group once, casts the
 * created services into the fields, registers the callback, sets the handler and starts the group
 * and the base class. stopMainServices unregisters, destroys the group and then stops the base
 * class. Every feature method returns false while its service field is null.
 */
package com.raltatro.athome.center.tests.peripherals;

import android.bluetooth.BluetoothDevice;

import com.raltatro.athome.center.R;
import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.services.BatteryService;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.MagneticAlertService;
import com.raltatro.athome.gattlib.services.MotionAlertService;
import com.raltatro.athome.gattlib.services.ServiceHandler;
import com.raltatro.athome.gattlib.services.ServicesGroup;

import java.util.UUID;

public class BleMovementTag
        extends BleBasePeripheral {

	public static final Integer NAME_ID = R.string.test_peripheral_movement_tag;
	public static final Integer IMAGE_ID = R.drawable.thumb_motion_tag;

    /**
     * The single group for this device, shared by the start and stop methods and exposed through
     * getGroupService.
     */
    private ServicesGroup mServicesGroup = null;

    private MotionAlertService mMotionService = null;
    private MagneticAlertService mMagnetService = null;
    private BatteryService mBatteryService = null;

    /* Constructor and initialization methods
     */

    public BleMovementTag(GattProxyService gattProxy, BluetoothDevice peripheral, ServiceHandler.Callback handlerCallback) {
        super(gattProxy, peripheral, handlerCallback);

        // Gatt services of the peripheral
        UUID[] gattServices = new UUID[] {
                Constants.MOTION_SERV_UUID,
                Constants.MAGNET_SERV_UUID,
                Constants.BATTERY_SERV_UUID
        };

        // Order in the array is motion, magnet, battery; each UUID is later looked up one by one,
        // so the order of this array does not decide which field gets which service.
        mServicesGroup = new ServicesGroup(gattProxy, peripheral, gattServices);
    }

    @Override
    public boolean startMainServices()
    {
        // Initialize services
        if (!mServicesGroup.isInitialized() && !mServicesGroup.init()) {
            // A group left initialized by an earlier start is not initialized again; only a
            // failing first init ends the start here.
            return false;
        }

        // Retrieve the gatt services
        mMotionService = (MotionAlertService) mServicesGroup.getCreatedService(Constants.MOTION_SERV_UUID);
        mMagnetService = (MagneticAlertService) mServicesGroup.getCreatedService(Constants.MAGNET_SERV_UUID);
        // Three separate casts, one per UUID, so a wrong service class for a UUID would fail at
        // this point rather than in a feature call.
        mBatteryService = (BatteryService) mServicesGroup.getCreatedService(Constants.BATTERY_SERV_UUID);

        // Register for receiving gatt signals
        if (mHandlerCallback != null) {
            mServiceHandler.registerCallback(mHandlerCallback);
        }
        // The group receives the same handler that the callback was just registered on.
        mServicesGroup.setHandler(mServiceHandler);

        // Start the services
        if (!mServicesGroup.startServices() || !super.startMainServices()) {
            // Unregister from receiving gatt signals
            if (mHandlerCallback != null) {
                // Reached when the group or the base class fails to start; the base start is not
                // called at all if the group fails first.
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
            // Guards the handler for null here, then destroys the group before the base class
            // stops.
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
        if (mBatteryService == null) {
            return false;
        }
        return mBatteryService.readBatteryLevel();
    }


    /* Features
     */

    public boolean readMagnetState() {
        if (mMagnetService == null) {
            return false;
        }
        // Magnet and motion each come as a read/get pair that forwards to the matching alert
        // service and falls back to false with no service.
        return mMagnetService.readMagnetState();
    }

    public boolean getMagnetState() {
        if (mMagnetService == null) {
            return false;
        }
        return mMagnetService.getMagnetState();
    }

    public boolean readMotion() {
        if (mMotionService == null) {
            return false;
        }
        // Forwards to readMotion on the motion-alert service and passes its boolean result back
        // unchanged.
        return mMotionService.readMotion();
    }

    public boolean getMotion() {
        if (mMotionService == null) {
            return false;
        }
        return mMotionService.getMotion();
    }

    @Override
    public int getType() {
        // Fixed type code from Constants that tells this peripheral apart from the other Ble
        // classes.
        return Constants.TYPE_MOVEMENT_TAG;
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
