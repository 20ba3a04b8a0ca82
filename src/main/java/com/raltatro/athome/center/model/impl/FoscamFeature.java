/*
 * Keeps a local copy of a pan/tilt camera's settings and of the progress of each request, and
 * turns caller actions into protobuf queries sent through the peripheral manager singleton. Each
 * action method marks its request type REQ_ONGOING in a status table, wraps one PbFoscamRequest in
 * the peripheral's protobuf form and sends it as a set or get query. Replies arrive later through
 * updateFrom, which updates that type's status and whatever cached settings the reply carries.
 * Getters only read this cache, so they show starting values until a reply has filled them.
 * addUpdate adds an all-settings request when the shared mRequestInfo flag asks for one, and the
 * connection callbacks reset that flag and the status table.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IFoscamFeature;
import com.raltatro.athome.center.model.IPeripheral.RequestStatus;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol.PbCameraSettings;
import com.raltatro.athome.lib.protocol.AppProtocol.PbCameraSettings.PbCameraCapability;
import com.raltatro.athome.lib.protocol.AppProtocol.PbCredentials;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFoscam;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFoscam.PbFoscamRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFoscam.PbFoscamRequestType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMoveRelative;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequest.PbPeripheralRequestData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequestStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbVideoStreamParam;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the camera feature interface on top of BaseFeature. All state lives in remote-value
 * holders whose update methods return a boolean, and updateFrom combines those booleans into its
 * own return value.
 */
public class FoscamFeature  extends BaseFeature implements IFoscamFeature {

    /**
     * Shared flag behind capabilitiesReceived, hasSavedPosition, hasColorAdjustment, hasFlipMirror
     * and hasVideoStreamParams. updateFrom sets it to true when an all-settings reply carries
     * settings. Its needsRequest state decides whether addUpdate adds a request.
     */
    private final RemoteBool mRequestInfo = new RemoteBool(true);

    /**
     * Holds one status holder per protobuf request type. initReport fills every key, so a lookup
     * by any PbFoscamRequestType finds an entry. Several public methods share a key: setFlip,
     * setMirror and requestFlipMirror all use REQ_FOSCAM_FLIP_MIRROR, so the status cannot tell
     * which of them it refers to.
     */
    private Map<PbFoscamRequestType, RemoteValue<RequestStatus>> mReportStatus = new HashMap<PbFoscamRequestType, RemoteValue<RequestStatus>>();
    /**
     * Every capability starts false. Replies only ever put true, and nothing after construction
     * puts false, so flags build up across replies and reconnections.
     */
    private EnumMap<CamCapabilities, Boolean> mCapabilities = new EnumMap<CamCapabilities, Boolean>(CamCapabilities.class);
    /**
     * The five camera settings start with the shown enum values. Their holders get false as the
     * first constructor argument, unlike the status and auth holders, which get true. hasLedMode
     * checks isInitialized on the LED holder.
     */
    private RemoteValue<CameraControlAndSettings.CamPowerFreq> mCamPowerFreq = new RemoteValue<CameraControlAndSettings.CamPowerFreq>(false,CameraControlAndSettings.CamPowerFreq.POWER_FREQ_50_HZ);
    private RemoteValue<CameraControlAndSettings.CamPictureQuality> mCamPictureQuality = new RemoteValue<CameraControlAndSettings.CamPictureQuality>(false,CameraControlAndSettings.CamPictureQuality.PICTURE_QUALITY_NORMAL);
    private RemoteValue<CameraControlAndSettings.CamMoveSpeed> mCamMoveSpeed = new RemoteValue<CameraControlAndSettings.CamMoveSpeed>(false,CameraControlAndSettings.CamMoveSpeed.MOVE_SPEED_NORMAL);
    private RemoteValue<CameraControlAndSettings.CamZoomSpeed> mCamZoomSpeed = new RemoteValue<CameraControlAndSettings.CamZoomSpeed>(false,CameraControlAndSettings.CamZoomSpeed.ZOOM_SPEED_NORMAL);
    private RemoteValue<CameraControlAndSettings.CamLedMode> mCamLedMode = new RemoteValue<CameraControlAndSettings.CamLedMode>(false,CameraControlAndSettings.CamLedMode.LED_MODE_AUTO);
    /**
     * This holds preset names; its size is the preset count. It is replaced
     * wholesale by replies, never edited in place.
     */
    ArrayList<String> mPresetNames = new ArrayList<String>();
    /**
     * Stream parameters from the last reply that listed at least one stream. The list object is
     * swapped for a new one on each such reply, and its size is what nbSupportedVideoStreams
     * reports.
     */
    ArrayList<VideoStreamParams> mVideoStreamParams = new ArrayList<VideoStreamParams>();

    // Currently selected video stream
    private RemoteInt mSelectedStream = new RemoteInt(false);

