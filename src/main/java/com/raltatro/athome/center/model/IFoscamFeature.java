/*
 * Declares the Foscam camera feature: stream selection, pan, tilt and zoom moves, named preset
 * positions, LED mode, color, flip and mirror, video stream parameters, credentials and
 * capabilities. Most settings come as a void request or set method paired with has and get
 * accessors for the same value. Two nested enums list camera capabilities and request kinds, each
 * with an EnumMapping to its protobuf counterpart. The request kinds are the keys for the
 * per-request status queries at the end.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.model.IPeripheral.RequestStatus;
import com.raltatro.athome.center.model.impl.CameraControlAndSettings.CamLedMode;
import com.raltatro.athome.center.model.impl.CameraControlAndSettings.CamMoveDirection;
import com.raltatro.athome.center.model.impl.CameraControlAndSettings.CamZoom;
import com.raltatro.athome.center.model.impl.VideoStreamParams;
import com.raltatro.athome.center.utils.EnumMapping;
import com.raltatro.athome.lib.protocol.AppProtocol.PbCameraSettings.PbCameraCapability;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFoscam.PbFoscamRequestType;

import java.util.List;

/**
 * Features for Foscam cameras
 *
 */
public interface IFoscamFeature extends IFeature {

    /**
     * Enumeration of the different cam's capabilities.
     */
    public enum CamCapabilities {
        CAM_CAPABILITY_PAN_TILT,
        CAM_CAPABILITY_ZOOM,
        CAM_CAPABILITY_SD_CARD,
        CAM_CAPABILITY_AUDIO_SPEAK,
        CAM_CAPABILITY_AUDIO_TALK,
        CAM_CAPABILITY_NAMED_PRESET_POSITION,
        CAM_CAPABILITY_AUTO_LED_MODE;

        /**
         * Pairs each protobuf capability with the local constant of the same name; all seven local
         * constants have an entry, and the PAN_TILT pair given to setDefaults is also added as an
         * explicit mapping, so a constant added to the enum needs its own addMapping line here.
         */
        public static final EnumMapping<PbCameraCapability, CamCapabilities> MAPPING =
                EnumMapping
                        .buildNew(PbCameraCapability.class, CamCapabilities.class)
                        .setDefaults(PbCameraCapability.CAM_CAPABILITY_PAN_TILT,
                                     CamCapabilities.CAM_CAPABILITY_PAN_TILT)
                        .addMapping(PbCameraCapability.CAM_CAPABILITY_PAN_TILT, CamCapabilities.CAM_CAPABILITY_PAN_TILT)
                        .addMapping(PbCameraCapability.CAM_CAPABILITY_ZOOM, CamCapabilities.CAM_CAPABILITY_ZOOM)
                        .addMapping(PbCameraCapability.CAM_CAPABILITY_SD_CARD, CamCapabilities.CAM_CAPABILITY_SD_CARD)
                        .addMapping(PbCameraCapability.CAM_CAPABILITY_AUDIO_SPEAK, CamCapabilities.CAM_CAPABILITY_AUDIO_SPEAK)
                        .addMapping(PbCameraCapability.CAM_CAPABILITY_AUDIO_TALK, CamCapabilities.CAM_CAPABILITY_AUDIO_TALK)
                        .addMapping(PbCameraCapability.CAM_CAPABILITY_NAMED_PRESET_POSITION, CamCapabilities.CAM_CAPABILITY_NAMED_PRESET_POSITION)
                        .addMapping(PbCameraCapability.CAM_CAPABILITY_AUTO_LED_MODE, CamCapabilities.CAM_CAPABILITY_AUTO_LED_MODE)
                        .build();

    }

    /**
     * Kinds of camera request, used as keys for isReqStatusDone and getReqStatus; the FORSCAM
     * spellings match the protobuf constant names they are mapped to.
     */
    public enum FoscamRequestType {
        REQ_FOSCAM_SELECT_STREAM,
        REQ_FOSCAM_MOVE_SPEED,
        REQ_FOSCAM_MOVE_DIRECTION,
        REQ_FOSCAM_MOVE_PRESET,
        REQ_FORSCAM_SAVE_CURRENT_POS,
        REQ_FORSCAM_DELETE_PRESET_POS,
        REQ_FOSCAM_ZOOM_SPEED,
        REQ_FOSCAM_ZOOM,
        REQ_FOSCAM_POWER_FREQ,
        REQ_FOSCAM_PICTURE_QUALITY,
        REQ_FOSCAM_ALL_SETTINGS,
        REQ_FOSCAM_LED,
        REQ_FOSCAM_COLOR_ADJUSTMENT,
        REQ_FOSCAM_FLIP_MIRROR,
        REQ_FOSCAM_VIDEOSTREAM_PARAMS,
        REQ_FOSCAM_MOVE_RELATIVE,
        REQ_FOSCAM_SETUP_ADMIN_CREDENTIALS,
        REQ_FOSCAM_SETUP_USER_CREDENTIALS;

