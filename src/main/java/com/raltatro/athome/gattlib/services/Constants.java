/*
 * Gathers the shared integer codes, BLE service and characteristic UUIDs, and size and signal
 * limits used across the library, plus lookups that turn those codes back into readable names or
 * string resources. The name lookups are built once during class initialization by scanning
 * constant fields through ConstantNames, by name prefix or by type. So a new constant with a
 * matching prefix, or of type UUID, is picked up with no further code. Status codes are also
 * mapped to string resources in a SparseIntArray filled by a static block; that table is written
 * by hand, so each new STATUS_ code needs its own entry there. Initialization order matters: the
 * UUID fields and the array field must be declared before the code that reads them.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.util.SparseIntArray;

import com.raltatro.athome.gattlib.R;
import com.raltatro.athome.gattlib.util.ConstantNames;

import java.util.UUID;

/**
 * Holds only static members; each lookup method reads tables that are complete once class
 * initialization finishes, with no per-instance state.
 */
public class Constants {
	/**
	 * Device type codes run from 0 to 12 with no constant for 4, so they are not a dense sequence;
	 * treat them as labels rather than array indexes.
	 */
	public static final int TYPE_FOTA = 0;
	public static final int TYPE_MOTION_BALL = 1;
	public static final int TYPE_MINI_CAM = 2;
	public static final int TYPE_MOVEMENT_TAG = 3;
	public static final int TYPE_WEATHER_TAG = 5;
	public static final int TYPE_KEY_TAG = 6;
    public static final int TYPE_SIREN_TAG = 7;
    public static final int TYPE_SMART_PLUG = 8;
    public static final int TYPE_SMART_CAM = 9;
    public static final int TYPE_PULSAR = 10;
    public static final int TYPE_TBH_ELECTRICITY_METER = 11;
    public static final int TYPE_TBH_WEATHER = 12;

    /**
     * Key strings; producer and consumer must agree on their text, not on the field name, so
     * changing a value here changes the key for every user at once.
     */
    public static final String EXTRA_DEVICE = "peripheral_device";
	public static final String EXTRA_TYPE = "peripheral_type";
	public static final String EXTRA_UPATER = "peripheral_updater_image";

	/**
	 * Three-character separator, a slash with a space on each side; any code that splits on it
	 * must match the spaces as well as the slash.
	 */
	public static final String PID_VID_DELIMITER = " / ";
	
	/**
	 * Product IDs span 0x2010 to 0x201A with 0x2013 unused, and they are not listed in numeric
	 * order, so check the whole block for a clash before adding one.
	 */
	public static final int RALTATRO_PID_MOTION_BALL = 0x2010;
	public static final int RALTATRO_PID_MINI_CAM = 0x2011;
	public static final int RALTATRO_PID_KEY_TAG = 0x2018;
	public static final int TBH_PID_ELECTRICITY_METER = 0x2019;
	public static final int TBH_PID_WEATHER = 0x201A;
	public static final int RALTATRO_PID_MOVEMENT_TAG = 0x2012;
	public static final int RALTATRO_PID_WEATHER_TAG = 0x2014;
    public static final int RALTATRO_PID_SIREN_TAG = 0x2015;
    public static final int RALTATRO_PID_SMART_PLUG = 0x2016;
    public static final int RALTATRO_PID_SMART_CAM = 0x2017;

	/**
	 * Only one vendor ID constant exists here: 0x00CF, which is 207 in decimal.
	 */
	public static final int RALTATRO_VID = 0x00CF;
	
	/**
	 * 12 h = 12 × 60 × 60 × 1000 = 43,200,000 ms. The product is computed in int and only then
	 * widened to long. It fits, but a period above about 24.8 days (Integer.MAX_VALUE ms) would
	 * wrap unless one factor is made a long.
	 */
	public static final long PERIPHERAL_ADVERTISING_PERIOD_MS = 12 * 60 * 60 * 1000;  //12h


	/**
	 * Image codes 2, 1 and 255 are distinct and all fit in one unsigned byte; a signed Java byte
	 * holding 255 reads as -1, so compare it only after masking with 0xFF.
	 */
	public static final int IMAGE_PERIPHERAL = 2;
	public static final int IMAGE_UPDATER = 1;
	public static final int IMAGE_UNKWOWN = 255;
	
	/**
	 * FOTA file limits in bytes: the header is 16 bytes and the maximum is 0x22800 = 141,312
	 * bytes. The minimum equals the header size, so a file of exactly 16 bytes meets the lower
	 * bound with no payload after the header.
	 */
	public static final int FOTA_FILE_HEADER_SIZE = 16;
	public static final int FOTA_FILE_MAX_SIZE = 0x22800;
	public static final int FOTA_FILE_MIN_SIZE = FOTA_FILE_HEADER_SIZE;
	
