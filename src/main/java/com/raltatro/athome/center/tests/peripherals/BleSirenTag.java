/*
 * Wraps a BLE siren peripheral with a siren service and a battery service, on the
 * BleBasePeripheral lifecycle. The constructor lists both UUIDs in a ServicesGroup.
 * startMainServices initializes the group once, takes both services, registers the caller's
 * callback, hands over the handler and starts the group and then the base class. stopMainServices
 * reverses that order. The siren methods forward alarm, period, duration, frequency and mode reads
 * and writes to the siren service. Until a start has set the field, setters and boolean getters
 * return false and numeric getters return 0.
 */
package com.raltatro.athome.center.tests.peripherals;

import android.bluetooth.BluetoothDevice;

import com.raltatro.athome.center.R;
import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.services.BatteryService;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;
import com.raltatro.athome.gattlib.services.ServicesGroup;
import com.raltatro.athome.gattlib.services.SirenService;

import java.util.UUID;

public class BleSirenTag
        extends BleBasePeripheral {

    public static final Integer NAME_ID = R.string.test_peripheral_siren_tag;
    public static final Integer IMAGE_ID = R.drawable.accessory_list_siren;

    private ServicesGroup mServicesGroup = null;

    /**
     * Stays null until startMainServices looks it up; every siren method below checks it first.
     */
    private SirenService mSirenService = null;
    private BatteryService mBatteryService = null;

    /* Constructor and initialization methods
     */

    public BleSirenTag(GattProxyService gattProxy, BluetoothDevice peripheral, ServiceHandler.Callback handlerCallback) {
        super(gattProxy, peripheral, handlerCallback);

        // Gatt services of the peripheral
        UUID[] gattServices = new UUID[] {
                Constants.SIREN_SERV_UUID,
                Constants.BATTERY_SERV_UUID
        };

        mServicesGroup = new ServicesGroup(gattProxy, peripheral, gattServices);
    }

    @Override
    public boolean startMainServices()
    {
        // Initialize services
        if (!mServicesGroup.isInitialized() && !mServicesGroup.init()) {
            // Init is skipped when the group is already initialized; a failed init returns before
            // the siren or battery fields are set.
            return false;
        }

        // Retrieve the gatt services
        mSirenService = (SirenService) mServicesGroup.getCreatedService(Constants.SIREN_SERV_UUID);
        // Lookups by UUID, each cast to the service class the siren and battery methods expect.
        mBatteryService = (BatteryService) mServicesGroup.getCreatedService(Constants.BATTERY_SERV_UUID);

        // Register for receiving gatt signals
        if (mHandlerCallback != null) {
            mServiceHandler.registerCallback(mHandlerCallback);
        }
        // The callback is registered on the base handler before the group gets that handler and
        // starts.
        mServicesGroup.setHandler(mServiceHandler);

        // Start the services
        if (!mServicesGroup.startServices() || !super.startMainServices()) {
            // Unregister from receiving gatt signals
            if (mHandlerCallback != null) {
                mServiceHandler.unregisterCallback(mHandlerCallback);
            }
            // On a failed start the callback is removed, but the group, its handler and the
            // service fields are kept.
            return false;
        }

        return true;
    }

    @Override
    public void stopMainServices() {
        // Unregister from receiving gatt signals
        if (mServiceHandler != null && mHandlerCallback != null) {
            // The callback is removed first, then the group is destroyed, and only after that does
            // the base class stop.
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

    public boolean readSirenHardwareAlarm() {
        if (mSirenService == null) {
            return false;
        }
        // The siren's hardware alarm read maps to readAlarm on the siren service; its boolean
        // result is returned as is.
        return mSirenService.readAlarm();
    }

    public boolean setSirenHardwareAlarm(boolean activate) {
        if (mSirenService == null) {
            return false;
        }
        // activate is passed through unchanged; false means either the service rejected it or no
        // siren service is set.
        return mSirenService.setAlarm(activate);
    }

    public boolean setSirenHardwarePeriod(long value) {
        if (mSirenService == null) {
            return false;
        }
        // Period and duration are longs and go to the service without range checks here.
        return mSirenService.setPeriod(value);
    }

    public boolean setSirenHardwareDuration(long value) {
        if (mSirenService == null) {
            return false;
        }
        return mSirenService.setDuration(value);
    }

    public boolean setSirenHardwareFrequency(int frequency) {
        if (mSirenService == null) {
            return false;
        }
        // Frequency and mode are ints passed straight to the service; their valid ranges are left
        // to SirenService.
        return mSirenService.setFrequency(frequency);
    }

    public boolean setSirenHardwareMode(int mode) {
        if (mSirenService == null) {
            return false;
        }
        return mSirenService.setMode(mode);
    }

    public boolean getSirenHardwareAlarm() {
        if (mSirenService == null) {
            return false;
        }
        return mSirenService.getAlarm();
    }

    public long getSirenHardwarePeriod() {
        if (mSirenService == null) {
            // Returns 0 with no service, so a caller cannot tell that apart from a real period of
            // 0 using this value alone.
            return 0;
        }
        return mSirenService.getPeriod();
    }

    public long getSirenHardwareDuration() {
        if (mSirenService == null) {
            return 0;
        }
        return mSirenService.getDuration();
    }

    public int getSirenHardwareFrequency() {
        if (mSirenService == null) {
            return 0;
        }
        return mSirenService.getFrequency();
    }

    public int getSirenHardwareMode() {
        if (mSirenService == null) {
            return 0;
        }
        // Same 0 fallback as frequency, period and duration when the siren service is missing.
        return mSirenService.getMode();
    }

    @Override
    public int getType() {
        return Constants.TYPE_SIREN_TAG;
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
