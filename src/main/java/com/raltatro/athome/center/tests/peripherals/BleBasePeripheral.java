package com.raltatro.athome.center.tests.peripherals;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.services.BaseService;
import com.raltatro.athome.gattlib.services.BatteryService;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.DeviceInfoService;
import com.raltatro.athome.gattlib.services.HwStatusService;
import com.raltatro.athome.gattlib.services.ServiceHandler;
import com.raltatro.athome.gattlib.services.ServicesGroup;

import java.util.UUID;

public abstract class BleBasePeripheral extends RootPeripheral {

    private static final String TAG = "BleBasePeripheral";

    private static final String UNKNOWN_STRING = "UNKNOWN";

    /**
     * Current action identifiers and operation timeouts.
     */
    public static final int MSG_ACTION_NONE = 0;
    public static final int MSG_ACTION_CONNECTING = 1;
    public static final int MSG_ACTION_BONDING = 2;
    public static final int MSG_ACTION_RM_KEYS_BEFORE_BONDING = 3;
    public static final int MSG_ACTION_RM_BONDING = 4;
    public static final int MSG_ACTION_DISCOVERING_SERVICES = 5;
    public static final int MSG_ACTION_UNPAIRING_RESET = 6;
    public static final int MSG_ACTION_STARTING_SERVICES_COMMON = 7;
    public static final int MSG_ACTION_STARTING_SERVICES_MAIN = 8;
    public static final long MSG_ACTION_CONNECTION_TIMEOUT = 25000;
    public static final long MSG_ACTION_DISCOVERING_TIMEOUT = 20000;
    public static final long MSG_ACTION_PAIRING_TIMEOUT = 20000;
    public static final long MSG_ACTION_TIMEOUT = 45000;

    public static enum Status {
        DISCONNECTING, DISCONNECTED, CONNECTING, CONNECTED, DISCOVERING, DISCOVERED, READY, BROKEN
    };

    protected ServiceHandler.Callback mHandlerCallback = null;

    protected GattProxyService mGattProxyService; // the Android service (= proxy service ONLY!!)
    private Status mStatus;
    protected BluetoothDevice mDevice;
    protected ServiceHandler mServiceHandler;

    /**
     * Any int is accepted by setcurrentAction, so values outside the MSG_ACTION_ constants are
     * stored as given.
     */
    private int mCurrentAction = MSG_ACTION_NONE;

    private ServicesGroup mServicesGroupCommon = null;
    private ServicesGroup mServicesGroupMain = null;

    protected BleBasePeripheral(GattProxyService gattProxyService, BluetoothDevice device,
            ServiceHandler.Callback callback) {
        mGattProxyService = gattProxyService;
        mDevice = device;
        mStatus = Status.DISCONNECTED;
        mHandlerCallback = callback;
        // The common group holds only the device-info service and the main group only the hardware
        // service. Both are built here, so they are never null and need no checks elsewhere.
        UUID[] servUuids_common = {Constants.DEVICE_INFO_SERV_UUID};
        mServicesGroupCommon = new ServicesGroup(mGattProxyService, mDevice, servUuids_common);
        UUID[] servUuids_main = {Constants.HARDWARE_SERV_UUID};
        mServicesGroupMain = new ServicesGroup(mGattProxyService, mDevice, servUuids_main);
    }

    /**
     * Reset the handler callback (to receive various ble messages mainly).
     *
     * @param callback the callback.
     */
    public void setHandlerCb(ServiceHandler.Callback callback) {
        mHandlerCallback = callback;
    }

    /**
     * Init the handler
     * <p/>
     * Needed for service management.
     *
     * @return a boolean.
     */
    public boolean init() {
        // Calling this again keeps the existing handler. It is created only once per peripheral,
        // keyed on the device address, and the method always returns true.
        if (mServiceHandler == null) {
            mServiceHandler = new ServiceHandler(mDevice.getAddress());
        }
        return true;
    }