	/**
	 * RSSI bounds work out to RSSI_MIN = -127 and RSSI_MAX = -127 + 147 = 20, so RSSI_RANGE is
	 * exactly RSSI_MAX - RSSI_MIN; changing RSSI_RANGE or RSSI_MIN_ADJUST moves RSSI_MAX with it.
	 */
	public static final int RSSI_RANGE = 147;
	public static final int RSSI_MIN_ADJUST = 127;
	public static final int RSSI_MIN = - RSSI_MIN_ADJUST;
	public static final int RSSI_MAX = - RSSI_MIN_ADJUST + RSSI_RANGE;
	
	// Status error and success codes
    public static final int STATUS_SUCCESS = 0;
    /**
     * Status codes run from 0 to 47 with no gaps and no repeats. nameStatus finds them by the
     * STATUS_ prefix, while getResultId only knows the codes appended in populateErrorsNames, so a
     * new code needs both a unique value and a line there.
     */
    public static final int STATUS_ERROR_UNKNOWN = 1;
    public static final int STATUS_ERROR_ABORTED = 2;
    public static final int STATUS_ERROR_CONNECTION_FAILED = 3;
    public static final int STATUS_ERROR_NO_CONNECTION = 4;
    public static final int STATUS_ERROR_SERVICE_DISCOVERY = 5;
    public static final int STATUS_ERROR_PAIRING = 6;
    public static final int STATUS_ERROR_GATT_SERVICE = 7;
    public static final int STATUS_ERROR_GATT_CHARACTERISCIC = 8;
    public static final int STATUS_ERROR_READ_GATT_CHARACTERISCIC = 9;
    public static final int STATUS_ERROR_WRITE_GATT_CHARACTERISCIC = 10;
    public static final int STATUS_ERROR_FOTA_FILE_NOT_FOUND = 11;
    public static final int STATUS_ERROR_FOTA_FILE_FORMAT = 12;
    public static final int STATUS_ERROR_FOTA_UPDATE_REJECTED = 13;
	public static final int STATUS_ERROR_FOTA_STATE = 14;
	public static final int STATUS_ERROR_FOTA_SAME_VERSION = 15;
	public static final int STATUS_ERROR_FOTA_CANNOT_DOWNGRADE = 16;
	public static final int STATUS_ERROR_FOTA_WRONG_TYPE = 17;
	public static final int STATUS_ERROR_FOTA_CANCELLED = 18;
	public static final int STATUS_ERROR_TIMEOUT = 19;
	public static final int STATUS_ERROR_UNKNOWN_DEVICE = 20;
	public static final int STATUS_ERROR_REBOOT_UPDATE_MODE_FAILED = 21;
	public static final int STATUS_ERROR_REBOOT_PERIPHERAL_MODE_FAILED = 22;
	public static final int STATUS_ERROR_UPLOADED_IMAGE = 23;
	public static final int STATUS_ERROR_HARDWARE_BLE_I2C = 24;
	public static final int STATUS_ERROR_HARDWARE_BLE_SPI = 25;
	public static final int STATUS_ERROR_HARDWARE_CAM_I2C = 26;
	public static final int STATUS_ERROR_PIR_DETECTION = 27;
	public static final int STATUS_ERROR_MAGNETIC_DETECTION = 28;
	public static final int STATUS_ERROR_CAM_PICTURE = 29;
	public static final int STATUS_ERROR_CAM_AUDIO = 30;
	public static final int STATUS_ERROR_HARDWARE_STATUS_NOT_FOUND = 31;
	public static final int STATUS_ERROR_SIREN_SOUND = 32;
	public static final int STATUS_ERROR_TEMPERATURE_VALUE = 33;
	public static final int STATUS_ERROR_HUMIDITY_VALUE = 34;
	public static final int STATUS_ERROR_CONNECTION_BAD_STATUS = 35;
	public static final int STATUS_ERROR_BATTERY_REPORT = 36;
	public static final int STATUS_ERROR_RELAY_STATE_DETECTION = 37;
	public static final int STATUS_ERROR_CALIB_PLUG_LOW_CURRENT = 38;
	public static final int STATUS_ERROR_CALIB_PLUG_HIGH_CURRENT =39;
	public static final int STATUS_ERROR_CALIB_PLUG_VOLTAGE =40;
	public static final int STATUS_ERROR_CALIB_PLUG_CURRENT =41;
	public static final int STATUS_ERROR_CALIB_UNKNOWN = 42;
	public static final int STATUS_ERROR_HW_RESET = 43;
    public static final int STATUS_ERROR_RM_KEYS_BEFORE_BONDING = 44;
    public static final int STATUS_ERROR_RM_BONDING_KEY = 45;
    public static final int STATUS_ERROR_STARTING_GATT_SERVICES = 46;
	public static final int STATUS_ERROR_RSSI_VALUE = 47;
	
	
    /**
     * Message codes run from 200 to 214 with no 207, so their values never overlap the 0-47 status
     * range. nameMsg finds them by the MSG_ prefix, so keep that prefix off any other constant.
     */
    public static final int MSG_CONNECTED = 200;
    public static final int MSG_DISCONNECTED = 201;
    public static final int MSG_VALUE_CHANGED = 202;
    public static final int MSG_PROPERTY_CHANGED = 203;
    public static final int MSG_WRITE_COMPLETE = 204;
    public static final int MSG_READ_COMPLETE = 205;
    public static final int MSG_DISCOVERY_COMPLETE = 206;
    public static final int MSG_ADC_VALUE_CHANGED = 208;
    public static final int MSG_DATA_READY = 209;
	public static final int MSG_ACTION_COMPLETE = 210;
	public static final int MSG_RSSI_READ_COMPLETE = 211;
	public static final int MSG_TIMEOUT_REACHED = 212;
	public static final int MSG_ACTION_SINGLE_COMMAND_DONE = 213;
	public static final int MSG_ACTION_CAPTURE_DONE = 214;
	
