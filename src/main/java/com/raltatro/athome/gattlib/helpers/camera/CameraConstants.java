package com.raltatro.athome.gattlib.helpers.camera;

/**
 * Protocol codes for the camera link: capture modes, event type letters, and state, timing,
 * command and error bytes. Codes within one group must stay distinct, since receivers compare them
 * by value.
 */
public class CameraConstants {

    //
    // The camera modes
    //
    public static final byte CAM_MODE_PICTURE_ACQUISITION           = (byte) 0;
    public static final byte CAM_MODE_SMALL_PICTURE_ACQUISITION     = (byte) 1;
    public static final byte CAM_MODE_VIDEO_ACQUISITION             = (byte) 2;
    public static final byte CAM_MODE_AUDIO_ACQUISITION             = (byte) 3;
    public static final byte CAM_MODE_AUDIO_VIDEO_ACQUISITION       = (byte) 4;
    public static final byte CAM_MODE_AUDIO_SMALL_VIDEO_ACQUISITION = (byte) 5;
    public static final byte CAM_MODE_PICTURE_LOWCOMP_ACQUISITION   = (byte) 6;
    public static final byte CAM_MODE_PICTURE_CUSTOMCOMP_ACQUISITION= (byte) 7;
    public static final byte CAM_MODE_SMALL_VIDEO_ACQUISITION       = (byte) 8;

    //
    // Default camera params
    //
    public static final int IMAGE_DEFAULT_SCALE  = 1;
    public static final int IMAGE_DEFAULT_WIDTH  = 640;
    public static final int IMAGE_DEFAULT_HEIGHT = 480;
    public static final int IMAGE_DEFAULT_JPEG_COLORSPACE = 420;

    /**
     * Compression level choices 0 to 2.
     */
    public static final int IMAGE_COMP_NORMAL_QUANTIZATION = 0;
    public static final int IMAGE_COMP_AGGRESSIVE_QUANTIZATION = 1;
    public static final int IMAGE_COMP_CUSTOM_QUANTIZATION = 2;

    //
    // Default audio params
    //
    public static final int AUDIO_FORMAT_RAW      = 0;
    public static final int AUDIO_FORMAT_ADPCM4BIT= 1;
    public static final int AUDIO_FORMAT_ADPCM2BIT= 2;

    public static final int AUDIO_DEFAULT_FORMAT     = AUDIO_FORMAT_RAW;
    /**
     * Sample rate in Hz.
     */
    public static final int AUDIO_DEFAULT_SAMPLERATE = 8000;

    /**
     * WAV header format tags, separate from the AUDIO_FORMAT_* device codes above.
     */
    public static final int WAV_FORMAT_PCM = 1;
    public static final int WAV_FORMAT_MS_ADPCM = 2;
    public static final int WAV_FORMAT_IMA_ADPCM = 17;


    /**
     * State event.
     */
    public static final char CAM_EVENT_TYPE_STATE           = 'S';
    public static final char CAM_EVENT_TYPE_COMMAND_RETURN =  'R';
    /**
     * Capture has ended event
     */
    public static final char CAM_EVENT_TYPE_END_OF_CAPTURE =  'E';
    /**
     * Timing related state event
     */
    public static final char CAM_EVENT_TYPE_TIMING_STATE    = 'T' ;
    /**
     * Timing request event
     */
    public static final char CAM_EVENT_TYPE_TIMING_REQUEST  = 't' ;

    /**
     * Command event
     */
    public static final char CAM_EVENT_TYPE_COMMAND         = 'C' ;
    /**
     * Language or Gateway only event
     */
    public static final char CAM_EVENT_TYPE_DEVICE_STATE  = 'A' ;
    /**
     * Language or Gateway only event
     */
    public static final char CAM_EVENT_TYPE_DEBUG     = 'd' ;


    /**
     * Constants for CAM_EVENT_TYPE_STATE
     */
    // Capture system is idle
    public static final byte CAM_STATE_IDLING   = 0;
    // System is waiting to start the capture
    public static final byte CAM_STATE_STARTING = 1;
    // Capturing
    public static final byte CAM_STATE_RUNNING  = 2;
    // Capture is done
    public static final byte CAM_STATE_FLUSHING = 3;
    // Error state, Camera should be stopped (Language or Gateway only)
    public static final byte CAM_STATE_HW_ERROR = 4;
    // Error state, Camera can be stopped or reset (Language or Gateway only)
    public static final byte CAM_STATE_SW_ERROR = 5;

