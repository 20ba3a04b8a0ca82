/*
 * Adds the video size, format and aspect-ratio state that the decoding loops update and the view
 * reads, and fetches video packets through the streamer client.
 */
package com.raltatro.athome.center.media;

import android.graphics.Canvas;

public abstract class AVideoDecoder extends ADecoder {

    private static final String TAG = "AVideoDecoder";

    protected int mVideoFormat = 0;
    protected int mVideoWidth  = 640;
    protected int mVideoHeight = 480;
    /**
     * Stays -1.0 until a subclass learns the real frame size.
     */
    protected double mVideoAspectRatio = -1.0;

    abstract public void render(Canvas canvas);

    abstract public void clearDecodedBuffer();

    public int videoHeight(){ return mVideoHeight; }

    public int videoWidth(){ return mVideoWidth; }

    public double videoAspectRatio() { return mVideoAspectRatio; }

    @Override
    protected boolean fetchData() {

        boolean res = true;

        if (foscamStreamerClient.isStreaming()) {
            try {
                foscamStreamerClient.getVideoStreamData(mStreamData);
            } catch (Exception e) {
                res = false;
            }
        }
        return res;
    }
}
