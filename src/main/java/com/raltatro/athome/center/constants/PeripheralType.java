/*
 * Catalogues the kinds of peripheral. Each kind carries an identifier string, a display-name
 * resource, whether it has a pairing button, and its connectivity. Static sets group the kinds
 * into categories, and these sets can overlap. Identifier lookup falls back to UNKNOWN, and image
 * lookup returns a drawable id, or 0 where no image exists.
 */
package com.raltatro.athome.center.constants;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IPeripheral.Connectivity;

import java.util.EnumSet;

public enum PeripheralType
{
    WEATHER_TAG("WeatherTag", R.string.peripheral_weatherTag, true, Connectivity.BLE),
    MOTION_TAG("MotionTag", R.string.peripheral_motionTag, true, Connectivity.BLE),
    CAMERA_BALL("CameraBall", R.string.peripheral_cameraBall, true, Connectivity.BLE),
    PRESENCE_BALL("PresenceBall", R.string.peripheral_presenceBall, true, Connectivity.BLE),
    SIREN_TAG("SirenTag", R.string.peripheral_sirenTag, true, Connectivity.BLE),
    SWITCH_TAG("SwitchTag", R.string.peripheral_switchTag, true, Connectivity.BLE),
    LOCAL_WEATHER("LocalWeather", R.string.peripheral_localWeather, false, Connectivity.LOCAL),
    LOCAL_CAMERA("LocalCamera", R.string.peripheral_localCamera, false, Connectivity.LOCAL),
    RF433_PLUG("Rf433Plug", R.string.peripheral_rf433plug, false, Connectivity.RF433),
    RF433_SHUTTER("Rf433Shutter", R.string.peripheral_rf433shutter, false, Connectivity.RF433),
    RF433_REMOTE_CONTROL("Rf433BlyssRemote", R.string.peripheral_rf433blysComApp, false, Connectivity.RF433),
    RF433_PIR("Rf433BlyssPresence", R.string.peripheral_rf433blysPir, false, Connectivity.RF433),
    RF433_WEATHER("Rf433BlyssWeather", R.string.peripheral_rf433blysWeatherStation, false, Connectivity.RF433),
    LOCAL_AUDIO_PLAYER("LocalAudioPlayer", R.string.peripheral_localAudioPlayer, false, Connectivity.LOCAL),
    BULB("Bulb", R.string.peripheral_bulb, false, Connectivity.BLE),
    COLOR_BULB("ColorBulb", R.string.peripheral_colorBulb, false, Connectivity.BLE),

    RFY_PLUG("RfyPlug", R.string.peripheral_rfyplug, false, Connectivity.RF433),
    RFY_SHUTTER("RfyShutter", R.string.peripheral_rfyshutter, false, Connectivity.RF433),

    FOSCAM_CAM("FoscamCam", R.string.peripheral_foscamCam, false, Connectivity.FOSCAM_NET),

    UNKNOWN("-unknown-", R.string.peripheral_unknown, false, Connectivity.UNKNOWN),
    ;

    /**
     * Category sets overlap: RF433_SHUTTER is in both WEATHER_SET and RF433_SET, and RFY_SHUTTER
     * is in both WEATHER_SET and RFY_SET.
     */
    public static final EnumSet<PeripheralType> DETECTION_SET = EnumSet.of(CAMERA_BALL, LOCAL_CAMERA, MOTION_TAG, PRESENCE_BALL,
            FOSCAM_CAM, RF433_PIR);

    public static final EnumSet<PeripheralType> WEATHER_SET = EnumSet.of(WEATHER_TAG, LOCAL_WEATHER, RF433_SHUTTER, RFY_SHUTTER, RF433_WEATHER);
    public static final EnumSet<PeripheralType> POWER_SET = EnumSet.of(SWITCH_TAG, RF433_PLUG, RFY_PLUG, BULB, COLOR_BULB, RF433_REMOTE_CONTROL);
    public static final EnumSet<PeripheralType> NOTIFICATION_SET = EnumSet.of(SIREN_TAG);
    /**
     * Holds only the Rf433-prefixed kinds; the RFY kinds sit in RFY_SET, although their
     * connectivity is also RF433.
     */
    public static final EnumSet<PeripheralType> RF433_SET = EnumSet.of(RF433_PLUG, RF433_SHUTTER, RF433_REMOTE_CONTROL, RF433_PIR, RF433_WEATHER);
    public static final EnumSet<PeripheralType> RFY_SET = EnumSet.of(RFY_PLUG, RFY_SHUTTER);
    /**
     * Kinds listed here are reported as hidden by isVisibleToUser.
     */
    public static final EnumSet<PeripheralType> OPAQUE_TO_USER_SET = EnumSet.of(LOCAL_AUDIO_PLAYER, UNKNOWN);
    public static final EnumSet<PeripheralType> BLE_WITHOUT_LED_SET = EnumSet.of(BULB, COLOR_BULB);

    private final String mIdentifier;
    private final int mNameResId;
    private final boolean mHasPairingButton;
    private final Connectivity mConnectivity;
    
