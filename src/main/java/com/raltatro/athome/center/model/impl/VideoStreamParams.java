/*
 * Holds the encoder settings of one video stream: a fixed index, plus a resolution, bitrate, frame
 * rate and GOP that can each be changed later. It also renders these settings as a short summary
 * string.
 */
package com.raltatro.athome.center.model.impl;

public class VideoStreamParams {
    private int mIndex;
    private CameraControlAndSettings.CamVideoResolution mResolution;
    private int mBitrate;
    private int mFramerate;
    private int mGop;

    public VideoStreamParams(int index, CameraControlAndSettings.CamVideoResolution resolution, int bitrate, int framerate, int gop) {
        mIndex = index;
        mResolution = resolution;
        mBitrate = bitrate;
        mFramerate = framerate;
        mGop = gop;
    }

    public int getIndex() { return mIndex; }

    public void setResolution(CameraControlAndSettings.CamVideoResolution resolution) { mResolution = resolution; }
    public CameraControlAndSettings.CamVideoResolution getResolution() { return mResolution; }

    public void setBitrate(int bitrate) { mBitrate = bitrate; }
    public int getBitrate() { return mBitrate; }

    public void setFramerate(int fps) { mFramerate = fps; }
    public int getFramerate() { return mFramerate; }

    public void setGop(int gop) { mGop = gop; }
    public int getGop() { return mGop; }

    /**
     * Builds a string such as "2/ <resolution display>/ 30fps/ 512K". The resolution must be
     * non-null, because its display text is read.
     */
    public String toString() {
        StringBuilder str = new StringBuilder("");
        str.append(mIndex);
        str.append("/ ");
        str.append(mResolution.getDisplay());
        str.append("/ ");
        str.append(mFramerate);
        str.append("fps/ ");
        // Both units come from integer division, so they are truncated. The megabit form is used
        // only from 1024*1024 upward. For example, 1572864 gives 1M and 524288 gives 512K.
        final int megabits = mBitrate / (1024*1024);
        final int kilobits = mBitrate / 1024;
        if ((megabits) == 0) {
            str.append(kilobits);
            str.append("K");
        } else {
            str.append(megabits);
            str.append("M");
        }

        return str.toString();
    }
}
