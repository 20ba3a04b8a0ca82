package com.raltatro.athome.center.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.impl.PeripheralViewFactoryHelper;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.ui.managedview.ManagedViewFactory;
import com.raltatro.athome.center.utils.EnumMapping;
import com.raltatro.athome.center.R;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHardwareStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequestStatus;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Represents a peripheral in the application
 */
public interface IPeripheral {

    /**
     * Gets the uid of the peripheral
     * @return the uid
     */
    String getUid();

    /**
     * Gets the user-friendly name of the peripheral
     * @return the name of the peripheral
     */
    String getName();

    /**
     * Indicates if the peripheral name has been set
     * @return true if the peripheral name has been set, false otherwise 
     */
    boolean isNameSet();

    /**
     * Request the new name of the peripheral to be modified with the passed name
     * @param name the new name of the peripheral
     */
    void requestNameChange(String name);

    /**
     * Gets software version number running on the peripheral
     * @return the sw version number
     */
    String getSwVersion();

    /**
     * Gets the type of the peripheral
     * @return the peripheral type
     */
    PeripheralType getType();

    /**
     * Gets features associated to the peripheral
     * @return list of the features associated to the peripheral
     */
    Collection<IFeature> getFeatures();
 
    /**
     * Gets feature associated to the peripheral
     * @param featureType the feature type
     * @return the feature with the correct feature type, null otherwise
     */
    IFeature getFeature(FeatureType featureType);

    /**
     * Gets the icon of the peripheral
     * @param context the context of the application
     * @return drawable of the peripheral icon
     */
    Drawable getIcon(Context context);

    /**
     * Gets the UI contents of the peripheral
     */
    Collection<PeripheralViewFactoryHelper> getUiContents();

    /**
     * Gets the groups associated to the peripheral
     */
    List<IGroup> getGroups();

    /**
     * Gets the access to the list of accessories associated to the peripheral
     * @return interface to the list of accessories associated to the peripheral
     */
    ManagedViewFactory getAccessoryListUi();
    
    /**
     * Gets the access to the connection quality associated to the peripheral
     * @return interface to the quality of the connection to the peripheral
     */
    ManagedViewFactory getConnectionQualityListUi();
    
    /**
     * Gets the access to the list firmware update associated to the peripheral
     * @return interface to the list of firmware updates associated to the peripheral
     */
    ManagedViewFactory getFirmwareUpdateListUi();

    /**
     * Gets the home associated to the peripheral
     * @return home of the peripheral
     */
    Home getHome();

    /**
     * Gets information on the connectivity of the peripheral
     * @return the connectivity associated to the peripheral
     */
    Connectivity getConnectivity();

    /**
     * Gets information on the status of the peripheral
     * @return the status of the peripheral
     */
    Status getStatus();

    /**
     * Indicates if the peripheral has a status
     * @return true if the peripheral has a status, false otherwise
     */
    boolean hasStatus();

    /**
     * Gets the pairing status
     * @return true if the peripheral is paired, false otherwise
     */
    boolean isPaired();

    /**
     * Gets the possible action providers for this peripheral
     * @return the list of action providers
     */
    List<IActionProvider> getActionProviders();

    /**
     * Gets if the peripheral provides action
     * @return true if the peripheral provides action, false otherwise
     */
    boolean providesActions();

    /**
     * Gets the possible trigger providers for this peripheral
     * @return the list of trigger providers
     */
    List<ITriggerProvider> getTriggerProviders();

    /**
     * Gets if the peripheral provides trigger
     * @return true if the peripheral provides trigger, false otherwise
     */
    boolean providesTriggers();

    /**
     * Creates a default UI element for this peripheral, to represent the peripheral in a PeripheralList.
     * @param groupId the ID of the group the created element should belong to
     */
    UiElement createDefaultUiElement(long groupId);

    /**
     * Check if the peripheral supports said type
     * @param peripheralType the feature type
     * @return true if the peripheral supports said type, false otherwise
     */
    boolean hasFeature(FeatureType peripheralType);
    
