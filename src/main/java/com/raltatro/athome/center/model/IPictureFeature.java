package com.raltatro.athome.center.model;

import android.support.v4.content.Loader;

import java.util.List;

public interface IPictureFeature extends IFeature {

    /**
     * Snapshot of the camera request state; isBusy and isError let the UI choose between progress
     * and error display.
     */
    public interface IPictureStatus {
        boolean isBusy();
        boolean isError();
        int getProgress();
        int getErrorId();
    }

    void takePicture();

    IPictureStatus getStatus();

    void resetErrorStatus();

    /**
     * The result of the last request; isRequestDone() tells whether it has finished.
     */
    IPeripheral.RequestStatus getReqStatus();

    /**
     * Returns a reference to latest taken picture
     *
     * @return null if no picture available
     */
    IPicture getLatestPicture();

    Loader<List<IPicture>> createPictureLoader();

    /**
     * Creates Loader for ImageViewer live feed
     */
    Loader<List<IMediaFile>> createCameraLoader();

    IActionProviderPicture getActionProvider();
}
