/*
 * Declares a video feature that can take a video and report busy, error and progress status. It
 * also gives its latest video and builds an Android Loader that lists videos.
 */
package com.raltatro.athome.center.model;

import android.support.v4.content.Loader;

import java.util.List;

public interface IVideoFeature extends IFeature{

    public interface IVideoStatus{
        boolean isBusy();
        boolean isError();
        int getErrorId();
        int getProgress();
    }

    public IVideo getLatestVideo();

    public void takeVideo();
    public IVideoStatus getStatus();
    public Loader<List<IVideo>> createVideoLoader();
    public void resetErrorStatus();

    IPeripheral.RequestStatus getReqStatus();
    IActionProviderVideo getActionProvider();
}
