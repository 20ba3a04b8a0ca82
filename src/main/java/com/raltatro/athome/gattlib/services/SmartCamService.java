/*
 * Controls a camera device over Bluetooth GATT. It caches camera settings that are read from,
 * notified by or written to a set of characteristics, writes new settings, and runs a framed
 * command/response exchange. Commands are split into packets of at most 20 bytes and written to
 * the command characteristic. sendFormattedCommand then blocks on statusLock until mCallback
 * records a status byte from that characteristic, or until 10 s pass. Response packets arrive as
 * notifications on the data characteristic, handlePacket reassembles them into mResponse, and
 * registered listeners are called once the last packet is in. Setters and readers act only while
 * isStarted() is true, and startPrivate enables notifications and issues the first reads.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.util.ConstantNames;
import com.raltatro.athome.gattlib.util.Tools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The constructor builds mCharacteristicsGroup over fourteen UUIDs, and every public read, write
 * and notification call goes through that group.
 */
public class SmartCamService extends BaseService {
	private static final String TAG = "SmartCamService";

	/**
	 * handleCharacteristic matches incoming characteristics against these aliases. RTC_UUID is
	 * written by setRTC but has no branch there.
	 */
	private static final UUID CAM_STATE_UUID = Constants.WIFI_CAMERA_STATE_UUID;
	private static final UUID CAM_MODE_UUID = Constants.WIFI_CAMERA_MODE_UUID;
	private static final UUID COMMAND_UUID = Constants.WIFI_CAMERA_COMMAND_UUID;
	private static final UUID RECEIVED_DATA_UUID = Constants.WIFI_CAMERA_DATA_UUID;
	private static final UUID AUDIO_TIMERANGE_UUID = Constants.WIFI_CAMERA_AUDIO_TIMERANGE_UUID;
	private static final UUID AUDIO_RANGE_ENABLE_UUID = Constants.WIFI_CAMERA_AUDIO_RANGE_ENABLE_UUID;
	private static final UUID PAS_TIMERANGE_UUID = Constants.WIFI_CAMERA_PAS_TIMERANGE_UUID;
	private static final UUID PAS_RANGE_ENABLE_UUID = Constants.WIFI_CAMERA_PAS_RANGE_ENABLE_UUID;
	private static final UUID VIDEO_TIMERANGE_UUID = Constants.WIFI_CAMERA_VIDEO_TIMERANGE_UUID;
	private static final UUID VIDEO_RANGE_ENABLE_UUID = Constants.WIFI_CAMERA_VIDEO_RANGE_ENABLE_UUID;
	private static final UUID VIDEO_RECORD_DURATION_UUID = Constants.WIFI_CAMERA_VIDEO_RECORD_DURATION_UUID;
	private static final UUID RECORDING_TYPE_UUID = Constants.WIFI_CAMERA_RECORD_UUID;
	private static final UUID VIDEO_PARAMS_UUID = Constants.WIFI_CAMERA_VIDEO_PARAMS_UUID;
	private static final UUID RTC_UUID = Constants.WIFI_CAMERA_RTC_UUID;

    /**
     * Upper bound on every command packet passed by sendRawPacket and on every response packet
     * accepted by handlePacket.
     */
    private static final int MAX_PACKET_LENGTH = 20;

    /**
     * First byte of each packet: a start packet opens a message and a data packet continues it.
     * handlePacket ignores any other type byte.
     */
    private static final byte PACKET_TYPE_START = 1;
    private static final byte PACKET_TYPE_DATA = 2;

    // packet type + total command length + number of packets
    private static final byte START_PACKET_HEADER_SIZE = 3;
    // packet type + packet index
    private static final byte DATA_PACKET_HEADER_SIZE = 2;
    /**
     * A start packet holds 17 payload bytes (20 - 3) and a data packet holds 18 (20 - 2). Both
     * directions place bytes with these sizes, so data packet n covers message bytes from 17 +
     * 18*(n-1) onward.
     */
    private static final byte START_PACKET_ALLOWED_SIZE = MAX_PACKET_LENGTH - START_PACKET_HEADER_SIZE;
    private static final byte DATA_PACKET_ALLOWED_SIZE = MAX_PACKET_LENGTH - DATA_PACKET_HEADER_SIZE;

    // operation constants
    private static final byte CHAR_READ = 0;
    /**
     * The three callback methods pass these as op to handleCharacteristic, and only the command
     * characteristic branch looks at op.
     */
    private static final byte CHAR_CHANGED = 1;
    private static final byte CHAR_WRITTEN = 2;

    // command status constants
    private static final byte CMD_STATUS_OK = 0;
    private static final byte CMD_STATUS_BAD = 1;
    private static final byte CMD_STATUS_FULL = 2;

	// Minimum device firmware version to get all features supported
	private static final int MIN_VERSION_FOR_ALL_UUIDS = 22;

    /**
     * Listener called when a full response is received
     */
    public interface CommandEventListener {
        void onResponse();
    }

	/**
	 * Name lookups built from this class's constants by prefix. Here they only turn status and op
	 * values into log text.
	 */
	private static final ConstantNames.ConstantNamesInt NAME_CMD_STATUS = ConstantNames.fromClass(SmartCamService.class).intCompatible().nameStartsWith("CMD_STATUS_").build(true);
	private static final ConstantNames.ConstantNamesInt NAME_OP = ConstantNames.fromClass(SmartCamService.class).intCompatible().nameStartsWith("CHAR_").build(true);

