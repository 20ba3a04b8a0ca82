/*
 * Wraps a BLE smart plug built on a plug service plus a data-history service that the
 * ServicesGroup is told is optional. No battery service is listed. startMainServices initializes
 * the group once, takes both services, registers the callback, sets the handler and starts the
 * group and the base class. stopMainServices reverses that. Most feature methods forward to
 * PlugService for power, voltage, current, temperature alert, averaged power, relay state,
 * calibration and instant-power notification. readHistory goes to the data-history service. With
 * no service, the defaults differ by method: false, 0, -1 for calibration, or
 * PLUG_TEMP_ALERT_UNKNOWN.
 */
package com.raltatro.athome.center.tests.peripherals;

import android.bluetooth.BluetoothDevice;

import com.raltatro.athome.center.R;
import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.DataHistoryService;
import com.raltatro.athome.gattlib.services.PlugService;
import com.raltatro.athome.gattlib.services.ServiceHandler;
import com.raltatro.athome.gattlib.services.ServicesGroup;

import java.util.UUID;

public class BleSmartPlug
        extends BleBasePeripheral {

    public static final Integer NAME_ID = R.string.test_peripheral_smart_plug;
    public static final Integer IMAGE_ID = R.drawable.accessory_list_smart_plug;

    private ServicesGroup mServicesGroup = null;

    /**
     * Null until startMainServices looks it up; the plug methods below return their defaults while
     * it is.
     */
    private PlugService mPlugService = null;
    /**
     * Set from the same lookup as the plug service; readHistory returns false while this field is
     * null.
     */
    private DataHistoryService mDataHistoryService = null;


    /* Constructor and initialization methods
     */

    public BleSmartPlug(GattProxyService gattProxy, BluetoothDevice peripheral, ServiceHandler.Callback handlerCallback) {
        super(gattProxy, peripheral, handlerCallback);

        // Gatt services of the peripheral, the data history one is optional
        UUID[] gattServices = new UUID[] {
                Constants.PLUG_SERV_UUID,
                Constants.DATA_HISTORY_SERV_UUID
        };
        // The history UUID appears in both arrays: in the full list and again in the subset marked
        // optional.
        UUID[] gattServicesOpt = new UUID[] {
                Constants.DATA_HISTORY_SERV_UUID
        };

        // Uses the four-argument ServicesGroup constructor, which takes the optional UUIDs
        // separately.
        mServicesGroup = new ServicesGroup(gattProxy, peripheral, gattServices, gattServicesOpt);
    }

    @Override
    public boolean startMainServices()
    {
        // Initialize services
        if (!mServicesGroup.isInitialized() && !mServicesGroup.init()) {
            // Init is done only when the group is not initialized yet; failure returns before the
            // handler is used.
            return false;
        }

        // Retrieve the gatt services
        mPlugService = (PlugService) mServicesGroup.getCreatedService(Constants.PLUG_SERV_UUID);
        // Each lookup is cast to its concrete class; this is the field readHistory checks for
        // null.
        mDataHistoryService = (DataHistoryService) mServicesGroup.getCreatedService(Constants.DATA_HISTORY_SERV_UUID);

        // Register for receiving gatt signals
        if (mHandlerCallback != null) {
            mServiceHandler.registerCallback(mHandlerCallback);
        }
        mServicesGroup.setHandler(mServiceHandler);

        // Start the services
        if (!mServicesGroup.startServices() || !super.startMainServices()) {
            // Unregister from receiving gatt signals
            if (mHandlerCallback != null) {
                mServiceHandler.unregisterCallback(mHandlerCallback);
            }
            // After a failed group or base start the callback is unregistered; the initialized
            // group is kept.
            return false;
        }

        return true;
    }

    @Override
    public void stopMainServices() {
        // Unregister from receiving gatt signals
        if (mServiceHandler != null && mHandlerCallback != null) {
            // Unregister first, then destroy the group, then the base stop.
            mServiceHandler.unregisterCallback(mHandlerCallback);
        }

        // Destroy the gatt services
        mServicesGroup.destroy();

        super.stopMainServices();
    }

    /* Features
     */

    public boolean readPower() {
        if (mPlugService == null) {
            return false;
        }
        // Power, voltage, current and averaged power each come as a boolean read plus a long
        // getter that returns 0 with no plug service.
        return mPlugService.readPower();
    }

    public long getPower() {
        if (mPlugService == null) {
            return 0;
        }
        return mPlugService.getPower();
    }

    public boolean readVoltage() {
        if (mPlugService == null) {
            return false;
        }
        return mPlugService.readVoltage();
    }

    public long getVoltage() {
        if (mPlugService == null) {
            return 0;
        }
        return mPlugService.getVoltage();
    }

    public boolean readCurrent() {
        if (mPlugService == null) {
            return false;
        }
        return mPlugService.readCurrent();
    }

    public long getCurrent() {
        if (mPlugService == null) {
            return 0;
        }
        return mPlugService.getCurrent();
    }

    public boolean readTemperatureAlert() {
        if (mPlugService == null) {
            return false;
        }
        return mPlugService.readTemperatureAlert();
    }

    public int getTemperatureAlert() {
        if (mPlugService == null) {
            // Falls back to the service's own unknown constant rather than 0, so a missing service
            // reads as unknown.
            return PlugService.PLUG_TEMP_ALERT_UNKNOWN;
        }
        return mPlugService.getTemperatureAlert();
    }

    public boolean readAveragedPower() {
        if (mPlugService == null) {
            return false;
        }
        return mPlugService.readAveragedPower();
    }

    public long getAveragedPower() {
        if (mPlugService == null) {
            return 0;
        }
        return mPlugService.getAveragedPower();
    }

    public boolean readSwitchHardwareState() {
        if (mPlugService == null) {
            return false;
        }
        // The "switch hardware state" methods map to the relay-state calls of PlugService; closed
        // is passed through unchanged.
        return mPlugService.readRelayState();
    }

    public boolean setSwitchHardwareState(boolean closed) {
        if (mPlugService == null) {
            return false;
        }
        return mPlugService.setRelayState(closed);
    }

    public boolean getSwitchHardwareState() {
        if (mPlugService == null) {
            return false;
        }
        return mPlugService.getRelayState();
    }

    public boolean setCalibration(int voltage, int current) {
        if (mPlugService == null) {
            return false;
        }
        return mPlugService.setCalibration(voltage, current);
    }

    public long getCalibrationResult() {
        if (mPlugService == null) {
            // Returns -1 with no service, unlike the 0 fallback of the other long getters.
            return -1;
        }
        return mPlugService.getCalibrationResult();
    }

    public boolean readHistory() {
        if (mDataHistoryService == null) {
            return false;
        }
        // readHistory calls readInfos on the data-history service.
        return mDataHistoryService.readInfos();
    }

    @Override
    public int getType() {
        return Constants.TYPE_SMART_PLUG;
    }

    @Override
    protected ServicesGroup getGroupService() {
        return mServicesGroup;
    }

    public boolean setInstantPower(boolean enable) {
        if (mPlugService == null)
            return false;

        // enable is forwarded to setInstantPowerNotification; isInstantPowerEnabled reads the
        // matching flag back from the same service.
        return mPlugService.setInstantPowerNotification(enable);
    }

    public boolean isInstantPowerEnabled() {
        if (mPlugService == null)
            return false;

        return mPlugService.isInstantPowerNotificationEnabled();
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