    /**
     * Values carried by a CAM_EVENT_TYPE_DEVICE_STATE event.
     */
    public static final byte CAM_DEVICE_STATE_BOOTED = 0;       // CnxGateway is connected
    public static final byte CAM_DEVICE_STATE_CONNECTED = 1;    // CnxRemote  is connected (with CnxGateway)
    public static final byte CAM_DEVICE_STATE_DISCONNECTED = 2; // CnxRemote  is disconnected
    public static final byte CAM_DEVICE_STATE_DISCONNECTED_TIMEOUT = 3; // CnxRemote  has timed out

    /**
     * Constant for CAM_EVENT_TYPE_TIMING_STATE
     */
    public static final byte CAM_TIMING_STATE_IDLE = 0 ;
    public static final byte CAM_TIMING_STATE_WAIT = 1 ;
    public static final byte CAM_TIMING_STATE_WAIT_QUEUED = 2 ;


    public static final byte CAM_TIMING_REQUEST_FAST = 0 ;
    public static final byte CAM_TIMING_REQUEST_SLOW = 1 ;

    /**
     * As a byte this is -1. Compare with this constant or mask with 0xFF, because a plain int 0xff
     * (255) never equals it.
     */
    public static final byte CAM_TIMING_REQUEST_ERROR = (byte) 0xff;  // error

    /**
     * CAMERA ERROR
     */
    public static final byte CAMERA_ERROR_STOP_BY_GATEWAY = 5 ;  // camera stopped by gateway


    /**
     * Constants for CAM_EVENT_TYPE_COMMAND
     */
    public static final byte CAM_COMMAND_PING           = 0 ;   // workable in all state
    public static final byte CAM_COMMAND_START_CAPTURE  = 1 ;
    public static final byte CAM_COMMAND_STOP_CAPTURE   = 2 ;
    public static final byte CAM_COMMAND_FLUSH_CAPTURE  = 3 ;   // Called to make sure the capture has stopped

    public static final byte CAM_COMMAND_POWER_UP       = 4 ;   // workable in all state
    public static final byte CAM_COMMAND_POWER_DOWN     = 5 ;   // workable in all state

    public static final byte CAM_COMMAND_FAST_TIMINGS   = 6 ;   // workable in all state: change timing to always fast
    public static final byte CAM_COMMAND_SLOW_TIMINGS   = 7 ;   // workable in all state: change timing to always slow
    /**
     * Command codes run 0 to 11, with 11 placed here out of order. A new command needs a code not
     * already used, so 12 or above.
     */
    public static final byte CAM_COMMAND_AUTO_TIMINGS   = 11;

    // Language file only
    public static final byte CAM_COMMAND_DUMP_TIMINGS   = 8 ;
    public static final byte CAM_COMMAND_RESET          = 9 ;   // workable ONLY in CAM_STATE_IDLING, CAM_STATE_SW_ERROR
    public static final byte CAM_COMMAND_TX_STRESS      = 10;   // workable in all state

    /**
     * ERROR MESSAGES (Language and Gateway events only)
     */
    public static final byte CAM_ERROR_NONE                  = 0;

    public static final byte CAM_ERROR_NOT_CONNECTED         = 1;

    public static final byte CAM_ERROR_DISCONNECTED_TIMEOUT  = 2;

    public static final byte CAM_ERROR_BATTERY_TOO_LOW      = 3;

    public static final byte CAM_ERROR_RETENTION_STUCK = (byte) 0x04;

    /**
     * Also -1 as a byte; the same comparison rule as CAM_TIMING_REQUEST_ERROR applies.
     */
    public static final byte CAM_ERROR_UNKNOWN = (byte) 0xff;

    /**
     * Maps a CAM_STATE_* value to its constant name for logging. It takes an int so byte states
     * widen without a cast. Any other value, negatives included, gives "Unknown State" text
     * instead of throwing.
     */
    public static String getDeviceCaptureStateName (int state) {

        String deviceStatusName;

        switch (state) {
            case CAM_STATE_IDLING: deviceStatusName = "CAM_STATE_IDLING"; break;
            case CAM_STATE_STARTING: deviceStatusName = "CAM_STATE_STARTING"; break;
            case CAM_STATE_RUNNING: deviceStatusName = "CAM_STATE_RUNNING"; break;
            case CAM_STATE_FLUSHING: deviceStatusName = "CAM_STATE_FLUSHING"; break;
            case CAM_STATE_HW_ERROR: deviceStatusName = "CAM_STATE_HW_ERROR"; break;
            case CAM_STATE_SW_ERROR: deviceStatusName = "CAM_STATE_SW_ERROR"; break;
            default :
                deviceStatusName = "Unknown State " + state + " !???";
        }
        return deviceStatusName;
    }
}