	/**
	 * Values stored by handleCharacteristic from the first byte of the state characteristic.
	 */
	public static final byte CAM_STATE_OFF = 0;
	public static final byte CAM_STATE_RUNNING = 1;
	public static final byte CAM_STATE_IDLE = 2;
	public static final byte CAM_STATE_IDLEING = 3;
	public static final byte CAM_STATE_STARTING = 4;
	public static final byte CAM_STATE_STOPPING = 5;
	public static final byte CAM_STATE_HW_ERROR = 6;
	public static final byte CAM_STATE_SW_ERROR = 7;
	/**
	 * As a byte, 0xFF is -1, and widened into the int fields below it stays -1. A device byte 0xFF
	 * read through getValue()[0] also becomes -1, so both compare equal to this constant.
	 */
	public static final byte CAM_NO_STATE = (byte)0xFF;
	/**
	 * CAM_NO_STATE does not start with CAM_STATE_, so its name is added to the lookup by hand.
	 */
	public static final ConstantNames.ConstantNamesInt NAME_CAM_STATE = ConstantNames.fromClass(SmartCamService.class).intCompatible().nameStartsWith("CAM_STATE_").build(true).addMapping(CAM_NO_STATE, "CAM_NO_STATE(0xFF)");

	public static final byte CAM_MODE_AP = 0;
	public static final byte CAM_MODE_STA = 1;
	public static final byte CAM_NO_MODE = (byte)0xFF;
	/**
	 * CAM_NO_MODE does not start with CAM_MODE_, so its name is added to the lookup by hand, as
	 * for the state lookup.
	 */
	public static final ConstantNames.ConstantNamesInt NAME_CAM_MODE = ConstantNames.fromClass(SmartCamService.class).intCompatible().nameStartsWith("CAM_MODE_").build(true).addMapping(CAM_NO_MODE, "CAM_NO_MODE(0xFF)");

	/**
	 * Guards mStatusReceived and mReceivedStatus. sendFormattedCommand waits on this object and
	 * the command branch of mCallback notifies it.
	 */
	private Object statusLock = new Object();
	private boolean mStatusReceived = false;
	private int mReceivedStatus = 0;


	/**
	 * Last state and mode reported by the device. They stay at the 0xFF (-1) markers until a read,
	 * notification or write completion for their characteristic succeeds.
	 */
	private int mCurrentCamState = CAM_NO_STATE;
	private int mCurrentCamMode = CAM_NO_MODE;

    /**
     * Start/stop pair decoded from two UINT32 fields, at offsets 0 and 4 of an 8-byte timerange
     * value.
     */
    public static class Range {
        public int start;
        public int stop;

        public Range(int start, int stop) {
            this.start = start;
            this.stop = stop;
        }
    }

    /**
     * Cached device settings, where -1 and false mean nothing has been read yet. The getters
     * return these same objects, and mCallback updates them in place, so callers see later values
     * without asking again.
     */
    private Range mAudioTimerange = new Range(-1, -1);
    private boolean mAudioRangeEnable = false;
    private Range mPASTimerange = new Range(-1, -1);
    private boolean mPASRangeEnable = false;
    private Range mVideoTimerange = new Range(-1, -1);
    private boolean mVideoRangeEnable = false;

    private int mVideoRecordDuration = -1;

    /**
     * One 7-byte block of the video parameters value: videoMode (u8), offsetX (u16), offsetY
     * (u16), fps (u8), micGain (u8).
     */
    public static class VideoParameters {
        public int videoMode;
        public int offsetX;
        public int offsetY;
        public int fps;
        public int micGain;

        public VideoParameters(int videoMode, int offsetX, int offsetY, int fps, int micGain) {
            this.videoMode = videoMode;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.fps = fps;
            this.micGain = micGain;
        }
    }
    /**
     * Two blocks back to back: recording at bytes 0-6 and streaming at bytes 7-13 of the 14-byte
     * value.
     */
    public static class RecordingStreamingVideoParameters {
        public VideoParameters recordingParams;
        public VideoParameters streamingParams;

        public RecordingStreamingVideoParameters(VideoParameters recordingParams, VideoParameters streamingParams) {
            this.recordingParams = recordingParams;
            this.streamingParams = streamingParams;
        }
    }
    
    private RecordingStreamingVideoParameters mRecordingStreamingVideoParameters = new RecordingStreamingVideoParameters(new VideoParameters(-1,-1,-1,-1,-1), new VideoParameters(-1,-1,-1,-1,-1));

	/**
	 * setRecordingType accepts only values from OFF (0) through PICTURE (2).
	 */
	public static final byte CAM_RECORDING_TYPE_OFF = 0x00;
	public static final byte CAM_RECORDING_TYPE_VIDEO = 0x01;
	public static final byte CAM_RECORDING_TYPE_PICTURE = 0x02;

    private int mRecordingType = CAM_RECORDING_TYPE_OFF;

	/**
	 * Reassembly state owned by handlePacket. The length and remaining packet count come from the
	 * last start packet, and mResponse is replaced at each start packet. mResponseIsReady is set
	 * when the count reaches zero and cleared by mCallback after the listeners run.
	 */
	private int mExpectedResponseLength = 0;
    private byte[] mResponse = null;
	private int mExpectedPacketNumber = 0;
    private boolean mResponseIsReady = false;

    /**
     * Milliseconds sendFormattedCommand waits for a command status (10 s).
     */
    protected static final long STATUS_TIMEOUT = 10000;