	/**
	 * The barometer service and its characteristics share one 128-bit base that differs only in
	 * the first group. They follow the same f000xxxx-0451 pattern as the FOTA UUIDs below, not the
	 * Bluetooth base UUID.
	 */
	public static final UUID BAROMETER_SERV_UUID          = UUID.fromString("f000aa40-0451-4000-b000-000000000000");
	public static final UUID BAROMETER_DATA_UUID          = UUID.fromString("f000aa41-0451-4000-b000-000000000000");
	public static final UUID BAROMETER_CONF_UUID          = UUID.fromString("f000aa42-0451-4000-b000-000000000000");
	public static final UUID BAROMETER_CALI_UUID          = UUID.fromString("f000aa43-0451-4000-b000-000000000000");
	
	/**
	 * Most UUIDs from here on are 16-bit IDs expanded with the Bluetooth base UUID
	 * 0000xxxx-0000-1000-8000-00805f9b34fb. For the custom services 0xF002 to 0xF00F,
	 * characteristics start at 0xF8N0, where N is the service's last hex digit; the camera service
	 * 0xF000 starts at 0xF801 instead.
	 */
	public static final UUID CAMERA_SERV_UUID             = UUID.fromString("0000f000-0000-1000-8000-00805f9b34fb");
	public static final UUID CAM_STATE_UUID               = UUID.fromString("0000f801-0000-1000-8000-00805f9b34fb");
	public static final UUID CAM_MODE_UUID                = UUID.fromString("0000f802-0000-1000-8000-00805f9b34fb");
	public static final UUID CAM_FRAMECOUNT_UUID          = UUID.fromString("0000f803-0000-1000-8000-00805f9b34fb");
	public static final UUID CAM_FRAMERATE_UUID           = UUID.fromString("0000f804-0000-1000-8000-00805f9b34fb");
	public static final UUID CAM_COMMAND_UUID             = UUID.fromString("0000f805-0000-1000-8000-00805f9b34fb");
	public static final UUID CAM_SKIPFRAMES_UUID          = UUID.fromString("0000f806-0000-1000-8000-00805f9b34fb");
	public static final UUID CAM_DATA_UUID                = UUID.fromString("0000f807-0000-1000-8000-00805f9b34fb");
	public static final UUID CAM_DCT_UUID                 = UUID.fromString("0000f808-0000-1000-8000-00805f9b34fb");
	public static final UUID CAM_FAST_CAPTURE_START_UUID  = UUID.fromString("0000f809-0000-1000-8000-00805f9b34fb");
	public static final UUID CAM_EVENT_QUEUE_UUID         = UUID.fromString("0000f80a-0000-1000-8000-00805f9b34fb");
	public static final UUID CAM_TRANSMIT_ACK_UUID        = UUID.fromString("0000f80b-0000-1000-8000-00805f9b34fb");	
	