    /**
     * Indicates if this peripheral will make the appertaining rule alert the user on peripheral disconnection
     */
    boolean getAlertReconnection();
    
    /**
     * Indicates if the peripheral has an alert reconnection setting
     */
    boolean hasAlertReconnection();

    /**
     * Interface to communicate pairing with the peripheral
     */
    public void requestPair();

    /**
     * Interface to communicate unpairing with the peripheral
     */
    public void requestUnpair();

    /**
     * Interface to register a listener that is informed when the peripheral has been updated
     */
    public void registerPeripheralUpdateListener(PeripheralUpdateListener listener);

    /**
     * Interface to unregister a listener that is informed when the peripheral has been updated
     */
    public void unregisterPeripheralUpdateListener(PeripheralUpdateListener listener);

    /**
     * Enum to indicate the status of the peripheral
     */
    public enum Status {
        /**
         * Each constant stores only the string resource of its label; the text is resolved in
         * getDisplayName, so it follows the given context's current locale.
         */
        UNKNOWN(R.string.state_unknown),
        ONLINE(R.string.state_online),
        OFFLINE(R.string.state_offline),
        NEW(R.string.state_not_paired),
        PAIRING(R.string.state_pairing),
        UNPAIRING(R.string.state_deleting),
        UPDATING(R.string.state_updating),
        UNPAIRED_FROM_DEVICE(R.string.state_needs_pairing);

        private final int mNameResId;
        private Status(int nameResId) {
            mNameResId = nameResId;
        }
        /**
         * Needs a Context because only the resource id is stored; a null context throws
         * NullPointerException.
         */
        public String getDisplayName(Context context) {
            return context.getString(mNameResId);
        }


        /**
         * Statuses in which the peripheral counts as paired. PAIRING and UNPAIRING are in neither
         * this set nor SET_NOT_INSTALLED, so a peripheral in the middle of either operation is
         * neither paired nor "not installed".
         */
        public static final EnumSet<Status> SET_PAIRED = EnumSet.of(ONLINE, OFFLINE, UPDATING);
        /**
         * Statuses in which the peripheral is not installed; this set and SET_PAIRED never
         * overlap.
         */
        public static final EnumSet<Status> SET_NOT_INSTALLED = EnumSet.of(UNKNOWN, NEW, UNPAIRED_FROM_DEVICE);

        /**
         * True when the change crosses the SET_PAIRED boundary in either direction. E.g. PAIRING
         * to ONLINE and OFFLINE to UNPAIRING give true; ONLINE to UPDATING gives false because
         * both are paired. A null status counts as not paired, since EnumSet.contains(null)
         * returns false.
         */
        public static boolean isPairedTransition(Status old, Status next) {
            boolean oldPaired = SET_PAIRED.contains(old);
            boolean nextPaired = SET_PAIRED.contains(next);
            return oldPaired != nextPaired;
        }
        /**
         * Only leaving ONLINE counts, to any other status including UPDATING or OFFLINE; OFFLINE
         * to UNKNOWN gives false. isConnected is its mirror, so at most one of the two is true for
         * a pair, and both are false when old equals current.
         */
        public static boolean isDisconnected(Status old, Status current) {
            return old == ONLINE && current != ONLINE;
        }
        public static boolean isConnected(Status old, Status current) {
            return old != ONLINE && current == ONLINE;
        }
    }

    /**
     * Enum to indicate the connectivity status of the peripheral
     */
    public enum Connectivity {
        UNKNOWN,
        LOCAL, // Local peripherals.
        BLE, // Bluetooth Low Energy
        SIMULATOR,
        RF433, // 433 wireless end points
        FOSCAM_NET;