    /**
     * Destroy the handler
     */
    public void destroy() {
        // This only drops the reference. It is called from stopCommonServices, so a later start
        // without init() hands a null handler to the group.
        mServiceHandler = null;
    }

    /**
     * Get the BLE status of the device.
     *
     * @return a Status.
     */
    public Status getBleStatus() {
        return mStatus;
    }

    /**
     * Check the BLE status of the device.
     *
     * @param status The status to compare to
     * @return true if device has given status
     */
    public boolean isBleStatus(Status status) {
        return (mStatus == status);
    }

    /**
     * Set the BLE status of the device.
     *
     * @param status the BLE status to set.
     */
    public void setBleStatus(Status status) {
        // Status must not be null, since both the old and the new status are logged through
        // toString(). Setting the same status again does nothing at all, so services are never
        // re-enabled or re-stopped twice.
        if (mStatus != status) {
            Status oldStatus = mStatus;
            Log.d(TAG, mDevice + " changed status from " + oldStatus.toString() + " to "
                    + status.toString());
            mStatus = status;
            // Leaving READY always disables every group, even when the new status is DISCONNECTED
            // or BROKEN. Groups are enabled only on entry into READY. The else keeps a single call
            // from both disabling and enabling.
            if (oldStatus == Status.READY) {
                setAllEnabled(false);
            } else if ((status == Status.READY)) {
                setAllEnabled(true);
            }
            // disallow new requests and stop the services once disconnected or broken
            if ((status == Status.DISCONNECTED) || (status == Status.BROKEN)) {
                // Requests are blocked before the teardown so that nothing new is accepted while
                // the services are being stopped.
                setAllRequestsAllowed(false);
                stopAllServices();
            }
        }
    }

    /**
     * Get the address of the device
     */
    public String getAddress() {
        return mDevice.getAddress();
    }

    /**
     * Get the bluetooth device linked to this peripheral.
     */
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Get the gatt client linked to this peripheral.
     */
    public GattProxyService getGattProxyService() {
        return mGattProxyService;
    }

    public ServiceHandler getHandler() {
        return mServiceHandler;
    }

    /**
     * Two peripherals are equal when they wrap equal BluetoothDevice objects, whatever their
     * subclass. If mDevice is null, an instance equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        // Same object ?
        if (o == this)
            return true;
        // Same type ?
        if (!(o instanceof BleBasePeripheral) || (o == null))
            return false;
        // Same device ?
        return (mDevice != null) && (mDevice.equals(((BleBasePeripheral) o).getDevice()));
    }

    @Override
    public int hashCode() {
        return (mDevice != null) ? mDevice.hashCode() : System.identityHashCode(this);
    }

    /**
     * Set the current action.
     *
     * @param action
     */
    public void setcurrentAction(int action) {
        mCurrentAction = action;
    }

    public int getCurrentAction() {
        return mCurrentAction;
    }

    /**
     * Start the common services.
     */
    public boolean startCommonServices() {
        boolean ret = true;
        // The group is initialized once and reused on later starts. If init fails, nothing is
        // started and false is returned.
        if (!mServicesGroupCommon.isInitialized()) {
            ret = mServicesGroupCommon.init();
        }
        if (ret) {
            // The handler is set again on every start, so a handler recreated by init() after a
            // disconnect reaches the group. Without init() first, this passes null.
            mServicesGroupCommon.setHandler(mServiceHandler);
            ret = mServicesGroupCommon.startServices();
        }
        return ret;
    }

    /**
     * Stop the common services and destroy the handler.
     */
    public void stopCommonServices() {
        // Besides stopping the device-info group, this also destroys the handler shared by the
        // main group.
        mServicesGroupCommon.destroy();
        destroy();
    }

