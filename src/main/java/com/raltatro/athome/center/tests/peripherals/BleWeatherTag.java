/*
 * Wraps a BLE weather peripheral with a weather service, a battery service and a data-history
 * service marked optional to the ServicesGroup. startMainServices initializes the group once,
 * casts the three created services into fields, registers the callback, sets the handler and
 * starts the group and the base class. stopMainServices unregisters, destroys the group and stops
 * the base class. Temperature and humidity come as boolean read calls plus double getters that
 * return 0 while the weather service is null. readHistory forwards to the data-history service.
 */
package com.raltatro.athome.center.tests.peripherals;

import android.bluetooth.BluetoothDevice;

import com.raltatro.athome.center.R;
import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.services.BatteryService;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.DataHistoryService;
import com.raltatro.athome.gattlib.services.ServiceHandler;
import com.raltatro.athome.gattlib.services.ServicesGroup;
import com.raltatro.athome.gattlib.services.WeatherService;

import java.util.UUID;

public class BleWeatherTag
        extends BleBasePeripheral {

    public static final Integer NAME_ID = R.string.test_peripheral_weather_tag;
    public static final Integer IMAGE_ID = R.drawable.accessory_list_weather;

    private ServicesGroup mServicesGroup = null;

    private WeatherService mWeatherService = null;
    private BatteryService mBatteryService = null;
    /**
     * Looked up like the others; readHistory returns false while it is null.
     */
    private DataHistoryService mDataHistoryService = null;


    /* Constructor and initialization methods
     */

    public BleWeatherTag(GattProxyService gattProxy, BluetoothDevice peripheral, ServiceHandler.Callback handlerCallback) {
        super(gattProxy, peripheral, handlerCallback);

        // Gatt services of the peripheral, the data history one is optional
        UUID[] gattServices = new UUID[] {
                Constants.WEATHER_SERV_UUID,
                Constants.BATTERY_SERV_UUID,
                Constants.DATA_HISTORY_SERV_UUID
        };
        // Only the history UUID is optional; weather and battery are listed in the main array
        // alone.
        UUID[] gattServicesOpt = new UUID[] {
                Constants.DATA_HISTORY_SERV_UUID
        };

        mServicesGroup = new ServicesGroup(gattProxy, peripheral, gattServices, gattServicesOpt);
    }

    @Override
    public boolean startMainServices()
    {
        // Initialize services
        if (!mServicesGroup.isInitialized() && !mServicesGroup.init()) {
            // Skips init for an already initialized group; a failed init returns before any field
            // is set.
            return false;
        }

        // Retrieve the gatt services
        mWeatherService = (WeatherService) mServicesGroup.getCreatedService(Constants.WEATHER_SERV_UUID);
        mBatteryService = (BatteryService) mServicesGroup.getCreatedService(Constants.BATTERY_SERV_UUID);
        // All three lookups cast to their classes; the history field can still be null here.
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
            // Either failure unregisters the callback; the base start is not tried when the group
            // start fails.
            return false;
        }

        return true;
    }

    @Override
    public void stopMainServices() {
        // Unregister from receiving gatt signals
        if (mServiceHandler != null && mHandlerCallback != null) {
            // Unregisters, then destroys the group before the base stop.
            mServiceHandler.unregisterCallback(mHandlerCallback);
        }

        // Destroy the gatt services
        mServicesGroup.destroy();

        super.stopMainServices();
    }

    @Override
    public boolean readBatteryLevel() {
        if (mBatteryService == null) {
            return false;
        }
        return mBatteryService.readBatteryLevel();
    }


    /* Device public specific methods
     */

    public boolean readTemperature() {
        if (mWeatherService == null) {
            return false;
        }
        return mWeatherService.readTemperature();
    }

    public double getTemperature() {
        if (mWeatherService == null) {
            // With no weather service this gives 0.0, the same as a real reading of zero degrees.
            return 0;
        }
        return mWeatherService.getTemperature();
    }

    public boolean readHumitidy() {
        if (mWeatherService == null) {
            return false;
        }
        // readHumitidy and getHumitidy forward to readHumidity and getHumidity on the weather
        // service.
        return mWeatherService.readHumidity();
    }

    public double getHumitidy() {
        if (mWeatherService == null) {
            return 0;
        }
        return mWeatherService.getHumidity();
    }

    public boolean readHistory() {
        if (mDataHistoryService == null) {
            return false;
        }
        // History is read through readInfos, the same call the plug class uses.
        return mDataHistoryService.readInfos();
    }

    @Override
    public int getType() {
        return Constants.TYPE_WEATHER_TAG;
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