    /**
     * A plain list with no de-duplication, so a listener registered twice is called twice. Null
     * entries are skipped when notifying.
     */
    private ArrayList<CommandEventListener> mEventListeners = new ArrayList<CommandEventListener>();

    /**
     * Single entry point for every characteristic event of this service. Each callback decodes the
     * event through handleCharacteristic, then forwards the status and UUID with sendMessage.
     */
    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {
        // Dispatches by UUID and updates the matching cache only when status is GATT_SUCCESS;
        // failures are only logged. op matters only for the command characteristic, so a
        // successful write completion on any other characteristic also reloads its cache from the
        // characteristic's current value. A UUID with no branch, such as RTC_UUID, changes
        // nothing. The status comes back unchanged.
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int op, int status) {
			int rstatus = status;
        	if(characteristic.getUuid().equals(CAM_STATE_UUID)) {
				if(rstatus == BluetoothGatt.GATT_SUCCESS) {
					byte value = characteristic.getValue()[0];
					Log.d(TAG, "camera state = "+NAME_CAM_STATE.name(value));
					mCurrentCamState = value;
				}
				else {
					Log.e(TAG, "camera state failed");
				}
			}
        	else if(characteristic.getUuid().equals(CAM_MODE_UUID)) {
				if(rstatus == BluetoothGatt.GATT_SUCCESS) {
					byte value = characteristic.getValue()[0];
					Log.d(TAG, "camera mode = "+NAME_CAM_MODE.name(value));
					mCurrentCamMode = value;
				}
				else {
					Log.e(TAG, "camera mode failed");
				}
			}
            else if(characteristic.getUuid().equals(RECEIVED_DATA_UUID)) {
                if(rstatus == BluetoothGatt.GATT_SUCCESS) {
					byte[] value = characteristic.getValue();
					Log.d(TAG, "response = byte["+value.length+"]");
	                // handlePacket sets mResponseIsReady only on the packet that completes a
	                // response. The flag is then cleared so the next packet doesn't fire the
	                // listeners again.
	                handlePacket(value);
	                if (mResponseIsReady) {
                        for (CommandEventListener notifListener : mEventListeners) {
                        	if (notifListener != null)
                        		notifListener.onResponse();
                        }
                        mResponseIsReady = false;
	                }
				}
				else {
					Log.e(TAG, "camera data response failed");
				}
			}
            else if(characteristic.getUuid().equals(COMMAND_UUID)) {
                Log.d(TAG, "Command UUID op: " + NAME_OP.name(op));
                if(op != CHAR_WRITTEN) {// write acknowledgements carry no command status
                    if(rstatus == BluetoothGatt.GATT_SUCCESS) {
                        byte value = characteristic.getValue()[0];
                        Log.d(TAG, "status = " + NAME_CMD_STATUS.name(value));
                        // While sendFormattedCommand is still sending, it holds statusLock, so
                        // this block waits until that method enters wait(). A status that arrives
                        // early is therefore recorded rather than lost, and notify wakes the
                        // waiter.
                        synchronized (statusLock) {
                            mReceivedStatus = value;
                            mStatusReceived = true;
                            statusLock.notify();
                        }
                    } else {
                        Log.e(TAG, "camera command status failed");
                    }
                }
            }
        	else if(characteristic.getUuid().equals(AUDIO_TIMERANGE_UUID)) {
    			if(rstatus == BluetoothGatt.GATT_SUCCESS) {
    				// Same 8-byte layout that setAudioTimerange builds: start at offset 0, stop at
    				// offset 4.
    				mAudioTimerange.start = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    				mAudioTimerange.stop  = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4);
    			}
    			else {
    				Log.e(TAG, "camera audio timerange failed");
    			}
    		}
        	else if(characteristic.getUuid().equals(AUDIO_RANGE_ENABLE_UUID)) {
    			if(rstatus == BluetoothGatt.GATT_SUCCESS) {
    				// Only the value 1 counts as enabled; any other byte reads as disabled.
    				mAudioRangeEnable = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1;
    			}
    			else {
    				Log.e(TAG, "camera audio range enable failed");
    			}
    		}
        	else if(characteristic.getUuid().equals(PAS_TIMERANGE_UUID)) {
    			if(rstatus == BluetoothGatt.GATT_SUCCESS) {
    				mPASTimerange.start = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    				mPASTimerange.stop  = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4);
    			}
    			else {
    				Log.e(TAG, "camera presence alert timerange failed");
    			}
    		}
        	else if(characteristic.getUuid().equals(PAS_RANGE_ENABLE_UUID)) {
    			if(rstatus == BluetoothGatt.GATT_SUCCESS) {
    				mPASRangeEnable = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1;
    			}
    			else {
    				Log.e(TAG, "camera presence alert range enable failed");
    			}
    		}
        	else if(characteristic.getUuid().equals(VIDEO_TIMERANGE_UUID)) {
    			if(rstatus == BluetoothGatt.GATT_SUCCESS) {
    				mVideoTimerange.start = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    				mVideoTimerange.stop  = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4);
    			}
    			else {
    				Log.e(TAG, "camera video timerane failed");
    			}
    		}
        	else if(characteristic.getUuid().equals(VIDEO_RANGE_ENABLE_UUID)) {
    			if(rstatus == BluetoothGatt.GATT_SUCCESS) {
    				mVideoRangeEnable = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1;
    			}
    			else {
    				Log.e(TAG, "camera video range enable failed");
    			}
    		}
        	else if(characteristic.getUuid().equals(VIDEO_RECORD_DURATION_UUID)) {
    			if(rstatus == BluetoothGatt.GATT_SUCCESS) {
    				mVideoRecordDuration = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    			}
    			else {
    				Log.e(TAG, "camera video record duration failed");
    			}
    		}
        	else if(characteristic.getUuid().equals(VIDEO_PARAMS_UUID)) {
    			if(rstatus == BluetoothGatt.GATT_SUCCESS) {
    				// These offsets follow the 14-byte layout that setVideoParams builds:
    				// recording block at 0-6, streaming block at 7-13.
    				mRecordingStreamingVideoParameters.recordingParams.videoMode= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    				mRecordingStreamingVideoParameters.recordingParams.offsetX= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
    				mRecordingStreamingVideoParameters.recordingParams.offsetY= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
    				mRecordingStreamingVideoParameters.recordingParams.fps= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
    				mRecordingStreamingVideoParameters.recordingParams.micGain= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
    				mRecordingStreamingVideoParameters.streamingParams.videoMode= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
    				mRecordingStreamingVideoParameters.streamingParams.offsetX= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 8);
    				mRecordingStreamingVideoParameters.streamingParams.offsetY= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 10);
    				mRecordingStreamingVideoParameters.streamingParams.fps= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 12);
    				mRecordingStreamingVideoParameters.streamingParams.micGain= characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 13);
    			}
    			else {
    				Log.e(TAG, "camera video params failed");
    			}
    		}
        	else if(characteristic.getUuid().equals(RECORDING_TYPE_UUID)) {
    			if(rstatus == BluetoothGatt.GATT_SUCCESS) {
    			    // Reads and notifications here overwrite the value that setRecordingType
    			    // stored before the device confirmed it.
    			    mRecordingType=characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    			}
    			else {
    				Log.e(TAG, "camera recording type failed");
    			}
    		}
            return rstatus;
        }
        
		@Override
		public void onCharacteristicRead(
				BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = handleCharacteristic(characteristic, CHAR_READ, status);
            sendMessage(Constants.MSG_READ_COMPLETE, rstatus, 0, characteristic.getUuid());
			
		}

		@Override
		public void onCharacteristicChanged(
				BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so GATT_SUCCESS is passed and the new value is always
            // decoded.
            int rstatus = handleCharacteristic(characteristic, CHAR_CHANGED, BluetoothGatt.GATT_SUCCESS);
            sendMessage(Constants.MSG_VALUE_CHANGED, rstatus, 0, characteristic.getUuid());
			
		}

		@Override
		public void onCharacteristicWrite(
				BluetoothGattCharacteristic characteristic, int status) {
            // handleCharacteristic returns the status it was given, so the original status is
            // forwarded directly.
            handleCharacteristic(characteristic, CHAR_WRITTEN, status);
            sendMessage(Constants.MSG_WRITE_COMPLETE, status, 0, characteristic.getUuid());
			
		}

    };

    public SmartCamService(GattProxyService appService,
			BluetoothGattService service, BluetoothDevice device) {
		super(appService, service, device);
		// The group is built over exactly these fourteen UUIDs, the same set that the read, write
		// and notification calls in this class name.
		UUID[] uuids = new UUID[] {
		        CAM_STATE_UUID,
				CAM_MODE_UUID,
				COMMAND_UUID,
				RECEIVED_DATA_UUID,
				AUDIO_TIMERANGE_UUID,
				AUDIO_RANGE_ENABLE_UUID,
				PAS_TIMERANGE_UUID,
				PAS_RANGE_ENABLE_UUID,
				VIDEO_TIMERANGE_UUID,
				VIDEO_RANGE_ENABLE_UUID,
				VIDEO_RECORD_DURATION_UUID,
				RECORDING_TYPE_UUID,
				VIDEO_PARAMS_UUID,
				RTC_UUID
		};
		mCharacteristicsGroup = new CharacteristicsGroup(appService, service, device, uuids, null);
	}
    
    /**
     * Register event listener
     * @param listener Listener
     */
    public void registerEventListener(CommandEventListener listener) {
        mEventListeners.add(listener);
    }
    
    /**
     * Unregister event listener
     * @param listener Listener
     */
    public void unregisterEventListener(CommandEventListener listener) {
        // ArrayList.remove(Object) drops only the first equal entry, so a listener added twice
        // stays registered once.
        mEventListeners.remove(listener);
    }

	/**
	 * Enables notifications on state, command, data and recording type, then issues one read for
	 * each cached setting. Any failed step except the two for recording type returns false,
	 * leaving earlier steps in place; the recording type steps only log. Each read's value is
	 * applied later, when onCharacteristicRead reaches handleCharacteristic. Command and data
	 * notifications deliver the status bytes and response packets that sendFormattedCommand and
	 * the listeners depend on.
	 */
	@Override
	public boolean startPrivate() {
		/*enabling of camera commands notifs */
		if(!mCharacteristicsGroup.enableNotification(CAM_STATE_UUID, true)) {
			Log.e(TAG, "Enabling camera state notification failed");
			return false;
		}
		if(!mCharacteristicsGroup.enableNotification(COMMAND_UUID, true)) {
			Log.e(TAG, "Enabling camera command notification failed");
			return false;
		}
		if(!mCharacteristicsGroup.enableNotification(RECEIVED_DATA_UUID, true)) {
			Log.e(TAG, "Enabling data notification failed");
			return false;
		}
		if(!mCharacteristicsGroup.enableNotification(RECORDING_TYPE_UUID, true)) {
		    Log.e(TAG, "Enabling the recording state notification failed");
		}
		
		//get camera state 
		if(!mCharacteristicsGroup.readCharacteristic(CAM_STATE_UUID)) {
			Log.e(TAG, "Reading camera state failed");
			return false;
		}
		if(!mCharacteristicsGroup.readCharacteristic(CAM_MODE_UUID)) {
			Log.e(TAG, "Reading camera mode failed");
			return false;
		}
		if(!mCharacteristicsGroup.readCharacteristic(AUDIO_TIMERANGE_UUID)) {
			Log.e(TAG, "Reading audio timerange failed");
			return false;
		}
		if(!mCharacteristicsGroup.readCharacteristic(AUDIO_RANGE_ENABLE_UUID)) {
			Log.e(TAG, "Reading audio range enable failed");
			return false;
		}
		if(!mCharacteristicsGroup.readCharacteristic(PAS_TIMERANGE_UUID)) {
			Log.e(TAG, "Reading presence alert time range failed");
			return false;
		}
		if(!mCharacteristicsGroup.readCharacteristic(PAS_RANGE_ENABLE_UUID)) {
			Log.e(TAG, "Reading presence alert time range enable failed");
			return false;
		}
		if(!mCharacteristicsGroup.readCharacteristic(VIDEO_TIMERANGE_UUID)) {
			Log.e(TAG, "Reading video timerange failed");
			return false;
		}
		if(!mCharacteristicsGroup.readCharacteristic(VIDEO_RANGE_ENABLE_UUID)) {
			Log.e(TAG, "Reading video timerange enable failed");
			return false;
		}
		if(!mCharacteristicsGroup.readCharacteristic(VIDEO_RECORD_DURATION_UUID)) {
			Log.e(TAG, "Reading video record duration failed");
			return false;
		}
		if(!mCharacteristicsGroup.readCharacteristic(VIDEO_PARAMS_UUID)) {
			Log.e(TAG, "Reading video params failed");
			return false;
		}
		if(!mCharacteristicsGroup.readCharacteristic(RECORDING_TYPE_UUID)) {
		    Log.e(TAG, "Reading the current recording state failed");
		}
		
		
		Log.d(TAG,"Private initialization complete");
		return true;
	}

	@Override
	public void stopPrivate() {
		// Turns off the same four notifications that startPrivate enables. Results are ignored, so
		// every call is attempted.
		mCharacteristicsGroup.enableNotification(CAM_STATE_UUID, false);
		mCharacteristicsGroup.enableNotification(COMMAND_UUID, false);
		mCharacteristicsGroup.enableNotification(RECEIVED_DATA_UUID, false);
		mCharacteristicsGroup.enableNotification(RECORDING_TYPE_UUID, false);
	}

	@Override
	protected void registerCallbacks() {
		// Cached fields, the command status and the response are updated only through mCallback.
		mCharacteristicsGroup.registerCallback(mCallback);
		
	}

	@Override
	protected void unregisterCallbacks() {
		mCharacteristicsGroup.unregisterCallback(mCallback);
	}

	public int getCameraState() {
		return mCurrentCamState;
	}
	
	/**
	 * Writes one UINT8 byte, or returns false without writing when not started. mCurrentCamState
	 * changes only when a callback for this characteristic succeeds.
	 */
	public boolean setCameraState(int state) {
		if(isStarted()) {
			return mCharacteristicsGroup.writeCharacteristic(CAM_STATE_UUID, state, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		}
		return false;
	}
	
	/*
	 * Returns the last mode read from or notified by the device.
	 */
	public int getCameraMode() {
		return mCurrentCamMode;
	}
	
	public boolean setCameraMode(int mode) {
		if(isStarted()) {
			// Same single-byte write as setCameraState. mCurrentCamMode follows only through the
			// callback.
			return mCharacteristicsGroup.writeCharacteristic(CAM_MODE_UUID, mode, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		}
		return false;
	}
	
    /**
     * Get response
     * @return Response bytes
     */
    public byte[] getResponse() {
        // Returns the live buffer, which is replaced at each start packet. It is null until the
        // first start packet and may be partly filled if read before onResponse.
        return mResponse;
    }

    /**
     * Reassembles a response from notification packets. A start packet is [1, total length, packet
     * count, up to 17 bytes] and resets the buffer; a data packet is [2, index, up to 18 bytes]
     * copied to offset 17 + 18*(index-1). For a 40-byte response in 3 packets, start carries bytes
     * 0-16, index 1 carries 17-34 and index 2 carries 35-39. Empty, oversized, short, out-of-range
     * or unknown-type packets are dropped without changing state.
     */
    private void handlePacket(byte[] packet) {
    	if(packet == null || packet.length == 0) {
    		Log.e(TAG, "Empty packet, skipping...");
    		return;
    	}
    	int type = packet[0];

    	switch(type) {
    	case PACKET_TYPE_START: 
    		//start packet received, set lengths
    		if(packet.length>MAX_PACKET_LENGTH) {
    			Log.e(TAG, "Too much data in this packet, skipping...");
    			return;
    		}
    		if(packet.length<START_PACKET_HEADER_SIZE) {
    			Log.e(TAG, "Start packet too short, skipping...");
    			return;
    		}
    		// Both header fields are read as unsigned bytes, so one response holds at most 255
    		// bytes in at most 255 packets.
    		int responseLength = packet[1] & 0xFF;
			int dataSize = packet.length - START_PACKET_HEADER_SIZE;
    		// Payload beyond the declared length would not fit the buffer allocated below.
    		if(dataSize > responseLength) {
    			Log.e(TAG, "Unexpected data in this packet, skipping...");
    			return;
    		}
			// Starting over discards any half-built response.
			mResponseIsReady = false;
    		mExpectedResponseLength = responseLength;
    		mExpectedPacketNumber = packet[2] & 0xFF;

			mResponse = new byte[mExpectedResponseLength];
			
            for(int i=0; i<dataSize; i++)
                mResponse[i] = packet[i+START_PACKET_HEADER_SIZE];
			// start means first packet for a response command
			mExpectedPacketNumber--;
    		break;
    		
    	case PACKET_TYPE_DATA:
            if(mResponse == null) {
                Log.e(TAG, "Data packet received without a start packet, skipping...");
                return;
            }
    			
    		// A count of zero means the current response is complete. Further data packets are
    		// refused until the next start packet.
    		if(mExpectedPacketNumber == 0) {
    			Log.e(TAG, "Not expecting packet, skipping...");
    			return;
    		}
    		
    		if(packet.length>MAX_PACKET_LENGTH) {
    			Log.e(TAG, "Too much data in this packet, skipping...");
    			return;
    		}
    		if(packet.length<DATA_PACKET_HEADER_SIZE) {
    			Log.e(TAG, "Data packet too short, skipping...");
    			return;
    		}
    		    		
    		int currentPacket = packet[1] & 0xFF;
    		// Index 0 gives offset -1, which the check below rejects. Index 1 gives 17, right
    		// after the start packet's payload.
    		int offset = (currentPacket - 1)*DATA_PACKET_ALLOWED_SIZE + START_PACKET_ALLOWED_SIZE;
    		int packetSize = packet.length - DATA_PACKET_HEADER_SIZE;
    		    		
    		// Keeps the copy inside both the declared length and the buffer. Indices are not
    		// tracked, so a repeated index rewrites the same bytes and still lowers the remaining
    		// count.
    		if(offset < 0 || offset + packetSize > mExpectedResponseLength || offset + packetSize > mResponse.length) {
    			Log.e(TAG, "Unexpected data in this packet, skipping...");
    			return;
    		}
    		
            for(int i=0; i<packetSize; i++)
                mResponse[offset + i] = packet[i+DATA_PACKET_HEADER_SIZE];
            
            mExpectedPacketNumber--;
    		break;
    		
    		default:
    			return;
    	}
		// A start packet that declares a count of 1 drops the count to 0 and completes the
		// response at once.
		if(mExpectedPacketNumber == 0) {
			mResponseIsReady = true;
		}
    }

    /**
     * Synchronized on this instance. Null packets, packets over 20 bytes and any packet while not
     * started are refused. Ordering of a whole command comes from the statusLock block in
     * sendFormattedCommand.
     */
    private synchronized boolean sendRawPacket(byte[] packet) {
		if(isStarted() && packet != null && packet.length <= MAX_PACKET_LENGTH) {
            return mCharacteristicsGroup.writeCharacteristic(COMMAND_UUID, packet);
		}
		return false;
    }
    
    
    /**
     * Send a command
     * @param command Newly formatted command (in the right order, no length nor number of packet needed)
     * @return True if sent
     */
	public boolean sendFormattedCommand(final byte[] command) {
		// Sends the command as framed packets in order, then blocks up to STATUS_TIMEOUT for the
		// status byte. Per-packet write results are not consulted: the method returns true only
		// for CMD_STATUS_OK, and a timeout, interruption, or a BAD, FULL or unknown status gives
		// false.
		boolean success = false;
		final int commandSize = command.length;
		
		//compute number of packet needed & lengths
		int numberOfPackets = 1;
		// The start packet takes 17 bytes and the rest is split into 18-byte packets, rounding up.
		// A 40-byte command gives 1 + (40 - 17 + 17) / 18 = 1 + 2 = 3 packets, while a command of
		// 17 bytes or fewer, empty included, needs only the start packet.
		if(commandSize>START_PACKET_ALLOWED_SIZE) {
			numberOfPackets += (commandSize - START_PACKET_ALLOWED_SIZE + DATA_PACKET_ALLOWED_SIZE - 1) / DATA_PACKET_ALLOWED_SIZE;
		}
		//build the packets
		int packetSize, packetSizeOverhead, packetDataSize;
		
		// Holding statusLock across sending and waiting makes concurrent commands run one at a
		// time, and the status callback can record its value only once wait() releases the lock.
		synchronized(statusLock) {
		    // Clears any status left from an earlier exchange, so only a status recorded after
		    // this point counts.
		    mStatusReceived = false;
		    
		    int commandIdx = 0;
		    
		    for(int packetNbr=1; packetNbr<=numberOfPackets; packetNbr++) {
		        if(packetNbr==1) {
		            packetSizeOverhead = START_PACKET_HEADER_SIZE;
		            // Math.min shortens the last packet to the bytes that remain. An empty command
		            // yields a 3-byte start packet declaring length 0 and 1 packet.
		            packetDataSize = Math.min(commandSize - commandIdx, START_PACKET_ALLOWED_SIZE);
		        } else {
		            packetSizeOverhead = DATA_PACKET_HEADER_SIZE;
		            packetDataSize = Math.min(commandSize - commandIdx, DATA_PACKET_ALLOWED_SIZE);
		        }
		        packetSize = packetDataSize + packetSizeOverhead;
		        
		        //create packet
		        int packetIdx = 0;
		        byte[] packet = new byte[packetSize];
		        
		        if(packetNbr==1) {
		            packet[packetIdx++] = PACKET_TYPE_START;
		            // These casts keep only the low 8 bits, and handlePacket-style receivers read
		            // them as unsigned, so lengths and counts up to 255 are carried exactly.
		            packet[packetIdx++] = (byte) commandSize;
		            packet[packetIdx++] = (byte) numberOfPackets;
		        } else {
		            packet[packetIdx++] = PACKET_TYPE_DATA;
		            // Data packets are numbered from 1, matching the offset formula 17 +
		            // 18*(index-1).
		            packet[packetIdx++] = (byte) (packetNbr - 1);
		        }

		        while(packetIdx < packetSize) 
		            packet[packetIdx++] = command[commandIdx++];

		        //send packet
		        sendRawPacket(packet);

		    }
		    //according to the status, determines the operation success/failure
		    try {
		        // A single timed wait that returns on notify or after 10 s. mStatusReceived then
		        // decides the outcome.
		        statusLock.wait(STATUS_TIMEOUT);

		    } catch(InterruptedException e) {
		        // Catching the exception leaves the interrupt flag cleared. The result then
		        // depends only on whether a status was already recorded.
		        Log.e(TAG,"sendFormattedCommand has been interrupted");
		    }
		    if(!mStatusReceived) {
		        Log.e(TAG, "No status received !");
		    } else {
		        switch(mReceivedStatus) {
		        case CMD_STATUS_OK:
		            success = true;
		            break;
		        case CMD_STATUS_BAD:
		            Log.e(TAG, "Command has been dropped (malformed) !");
		            break;
		        case CMD_STATUS_FULL:
		            Log.e(TAG, "Command has been dropped (queue full) !");
		            break;
		        default:
		            Log.e(TAG, "Unknown command status: "+NAME_CMD_STATUS.name(mReceivedStatus));
		        }
		    }
		}
		return success;
	}

	/**
	 * Packs start and stop as UINT32 at offsets 0 and 4, the layout that handleCharacteristic
	 * decodes. The cached Range changes only when a callback for this characteristic succeeds.
	 */
	public boolean setAudioTimerange(int start, int stop) {
		if(isStarted()) {
			byte[] buffer = new byte[8];
			Tools.writeBuffer(buffer, start, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			Tools.writeBuffer(buffer, stop, BluetoothGattCharacteristic.FORMAT_UINT32, 4);
			return mCharacteristicsGroup.writeCharacteristic(AUDIO_TIMERANGE_UUID, buffer);
		}
		return false;
	}
	
	/**
	 * Only issues the read. The value lands in the Range from getAudioTimerange once
	 * onCharacteristicRead arrives.
	 */
	public boolean readAudioTimerange() {
		if(isStarted()) {
			return mCharacteristicsGroup.readCharacteristic(AUDIO_TIMERANGE_UUID);
		}
		return false;
	}
	
	/**
	 * Returns the live cached object, not a copy.
	 */
	public Range getAudioTimerange() {
		return mAudioTimerange;
	}
	
	public boolean enableAudioRange(boolean enable) {
		if(isStarted()) {
			// Writes 1 or 0 as a single UINT8 byte, matching the "== 1" test in
			// handleCharacteristic.
			return mCharacteristicsGroup.writeCharacteristic(AUDIO_RANGE_ENABLE_UUID, enable ? 1 : 0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		}
		return false;
	}
	
	public boolean readAudioRangeEnable() {
		if(isStarted()) {
			return mCharacteristicsGroup.readCharacteristic(AUDIO_RANGE_ENABLE_UUID);
		}
		return false;
	}
	
	public boolean isAudioRangeEnabled() {
		return mAudioRangeEnable;
	}

	/**
	 * Same 8-byte start/stop layout as setAudioTimerange.
	 */
	public boolean setPASTimerange(int start, int stop) {
		if(isStarted()) {
			byte[] buffer = new byte[8];
			Tools.writeBuffer(buffer, start, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			Tools.writeBuffer(buffer, stop, BluetoothGattCharacteristic.FORMAT_UINT32, 4);
			return mCharacteristicsGroup.writeCharacteristic(PAS_TIMERANGE_UUID, buffer);
		}
		return false;
	}
	
	public boolean readPASTimerange() {
		if(isStarted()) {
			return mCharacteristicsGroup.readCharacteristic(PAS_TIMERANGE_UUID);
		}
		return false;
	}
	
	public Range getPASTimerange() {
		return mPASTimerange;
	}
	
	public boolean enablePASRange(boolean enable) {
		if(isStarted()) {
			return mCharacteristicsGroup.writeCharacteristic(PAS_RANGE_ENABLE_UUID, enable ? 1 : 0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		}
		return false;
	}
	
	public boolean readPASRangeEnable() {
		if(isStarted()) {
			return mCharacteristicsGroup.readCharacteristic(PAS_RANGE_ENABLE_UUID);
		}
		return false;
	}
	
	public boolean isPASRangeEnabled() {
		return mPASRangeEnable;
	}

	/**
	 * Same 8-byte start/stop layout as setAudioTimerange.
	 */
	public boolean setVideoTimerange(int start, int stop) {
		if(isStarted()) {
			byte[] buffer = new byte[8];
			Tools.writeBuffer(buffer, start, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			Tools.writeBuffer(buffer, stop, BluetoothGattCharacteristic.FORMAT_UINT32, 4);
			return mCharacteristicsGroup.writeCharacteristic(VIDEO_TIMERANGE_UUID, buffer);
		}
		return false;
	}
	
	public boolean readVideoTimerange() {
		if(isStarted()) {
			return mCharacteristicsGroup.readCharacteristic(VIDEO_TIMERANGE_UUID);
		}
		return false;
	}
	
	public Range getVideoTimerange() {
		return mVideoTimerange;
	}
	
	public boolean enableVideoRange(boolean enable) {
		if(isStarted()) {
			return mCharacteristicsGroup.writeCharacteristic(VIDEO_RANGE_ENABLE_UUID, enable ? 1 : 0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		}
		return false;
	}
	
	public boolean readVideoRangeEnable() {
		if(isStarted()) {
			return mCharacteristicsGroup.readCharacteristic(VIDEO_RANGE_ENABLE_UUID);
		}
		return false;
	}
	
	public boolean isVideoRangeEnabled() {
		return mVideoRangeEnable;
	}

	public boolean setVideoRecordDuration(int duration) {
		if(isStarted()) {
			// One UINT32 at offset 0, matching the decode in handleCharacteristic.
			return mCharacteristicsGroup.writeCharacteristic(VIDEO_RECORD_DURATION_UUID, duration, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
		}
		return false;
	}
	
	public boolean readVideoRecordDuration() {
		if(isStarted()) {
			return mCharacteristicsGroup.readCharacteristic(VIDEO_RECORD_DURATION_UUID);
		}
		return false;
	}
	
	public int getVideoRecordDuration() {
		return mVideoRecordDuration;
	}

	/**
	 * Fills the 14-byte value field by field, with the streaming block at 7-13 and the recording
	 * block at 0-6, mirroring the decode offsets in handleCharacteristic. Both arguments are
	 * dereferenced, so neither may be null.
	 */
	public boolean setVideoParams(VideoParameters recordingParams, VideoParameters streamingParams) {
		if(isStarted()) {
			byte[] buffer = new byte[14];
			Tools.writeBuffer(buffer, streamingParams.micGain, BluetoothGattCharacteristic.FORMAT_UINT8, 13);
			Tools.writeBuffer(buffer, streamingParams.fps, BluetoothGattCharacteristic.FORMAT_UINT8, 12);
			Tools.writeBuffer(buffer, streamingParams.offsetY, BluetoothGattCharacteristic.FORMAT_UINT16, 10);
			Tools.writeBuffer(buffer, streamingParams.offsetX, BluetoothGattCharacteristic.FORMAT_UINT16, 8);
			Tools.writeBuffer(buffer, streamingParams.videoMode, BluetoothGattCharacteristic.FORMAT_UINT8, 7);
			Tools.writeBuffer(buffer, recordingParams.micGain, BluetoothGattCharacteristic.FORMAT_UINT8, 6);
			Tools.writeBuffer(buffer, recordingParams.fps, BluetoothGattCharacteristic.FORMAT_UINT8, 5);
			Tools.writeBuffer(buffer, recordingParams.offsetY, BluetoothGattCharacteristic.FORMAT_UINT16, 3);
			Tools.writeBuffer(buffer, recordingParams.offsetX, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
			Tools.writeBuffer(buffer, recordingParams.videoMode, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			return mCharacteristicsGroup.writeCharacteristic(VIDEO_PARAMS_UUID, buffer);
		}
		return false;
	}
	
	public boolean readVideoParams() {
		if(isStarted()) {
			return mCharacteristicsGroup.readCharacteristic(VIDEO_PARAMS_UUID);
		}
		return false;
	}
	
	/**
	 * Sends a 4-byte UINT32. RTC_UUID has no callback branch, so nothing is cached and no getter
	 * reads it back.
	 */
	public boolean setRTC(int rtc) {
		if(isStarted()) {
			byte buffer[] = new byte[4];
			Tools.writeBuffer(buffer, rtc, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			return mCharacteristicsGroup.writeCharacteristic(RTC_UUID, buffer);
		}
		return false;
	}
	
	public RecordingStreamingVideoParameters getVideoParams() {
		// Returns the live object that mCallback updates in place.
		return mRecordingStreamingVideoParameters;
	}

    /**
     * Refuses values outside 0-2, and any call made before start, without writing. When the write
     * call succeeds, mRecordingType is updated at once, before the device confirms; a later read
     * or notification on this characteristic replaces it.
     */
    public boolean setRecordingType(int recordingType) {
        boolean success = false;
        Log.d(TAG,"Should set recording type to "+recordingType);
        if ((recordingType>=CAM_RECORDING_TYPE_OFF)&&(recordingType<=CAM_RECORDING_TYPE_PICTURE)&& isStarted()){
            Log.d(TAG,"Trying to set recording type to "+recordingType);
            success = mCharacteristicsGroup.writeCharacteristic(RECORDING_TYPE_UUID, recordingType, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (success){
                Log.d(TAG,"Set RecordingType: "+recordingType);
                mRecordingType = recordingType;
            } else {
                 Log.d(TAG,"Can't set recording type: not started");
            }
        }
        return success;
    }

    public boolean readRecordingType() {
        if (isStarted()) {
            return mCharacteristicsGroup.readCharacteristic(RECORDING_TYPE_UUID);
        } else {
            return false;
        }
    }

    public int getRecordingType() {
        return mRecordingType;
    }

	@Override
	public boolean requireUpdate(int version) {
		// True for firmware versions below 22: 21 gives true and 22 gives false.
		return version < MIN_VERSION_FOR_ALL_UUIDS;
	}

}