        /**
         * Translates the protocol connectivity type into Connectivity. NOT_SUPPORTED is both the
         * declared default and explicitly mapped to UNKNOWN. A constant added on either side needs
         * its own addMapping line here.
         */
        public static final EnumMapping<PbPeripheral.PbConnectivityType, Connectivity> MAPPING = EnumMapping.buildNew(PbPeripheral.PbConnectivityType.class, Connectivity.class)
                .setDefaults(PbPeripheral.PbConnectivityType.NOT_SUPPORTED, UNKNOWN)
                .addMapping(PbPeripheral.PbConnectivityType.NOT_SUPPORTED, UNKNOWN)
                .addMapping(PbPeripheral.PbConnectivityType.BLE, BLE)
                .addMapping(PbPeripheral.PbConnectivityType.LOCAL, LOCAL)
                .addMapping(PbPeripheral.PbConnectivityType.SIM, SIMULATOR)
                .addMapping(PbPeripheral.PbConnectivityType.RF433, RF433)
                .addMapping(PbPeripheral.PbConnectivityType.FOSCAM_NET, FOSCAM_NET)
                .build();
    }

    /**
     * Request status of a peripheral (ex: camera taking a picture)
     */
    public enum RequestStatus {
        REQ_UNKNOWN,
        REQ_START_FAILED,
        REQ_FAILED,
        REQ_ONGOING,
        REQ_COMPLETED,
        REQ_TIMEOUT_REACHED,

        REQ_IDLE,
        REQ_BUSY,
        REQ_RETURNING_IDLE,

        /**
         * NB_REQ_STATUS mirrors the protocol value of the same name and is mapped like the others,
         * so it can arrive as a status.
         */
        NB_REQ_STATUS;
        