	/**
	 * Presence and motion share a layout of detect, duration and notification minimum period;
	 * motion adds transient duration and threshold at 0xF833 and 0xF834.
	 */
	public static final UUID PRESENCE_SERV_UUID           = UUID.fromString("0000f002-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESENCE_DETECT_UUID         = UUID.fromString("0000f820-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESENCE_DURATION_UUID       = UUID.fromString("0000f821-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESENCE_NOTIF_MIN_PERIOD_UUID = UUID.fromString("0000f822-0000-1000-8000-00805f9b34fb");
	
	public static final UUID MOTION_SERV_UUID             = UUID.fromString("0000f003-0000-1000-8000-00805f9b34fb");
	public static final UUID MOTION_DETECT_UUID           = UUID.fromString("0000f830-0000-1000-8000-00805f9b34fb");
	public static final UUID MOTION_DURATION_UUID         = UUID.fromString("0000f831-0000-1000-8000-00805f9b34fb");
	public static final UUID MOTION_NOTIF_MIN_PERIOD_UUID = UUID.fromString("0000f832-0000-1000-8000-00805f9b34fb");
	public static final UUID MOTION_TRANSIENT_DURATION_UUID = UUID.fromString("0000f833-0000-1000-8000-00805f9b34fb");
	public static final UUID MOTION_TRANSIENT_THRESH_UUID= UUID.fromString("0000f834-0000-1000-8000-00805f9b34fb");
	
	public static final UUID MAGNET_SERV_UUID             = UUID.fromString("0000f004-0000-1000-8000-00805f9b34fb");
	public static final UUID MAGNET_DETECT_UUID           = UUID.fromString("0000f840-0000-1000-8000-00805f9b34fb");
	public static final UUID MAGNET_NOTIF_MIN_PERIOD_UUID = UUID.fromString("0000f841-0000-1000-8000-00805f9b34fb");	
	
	public static final UUID WEATHER_SERV_UUID                 = UUID.fromString("0000f005-0000-1000-8000-00805f9b34fb");
	/**
	 * Weather characteristics come in matching triples: threshold-crossed, threshold and value, at
	 * 0xF850-0xF852 for temperature and 0xF853-0xF855 for humidity. A calibration characteristic
	 * for each follows, then one measure interval.
	 */
	public static final UUID THS_TEMPERATURE_THRESHOLD_CROSSED_UUID = UUID.fromString("0000f850-0000-1000-8000-00805f9b34fb");
	public static final UUID THS_TEMPERATURE_THRESHOLD_UUID     = UUID.fromString("0000f851-0000-1000-8000-00805f9b34fb");
	public static final UUID THS_TEMPERATURE_UUID               = UUID.fromString("0000f852-0000-1000-8000-00805f9b34fb");
	public static final UUID THS_HUMIDITY_THRESHOLD_CROSSED_UUID = UUID.fromString("0000f853-0000-1000-8000-00805f9b34fb");
	public static final UUID THS_HUMIDITY_THRESHOLD_UUID        = UUID.fromString("0000f854-0000-1000-8000-00805f9b34fb");
	public static final UUID THS_HUMIDITY_UUID                  = UUID.fromString("0000f855-0000-1000-8000-00805f9b34fb");
	public static final UUID THS_TEMPERATURE_CALIBRATION_UUID   = UUID.fromString("0000f856-0000-1000-8000-00805f9b34fb");
	public static final UUID THS_HUMIDITY_CALIBRATION_UUID      = UUID.fromString("0000f857-0000-1000-8000-00805f9b34fb");
	public static final UUID THS_MEASURE_INTERVAL_UUID          = UUID.fromString("0000f858-0000-1000-8000-00805f9b34fb");

	public static final UUID SIREN_SERV_UUID                    = UUID.fromString("0000f006-0000-1000-8000-00805f9b34fb");
	public static final UUID SIREN_STATE_UUID                   = UUID.fromString("0000f860-0000-1000-8000-00805f9b34fb");
	public static final UUID SIREN_PERIOD_UUID                  = UUID.fromString("0000f861-0000-1000-8000-00805f9b34fb");   
	public static final UUID SIREN_DURATION_UUID                = UUID.fromString("0000f862-0000-1000-8000-00805f9b34fb");
	public static final UUID SIREN_MODE_UUID                    = UUID.fromString("0000f863-0000-1000-8000-00805f9b34fb");
	public static final UUID SIREN_FREQ_UUID                    = UUID.fromString("0000f864-0000-1000-8000-00805f9b34fb");
	
	public static final UUID IMG_SWITCH_SERV_UUID               = UUID.fromString("0000f007-0000-1000-8000-00805f9b34fb");
	public static final UUID IMG_SWITCH_UUID                    = UUID.fromString("0000f870-0000-1000-8000-00805f9b34fb");
	
	public static final UUID HARDWARE_SERV_UUID                 = UUID.fromString("0000f008-0000-1000-8000-00805f9b34fb");
	public static final UUID HARDWARE_STATUS_UUID               = UUID.fromString("0000f880-0000-1000-8000-00805f9b34fb");
	public static final UUID HARDWARE_RESET_UUID  =  UUID.fromString("0000f881-0000-1000-8000-00805f9b34fb");
	public static final UUID HARDWARE_ACTION_UUID  =  UUID.fromString("0000f882-0000-1000-8000-00805f9b34fb");
	
	public static final UUID PLUG_SERV_UUID                     = UUID.fromString("0000f009-0000-1000-8000-00805f9b34fb");
	public static final UUID PLUG_RELAY_STATE_UUID              = UUID.fromString("0000f890-0000-1000-8000-00805f9b34fb");	
	public static final UUID PLUG_POWER_UUID                    = UUID.fromString("0000f891-0000-1000-8000-00805f9b34fb");   
	public static final UUID PLUG_VOLTAGE_UUID                  = UUID.fromString("0000f892-0000-1000-8000-00805f9b34fb");
	public static final UUID PLUG_CURRENT_UUID                  = UUID.fromString("0000f893-0000-1000-8000-00805f9b34fb");
	public static final UUID PLUG_TEMPERATURE_ALERT_UUID        = UUID.fromString("0000f894-0000-1000-8000-00805f9b34fb");
	public static final UUID PLUG_CALIBRATION_UUID              = UUID.fromString("0000f895-0000-1000-8000-00805f9b34fb");
	public static final UUID PLUG_AVERAGED_POWER_UUID           = UUID.fromString("0000f896-0000-1000-8000-00805f9b34fb");
	
	public static final UUID AUDIO_ALERT_SERV_UUID              = UUID.fromString("0000f00a-0000-1000-8000-00805f9b34fb");
	public static final UUID AAS_DETECTION_ENABLE_UUID          = UUID.fromString("0000f8a0-0000-1000-8000-00805f9b34fb");	
	public static final UUID AAS_AUDIO_DETECTED_UUID            = UUID.fromString("0000f8a1-0000-1000-8000-00805f9b34fb");
	public static final UUID AAS_DETECTION_LEVEL_UUID           = UUID.fromString("0000f8a2-0000-1000-8000-00805f9b34fb");

	public static final UUID WIFI_CAMERA_SERV_UUID              = UUID.fromString("0000f00b-0000-1000-8000-00805f9b34fb");
	/**
	 * The WiFi camera characteristics fill 0xF8B0 through 0xF8BE without a gap, so the next free
	 * ID in this service is 0xF8BF.
	 */
	public static final UUID WIFI_CAMERA_STATE_UUID             = UUID.fromString("0000f8b0-0000-1000-8000-00805f9b34fb");
	public static final UUID WIFI_CAMERA_MODE_UUID              = UUID.fromString("0000f8b1-0000-1000-8000-00805f9b34fb");
	public static final UUID WIFI_CAMERA_COMMAND_UUID           = UUID.fromString("0000f8b2-0000-1000-8000-00805f9b34fb");
	public static final UUID WIFI_CAMERA_DATA_UUID              = UUID.fromString("0000f8b3-0000-1000-8000-00805f9b34fb");
	public static final UUID WIFI_CAMERA_AUDIO_TIMERANGE_UUID   = UUID.fromString("0000f8b4-0000-1000-8000-00805f9b34fb");
	public static final UUID WIFI_CAMERA_AUDIO_RANGE_ENABLE_UUID = UUID.fromString("0000f8b5-0000-1000-8000-00805f9b34fb");
	public static final UUID WIFI_CAMERA_PAS_TIMERANGE_UUID     = UUID.fromString("0000f8b6-0000-1000-8000-00805f9b34fb");
	public static final UUID WIFI_CAMERA_PAS_RANGE_ENABLE_UUID  = UUID.fromString("0000f8b7-0000-1000-8000-00805f9b34fb");
	public static final UUID WIFI_CAMERA_VIDEO_TIMERANGE_UUID   = UUID.fromString("0000f8b8-0000-1000-8000-00805f9b34fb");
	public static final UUID WIFI_CAMERA_VIDEO_RANGE_ENABLE_UUID = UUID.fromString("0000f8b9-0000-1000-8000-00805f9b34fb");
	public static final UUID WIFI_CAMERA_VIDEO_RECORD_DURATION_UUID = UUID.fromString("0000f8ba-0000-1000-8000-00805f9b34fb");
	public static final UUID WIFI_CAMERA_MACADDR_UUID           = UUID.fromString("0000f8bb-0000-1000-8000-00805f9b34fb");
    public static final UUID WIFI_CAMERA_RECORD_UUID            = UUID.fromString("0000f8bc-0000-1000-8000-00805f9b34fb");
    public static final UUID WIFI_CAMERA_VIDEO_PARAMS_UUID      = UUID.fromString("0000f8bd-0000-1000-8000-00805f9b34fb");
	public static final UUID WIFI_CAMERA_RTC_UUID               = UUID.fromString("0000f8be-0000-1000-8000-00805f9b34fb");

	public static final UUID DATA_HISTORY_SERV_UUID = UUID.fromString("0000f00c-0000-1000-8000-00805f9b34fb");
	public static final UUID DATA_HISTORY_STATE_UUID = UUID.fromString("0000f8c0-0000-1000-8000-00805f9b34fb");
	public static final UUID DATA_HISTORY_READ_INFOS_UUID = UUID.fromString("0000f8c1-0000-1000-8000-00805f9b34fb");
	public static final UUID DATA_HISTORY_READ_NEXT_DATA_UUID = UUID.fromString("0000f8c2-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Plain 16-bit IDs, not UUIDs. Each equals the short ID inside a full UUID above: 0xF852 in
	 * THS_TEMPERATURE_UUID, 0xF855 in THS_HUMIDITY_UUID and 0xF896 in PLUG_AVERAGED_POWER_UUID, so
	 * keep them in step if those change. Their names lack the STATUS_ and MSG_ prefixes that the
	 * int name lookups filter on.
	 */
	public static final int DATA_HISTORY_TEMPERATURE_UUID = 0xF852;
	public static final int DATA_HISTORY_HUMIDITY_UUID = 0xF855;
	public static final int DATA_HISTORY_POWER_UUID = 0xF896;

	/**
	 * Standard Device Information Service 0x180A. Its characteristics are 0x2A23 System ID, 0x2A24
	 * Model Number, 0x2A26 Firmware Revision (named UPDATER_REV here), 0x2A27 Hardware Revision,
	 * 0x2A28 Software Revision and 0x2A50 PnP ID, which carries vendor and product IDs.
	 */
	public static final UUID DEVICE_INFO_SERV_UUID              	= UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_INFO_SYSTEM_ID_UUID 			= UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_INFO_MODEL_UUID 			= UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_INFO_UPDATER_REV_UUID 			= UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_INFO_HW_REV_UUID 			= UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_INFO_SW_REV_UUID 			= UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_INFO_PID_VID_UUID 			= UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");

	/**
	 * The FOTA service and its identify, block and state characteristics use the same
	 * f000xxxx-0451 base as the barometer UUIDs.
	 */
	public static final UUID FOTA_SERV_UUID 			= UUID.fromString("f000f001-0451-4000-b000-000000000000");
	public static final UUID FOTA_IMG_IDENTIFY_UUID 	= UUID.fromString("f000f810-0451-4000-b000-000000000000");
	public static final UUID FOTA_IMG_BLOCK_UUID  		= UUID.fromString("f000f811-0451-4000-b000-000000000000");
	public static final UUID FOTA_IMG_STATE_UUID      	= UUID.fromString("f000f812-0451-4000-b000-000000000000");
	
	/**
	 * Standard Generic Attribute service 0x1801 and its Service Changed characteristic 0x2A05.
	 */
	public static final UUID GATT_SERVICE_CHG_SERV_UUID              	= UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
	public static final UUID GATT_SERVICE_CHG_CHAR_UUID					= UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Standard Battery Service 0x180F and Battery Level 0x2A19; the two low-level entries at
	 * 0xF8D0 and 0xF8D1 are custom IDs listed with them.
	 */
	public static final UUID BATTERY_SERV_UUID						    = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL_UUID						 	= UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LOW_LEVEL_TRESHOLD_UUID			= UUID.fromString("0000f8d0-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LOW_LEVEL_UUID						= UUID.fromString("0000f8d1-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Two color bulb service IDs (0xFE02 and 0xFFE0) and three characteristics; the V2 command is
	 * 0xFFE5, not adjacent to 0xFFE1 and 0xFFE2.
	 */
	public static final UUID COLOR_BULB_SERV_UUID	              		= UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");
	public static final UUID COLOR_BULB_SERV_V2_UUID	              	= UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID COLOR_BULB_COMMAND_UUID            		= UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID COLOR_BULB_RESULT_UUID             		= UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	public static final UUID COLOR_BULB_COMMAND_V2_UUID         		= UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
	
	/**
	 * The signal-strength service uses a custom base with fffff000 in its first group. The RSSI
	 * service and its level characteristic use the Bluetooth base at 0xF010 and 0xF011.
	 */
	public static final UUID SIGNAL_STRENGTH_SERV_UUID              	= UUID.fromString("fffff000-0451-4000-b000-000000000000");
	public static final UUID RSSI_SERV_UUID              				= UUID.fromString("0000f010-0000-1000-8000-00805f9b34fb");
	public static final UUID RSSI_LEVEL_UUID              				= UUID.fromString("0000f011-0000-1000-8000-00805f9b34fb");

	/**
	 * The TBH characteristics 0xF8F0 to 0xF8F4 follow the same service-digit pattern under service
	 * 0xF00F.
	 */
	public static final UUID TBH_SERV_UUID              				= UUID.fromString("0000f00f-0000-1000-8000-00805f9b34fb");
	public static final UUID TBH_RADIO_ID_UUID          				= UUID.fromString("0000f8f0-0000-1000-8000-00805f9b34fb");
	public static final UUID TBH_RADIO_ENCRYPT_UUID     				= UUID.fromString("0000f8f1-0000-1000-8000-00805f9b34fb");
	public static final UUID TBH_METER_INPUT_UUID       				= UUID.fromString("0000f8f2-0000-1000-8000-00805f9b34fb");
	public static final UUID TBH_METER_STATE_UUID       				= UUID.fromString("0000f8f3-0000-1000-8000-00805f9b34fb");
	public static final UUID TBH_METER_DATA_UUID        				= UUID.fromString("0000f8f4-0000-1000-8000-00805f9b34fb");

	
	/**
	 * Built once at class initialization by scanning this class's int-compatible constants whose
	 * names begin with STATUS_. TYPE_FOTA and STATUS_SUCCESS are both 0, and the prefix filter
	 * keeps such shared values from being mixed in.
	 */
	private static final ConstantNames.ConstantNamesInt NAME_STATUS =
			ConstantNames.fromClass(Constants.class).intCompatible()
			.nameStartsWith("STATUS_").build(true);
	/**
	 * Looks a status code up in NAME_STATUS; for example, 19 maps to the name of
	 * STATUS_ERROR_TIMEOUT.
	 */
	public static String nameStatus(int status) {
		return NAME_STATUS.name(status);
	}

	/**
	 * Applies the same scan to Android's BluetoothGatt, keeping GATT_-prefixed codes such as
	 * GATT_SUCCESS (0), so raw status values from GATT callbacks can be logged by name.
	 */
	private static final ConstantNames.ConstantNamesInt NAME_GATT_GATT =
			ConstantNames.fromClass(BluetoothGatt.class).intCompatible()
					.nameStartsWith("GATT_").build(true);
	public static String nameGattResultStatus(int gattStatus) {
		return NAME_GATT_GATT.name(gattStatus);
	}

	/**
	 * Scans BluetoothProfile for STATE_ constants: STATE_DISCONNECTED 0, STATE_CONNECTING 1,
	 * STATE_CONNECTED 2 and STATE_DISCONNECTING 3.
	 */
	private static final ConstantNames.ConstantNamesInt NAME_GATT_STATE =
			ConstantNames.fromClass(BluetoothProfile.class).intCompatible()
					.nameStartsWith("STATE_").build(true);
	public static String nameGattDeviceState(int state) {
		return NAME_GATT_STATE.name(state);
	}

	/**
	 * Reads the UUID-typed fields of this class, so it must stay below all UUID declarations.
	 * Static initializers run top to bottom, and a UUID field declared after this line would still
	 * be null when scanned. "_UUID" is passed to removeFromNames, so CAM_DATA_UUID is reported
	 * without that suffix.
	 */
	private static final ConstantNames.ConstantNamesObjects NAME_UUID =
			ConstantNames.fromClass(Constants.class).ofType(UUID.class)
			.build(true).removeFromNames("_UUID");
	/**
	 * Reverse lookup from a UUID to its field name. All UUID values above are distinct, so each
	 * maps back to one field; an added duplicate would leave two names competing for one value.
	 */
	public static String nameUUID(UUID uuid) {
		return NAME_UUID.name(uuid);
	}

	private static final ConstantNames.ConstantNamesInt NAME_MSG =
			ConstantNames.fromClass(Constants.class).intCompatible()
			.nameStartsWith("MSG_").build(true);
	/**
	 * Turns a message code into its MSG_ constant's name; 212, for instance, maps to
	 * MSG_TIMEOUT_REACHED.
	 */
	public static String nameMsg(int msgWhat) {
		return NAME_MSG.name(msgWhat);
	}

	/**
	 * Table from status code to string resource ID; SparseIntArray holds int keys and values
	 * without boxing. It is private and written only from populateErrorsNames during class
	 * initialization, so afterwards it is only read.
	 */
	private static final SparseIntArray mResultsIdList = new SparseIntArray();
	
	static {
		// The static block must come after the declaration of mResultsIdList. Static code runs in
		// textual order, so if this block ran first the field would still be null when
		// populateErrorsNames appends to it.
		populateErrorsNames();
	}
	
	// Maps each status code to the string resource describing it
	private static void populateErrorsNames() {
		// Keys are appended in ascending order from 0 to 47. SparseIntArray.append is cheapest
		// when each key is larger than all keys already present, and it still places a key
		// correctly if one is added out of order.
		mResultsIdList.append(STATUS_SUCCESS, R.string.gattlib_status_success);
		mResultsIdList.append(STATUS_ERROR_UNKNOWN, R.string.gattlib_status_error_unknown);
		mResultsIdList.append(STATUS_ERROR_ABORTED, R.string.gattlib_status_error_aborted);
		mResultsIdList.append(STATUS_ERROR_CONNECTION_FAILED, R.string.gattlib_status_error_connection_failed);
		mResultsIdList.append(STATUS_ERROR_NO_CONNECTION, R.string.gattlib_status_error_no_connection);
		mResultsIdList.append(STATUS_ERROR_SERVICE_DISCOVERY, R.string.gattlib_status_error_service_discovery);
		mResultsIdList.append(STATUS_ERROR_PAIRING, R.string.gattlib_status_error_pairing);
		mResultsIdList.append(STATUS_ERROR_GATT_SERVICE, R.string.gattlib_status_error_gatt_service);
		mResultsIdList.append(STATUS_ERROR_GATT_CHARACTERISCIC, R.string.gattlib_status_error_gatt_characteristic);
		mResultsIdList.append(STATUS_ERROR_READ_GATT_CHARACTERISCIC, R.string.gattlib_status_error_read_gatt_characteristic);
		mResultsIdList.append(STATUS_ERROR_WRITE_GATT_CHARACTERISCIC, R.string.gattlib_status_error_write_gatt_characteristic);
		mResultsIdList.append(STATUS_ERROR_FOTA_FILE_NOT_FOUND, R.string.gattlib_status_error_fota_file_not_found);
		mResultsIdList.append(STATUS_ERROR_FOTA_FILE_FORMAT, R.string.gattlib_status_error_fota_file_format);
		mResultsIdList.append(STATUS_ERROR_FOTA_UPDATE_REJECTED, R.string.gattlib_status_error_fota_update_rejected);
		mResultsIdList.append(STATUS_ERROR_FOTA_STATE, R.string.gattlib_status_error_fota_state);
		mResultsIdList.append(STATUS_ERROR_FOTA_SAME_VERSION, R.string.gattlib_status_error_fota_same_version);
		mResultsIdList.append(STATUS_ERROR_FOTA_CANNOT_DOWNGRADE, R.string.gattlib_status_error_fota_cannot_downgrade);
		mResultsIdList.append(STATUS_ERROR_FOTA_WRONG_TYPE, R.string.gattlib_status_error_fota_wrong_type);
		mResultsIdList.append(STATUS_ERROR_FOTA_CANCELLED, R.string.gattlib_status_error_fota_cancelled);
		mResultsIdList.append(STATUS_ERROR_TIMEOUT, R.string.gattlib_status_error_timeout);
		mResultsIdList.append(STATUS_ERROR_UNKNOWN_DEVICE, R.string.gattlib_status_error_unknown_device);
		mResultsIdList.append(STATUS_ERROR_REBOOT_UPDATE_MODE_FAILED, R.string.gattlib_status_error_switch_update_mode);
		mResultsIdList.append(STATUS_ERROR_REBOOT_PERIPHERAL_MODE_FAILED, R.string.gattlib_status_error_switch_peripheral_mode);
		mResultsIdList.append(STATUS_ERROR_UPLOADED_IMAGE, R.string.gattlib_status_error_uploaded_image);
		mResultsIdList.append(STATUS_ERROR_HARDWARE_BLE_I2C, R.string.gattlib_status_error_hardware_ble_i2c);
		mResultsIdList.append(STATUS_ERROR_HARDWARE_BLE_SPI, R.string.gattlib_status_error_hardware_ble_spi);
		mResultsIdList.append(STATUS_ERROR_HARDWARE_CAM_I2C, R.string.gattlib_status_error_hardware_cam_i2c);
		mResultsIdList.append(STATUS_ERROR_PIR_DETECTION, R.string.gattlib_status_error_pir_detection);
		mResultsIdList.append(STATUS_ERROR_MAGNETIC_DETECTION, R.string.gattlib_status_error_magnetic_detection);
		mResultsIdList.append(STATUS_ERROR_CAM_PICTURE, R.string.gattlib_status_error_cam_picture);
		mResultsIdList.append(STATUS_ERROR_CAM_AUDIO, R.string.gattlib_status_error_cam_audio);
		mResultsIdList.append(STATUS_ERROR_HARDWARE_STATUS_NOT_FOUND, R.string.gattlib_status_error_hardware_status_not_found);
		mResultsIdList.append(STATUS_ERROR_SIREN_SOUND, R.string.gattlib_status_error_siren_sound);
		mResultsIdList.append(STATUS_ERROR_TEMPERATURE_VALUE, R.string.gattlib_status_error_temperature_value);
		mResultsIdList.append(STATUS_ERROR_HUMIDITY_VALUE, R.string.gattlib_status_error_humidity_value);
		mResultsIdList.append(STATUS_ERROR_CONNECTION_BAD_STATUS, R.string.gattlib_status_error_connection_bad_status);
		mResultsIdList.append(STATUS_ERROR_BATTERY_REPORT, R.string.gattlib_status_error_battery_report);
		mResultsIdList.append(STATUS_ERROR_RELAY_STATE_DETECTION, R.string.gattlib_status_error_relay_state_detection);
		mResultsIdList.append(STATUS_ERROR_CALIB_PLUG_LOW_CURRENT, R.string.gattlib_status_error_calib_plug_low_current);
		mResultsIdList.append(STATUS_ERROR_CALIB_PLUG_HIGH_CURRENT,R.string.gattlib_status_error_calib_plug_high_current);
		mResultsIdList.append(STATUS_ERROR_CALIB_PLUG_VOLTAGE, R.string.gattlib_status_error_calib_plug_voltage);
		mResultsIdList.append(STATUS_ERROR_CALIB_PLUG_CURRENT, R.string.gattlib_status_error_calib_plug_current);
		mResultsIdList.append(STATUS_ERROR_CALIB_UNKNOWN, R.string.gattlib_status_error_calib_plug_unkown);
		mResultsIdList.append(STATUS_ERROR_HW_RESET, R.string.gattlib_status_error_hw_reset);
		mResultsIdList.append(STATUS_ERROR_RM_KEYS_BEFORE_BONDING, R.string.gattlib_status_error_rm_keys_before_bonding);
		mResultsIdList.append(STATUS_ERROR_RM_BONDING_KEY, R.string.gattlib_status_error_rm_bonding_keys);
        mResultsIdList.append(STATUS_ERROR_STARTING_GATT_SERVICES, R.string.gattlib_status_error_starting_gatt_services);
		mResultsIdList.append(STATUS_ERROR_RSSI_VALUE, R.string.gattlib_status_error_rssi_value);
	}
	
	/**
	 * Returns the string resource for a status code and falls back to the unknown-error resource
	 * for codes with no entry. For example, 19 gives gattlib_status_error_timeout. 99, or a MSG_
	 * value such as 200, gives gattlib_status_error_unknown, the same resource as
	 * STATUS_ERROR_UNKNOWN (1).
	 */
	public static int getResultId(int error) {
		return mResultsIdList.get(error, R.string.gattlib_status_error_unknown);
	}

}