    // Image adjustment
    private RemoteInt mBrightness = new RemoteInt(false);
    private RemoteInt mContrast = new RemoteInt(false);
    private RemoteInt mHue = new RemoteInt(false);
    private RemoteInt mSaturation =new RemoteInt(false);
    private RemoteInt mSharpness = new RemoteInt(false);
    private RemoteBool mFlip = new RemoteBool(false);
    private RemoteBool mMirror = new RemoteBool(false);
    // Auth Status
    private RemoteBool mAdminAuthStatus = new RemoteBool(true);
    private RemoteBool mUserAuthStatus = new RemoteBool(true);

    /**
     * The base class receives the peripheral and the FOSCAM feature type. init then fills the
     * status table and the capability map, which later lookups rely on to find every key.
     */
    public FoscamFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.FOSCAM);
        init();
    }

    /**
     * Puts a fresh REQ_UNKNOWN holder under every request type, replacing any holder already
     * there. It runs at construction and again from onConnectionOffline. Any holder fetched before
     * that call is no longer the one that updateFrom changes.
     */
    private void initReport() {
        PbFoscamRequestType[] values = PbFoscamRequestType.values();
        if (values != null) {
            for (int i = 0; i<values.length;i++) {
                mReportStatus.put(values[i],new RemoteValue<RequestStatus>(true,RequestStatus.REQ_UNKNOWN));
            }
        }
    }

    /**
     * Sets each capability to false so that supportCapability never meets a missing key. Only init
     * calls this, so a reconnection does not clear flags learned earlier.
     */
    private void initCapabilities() {
        CamCapabilities[] allCapabilities = CamCapabilities.values();
        if (allCapabilities != null) {
            for (int i = 0; i<allCapabilities.length;i++) {
                mCapabilities.put(allCapabilities[i], Boolean.valueOf(false));
            }
        }
    }
    /**
     * Both maps must be full before any other method looks them up. The two calls touch separate
     * maps, so their order does not matter.
     */
    private void init() {
        initReport();
        initCapabilities();
    }
    /**
     * This feature offers neither actions nor triggers, so both answers are fixed at false.
     */
    @Override
    public boolean providesActions() {
        return false;
    }

    @Override
    public boolean providesTriggers() {
        return false;
    }

    /**
     * Reads the shared mRequestInfo flag, which updateFrom sets to true once an all-settings reply
     * carrying settings has arrived.
     */
    @Override
    public boolean capabilitiesReceived() {
        return mRequestInfo.getValue();
    }

    /**
     * The argument must be non-null. Every constant has an entry, but a null key yields no Boolean
     * to unwrap. Example: a reply with a zoom speed but no capability list makes
     * supportCapability(CAM_CAPABILITY_ZOOM) return true.
     */
    @Override
    public boolean supportCapability(CamCapabilities capability) {
        return mCapabilities.get(capability).booleanValue();
    }


    /**
     * Counts the cached stream entries, for example 2 after a reply listing two streams. A later
     * reply with no stream entries leaves the count at 2, because an empty list never replaces the
     * cache.
     */
    @Override
    public int nbSupportedVideoStreams() {
        return mVideoStreamParams.size();
    }


    /**
     * Counts the cached preset names. It stays 0 until a reply with names arrives, and it drops to
     * 0 when a completed save or delete reply carries no names.
     */
    @Override
    public int nbSupportedPresetPositions() {
        return mPresetNames.size();
    }

    /**
     * Sends a set query, turning the public direction enum into its protobuf value through the
     * MAPPING table. For move replies, updateFrom stores only the status.
     */
    @Override
    public void doMove(CameraControlAndSettings.CamMoveDirection direction) {
        // The status is set to REQ_ONGOING before the query goes out. getReqStatus then returns
        // REQ_ONGOING until a reply with a status arrives or the connection goes offline.
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_MOVE_DIRECTION);
        status.update(RequestStatus.REQ_ONGOING);
        // Each send starts from a new builder of the peripheral's protobuf form and sets exactly
        // one foscam request on it.
        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_MOVE_DIRECTION).setMoveDirection(CameraControlAndSettings.CamMoveDirection.MAPPING.getByValue(direction))
                )
        );
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));
    }

    /**
     * Same pattern as the direction move, with x and y passed unchanged and no range check here.
     */
    @Override
    public void doMove(int x, int y) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_MOVE_RELATIVE);
        status.update(RequestStatus.REQ_ONGOING); 
        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_MOVE_RELATIVE).setMoveRelative(PbMoveRelative.newBuilder().setX(x).setY(y))
                )
        );
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));
    }

    /**
     * Sends the mapped protobuf zoom value. As with the move requests, the reply changes only the
     * ZOOM status.
     */
    @Override
    public void doZoom(CameraControlAndSettings.CamZoom zoom) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_ZOOM);
        status.update(RequestStatus.REQ_ONGOING);

        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_ZOOM).setZoom(CameraControlAndSettings.CamZoom.MAPPING.getByValue(zoom))
                )
        );
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));

    }

    /**
     * Sends the index as the first integer in the request data. mSelectedStream is not changed
     * here; it changes only when a SELECT_STREAM or all-settings reply echoes an int back.
     */
    @Override
    public void selectStream(int index) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_SELECT_STREAM);
        status.update(RequestStatus.REQ_ONGOING);

        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_SELECT_STREAM)
                        .setRequest(PbPeripheralRequest.newBuilder().addRequestData(PbPeripheralRequestData.newBuilder().setIntValue(index)))
                )   
        );
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));        
    }


    /**
     * Sends a get query with no payload. In updateFrom the reply fills capabilities, settings,
     * both lists, the image values and the auth flags. addUpdate sends the same request type when
     * the flag asks for one.
     */
    @Override
    public void requestAllSettings() {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_ALL_SETTINGS);
        status.update(RequestStatus.REQ_ONGOING);

        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_ALL_SETTINGS)
                )
        );
        PeripheralManager.getInstance().send(Queries.newGetQuery(pbPeripheral.build())); 

    }

    /**
     * Get query for the LED mode alone. It shares the REQ_FOSCAM_LED status entry with setLedMode.
     */
    @Override
    public void requestLedMode() {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_LED);
        status.update(RequestStatus.REQ_ONGOING);
        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_LED)
                )
        );
        PeripheralManager.getInstance().send(Queries.newGetQuery(pbPeripheral.build())); 
    }

    /**
     * Checks whether the LED holder is initialized, a test that none of the other has* methods
     * use; they read mRequestInfo instead.
     */
    @Override
    public boolean hasLedMode() {
        return mCamLedMode.isInitialized();
    }

    @Override
    public CameraControlAndSettings.CamLedMode getLedMode() {
        return mCamLedMode.getValue();
    }

    /**
     * Sends only the LED mode inside the settings message. The cached mode changes only when a
     * reply echoes a mode back.
     */
    @Override
    public void setLedMode(CameraControlAndSettings.CamLedMode mode) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_LED);
        status.update(RequestStatus.REQ_ONGOING);


        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_LED)
                        .setSettings(PbCameraSettings.newBuilder().setLedMode(CameraControlAndSettings.CamLedMode.MAPPING.getByValue(mode)))
                )
        );
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));      
    }

    /**
     * Asks for presets through the save-current-position request type with no name, sent as a get
     * query. It therefore shares that status with saveCurrentPosition, and its reply updates the
     * list only when the reply status is REQ_COMPLETED.
     */
    @Override
    public void requestSavedPositions() {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FORSCAM_SAVE_CURRENT_POS);
        status.update(RequestStatus.REQ_ONGOING);

        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FORSCAM_SAVE_CURRENT_POS)
                )
        );
        PeripheralManager.getInstance().send(Queries.newGetQuery(pbPeripheral.build()));  
    }

    /**
     * Reads the shared mRequestInfo flag, not whether any preset names have arrived.
     */
    @Override
    public boolean hasSavedPosition() {
        return mRequestInfo.getValue();
    }

    /**
     * Returns a shallow copy. Callers can change it without touching the cache, and the clear()
     * calls in updateFrom do not empty lists already handed out.
     */
    @Override
    public List<String> getSavedPositions() {
        return (ArrayList<String>) mPresetNames.clone();
    }

    /**
     * Sends the name as the first string in the request data. A completed reply replaces the whole
     * preset list with the names it carries.
     */
    @Override
    public void saveCurrentPosition(String name) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FORSCAM_SAVE_CURRENT_POS);
        status.update(RequestStatus.REQ_ONGOING);

        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FORSCAM_SAVE_CURRENT_POS)
                        .setRequest(PbPeripheralRequest.newBuilder().addRequestData(PbPeripheralRequestData.newBuilder().setStringValue(name)))
                )
        );
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));  
    }

    /**
     * Sends the name of the preset to move to. MOVE_PRESET replies reach the default branch of
     * updateFrom, so only their status is stored.
     */
    @Override
    public void moveToPosition(String name) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_MOVE_PRESET);
        status.update(RequestStatus.REQ_ONGOING);

        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_MOVE_PRESET)
                        .setRequest(PbPeripheralRequest.newBuilder().addRequestData(PbPeripheralRequestData.newBuilder().setStringValue(name)))
                )
        );
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));  
    }

    /**
     * Deletes one preset by name. The names in the completed reply become the new list, and that
     * list is empty when the reply has no names.
     */
    @Override
    public void deletedSavedPosition(String name) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FORSCAM_DELETE_PRESET_POS);
        status.update(RequestStatus.REQ_ONGOING);
        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FORSCAM_DELETE_PRESET_POS)
                        .setRequest(PbPeripheralRequest.newBuilder().addRequestData(PbPeripheralRequestData.newBuilder().setStringValue(name)))
                )
        );
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));  
    }

    /**
     * Uses the same request type as the single delete, with one request-data entry per name in
     * list order. A null or empty list still sends a request, with no names in it.
     */
    @Override
    public void deletedSavedPositions(List<String> names) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FORSCAM_DELETE_PRESET_POS);
        status.update(RequestStatus.REQ_ONGOING);

        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        PbPeripheralRequest.Builder request = PbPeripheralRequest.newBuilder();

        if (names != null) {
            for (String name: names) {
                request.addRequestData(PbPeripheralRequestData.newBuilder().setStringValue(name));
            }
        }

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FORSCAM_DELETE_PRESET_POS)
                        .setRequest(request)
                )
        );
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));  
    }

    /**
     * Get query for brightness, contrast, hue, saturation and sharpness. The reply updates only
     * the values it contains.
     */
    @Override
    public void requestColorAdjustment() {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_COLOR_ADJUSTMENT);
        status.update(RequestStatus.REQ_ONGOING);
        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_COLOR_ADJUSTMENT)
                )
        );
        PeripheralManager.getInstance().send(Queries.newGetQuery(pbPeripheral.build()));  
    }
    /**
     * Reads the shared mRequestInfo flag, so it turns true with the all-settings reply even if
     * that reply held no color values.
     */
    @Override
    public boolean hasColorAdjustment() {
        return mRequestInfo.getValue();
    }

    /**
     * This getter and the four after it read cached holders that change only through updateFrom,
     * from color-adjustment or all-settings replies.
     */
    @Override
    public int getBrightness() {
        return mBrightness.getValue();
    }


    @Override
    public int getContrast() {
        return mContrast.getValue();
    }


    @Override
    public int getHue() {
        return mHue.getValue();
    }

    @Override
    public int getSaturation() {
        return mSaturation.getValue();
    }


    @Override
    public int getSharpness() {
        return mSharpness.getValue();
    }


    /**
     * Sends all five values in one settings message, with no range checks here. The cache keeps
     * the old values until a reply echoes the new ones.
     */
    @Override
    public void setColorAdjustment(int brightness, int contrast, int hue, int saturation, int sharpness) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_COLOR_ADJUSTMENT);
        status.update(RequestStatus.REQ_ONGOING);

        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();
        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_COLOR_ADJUSTMENT)
                        .setSettings(PbCameraSettings.newBuilder()
                                .setBrightness(brightness)
                                .setContrast(contrast)
                                .setHue(hue)
                                .setSaturation(saturation)
                                .setSharpness(sharpness))
                )
        );

        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));  

    }

    /**
     * Get query for flip and mirror together. setFlip and setMirror share its status entry.
     */
    @Override
    public void requestFlipMirror() {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_FLIP_MIRROR);
        status.update(RequestStatus.REQ_ONGOING);
        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_FLIP_MIRROR)
                )
        );
        PeripheralManager.getInstance().send(Queries.newGetQuery(pbPeripheral.build()));  
    }

    @Override
    public boolean hasFlipMirror() {
        return mRequestInfo.getValue();
    }

    @Override
    public boolean getFlip() {
        return mFlip.getValue();
    }
    @Override
    public boolean getMirror() {
        return mMirror.getValue();
    }



    /**
     * Sends only the flip field and leaves mirror unset in the message. The reply may carry either
     * flag or both, and each one present is cached.
     */
    @Override
    public void setFlip(boolean value) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_FLIP_MIRROR);
        status.update(RequestStatus.REQ_ONGOING);
        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_FLIP_MIRROR)
                        .setSettings(PbCameraSettings.newBuilder().setFlip(value)) 
                )
        );
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build())); 
    }

    /**
     * Counterpart of setFlip, with only the mirror field set in the settings message.
     */
    @Override
    public void setMirror(boolean value) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_FLIP_MIRROR);
        status.update(RequestStatus.REQ_ONGOING);
        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_FLIP_MIRROR)
                        .setSettings(PbCameraSettings.newBuilder().setMirror(value)) 
                )
        );
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build())); 

    }

    /**
     * Get query for stream parameters. A reply listing at least one stream replaces the cached
     * list.
     */
    @Override
    public void requestVideoStreamParams() {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_VIDEOSTREAM_PARAMS);
        status.update(RequestStatus.REQ_ONGOING);
        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();

        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_VIDEOSTREAM_PARAMS)
                )
        );
        PeripheralManager.getInstance().send(Queries.newGetQuery(pbPeripheral.build()));   
    }


    @Override
    public boolean hasVideoStreamParams() {
        return mRequestInfo.getValue();
    }

    /**
     * Returns a shallow copy of the cached list, like getSavedPositions, so the swap in updateFrom
     * does not alter lists already returned.
     */
    @Override
    public List<VideoStreamParams> getVideoStreamParams() {
        return (ArrayList<VideoStreamParams>) mVideoStreamParams.clone();
    }
    /**
     * Returns the index last reported by a reply, not the index most recently passed to
     * selectStream.
     */
    @Override
    public int getSelectedVideoStream() {
        return mSelectedStream.getValue();
    }

    /**
     * Sends one stream's parameters, numbered by params.getIndex(), with the resolution mapped to
     * its protobuf value. params must be non-null because its getters are called directly.
     */
    @Override
    public void setVideoStreamParams(VideoStreamParams params) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_VIDEOSTREAM_PARAMS);
        status.update(RequestStatus.REQ_ONGOING);
        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();
        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_VIDEOSTREAM_PARAMS)
                        .setSettings(PbCameraSettings.newBuilder()
                                .addVideoParam(PbVideoStreamParam.newBuilder()
                                        .setNumber(params.getIndex())
                                        .setResolution(CameraControlAndSettings.CamVideoResolution.MAPPING.getByValue(params.getResolution()))
                                        .setBitrate(params.getBitrate())
                                        .setFramerate(params.getFramerate())
                                        .setGop(params.getGop())
                                )
                        )
                )
        );
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build())); 
    }


    /**
     * Puts the username and password into a credentials message on the setup request. The outcome
     * comes back as the admin auth flag in a reply, which getAdminAuthStatus reads.
     */
    @Override
    public void setAdminAuthCredentials(String username, String password) {
        RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_SETUP_ADMIN_CREDENTIALS);
        status.update(RequestStatus.REQ_ONGOING);
        PbPeripheral.Builder pbPeripheral = this.getPeripheral().asPbPeripheral();
        pbPeripheral.setFoscam(PbFoscam.newBuilder()
                .addFoscamRequest(PbFoscamRequest.newBuilder()
                        .setType(PbFoscamRequestType.REQ_FOSCAM_SETUP_ADMIN_CREDENTIALS)
                        .setAdminCredentials(PbCredentials.newBuilder().setUsername(username).setPassword(password))
                )
        );

        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));         
    }


    /**
     * Both auth getters read flags that only replies set. The admin flag comes from
     * SETUP_ADMIN_CREDENTIALS or all-settings replies, and the user flag from
     * SETUP_USER_CREDENTIALS or all-settings replies.
     */
    @Override
    public boolean getAdminAuthStatus() {
        return mAdminAuthStatus.getValue();
    }

    @Override
    public boolean getUserAuthStatus() {
        return mUserAuthStatus.getValue();
    }

    /**
     * Merges a reply into the cache and returns true when any holder reported a change or any list
     * was replaced. A message that is not a PbFoscam is ignored and returns false.
     */
    @Override
    public boolean updateFrom(com.google.protobuf.AbstractMessage message) {
        boolean changed = false;

        if (message instanceof PbFoscam) {
            PbFoscam pbFoscam = (PbFoscam) message;

            // Each request in the message is handled on its own, so one message can update several
            // areas. A request without a type or without a request sub-message is skipped whole,
            // even if it has settings.
            if(pbFoscam.getFoscamRequestCount()>0) {
                List<PbFoscamRequest> requests = pbFoscam.getFoscamRequestList();
                for (PbFoscamRequest req : requests) {

                    if(req.hasType() && req.hasRequest()) {
                        PbFoscamRequestType reqType = req.getType();
                        PbPeripheralRequest request = req.getRequest();
                        // The status is stored before the switch, so request types the switch does
                        // nothing with still get their status updated. Example: a REQ_FOSCAM_ZOOM
                        // reply with a completed status moves that entry from REQ_ONGOING to the
                        // mapped value, and sets changed if the holder reports a difference.
                        if (request.hasStatus()) {
                            RemoteValue<RequestStatus> status = mReportStatus.get(reqType);
                            changed |= status.update(RequestStatus.MAPPING.getByKey(request.getStatus()));
                        }
                        switch(reqType) {
                        // Move and zoom replies carry nothing to cache beyond the status already
                        // stored.
                        case REQ_FOSCAM_MOVE_DIRECTION:
                            break;
                        case REQ_FOSCAM_MOVE_RELATIVE:
                            break;
                        case REQ_FOSCAM_ZOOM:
                            break;
                        // When the first request-data entry holds an int, it is taken as the
                        // selected stream index; later entries are not read.
                        case REQ_FOSCAM_SELECT_STREAM: {
                            if(request.getRequestDataCount()>0) {
                                PbPeripheralRequestData data = request.getRequestData(0);
                                if (data.hasIntValue()) {
                                    changed |= mSelectedStream.update(data.getIntValue());
                                }
                            }
                            break;
                        }   
                        // Settings being present is enough to set mRequestInfo, which turns on
                        // capabilitiesReceived and the has* checks that read it, even when every
                        // field inside is absent.
                        case REQ_FOSCAM_ALL_SETTINGS: {
                            if (req.hasSettings()){
                                changed |= mRequestInfo.update(true);
                                PbCameraSettings pbCameraSettings = req.getSettings();
                                // Listed capabilities are set to true. Capabilities not listed
                                // keep their earlier value and never go back to false.
                                if (pbCameraSettings.getCapabilityCount() > 0) {
                                    for (PbCameraCapability c: pbCameraSettings.getCapabilityList()) {
                                        mCapabilities.put(CamCapabilities.MAPPING.getByKey(c), Boolean.valueOf(true));
                                    }
                                }
                                if (pbCameraSettings.hasPowerFreq()) {
                                    changed |= mCamPowerFreq.update(CameraControlAndSettings.CamPowerFreq.MAPPING.getByKey(pbCameraSettings.getPowerFreq()));
                                }
                                if (pbCameraSettings.hasPictureQuality()) {
                                    changed |= mCamPictureQuality.update(CameraControlAndSettings.CamPictureQuality.MAPPING.getByKey(pbCameraSettings.getPictureQuality()));
                                }

                                // A move speed in the reply is taken as proof of pan/tilt support,
                                // and a zoom speed below as proof of zoom support, whether or not
                                // the capability list names them.
                                if (pbCameraSettings.hasMoveSpeed()) {
                                    mCapabilities.put(CamCapabilities.CAM_CAPABILITY_PAN_TILT,Boolean.valueOf(true));
                                    changed |= mCamMoveSpeed.update(CameraControlAndSettings.CamMoveSpeed.MAPPING.getByKey(pbCameraSettings.getMoveSpeed()));
                                }
                                if (pbCameraSettings.hasZoomSpeed()) {
                                    mCapabilities.put(CamCapabilities.CAM_CAPABILITY_ZOOM,Boolean.valueOf(true));
                                    changed |= mCamZoomSpeed.update(CameraControlAndSettings.CamZoomSpeed.MAPPING.getByKey(pbCameraSettings.getZoomSpeed()));
                                }

                                if (pbCameraSettings.hasLedMode()) {
                                    changed |= mCamLedMode.update(CameraControlAndSettings.CamLedMode.MAPPING.getByKey(pbCameraSettings.getLedMode()));
                                }

                                // A new list is built and swapped in after the old one is cleared.
                                // The swap counts as a change even when the content is identical,
                                // while a reply with no streams keeps the previous list.
                                if (pbCameraSettings.getVideoParamCount()>0) {
                                    ArrayList<VideoStreamParams> videoStreamParamsList = new ArrayList<VideoStreamParams>(); 
                                    for (PbVideoStreamParam param: pbCameraSettings.getVideoParamList()) {
                                        VideoStreamParams videoStreamParams = new VideoStreamParams(param.getNumber(), CameraControlAndSettings.CamVideoResolution.MAPPING.getByKey(param.getResolution()), param.getBitrate(), param.getFramerate(), param.getGop());
                                        videoStreamParamsList.add(videoStreamParams);
                                    }
                                    mVideoStreamParams.clear();
                                    mVideoStreamParams=videoStreamParamsList;
                                    changed |= true;
                                }

                                // As with streams, only a non-empty name list replaces the presets
                                // here. The save and delete case further down replaces the list
                                // even when it is empty.
                                if (pbCameraSettings.getPresetNameCount()>0) {
                                    ArrayList<String> presetNamesList = new ArrayList<String>();
                                    for (String name: pbCameraSettings.getPresetNameList()) {
                                        presetNamesList.add(name);
                                    }
                                    mPresetNames.clear();
                                    mPresetNames = presetNamesList;
                                    changed |= true;
                                }
                                // The image values, flip, mirror and both auth flags below are
                                // each updated only when present, in the same way as in their own
                                // single-purpose cases.
                                if (pbCameraSettings.hasBrightness()) {
                                    changed |= mBrightness.update(pbCameraSettings.getBrightness());
                                }
                                if (pbCameraSettings.hasContrast()) {
                                    changed |= mContrast.update(pbCameraSettings.getContrast());
                                }
                                if (pbCameraSettings.hasHue()) {
                                    changed |= mHue.update(pbCameraSettings.getHue());
                                }
                                if (pbCameraSettings.hasSaturation()) {
                                    changed |= mSaturation.update(pbCameraSettings.getSaturation());
                                }
                                if (pbCameraSettings.hasSharpness()) {
                                    changed |= mSharpness.update(pbCameraSettings.getSharpness());
                                }
                                if (pbCameraSettings.hasFlip()) {
                                    changed |= mFlip.update(pbCameraSettings.getFlip());
                                }
                                if (pbCameraSettings.hasMirror()) {
                                    changed |= mMirror.update(pbCameraSettings.getMirror());

                                }
                                if (pbCameraSettings.hasAdminAuthStatus()) {
                                    changed |= mAdminAuthStatus.update(pbCameraSettings.getAdminAuthStatus());
                                }

                                if (pbCameraSettings.hasUserAuthStatus()) {
                                    changed |= mUserAuthStatus.update(pbCameraSettings.getUserAuthStatus());
                                }

                                // The all-settings reply can also carry the selected stream, read
                                // from the first request-data entry as in SELECT_STREAM.
                                if(request.getRequestDataCount()>0) {
                                    PbPeripheralRequestData data = request.getRequestData(0);
                                    if (data.hasIntValue()) {
                                        changed |= mSelectedStream.update(data.getIntValue());
                                    }
                                }

                            }                          
                            break;
                        }
                        // Each single-setting case below needs settings on the reply and then
                        // updates only its own field when that field is present.
                        case REQ_FOSCAM_LED: {
                            if (req.hasSettings()){
                                PbCameraSettings pbCameraSettings = req.getSettings();
                                if (pbCameraSettings.hasLedMode()) {
                                    changed |= mCamLedMode.update(CameraControlAndSettings.CamLedMode.MAPPING.getByKey(pbCameraSettings.getLedMode()));
                                }
                            }                          
                            break;
                        }
                        case REQ_FOSCAM_POWER_FREQ: {
                            if (req.hasSettings()){
                                PbCameraSettings pbCameraSettings = req.getSettings();
                                if (pbCameraSettings.hasPowerFreq()) {
                                    changed |= mCamPowerFreq.update(CameraControlAndSettings.CamPowerFreq.MAPPING.getByKey(pbCameraSettings.getPowerFreq()));
                                }
                            }                          
                            break;
                        }
                        case REQ_FOSCAM_PICTURE_QUALITY: {
                            if (req.hasSettings()){
                                PbCameraSettings pbCameraSettings = req.getSettings();
                                if (pbCameraSettings.hasPictureQuality()) {
                                    changed |= mCamPictureQuality.update(CameraControlAndSettings.CamPictureQuality.MAPPING.getByKey(pbCameraSettings.getPictureQuality()));
                                }
                            }                          
                            break;
                        }
                        // Unlike the move-speed branch of the all-settings case, this one does not
                        // mark pan/tilt as supported.
                        case REQ_FOSCAM_MOVE_SPEED: {
                            if (req.hasSettings()){
                                PbCameraSettings pbCameraSettings = req.getSettings();
                                if (pbCameraSettings.hasMoveSpeed()) {
                                    changed |= mCamMoveSpeed.update(CameraControlAndSettings.CamMoveSpeed.MAPPING.getByKey(pbCameraSettings.getMoveSpeed()));
                                }
                            }                          
                            break;
                        }
                        // As in the all-settings case, a zoom speed here also marks zoom as
                        // supported.
                        case REQ_FOSCAM_ZOOM_SPEED: {
                            if (req.hasSettings()){
                                PbCameraSettings pbCameraSettings = req.getSettings();
                                if (pbCameraSettings.hasZoomSpeed()) {
                                    mCapabilities.put(CamCapabilities.CAM_CAPABILITY_ZOOM,Boolean.valueOf(true));
                                    changed |= mCamZoomSpeed.update(CameraControlAndSettings.CamZoomSpeed.MAPPING.getByKey(pbCameraSettings.getZoomSpeed()));
                                }
                            }                          
                            break;
                        }
                        // Flip and mirror are each cached only when present, so a reply to setFlip
                        // that carries only flip leaves the cached mirror flag alone.
                        case REQ_FOSCAM_FLIP_MIRROR: {
                            if (req.hasSettings()){
                                PbCameraSettings pbCameraSettings = req.getSettings();
                                if (pbCameraSettings.hasFlip()) {
                                    changed |= mFlip.update(pbCameraSettings.getFlip());
                                }
                                if (pbCameraSettings.hasMirror()) {
                                    changed |= mMirror.update(pbCameraSettings.getMirror());
                                }
                            }
                            break;
                        }
                        // Same rule as the all-settings block: a non-empty list replaces the cache
                        // and counts as a change, and an empty one keeps the old list.
                        case REQ_FOSCAM_VIDEOSTREAM_PARAMS: {
                            if (req.hasSettings()){
                                PbCameraSettings pbCameraSettings = req.getSettings();
                                if (pbCameraSettings.getVideoParamCount()>0) {
                                    ArrayList<VideoStreamParams> videoStreamParamsList = new ArrayList<VideoStreamParams>(); 
                                    for (PbVideoStreamParam param: pbCameraSettings.getVideoParamList()) {
                                        VideoStreamParams videoStreamParams = new VideoStreamParams(param.getNumber(), CameraControlAndSettings.CamVideoResolution.MAPPING.getByKey(param.getResolution()), param.getBitrate(), param.getFramerate(), param.getGop());
                                        videoStreamParamsList.add(videoStreamParams);
                                    }
                                    mVideoStreamParams.clear();
                                    mVideoStreamParams=videoStreamParamsList;
                                    changed |= true;
                                }

                            }
                            break;
                        }

                        case REQ_FOSCAM_COLOR_ADJUSTMENT: {
                            if (req.hasSettings()){
                                PbCameraSettings pbCameraSettings = req.getSettings();
                                if (pbCameraSettings.hasBrightness()) {
                                    changed |= mBrightness.update(pbCameraSettings.getBrightness());
                                }
                                if (pbCameraSettings.hasContrast()) {
                                    changed |= mContrast.update(pbCameraSettings.getContrast());
                                }
                                if (pbCameraSettings.hasHue()) {
                                    changed |= mHue.update(pbCameraSettings.getHue());
                                }
                                if (pbCameraSettings.hasSaturation()) {
                                    changed |= mSaturation.update(pbCameraSettings.getSaturation());
                                }
                                if (pbCameraSettings.hasSharpness()) {
                                    changed |= mSharpness.update(pbCameraSettings.getSharpness());
                                }
                            }
                            break;
                        }

                        // Credential replies only carry the resulting auth flag. Nothing else
                        // about the setup is cached.
                        case REQ_FOSCAM_SETUP_ADMIN_CREDENTIALS: {
                            if (req.hasSettings()){
                                PbCameraSettings pbCameraSettings = req.getSettings();
                                if (pbCameraSettings.hasAdminAuthStatus()) {
                                    changed |= mAdminAuthStatus.update(pbCameraSettings.getAdminAuthStatus());
                                }
                            }
                            break;
                        }

                        case REQ_FOSCAM_SETUP_USER_CREDENTIALS: {
                            if (req.hasSettings()){
                                PbCameraSettings pbCameraSettings = req.getSettings();
                                if (pbCameraSettings.hasUserAuthStatus()) {
                                    changed |= mUserAuthStatus.update(pbCameraSettings.getUserAuthStatus());
                                }
                            }
                            break;
                        }

                        // Both types replace the preset list only when the reply has settings and
                        // a REQ_COMPLETED status, and then they replace it even with an empty
                        // list. Example: with presets [a, b], deleting b and getting a completed
                        // reply naming [a] leaves nbSupportedPresetPositions at 1.
                        case REQ_FORSCAM_DELETE_PRESET_POS:
                        case REQ_FORSCAM_SAVE_CURRENT_POS:{
                            if (req.hasSettings() && request.hasStatus() && request.getStatus() == PbPeripheralRequestStatus.REQ_COMPLETED){  
                                PbCameraSettings pbCameraSettings = req.getSettings();

                                ArrayList<String> newPresetList = new ArrayList<String>();
                                if (pbCameraSettings.getPresetNameCount()>0) {
                                    for (String name: pbCameraSettings.getPresetNameList()) {
                                        newPresetList.add(name);
                                    }
                                }
                                mPresetNames.clear();
                                mPresetNames = newPresetList;
                                changed |= true;
                            } 
                            break;
                        }
                        // Types not listed, such as MOVE_PRESET, have already had their status
                        // stored above and cache nothing else.
                        default:
                            break;
                        }
                    }
                }
            }
        }


        // Every holder's result is folded in with |=, so a single true anywhere makes the whole
        // call return true.
        return changed;
    }

    /**
     * Adds an all-settings request to the caller's query only when mRequestInfo asks for one, and
     * returns true so the caller knows the query now holds something to send. Otherwise the
     * builder is left untouched and false is returned. setFoscam replaces any foscam content
     * already on the builder.
     */
    @Override
    public boolean addUpdate(com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral.Builder peripheralQuery) {
        boolean send = false;

        if (mRequestInfo.needsRequest()) {
            // The all-settings status is reset here, while requestAllSettings sets it to
            // REQ_ONGOING instead.
            RemoteValue<RequestStatus> status = mReportStatus.get(PbFoscamRequestType.REQ_FOSCAM_ALL_SETTINGS);
            status.reset();
            peripheralQuery.setFoscam(PbFoscam.newBuilder()
                    .addFoscamRequest(PbFoscamRequest.newBuilder()
                            .setType(PbFoscamRequestType.REQ_FOSCAM_ALL_SETTINGS)));
            mRequestInfo.setRequested();
            send = true;
        }

        return send;
    }


    /**
     * Soft-resets the shared flag and replaces every request status with REQ_UNKNOWN, so requests
     * that were REQ_ONGOING when the link dropped no longer show as ongoing. Cached settings,
     * lists and capabilities are kept.
     */
    @Override
    public void onConnectionOffline() {
        mRequestInfo.softReset();
        initReport();
    }

    /**
     * Only the shared flag is reset, and addUpdate checks that flag when the next query is built.
     * Request statuses were already reset when the connection went offline.
     */
    @Override
    public void onConnectionOnline() {
        mRequestInfo.reset();
    }

    /**
     * The public request type is mapped to its protobuf type before the lookup. The type must have
     * a mapping, since the looked-up entry is dereferenced directly.
     */
    @Override
    public RequestStatus getReqStatus(FoscamRequestType type) {
        RemoteValue<RequestStatus> status = mReportStatus.get(FoscamRequestType.MAPPING.getByValue(type));
        return status.getValue();
    }

    /**
     * Uses the same lookup as getReqStatus; the answer comes from isRequestDone on the stored
     * value, which is REQ_UNKNOWN after construction or an offline reset.
     */
    @Override
    public boolean isReqStatusDone(FoscamRequestType type) {
        RemoteValue<RequestStatus> status = mReportStatus.get(FoscamRequestType.MAPPING.getByValue(type));
        RequestStatus reqStatus = status.getValue();
        return reqStatus.isRequestDone();
    }


}
