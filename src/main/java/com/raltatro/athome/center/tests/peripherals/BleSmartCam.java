/*
 * Wraps a BLE camera peripheral with four services: the camera service, presence, audio alert and
 * battery. It implements the audio-alert, presence and smart-cam feature interfaces by forwarding
 * to those services. The constructor lists the UUIDs in a ServicesGroup. startMainServices
 * initializes the group once, casts the four created services into fields, wires the handler and
 * starts the group and the base class. stopMainServices unregisters and destroys them in reverse
 * order. Each feature method falls back to false while its service field is null.
 */
package com.raltatro.athome.center.tests.peripherals;

import android.bluetooth.BluetoothDevice;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.tests.peripherals.features.FeatureAudioAlert;
import com.raltatro.athome.center.tests.peripherals.features.FeaturePresence;
import com.raltatro.athome.center.tests.peripherals.features.FeatureSmartCam;
import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.services.AudioAlertService;
import com.raltatro.athome.gattlib.services.BatteryService;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.PresenceService;
import com.raltatro.athome.gattlib.services.ServiceHandler;
import com.raltatro.athome.gattlib.services.ServicesGroup;
import com.raltatro.athome.gattlib.services.SmartCamService;

import java.util.UUID;

public class BleSmartCam
        extends BleBasePeripheral
        implements FeatureAudioAlert, FeaturePresence, FeatureSmartCam {

    public static final Integer NAME_ID = R.string.test_peripheral_smart_cam;
    public static final Integer IMAGE_ID = R.drawable.accessory_list_smart_cam;

    /**
     * Built in the constructor with all four UUIDs; start and stop both act on this one instance.
     */
    private ServicesGroup mServicesGroup = null;
    private BatteryService mBatteryService = null;
    /**
     * The service for WIFI_CAMERA_SERV_UUID, typed as SmartCamService; only setCameraState uses
     * it.
     */
    private SmartCamService mSmartCamService = null;

    private PresenceService mPresenceService = null;
    private AudioAlertService mAudioAlertService = null;

    /* Constructor and initialization methods
     */

    public BleSmartCam(GattProxyService gattProxy, BluetoothDevice peripheral, ServiceHandler.Callback handlerCallback) {
        super(gattProxy, peripheral, handlerCallback);

        // Gatt services of the peripheral
        UUID[] gattServices = new UUID[] {
                Constants.WIFI_CAMERA_SERV_UUID,
                Constants.PRESENCE_SERV_UUID,
                Constants.AUDIO_ALERT_SERV_UUID,
                Constants.BATTERY_SERV_UUID
        };

        // The group is created without an optional-service list, unlike the plug and weather
        // classes.
        mServicesGroup = new ServicesGroup(gattProxy, peripheral, gattServices);
    }

    @Override
    public boolean startMainServices()
    {
        // Initialize services
        if (!mServicesGroup.isInitialized() && !mServicesGroup.init()) {
            // The first start initializes the group; later starts on an initialized group go
            // straight to the lookups.
            return false;
        }

        // Retrieve the gatt services
        mSmartCamService = (SmartCamService) mServicesGroup.getCreatedService(Constants.WIFI_CAMERA_SERV_UUID);
        mPresenceService = (PresenceService) mServicesGroup.getCreatedService(Constants.PRESENCE_SERV_UUID);
        // The camera service is looked up under the WIFI_CAMERA UUID; each lookup is cast to the
        // class its feature methods call.
        mAudioAlertService = (AudioAlertService) mServicesGroup.getCreatedService(Constants.AUDIO_ALERT_SERV_UUID);
        mBatteryService = (BatteryService) mServicesGroup.getCreatedService(Constants.BATTERY_SERV_UUID);

        // Register for receiving gatt signals
        if (mHandlerCallback != null) {
            mServiceHandler.registerCallback(mHandlerCallback);
        }
        // The callback must already be on the handler when the group is given it here.
        mServicesGroup.setHandler(mServiceHandler);

        // Start the services
        if (!mServicesGroup.startServices() || !super.startMainServices()) {
            // Unregister from receiving gatt signals
            if (mHandlerCallback != null) {
                mServiceHandler.unregisterCallback(mHandlerCallback);
            }
            // The group start is tried first, so the base start is skipped when the group fails;
            // both paths unregister the callback.
            return false;
        }

        return true;
    }

    @Override
    public void stopMainServices() {
        // Unregister from receiving gatt signals
        if (mServiceHandler != null && mHandlerCallback != null) {
            // Both the handler and the callback are checked here before unregistering, then the
            // group is destroyed ahead of the base stop.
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
        // Battery reading forwards to BatteryService; false covers both a missing service and a
        // false result from the service.
        return mBatteryService.readBatteryLevel();
    }


    /* Features
     */

    @Override
    public boolean readPresence() {
        if (mPresenceService == null) {
            return false;
        }
        // Presence methods serve the FeaturePresence interface through the presence service.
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
    public boolean readAudioDetected() {
        if (mAudioAlertService == null) {
            return false;
        }
        // The audio alert pair forwards readAudioDetected and getAudioDetected to the audio-alert
        // service, false when it is missing.
        return mAudioAlertService.readAudioDetected();
    }

    @Override
    public boolean getAudioDetected() {
        if (mAudioAlertService == null) {
            return false;
        }
        return mAudioAlertService.getAudioDetected();
    }

    @Override
    public boolean setCameraState(int state) {
        if (mSmartCamService == null) {
            return false;
        }
        // state is an int passed to the camera service as is; its meaning is defined by
        // SmartCamService.
        return mSmartCamService.setCameraState(state);
    }

    @Override
    public int getType() {
        return Constants.TYPE_SMART_CAM;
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
