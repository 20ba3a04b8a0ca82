/*
 * Represents a mini camera peripheral whose main services, a camera service and a battery service,
 * are managed as one ServicesGroup. startMainServices initializes the group, picks up both
 * services, hooks the inherited handler callback and starts them; stopMainServices undoes this.
 * The camera and battery methods forward to those services and do nothing, or return false, until
 * startMainServices has fetched them.
 */
package com.raltatro.athome.center.tests.peripherals;

import android.bluetooth.BluetoothDevice;

import com.raltatro.athome.center.R;
import com.raltatro.athome.gattlib.helpers.camera.CameraConstants;
import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.services.BatteryService;
import com.raltatro.athome.gattlib.services.CameraService;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;
import com.raltatro.athome.gattlib.services.ServicesGroup;

import java.util.UUID;

public class BleMiniCam extends BleBasePeripheral {
    public static final Integer NAME_ID = R.string.test_peripheral_mini_cam;
    public static final Integer IMAGE_ID = R.drawable.accessory_list_camera_ball;

    private ServicesGroup mServicesGroup = null;
    private CameraService mCameraService;
    private BatteryService mBatteryService;
    
    /**
     * The group is built from the camera and battery service UUIDs; the service objects are
     * fetched only when main services start.
     */
    public BleMiniCam(GattProxyService service, BluetoothDevice device, ServiceHandler.Callback cb) {
        super(service, device, cb);
        UUID[] uuids = {Constants.CAMERA_SERV_UUID, Constants.BATTERY_SERV_UUID};
        mServicesGroup = new ServicesGroup(service, device, uuids);
    }
    
    @Override
    protected ServicesGroup getGroupService() {
        return mServicesGroup;
    }

    @Override
    public boolean startMainServices() {
        boolean result = false;
        // init() runs only when the group is not already initialized; a failed init returns false
        // without touching the handler.
        if(mServicesGroup.isInitialized() || mServicesGroup.init()){
            mCameraService = (CameraService) mServicesGroup.getCreatedService(Constants.CAMERA_SERV_UUID);
            mBatteryService = (BatteryService) mServicesGroup.getCreatedService(Constants.BATTERY_SERV_UUID);
            // The callback is registered before the services start so their messages can reach it,
            // and it is unregistered again if either start below fails.
            if (mHandlerCallback != null) {
                mServiceHandler.registerCallback(mHandlerCallback);
            }
            mServicesGroup.setHandler(mServiceHandler);
            result = mServicesGroup.startServices();
            // Both the group start and the base-class start must succeed.
            result = result && super.startMainServices();
            if(!result && mHandlerCallback != null){
                mServiceHandler.unregisterCallback(mHandlerCallback);
            }
        }
        return result;
    }
    @Override
    public void stopMainServices(){
        if(mServiceHandler != null && mHandlerCallback != null){
            mServiceHandler.unregisterCallback(mHandlerCallback);
        }
        mServicesGroup.destroy();
        super.stopMainServices();
    }
    
    /**
     * False while the camera service has not been fetched.
     */
    public boolean isBusy(){
        return mCameraService != null ? mCameraService.isBusy() : false;
    }
    
    public void setFrameCount(byte count) {
        if(mCameraService != null){
            mCameraService.setFrameCount(count);
        }
    }

    public void setFrameRate(byte pframeDurationFraction) {
        if(mCameraService != null){
            mCameraService.setFrameRate(pframeDurationFraction);
        }
    }

    public boolean startCapture(int captureType) {
        return mCameraService != null ? mCameraService.startCapture(captureType) : false;
    }
    
    public void stopCapture() {
        if(mCameraService != null){
            mCameraService.stopCapture();
        }
    }

    public boolean sendSingleCommand(byte command) {
        return mCameraService != null ? mCameraService.sendSingleCommand(command) : false;
    }

    public boolean loadCustomDCT() {
        return mCameraService != null ? mCameraService.loadCustomDCT() : false;
    }
    
    /**
     * Returns false if the camera is busy or not started; otherwise captures 1 frame with rate
     * value 25 in low-compression picture mode.
     */
    public boolean takePicture(){
        boolean result = false;
        if(mCameraService != null && !mCameraService.isBusy()){
            mCameraService.setFrameCount((byte)1);
            mCameraService.setFrameRate((byte) 25);
            result = mCameraService.startCapture(CameraConstants.CAM_MODE_PICTURE_LOWCOMP_ACQUISITION);
        }
        return result;
    }
    
    /**
     * Uses the same busy check as takePicture, with 15 frames at rate value 1 in video mode; the
     * capture result is dropped.
     */
    public void takeVideo(){
        if(mCameraService != null && !mCameraService.isBusy()){
            mCameraService.setFrameCount((byte)15);
            mCameraService.setFrameRate((byte) 1);
            mCameraService.startCapture(CameraConstants.CAM_MODE_VIDEO_ACQUISITION);
        }
    }
    
    @Override
    public boolean readBatteryLevel(){
        return mBatteryService == null ? false : mBatteryService.readBatteryLevel();
    }
    @Override
    public int getType(){
        return Constants.TYPE_MINI_CAM;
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
