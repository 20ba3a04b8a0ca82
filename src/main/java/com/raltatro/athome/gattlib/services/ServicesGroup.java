/*
 * Builds and drives a set of service wrappers for one device. The constructor records required and
 * optional service UUIDs. init then creates a wrapper for each required UUID from the proxy's GATT
 * services through a UUID-to-class dispatch, marks the group initialized and allows requests.
 * After that, start, stop, handler, enable, version and connection-time calls are applied to every
 * created wrapper; before init succeeds they do nothing, and startServices returns false. destroy
 * stops the wrappers, clears their handlers and empties the map, so init must run again before the
 * group is reused.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ServicesGroup {

    private static final String TAG = "ServicesGroup";

    /**
     * True only after a successful init and until destroy.
     */
    protected boolean mInitialized = false;
    /**
     * Required UUIDs, looked up in this order by createServices and requireUpdate.
     */
    protected List<UUID> mServiceUuids = new ArrayList<UUID>();
    /**
     * Consulted only for UUIDs that are also in mServiceUuids; it only decides whether a missing
     * service is fatal.
     */
    protected List<UUID> mServiceOptionalUuids = new ArrayList<UUID>();

    protected GattProxyService mGattProxyService = null;
    protected BluetoothDevice mDevice = null;
    /**
     * A HashMap, so the start, stop and setter calls reach wrappers in no particular order, not in
     * creation order.
     */
    protected HashMap<UUID, BaseService> mServicesMap = new HashMap<UUID, BaseService>();

    public ServicesGroup(GattProxyService service, BluetoothDevice device, UUID[] uuids, UUID[] optionalUuids) {
        mGattProxyService = service;
        mDevice = device;
        mInitialized = false;
        // A null array leaves the list empty; with no required UUIDs, createServices returns true
        // and init succeeds with no wrappers.
        if (uuids != null) { // might be optional so can be null
            for (UUID uuid : uuids) {
                mServiceUuids.add(uuid);
            }
        }

        if (optionalUuids != null) {
            for (UUID uuid : optionalUuids) {
                mServiceOptionalUuids.add(uuid);
            }
        }

    }

    public ServicesGroup(GattProxyService service, BluetoothDevice device, UUID[] uuids) {
        this(service, device, uuids, null);
    }

    public synchronized boolean init() {
        boolean result = true;
        if (createServices()) {
            mInitialized = true;
            // setRequestsAllowed does nothing unless the group is initialized, so the flag must be
            // set before this call.
            setRequestsAllowed(true);
        } else {
            result = false;
        }
        return result;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public synchronized void destroy() {
        // stopServices and setHandler both check isInitialized, so they must run before the flag
        // is cleared; the map is emptied last.
        stopServices();
        setHandler(null);
        mInitialized = false;
        mServicesMap.clear();
    }

    /**
     * Returns a new wrapper on each call, or null for any UUID not listed here, which
     * createService treats as a failure.
     */
    protected BaseService createServiceByUuid(BluetoothGattService gattService) {
        BaseService service = null;
        UUID uuid = gattService.getUuid();
        if (uuid.equals(Constants.BAROMETER_SERV_UUID)) {
            service = new BarometerService(mGattProxyService, gattService, mDevice);
        } else if(uuid.equals(Constants.CAMERA_SERV_UUID)) {
            service = new CameraService(mGattProxyService, gattService, mDevice);
        } else if(uuid.equals(Constants.PRESENCE_SERV_UUID)) {
            service = new PresenceService(mGattProxyService, gattService, mDevice);
        } else if(uuid.equals(Constants.MOTION_SERV_UUID)) {
            service = new MotionAlertService(mGattProxyService, gattService, mDevice);
        } else if(uuid.equals(Constants.MAGNET_SERV_UUID)) {
            service = new MagneticAlertService(mGattProxyService, gattService, mDevice);
        } else if(uuid.equals(Constants.WEATHER_SERV_UUID)) {
            service = new WeatherService(mGattProxyService, gattService, mDevice);
        } else if(uuid.equals(Constants.SIREN_SERV_UUID)) {
            service = new SirenService(mGattProxyService, gattService, mDevice);
        } else if(uuid.equals(Constants.IMG_SWITCH_SERV_UUID)) {
            service = new ImgSwitcherService(mGattProxyService, gattService, mDevice);
        } else if(uuid.equals(Constants.HARDWARE_SERV_UUID)) {
            service = new HwStatusService(mGattProxyService, gattService, mDevice);
        } else if(uuid.equals(Constants.PLUG_SERV_UUID)) {
            service = new PlugService(mGattProxyService, gattService, mDevice);
        } else if(uuid.equals(Constants.WIFI_CAMERA_SERV_UUID)) {
            service = new SmartCamService(mGattProxyService, gattService, mDevice);
        } else if(uuid.equals(Constants.DEVICE_INFO_SERV_UUID)) {
            service = new DeviceInfoService(mGattProxyService, gattService, mDevice);
        } else if (uuid.equals(Constants.FOTA_SERV_UUID)) {
            service = new FotaService(mGattProxyService, gattService, mDevice);
        }else if (uuid.equals(Constants.GATT_SERVICE_CHG_SERV_UUID)) {
            service = new ServiceChangedService(mGattProxyService, gattService, mDevice);
        } else if (uuid.equals(Constants.BATTERY_SERV_UUID)) {
            service = new BatteryService(mGattProxyService, gattService, mDevice);
        } else if (uuid.equals(Constants.DATA_HISTORY_SERV_UUID)) {
            service = new DataHistoryService(mGattProxyService, gattService, mDevice);
        } else if (uuid.equals(Constants.AUDIO_ALERT_SERV_UUID)) {
            service = new AudioAlertService(mGattProxyService, gattService, mDevice);
        } else if (uuid.equals(Constants.COLOR_BULB_SERV_UUID)) {
            service = new ColorBulbServiceV1(mGattProxyService, gattService, mDevice);
        } else if (uuid.equals(Constants.COLOR_BULB_SERV_V2_UUID)) {
            service = new ColorBulbServiceV2(mGattProxyService, gattService, mDevice);
        } else if (uuid.equals(Constants.RSSI_SERV_UUID)) {
            service = new RSSIService(mGattProxyService, gattService, mDevice);
        } else if (uuid.equals(Constants.TBH_SERV_UUID)) {
            service = new TBHService(mGattProxyService, gattService, mDevice);
        }
        return service;
    }

    private boolean createService(UUID uuid) {
        boolean result = true;

        BluetoothGattService gattService = mGattProxyService.getService(uuid, mDevice);

        if (gattService == null) {
            // A missing optional service is logged and skipped: the result stays true and no map
            // entry is added, so getCreatedService returns null for it.
            if (mServiceOptionalUuids.contains(uuid)) {
                Log.d(TAG, "cannot get optional gatt service for uuid=" + uuid);
            } else {
                Log.d(TAG, "cannot get gatt service for uuid=" + uuid);
                // A missing required service discards every wrapper created so far, so a failed
                // init leaves an empty map.
                mServicesMap.clear();
                result = false;
            }
        } else {
            BaseService service = createServiceByUuid(gattService);

            // A service the dispatch does not know is treated like a missing required one.
            if(service == null) {
                Log.d(TAG, "cannot create service for uuid=" + uuid);
                mServicesMap.clear();
                result = false;
            } else {
                mServicesMap.put(uuid, service);
            }
        }
        return result;
    }

    public synchronized boolean createServices() {
        boolean result = true;
        for (UUID uuid : mServiceUuids) {
            Log.d(TAG, "create service for " + mDevice.getAddress() + " uuid=" + uuid);
            // Stops at the first failure. For required [A, B, C] with B missing and not optional,
            // A is created, the map is cleared at B, C is never looked up, and false is returned.
            if (!createService(uuid)) {
                result = false;
                break;
            }
        }
        return result;
    }

    public synchronized boolean startServices() {
        boolean result = true;
        // Before init this returns false without touching any wrapper.
        if(isInitialized()) {
            Set<UUID> uuids = mServicesMap.keySet();
            for(UUID uuid : uuids) {
                BaseService service = mServicesMap.get(uuid);
                if (service != null) {
                    // A failed start does not stop the loop, so the other wrappers still start and
                    // false means at least one of them failed.
                    if (!service.start()) {
                        Log.d(TAG, "failed to start service=" + uuid +
                                " for device " + mDevice.getAddress());
                        result = false;
                    }
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    public synchronized void stopServices() {
        if (isInitialized()) {
            Set<UUID> uuids = mServicesMap.keySet();
            for (UUID uuid : uuids) {
                BaseService service = mServicesMap.get(uuid);
                if (service != null) {
                    service.stop();
                }
            }
        }
    }

    public synchronized void setRequestsAllowed(boolean allowed) {
        if (isInitialized()) {
            Set<UUID> uuids = mServicesMap.keySet();
            for (UUID uuid : uuids) {
                BaseService service = mServicesMap.get(uuid);
                // Map values are never null here, because createService stores only non-null
                // wrappers.
                service.setRequestsAllowed(allowed);
            }
        }
    }

    public synchronized void setAllEnabled(boolean onoff) {
        if (isInitialized()) {
            Set<UUID> uuids = mServicesMap.keySet();
            for (UUID uuid : uuids) {
                BaseService service = mServicesMap.get(uuid);
                service.setEnabled(onoff);
            }
        }
    }

    public synchronized void setHandler(ServiceHandler handler) {
        if (isInitialized()) {
            Set<UUID> uuids = mServicesMap.keySet();
            for (UUID uuid : uuids) {
                BaseService service = mServicesMap.get(uuid);
                service.setHandler(handler);
            }
        }
    }

    public synchronized boolean isSupportedService(UUID uuid) {
        // Checks only the required list, so a UUID passed only as optional gives false.
        return mServiceUuids.contains(uuid);
    }

    public synchronized BaseService getCreatedService(UUID uuid) {
        // Null before init, after destroy, or for an optional service the device lacks.
        return mServicesMap.get(uuid);
    }

    public synchronized void setDeviceVersion(int version) {
        if (isInitialized()) {
            Set<UUID> uuids = mServicesMap.keySet();
            for (UUID uuid : uuids) {
                BaseService service = mServicesMap.get(uuid);
                service.setDeviceVersion(version);
            }
        }
    }

    public synchronized void setConnectionTime(long time) {
        if (isInitialized()) {
            Set<UUID> uuids = mServicesMap.keySet();
            for (UUID uuid : uuids) {
                BaseService service = mServicesMap.get(uuid);
                service.setConnectionTime(time);
            }
        }
    }

    /**
     * Works without init and leaves the map alone: it builds throwaway wrappers from the device's
     * current GATT services and ORs their answers. Missing or unknown services are skipped;
     * answers false, true, false give true.
     */
    public synchronized boolean requireUpdate(int version) {
        boolean required = false;
        for(UUID uuid : mServiceUuids) {
            BluetoothGattService gattService = mGattProxyService.getService(uuid, mDevice);
            if (gattService != null) {
                BaseService service = createServiceByUuid(gattService);
                if (service != null) {
                    boolean updateRequired = service.requireUpdate(version);
                    Log.d(TAG, "requireUpdate service=" + uuid + " for device " +
                            mDevice.getAddress() + " required=" + updateRequired);
                    required |= updateRequired;
                }
            }
        }
        return required;
    }

}
