/*
 * Decodes video in software on its own thread and draws it onto a Canvas. H.264 packets
 * (videoFormat 0) go through DecH264 into an RGB_565 byte buffer, and format 1 packets are decoded
 * by BitmapFactory into mBmpMJ. On a frame size change the loop updates the size fields and calls
 * the view's updateSizes, and postInvalidate requests a redraw. render, clearDecodedBuffer and the
 * H.264 bitmap resize all lock this object.
 */
package com.raltatro.athome.center.media;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.raltatro.athome.center.ui.liveview.FoscamLiveView;
import com.decoder.util.DecH264;

import java.nio.ByteBuffer;

public class SwVideoDecoder extends AVideoDecoder {

    private static final String TAG = "SwVideoDecoder";

    private DecH264 decoder;
    /**
     * 1280x960, the largest stream resolution of the camera settings (960P), at two bytes per
     * RGB_565 pixel is 2,457,600 bytes, the largest frame this buffer holds.
     */
    private byte[] mDecodedPixels = new byte[1280 * 960 * 2];
    /**
     * Filled by DecoderNal; the loop treats a positive slot 0 as a produced picture and reads
     * slots 2 and 3 as its width and height.
     */
    private int[] mDecodedPicture = new int[4];
    /**
     * Wraps the same array, so what the decoder writes into mDecodedPixels is what render copies.
     */
    private ByteBuffer mDecodedPixelsBuffer = ByteBuffer.wrap(mDecodedPixels);
    /**
     * Starts at 640x480 and is recreated whenever a decoded H.264 frame has another size.
     */
    private Bitmap mVideoBit = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Config.RGB_565);
    private Bitmap mBmpMJ = null;

    // Drawing offset and scale of the image on the canvas
    private float mTopHeight = 1f;
    private float mTopWidth = 1f;
    private float mScale = 1f;

    public SwVideoDecoder(FoscamLiveView foscamLiveView, FoscamStreamerClient foscamStreamerClient) {
        this.foscamLiveView = foscamLiveView;
        this.foscamStreamerClient = foscamStreamerClient;
    }

    /** The scale and offsets that fit the video into the view, as FoscamLiveView.updateSizes computes them. */
    public void setPlacement(float scale, float topWidth, float topHeight) {
        mScale = scale;
        mTopWidth = topWidth;
        mTopHeight = topHeight;
    }

    @Override
    public synchronized void render(Canvas canvas) {
        // The buffer is rewound so each draw copies from its start, reading width times height
        // times 2 bytes into the bitmap.
        if (mVideoFormat == 0) {
            mDecodedPixelsBuffer.rewind();
            mVideoBit.copyPixelsFromBuffer(mDecodedPixelsBuffer);
            // Each call builds a scaled copy of the frame and draws it at the offsets given by
            // setPlacement.
            canvas.drawBitmap(getScaleBmp(mVideoBit, mScale, mScale), mTopWidth, mTopHeight, null);

        } else {
            if (mBmpMJ != null)
                canvas.drawBitmap(getScaleBmp(mBmpMJ, mScale, mScale), mTopWidth, mTopHeight, null);
        }
    }

    protected Bitmap getScaleBmp(Bitmap bmSrc, float scaleWidth, float scaleHeight) {
        Matrix matrix = new Matrix();
		/* resize the bit map width and height */
        matrix.postScale(scaleWidth, scaleHeight);

		/* recreate the new bitmap */
        return Bitmap.createBitmap(bmSrc, 0, 0, bmSrc.getWidth(), bmSrc.getHeight(), matrix, true);
    }

    @Override
    public void clearDecodedBuffer() {
        // Same monitor as render, so a frame is never drawn half-cleared.
        synchronized (this) {
            for (int i = 0; i < mDecodedPixels.length; i++) {
                mDecodedPixels[i] = (byte) 0;
            }
        }
    }

    @Override
    public void run() {
        runSwDecodingLoop();
    }

    private void runSwDecodingLoop() {

        // Starts from a blank frame and the view's current sizes before the decoder is created.
        clearDecodedBuffer();
        foscamLiveView.updateSizes();

        decoder = new DecH264();
        decoder.InitDecoder();

        while (mIsThreadRun) {
            if (foscamStreamerClient.isStreaming()) {
                if (fetchData()) {
                    if (mStreamData.dataLen > 0) {
                        int dataLen = mStreamData.dataLen;

                        // Any non-empty packet, of either format, hides the progress indicator the
                        // first time.
                        if (!mFirstDataReceived) {
                            mFirstDataReceived = true;
                            foscamLiveView.displayProgress(false);
                        }
                        if (mStreamData.videoFormat == 0) {
                            mVideoFormat = 0;
                            decoder.DecoderNal(mStreamData.data, dataLen, mDecodedPicture, mDecodedPixels);
                        } else if (mStreamData.videoFormat == 1) {
                            mVideoFormat = 1;
                            // Clearing slot 0 stops the H.264 resize and redraw below from running
                            // on image frames.
                            mDecodedPicture[0] = 0;

                            mBmpMJ = BitmapFactory.decodeByteArray(mStreamData.data, 0, mStreamData.dataLen);
                            if (mBmpMJ != null && (mVideoWidth != mBmpMJ.getWidth() || mVideoHeight != mBmpMJ.getHeight())) {
                                mVideoWidth = mBmpMJ.getWidth();
                                mVideoHeight = mBmpMJ.getHeight();
                                mVideoAspectRatio = (double) mVideoWidth / mVideoHeight;
                                Log.d(TAG, "aspect ratio " + mVideoAspectRatio);
                                foscamLiveView.updateSizes();
                            }
                            // redraw with the new frame
                            foscamLiveView.postInvalidate();
                        } else {
                            mDecodedPicture[0] = 0;
                        }
                        if (mDecodedPicture[0] > 0) {
                            // A size change, for example 640x480 to 1280x720, recycles and
                            // recreates the bitmap under the monitor so render never draws a
                            // recycled bitmap, then updates the view's sizes.
                            if (mDecodedPicture[2] != mVideoWidth || mDecodedPicture[3] != mVideoHeight) {
                                synchronized (this) {
                                    mVideoBit.recycle();
                                    mVideoWidth = mDecodedPicture[2];
                                    mVideoHeight = mDecodedPicture[3];
                                    mVideoBit = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Config.RGB_565);
                                }
                                foscamLiveView.updateSizes();
                            }
                            // adapt surface to new coordinates as defined in updateSizes
                            foscamLiveView.postInvalidate();
                        }
                    }
                    else {
                        ADecoder.sleep(10);
                    }
                    // A restart requested through restart() is honoured after each fetch while
                    // streaming: the decoder is torn down and reinitialised without ending the
                    // thread.
                    if (mRestartDecoder) {
                        decoder.UninitDecoder();
                        decoder.InitDecoder();
                        mRestartDecoder = false;
                    }
                }
            }
            else
                ADecoder.sleep(10);
        }

        // The decoder is uninitialised on this thread once stopThread ends the loop.
        decoder.UninitDecoder();

    }
}