    /**
     * Start the main services.
     */
    public boolean startMainServices() {
        boolean ret = true;
        // Same rules as startCommonServices: init once, set the handler each time, and return
        // false if either step fails.
        if (!mServicesGroupMain.isInitialized()) {
            ret = mServicesGroupMain.init();
        }
        if (ret) {
            mServicesGroupMain.setHandler(mServiceHandler);
            ret = mServicesGroupMain.startServices();
        }
        return ret;
    }

    /**
     * Stop the main services.
     */
    public void stopMainServices() {
        mServicesGroupMain.destroy();
    }

    /**
     * Order matters here. Pending commands for the device are released first, then the main and
     * common groups, then the subclass group. stopCommonServices also drops the service handler,
     * so init() must run again before any services are restarted.
     */
    public void stopAllServices() {
        // cancel any pending request in this peripheral
        releaseCommands();
        // destroy all the service(s)
        stopMainServices();
        // This call also nulls mServiceHandler through destroy().
        stopCommonServices();
        ServicesGroup sg = getGroupService();
        if (sg != null) {
            sg.destroy();
        }
    }

    /**
     * The common, main and optional subclass groups all receive the same flag.
     */
    protected void setAllRequestsAllowed(boolean allowed) {
        mServicesGroupCommon.setRequestsAllowed(allowed);
        mServicesGroupMain.setRequestsAllowed(allowed);
        ServicesGroup sg = getGroupService();
        if (sg != null) {
            sg.setRequestsAllowed(allowed);
        }
    }

    protected void setAllEnabled(boolean enabled) {
        mServicesGroupCommon.setAllEnabled(enabled);
        mServicesGroupMain.setAllEnabled(enabled);
        ServicesGroup sg = getGroupService();
        if (sg != null) {
            sg.setAllEnabled(enabled);
        }
    }

    /**
     * The same time is passed to every group, including the subclass group when present.
     */
    public void setConnectionTime(long actionTime) {
        mServicesGroupCommon.setConnectionTime(actionTime);
        mServicesGroupMain.setConnectionTime(actionTime);
        ServicesGroup sg = getGroupService();
        if (sg != null) {
            sg.setConnectionTime(actionTime);
        }
    }

