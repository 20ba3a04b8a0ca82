/*
 * Turns a list of frames into a video file at videoPath using VideoBuilder: the three-argument
 * constructor stores its inputs, rejects an empty list and builds at once. Dimensions, capture
 * time and thumbnail come from the last frame, and each frame's finalFile bytes are written in
 * list order, repeated enough times to lift the effective rate to at least MIN_FRAMERATE. The
 * builder is released in a finally block, even if writing fails.
 */
package com.raltatro.athome.gattlib.helpers.camera;

import android.graphics.Bitmap;
import android.util.Log;

import com.raltatro.athome.videobuilderlib.VideoBuilder;

import java.util.Vector;

public class CnxVideoData {
    static final String TAG = "CnxVideoData";
    public String videoPath = null;
    public long captureTimeStamp = 0;
    public byte mFrameRate = 25;
    public Vector<CnxImageData> mFrameList = null;
    public Vector<CnxAudioData> mAudioList = null;
    public Bitmap bitmapThumbNail;

    private static final int VIDEO_TEST_OUT_BITRATE = 64000;
    private static final int MIN_FRAMERATE = 10;

    public String toString() {
        int asize = 0;
        if (mAudioList != null) {
            asize = mAudioList.size();
        }
        return "CnxVideoData{" +
                "videoPath='" + videoPath + '\'' +
                ", mTimeStamp=" + captureTimeStamp +
                ", mFrameList=" + mFrameList.size() + " entries" +
                ", mAudioList=" + asize + " entries" +
                ", mFrameRate=" + mFrameRate +
                '}';
    }

    public CnxVideoData(String videoPath, Vector<CnxImageData> pictureArray, Vector<CnxImageData> audioArray, byte frameRate) throws IllegalArgumentException {

        throw new IllegalArgumentException();
    }

    public CnxVideoData(String videoPath, Vector<CnxImageData> pictureArray, byte frameRate) throws IllegalArgumentException{
        this.videoPath = videoPath;
        mFrameList = pictureArray;
        mFrameRate = frameRate;

        if (mFrameList.size() == 0) {
            throw new IllegalArgumentException();
        }
        buildVideo();
    }

    private void buildVideo() throws IllegalArgumentException {

        int frmCount = 1;

        Log.d(TAG, "buildVideo from " + mFrameList.size() + " frames");
        VideoBuilder mVb = new VideoBuilder();
        CnxImageData lastElement = mFrameList.lastElement();

        // compute a number of time to repeat a frame to conform to
        //     MIN_FRAMERATE
        if (mFrameRate < MIN_FRAMERATE) {

        // Rounds up MIN_FRAMERATE / mFrameRate: at 3 fps, 10 / 3 = 3 and 3 * 3 = 9 < 10, so frames
        // repeat 4 times and input runs at 12 fps; at 5 fps the count is exactly 2. A rate of 0
        // throws ArithmeticException here.
        frmCount = MIN_FRAMERATE / mFrameRate ;
        if (frmCount * mFrameRate < MIN_FRAMERATE) {
            frmCount++;
        }
        }

        mVb.setupVideoInput(5, lastElement.width, lastElement.height, mFrameRate * frmCount);
        mVb.setupVideoOutput(4, 0, 0, VIDEO_TEST_OUT_BITRATE);

        captureTimeStamp = lastElement.captureTimeStamp;
        // The last frame's finalBitmap must already be set, as CnxImageData's constructor does not
        // fill it.
        bitmapThumbNail = Bitmap.createBitmap(lastElement.finalBitmap);
        try {
        mVb.setOutDataSource(videoPath);
        mVb.prepare();

        for (CnxImageData c : mFrameList) {
            for (int cnt = 0 ; cnt < frmCount ; cnt++) {   // repeat
                mVb.writeVideo(c.finalFile, 0, c.finalFile.length);
            }
        }

        } finally {
        mVb.release();
        }
    }
}