        /**
         * Only REQ_BUSY, REQ_ONGOING and REQ_RETURNING_IDLE mean the request is still in progress.
         * Every other value, including REQ_UNKNOWN, REQ_IDLE and NB_REQ_STATUS, counts as done, so
         * a new constant is treated as done unless it is added to these cases.
         */
        public boolean isRequestDone() {
            switch (this) {
                case REQ_BUSY:
                case REQ_ONGOING:
                case REQ_RETURNING_IDLE:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Each protocol request status maps to the constant of the same name, one to one;
         * REQ_UNKNOWN is the declared default pair.
         */
        public static final EnumMapping<PbPeripheralRequestStatus, RequestStatus> MAPPING =
                EnumMapping.buildNew(PbPeripheralRequestStatus.class, RequestStatus.class)
                    .setDefaults(PbPeripheralRequestStatus.REQ_UNKNOWN, REQ_UNKNOWN)
                    .addMapping(PbPeripheralRequestStatus.REQ_UNKNOWN, REQ_UNKNOWN)
                    .addMapping(PbPeripheralRequestStatus.REQ_START_FAILED, REQ_START_FAILED)
                    .addMapping(PbPeripheralRequestStatus.REQ_FAILED, REQ_FAILED)
                    .addMapping(PbPeripheralRequestStatus.REQ_ONGOING, REQ_ONGOING)
                    .addMapping(PbPeripheralRequestStatus.REQ_COMPLETED, REQ_COMPLETED)
                    .addMapping(PbPeripheralRequestStatus.REQ_TIMEOUT_REACHED, REQ_TIMEOUT_REACHED)
                    .addMapping(PbPeripheralRequestStatus.REQ_IDLE, REQ_IDLE)
                    .addMapping(PbPeripheralRequestStatus.REQ_BUSY, REQ_BUSY)
                    .addMapping(PbPeripheralRequestStatus.REQ_RETURNING_IDLE, REQ_RETURNING_IDLE)
                    .addMapping(PbPeripheralRequestStatus.NB_REQ_STATUS, NB_REQ_STATUS)
                    .build();
    }

    /**
     * Internal (gateway) error types of a peripheral or gateway (ex: camera error)
     */
    public enum HwStatusErrorType {
        /**
         * The argument is the string resource of the user-facing message. HW_STATUS_ERR_NONE and
         * the camera preview, record and record-stuck errors pass 0, meaning no message; callers
         * must check getDisplayId() for 0 before resolving it, since getString(0) throws
         * Resources.NotFoundException.
         */
        HW_STATUS_ERR_NONE(0),                  // No error
        HW_STATUS_ERR_UPDATE_BATTERY_LEVEL(R.string.error_battery_level_update_in_progress),  // Battery level update is not successful
        HW_STATUS_ERR_UPDATE_FAILED(R.string.error_firmware_update_failed),            // Firmware update is failed
        HW_STATUS_ERR_UPDATE_REQUEST_FAILED(R.string.error_firmware_update_request_failed),    // Firmware update request is failed
        HW_STATUS_ERR_I2C_BLE(R.string.error_internal_fw_i2c),                   // BLE chip I2C data transfer error
        HW_STATUS_ERR_SPI_BLE(R.string.error_internal_fw_ble_spi),                   // BLE chip SPI data transfer error
        HW_STATUS_ERR_I2C_CONNEXANT(R.string.error_internal_fw_cn_i2c),              // Connexant chip I2C data transfer error
        HW_STATUS_ERR_CAM_PREVIEW(0),                // Camera preview issue
        HW_STATUS_ERR_CAM_RECORD(0),                 // Camera record issue
        HW_STATUS_ERR_CAM_TIMEOUT(R.string.error_cam_timeout),                 // Camera timeout
        HW_STATUS_ERR_CAM_TRANSFER(R.string.error_cam_transfer),               // Camera transfer error
        HW_STATUS_ERR_CAM_NOT_RESPONDING(R.string.error_cam_not_responding),          // Camera not responding
        HW_STATUS_ERR_CAM_RECORD_STUCK(0),           // Camera record stuck
        HW_STATUS_ERR_CAM_BATTERY_LEVEL(R.string.error_cam_battery_level),             // Camera battery level error
        HW_STATUS_ERR_CAM_DISCONNECTED(R.string.error_cam_disconnected),            // Camera is disconnected
        /**
         * NB_HW_STATUS_ERR carries the generic error message rather than 0.
         */
        NB_HW_STATUS_ERR(R.string.error_occured);

        /**
         * Each protocol error type maps to the constant of the same name, one to one;
         * HW_STATUS_ERR_NONE is the declared default pair.
         */
        public static final EnumMapping<PbHardwareStatus.PbHardwareStatusErrorType, HwStatusErrorType> MAPPING =
                EnumMapping.buildNew(PbHardwareStatus.PbHardwareStatusErrorType.class, HwStatusErrorType.class)
                        .setDefaults(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_NONE, HW_STATUS_ERR_NONE)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_NONE, HW_STATUS_ERR_NONE)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_UPDATE_BATTERY_LEVEL, HW_STATUS_ERR_UPDATE_BATTERY_LEVEL)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_UPDATE_FAILED, HW_STATUS_ERR_UPDATE_FAILED)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_UPDATE_REQUEST_FAILED, HW_STATUS_ERR_UPDATE_REQUEST_FAILED)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_I2C_BLE, HW_STATUS_ERR_I2C_BLE)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_SPI_BLE, HW_STATUS_ERR_SPI_BLE)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_I2C_CONNEXANT, HW_STATUS_ERR_I2C_CONNEXANT)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_CAM_PREVIEW, HW_STATUS_ERR_CAM_PREVIEW)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_CAM_RECORD, HW_STATUS_ERR_CAM_RECORD)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_CAM_TIMEOUT, HW_STATUS_ERR_CAM_TIMEOUT)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_CAM_TRANSFER, HW_STATUS_ERR_CAM_TRANSFER)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_CAM_NOT_RESPONDING, HW_STATUS_ERR_CAM_NOT_RESPONDING)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_CAM_RECORD_STUCK, HW_STATUS_ERR_CAM_RECORD_STUCK)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_CAM_BATTERY_LEVEL, HW_STATUS_ERR_CAM_BATTERY_LEVEL)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.HW_STATUS_ERR_CAM_DISCONNECTED, HW_STATUS_ERR_CAM_DISCONNECTED)
                        .addMapping(PbHardwareStatus.PbHardwareStatusErrorType.NB_HW_STATUS_ERR, NB_HW_STATUS_ERR)
                        .build();

       private final int mNameResId;
       private HwStatusErrorType(int nameResId) {
            mNameResId = nameResId;
        }

        /**
         * Returns a string resource id, or 0 for errors that have no message.
         */
        public int getDisplayId() {
            return mNameResId;
        }
    }
}