    /**
     * Get the stored model of the peripheral (available only if services are Ready).
     */
    public String getModel() {
        // Every device-info getter returns "UNKNOWN" until the common group has created its
        // device-info service.
        String model = UNKNOWN_STRING;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            model = deviceInfo.getModel();
        }
        return model;
    }

    /**
     * Get the stored manufacturer of the peripheral (available only if services are Ready).
     */
    public String getManufacturer() {
        String manufacturer = UNKNOWN_STRING;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            manufacturer = deviceInfo.getManufacturer();
        }
        return manufacturer;
    }

    /**
     * Get the stored vendorId of the peripheral (available only if services are Ready).
     */
    public String getVendorId() {
        String vendorId = UNKNOWN_STRING;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            vendorId = deviceInfo.getVendorId();
        }
        return vendorId;
    }

    /**
     * Get the stored pid/vid of the peripheral (available only if services are Ready).
     */
    public String getPidVid() {
        String pidVid = UNKNOWN_STRING;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            pidVid = deviceInfo.getPidVid();
        }
        return pidVid;
    }

    /**
     * Get the stored system id of the peripheral (available only if services are Ready).
     */
    public String getSystemId() {
        String systemId = UNKNOWN_STRING;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            systemId = deviceInfo.getSystemId();
        }
        return systemId;
    }

    /**
     * Get the stored board revision of the peripheral (available only if services are Ready).
     */
    public String getBoardRev() {
        String boardRev = UNKNOWN_STRING;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            boardRev = deviceInfo.getBoardRev();
        }
        return boardRev;
    }

    /**
     * Get the stored bootloader version of the peripheral (available only if services are Ready).
     */
    public String getBootSwVersion() {
        String bootVersion = UNKNOWN_STRING;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            bootVersion = deviceInfo.getBootVersion();
        }
        return bootVersion;
    }

    /**
     * Get the stored bootloader version and board revision of the peripheral (available only if
     * services are Ready).
     */
    public String getHwVersion() {
        String version = UNKNOWN_STRING;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            // For example, boot version "1.0" and board revision "3" give "1.0 - 3".
            version = deviceInfo.getBootVersion() + " - " + deviceInfo.getBoardRev();
        }
        return version;
    }

    /**
     * Get the stored updater version of the peripheral (available only if services are Ready).
     */
    public String getUpdaterSwVersion() {
        String updaterVersion = UNKNOWN_STRING;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            updaterVersion = deviceInfo.getUpdaterVersion();
        }
        return updaterVersion;
    }

    /**
     * Get the stored peripheral version of the peripheral (available only if services are Ready).
     */
    public String getPeripheralSwVersion() {
        String peripheralVersion = UNKNOWN_STRING;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            peripheralVersion = deviceInfo.getPeripheralVersion();
        }
        return peripheralVersion;
    }

    /**
     * Get the int version of the updater version (available only if services are Ready).
     */
    public int getUpdaterVersionInt() {
        // -1 marks "service not created" and is never a version read from the device.
        int updaterVersion = -1;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            updaterVersion = deviceInfo.getUpdaterVersionInt();
        }
        return updaterVersion;
    }

    /**
     * Get the int version of the peripheral version (available only if services are Ready).
     */
    public int getPeripheralVersionInt() {
        int peripheralVersion = -1;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            peripheralVersion = deviceInfo.getPeripheralVersionInt();
        }
        return peripheralVersion;
    }

    /**
     * Get the number of characteristics read errors for Device Info service (available only if
     * services are Ready).
     */
    public int getDeviceInfoNbErrors() {
        // -1 means the service is not created, which keeps it apart from a count of 0 errors.
        int nbErrors = -1;
        BaseService deviceInfoService = mServicesGroupCommon.getCreatedService(
                Constants.DEVICE_INFO_SERV_UUID);
        if (deviceInfoService != null) {
            DeviceInfoService deviceInfo = (DeviceInfoService) deviceInfoService;
            nbErrors = deviceInfo.getNbErrors();
        }
        return nbErrors;
    }

    /**
     * Check if peripheral is in updater mode.
     */
    public boolean isUpdaterMode() {
        // let gattproxy check
        return mGattProxyService.isServiceAvailable(Constants.FOTA_SERV_UUID, mDevice);
    }

    /**
     * Reset the device through the hardware status service.
     */
    public boolean reset() {
        // Returns false without sending anything when the main services have not created the
        // hardware service.
        BaseService hwService = mServicesGroupMain.getCreatedService(Constants.HARDWARE_SERV_UUID);
        boolean result = false;
        if (hwService != null) {
            HwStatusService hwStatus = (HwStatusService) hwService;
            result = hwStatus.resetDevice();
        }
        return result;
    }

    /**
     * Read the hw status.
     */
    public boolean readHwStatus() {
        // Returns false when the hardware service is not created.
        BaseService hwService = mServicesGroupMain.getCreatedService(Constants.HARDWARE_SERV_UUID);
        boolean readStatus = false;
        if (hwService != null) {
            HwStatusService hwStatus = (HwStatusService) hwService;
            readStatus = hwStatus.readHwStatus();
        }
        return readStatus;
    }

    /**
     * Get the BLE I2C status, -1 if the hardware status service is not available.
     */
    public int getStatusBleI2c() {
        BaseService hwService = mServicesGroupMain.getCreatedService(Constants.HARDWARE_SERV_UUID);
        int result = -1;
        if (hwService != null) {
            HwStatusService hwStatus = (HwStatusService) hwService;
            result = hwStatus.getStatusBleI2c();
        }
        return result;
    }

    /**
     * Returns -1 when the hardware service is not created, as for the I2C status.
     */
    public int getStatusBleSpi() {
        BaseService hwService = mServicesGroupMain.getCreatedService(Constants.HARDWARE_SERV_UUID);
        int result = -1;
        if (hwService != null) {
            HwStatusService hwStatus = (HwStatusService) hwService;
            result = hwStatus.getStatusBleSpi();
        }
        return result;
    }

    /**
     * Returns -1 when the hardware service is not created.
     */
    public int getStatusConnexantI2c() {
        BaseService hwService = mServicesGroupMain.getCreatedService(Constants.HARDWARE_SERV_UUID);
        int result = -1;
        if (hwService != null) {
            HwStatusService hwStatus = (HwStatusService) hwService;
            result = hwStatus.getStatusConnexantI2c();
        }
        return result;
    }

    /**
     * Get the stored battery level of the peripheral (available only if services are Ready).
     */
    public int getBatteryLevel() {
        // Returns -1 when the peripheral has no subclass group. Returns 100 when a group exists
        // but has no battery service created. Otherwise it returns the stored level.
        ServicesGroup sg = getGroupService();
        int battery = -1;
        if (sg != null) {
            battery = 100;
            BaseService batteryService = sg.getCreatedService(Constants.BATTERY_SERV_UUID);
            if (batteryService != null) {
                BatteryService batService = (BatteryService) batteryService;
                battery = batService.getBatteryLevel();
            }
        }
        return battery;
    }

    /**
     * Do a request to the device to get the stored level value.
     */
    public boolean readBatteryLevel() {
        // Returns false when there is no group or no battery service, so no request is sent.
        ServicesGroup sg = getGroupService();
        boolean ret = false;
        if (sg != null) {
            BaseService batteryService = sg.getCreatedService(Constants.BATTERY_SERV_UUID);
            if (batteryService != null) {
                BatteryService batService = (BatteryService) batteryService;
                ret = batService.readBatteryLevel();
            }
        }
        return ret;
    }

    /**
     * Release all the remaining scheduled commands (to be done before disconnecting by example).
     */
    public void releaseCommands() {
        // With no proxy service, nothing is released and the call is silently skipped.
        if (mGattProxyService != null) {
            mGattProxyService.releaseCommand(mDevice);
        }
    }

    /**
     * Get the service group built with all the services handled by this peripheral (to be
     * overridden in each peripheral).
     */
    protected ServicesGroup getGroupService() {
        // The base class has no extra group. Every fan-out method below therefore checks this
        // result for null before using it.
        return null;
    }

    /**
     * Create one peripheral from a given type.
     *
     * Result may be null (if the correct type is not found in this factory).
     *
     * @param type
     * @param proxyService
     * @param device
     * @param callback
     */
    public static BleBasePeripheral BlePeripheralFactory(int type, GattProxyService proxyService, BluetoothDevice device,
            ServiceHandler.Callback callback) {
        BleBasePeripheral newPeriph = null;
        // Only the listed type codes build a peripheral. Any other code, for example 4 or 6,
        // returns null, so callers must check the result.
        switch (type) {
            case Constants.TYPE_SMART_CAM:
                newPeriph = new BleSmartCam(proxyService, device, callback);
                break;
            case Constants.TYPE_MINI_CAM:
                newPeriph = new BleMiniCam(proxyService, device, callback);
                break;
            case Constants.TYPE_MOTION_BALL:
                newPeriph = new BleMotionBall(proxyService, device, callback);
                break;
            case Constants.TYPE_SMART_PLUG:
                newPeriph = new BleSmartPlug(proxyService, device, callback);
                break;
            case Constants.TYPE_MOVEMENT_TAG:
                newPeriph = new BleMovementTag(proxyService, device, callback);
                break;
            case Constants.TYPE_SIREN_TAG:
                newPeriph = new BleSirenTag(proxyService, device, callback);
                break;
            case Constants.TYPE_WEATHER_TAG:
                newPeriph = new BleWeatherTag(proxyService, device, callback);
                break;
        }
        return newPeriph;
    }
}