        /**
         * Same scheme as the capability mapping: each of the eighteen constants maps to the
         * protobuf value of the same name, with ALL_SETTINGS as the default pair and also mapped
         * explicitly.
         */
        public static final EnumMapping<PbFoscamRequestType, FoscamRequestType> MAPPING =
                EnumMapping.buildNew(PbFoscamRequestType.class, FoscamRequestType.class)
                        .setDefaults(PbFoscamRequestType.REQ_FOSCAM_ALL_SETTINGS, REQ_FOSCAM_ALL_SETTINGS)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_SELECT_STREAM, REQ_FOSCAM_SELECT_STREAM)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_MOVE_SPEED, REQ_FOSCAM_MOVE_SPEED)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_MOVE_DIRECTION, REQ_FOSCAM_MOVE_DIRECTION)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_MOVE_PRESET, REQ_FOSCAM_MOVE_PRESET)
                        .addMapping(PbFoscamRequestType.REQ_FORSCAM_SAVE_CURRENT_POS, REQ_FORSCAM_SAVE_CURRENT_POS)
                        .addMapping(PbFoscamRequestType.REQ_FORSCAM_DELETE_PRESET_POS, REQ_FORSCAM_DELETE_PRESET_POS)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_ZOOM_SPEED, REQ_FOSCAM_ZOOM_SPEED)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_ZOOM, REQ_FOSCAM_ZOOM)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_POWER_FREQ, REQ_FOSCAM_POWER_FREQ)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_PICTURE_QUALITY, REQ_FOSCAM_PICTURE_QUALITY)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_ALL_SETTINGS, REQ_FOSCAM_ALL_SETTINGS)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_LED, REQ_FOSCAM_LED)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_COLOR_ADJUSTMENT, REQ_FOSCAM_COLOR_ADJUSTMENT)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_FLIP_MIRROR, REQ_FOSCAM_FLIP_MIRROR)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_VIDEOSTREAM_PARAMS, REQ_FOSCAM_VIDEOSTREAM_PARAMS)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_MOVE_RELATIVE, REQ_FOSCAM_MOVE_RELATIVE)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_SETUP_ADMIN_CREDENTIALS, REQ_FOSCAM_SETUP_ADMIN_CREDENTIALS)
                        .addMapping(PbFoscamRequestType.REQ_FOSCAM_SETUP_USER_CREDENTIALS,  REQ_FOSCAM_SETUP_USER_CREDENTIALS)
                        .build();
    }


    public int nbSupportedVideoStreams();

    /**
     * Pairs with getSelectedVideoStream, which reads back the chosen stream number.
     */
    public void selectStream(int stream);

    public void doMove(CamMoveDirection moveDirection);

    /**
     * Overload taking separate pan and tilt speed values instead of a CamMoveDirection.
     */
    public void doMove(int panSpeed, int tiltSpeed);

    /**
     * Preset positions are addressed by name; saveCurrentPosition, deletedSavedPosition and
     * getSavedPositions use the same names.
     */
    public void moveToPosition(String name);

    public void saveCurrentPosition(String name);

    /**
     * Fetches the preset names; hasSavedPosition and getSavedPositions are the accessors that read
     * that list.
     */
    public void requestSavedPositions();

    public boolean hasSavedPosition();

    public List<String> getSavedPositions();

    public void deletedSavedPosition(String name);

    /**
     * List variant of deletedSavedPosition, taking several preset names in one call.
     */
    public void deletedSavedPositions(List<String> names);

    public int nbSupportedPresetPositions();

    public void doZoom(CamZoom camZoom);

    public int getSelectedVideoStream();

    public void requestAllSettings();

    public void requestLedMode();

    public void setLedMode(CamLedMode led);

    public boolean hasLedMode();

    public CamLedMode getLedMode();

    public void requestColorAdjustment();

    public boolean hasColorAdjustment();

    public int getBrightness();

    public int getContrast();

    public int getSaturation();

    public int getHue();

    public int getSharpness();

    /**
     * Sets the five color values together, in the same order as the getters above; there is no
     * setter for a single value.
     */
    public void setColorAdjustment(int brightness, int contrast, int saturation,
            int hue, int sharpness);

    public void requestFlipMirror();

    public boolean hasFlipMirror();

    /**
     * Flip and mirror are read and set one at a time, but requestFlipMirror and hasFlipMirror
     * cover both together.
     */
    public boolean getFlip();

    public boolean getMirror();

    public void setFlip(boolean flip);

    public void setMirror(boolean mirror);

    public void requestVideoStreamParams();

    public boolean hasVideoStreamParams();

    /**
     * Returns a list of parameter sets, while setVideoStreamParams takes a single
     * VideoStreamParams.
     */
    public List<VideoStreamParams> getVideoStreamParams();

    public void setVideoStreamParams(VideoStreamParams params);

    /**
     * Only admin credentials can be set here; getAdminAuthStatus and getUserAuthStatus report both
     * kinds.
     */
    public void setAdminAuthCredentials(String username, String password);

    public boolean capabilitiesReceived();

    /**
     * Tests one CamCapabilities value; capabilitiesReceived is a separate check.
     */
    public boolean supportCapability(CamCapabilities capability);

    public boolean isReqStatusDone(FoscamRequestType reqId);

    /**
     * Full RequestStatus for one request kind, where isReqStatusDone gives only a yes or no.
     */
    public RequestStatus getReqStatus(FoscamRequestType reqId);

    public boolean getAdminAuthStatus();

    public boolean getUserAuthStatus();

}