    private PeripheralType(String identifier, int nameResId, boolean hasPairingButton, Connectivity connectivity)
    {
        this.mIdentifier = identifier;
        this.mNameResId = nameResId;
        this.mHasPairingButton = hasPairingButton;
        this.mConnectivity = connectivity;
    }
    
    public int getDisplayNameResId() {
        return this.mNameResId;
    }
    
    public String getDisplayName(Context context) {
        return context.getString(this.mNameResId);
    }
    
    public boolean hasPairingButton() {
        return this.mHasPairingButton;
    }
    
    public String getIdentifier() {
        return this.mIdentifier;
    }

    public Connectivity getConnectivity() {
        return mConnectivity;
    }

    /**
     * Scans values() in declaration order and matches identifiers exactly and case-sensitively.
     * "MotionTag" returns MOTION_TAG, while "motiontag" or null returns UNKNOWN, because
     * equals(null) is false.
     */
    public static PeripheralType getTypeByIdentifier(String identifier) {
        for (PeripheralType type: values()) {
            if (type.getIdentifier().equals(identifier)) {
                return type;
            }
        }
        return UNKNOWN;
    }
    
    /**
     * Uses the feature icons for LOCAL_WEATHER and LOCAL_CAMERA.
     */
    public static int getImageIdByType(PeripheralType type) {
        return getImageIdByType(type, true);
    }

    /**
     * useFeatureIcon only matters for LOCAL_WEATHER and LOCAL_CAMERA; passing false gives them the
     * default avatar. UNKNOWN yields 0, so callers must treat 0 as having no image. type must not
     * be null, because switching on a null enum throws NullPointerException.
     */
    public static int getImageIdByType(PeripheralType type, boolean useFeatureIcon) {
        int imageId = 0;
        switch (type) {
        case SWITCH_TAG:
            imageId = R.drawable.ic_avatar_switchtag;
            break;
        case WEATHER_TAG:
            imageId = R.drawable.ic_avatar_weathertag;
            break;
        case MOTION_TAG:
            imageId = R.drawable.ic_avatar_motiontag;
            break;
        case CAMERA_BALL:
            imageId = R.drawable.ic_avatar_afcameraball;
            break;
        case PRESENCE_BALL:
            imageId = R.drawable.ic_avatar_presenceball;
            break;
        case SIREN_TAG:
            imageId = R.drawable.ic_avatar_sirentag;
            break;
        case LOCAL_WEATHER:
            if (useFeatureIcon) {
                imageId = R.drawable.ic_avatar_featuremeteo;
            } else {
                imageId = R.drawable.ic_avatar_default; // default avatar
            }
            break;
        case LOCAL_CAMERA:
            if (useFeatureIcon) {
                imageId = R.drawable.ic_avatar_featurecamera;
            } else {
                imageId = R.drawable.ic_avatar_default; // default avatar
            }
            break;
        case FOSCAM_CAM:
            imageId = R.drawable.ic_avatar_foscamcam;
            break;
        case LOCAL_AUDIO_PLAYER:
            imageId = R.drawable.ic_avatar_default; // default avatar
            break;
        case RF433_PLUG:
            imageId = R.drawable.accessory_list_plug; // plug avatar
            break;
        case RF433_SHUTTER:
            imageId = R.drawable.ic_avatar_shuttertag;
            break;
        case RF433_REMOTE_CONTROL:
            imageId = R.drawable.ic_avatar_blyssremote;
            break;
        case RF433_PIR:
            imageId = R.drawable.ic_avatar_blysspir;
            break;
        case RF433_WEATHER:
            imageId = R.drawable.ic_avatar_blysswast;
            break;
        case RFY_PLUG:
            imageId = R.drawable.accessory_list_plug; // plug avatar
            break;
        case RFY_SHUTTER:
            imageId = R.drawable.ic_avatar_shuttertag;
            break;
        case BULB:
        case COLOR_BULB:
            imageId = R.drawable.ic_avatar_bulb;
            break;
        case UNKNOWN:
            imageId = 0;
            break;
        default:
            imageId = 0;
            break;
        }

        return imageId;
    }

    /**
     * Compares identifier strings, not enum values. It is true for RF433_PLUG, RF433_SHUTTER,
     * RFY_PLUG and RFY_SHUTTER, and false for the remote, PIR and weather kinds. peripheralType
     * must not be null, because equals is called on it.
     */
    public static boolean isRf433Peripheral(String peripheralType) {
        return peripheralType.equals(RF433_PLUG.getIdentifier())
                || peripheralType.equals(RF433_SHUTTER.getIdentifier())
                || peripheralType.equals(RFY_PLUG.getIdentifier())
                || peripheralType.equals(RFY_SHUTTER.getIdentifier());
    }

    /**
     * Only LOCAL_AUDIO_PLAYER and UNKNOWN are hidden.
     */
    public static boolean isVisibleToUser(PeripheralType type) {
        return !PeripheralType.OPAQUE_TO_USER_SET.contains(type);
    }

}
