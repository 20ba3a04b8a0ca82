// Stand-in for the camera vendor SDK's stream buffer (com.ipc.sdk.AVStreamData): written for
// FSApi's stand-in from the fields its callers read.
package com.ipc.sdk;

/**
 * One piece of a camera stream, filled by FSApi.getVideoStreamData or getAudioStreamData.
 * dataLen is 0 when nothing new has arrived.
 */
public class AVStreamData {

    public byte[] data = new byte[0];
    public int dataLen;
    /** 0 for an H.264 frame, 1 for a JPEG image. */
    public int videoFormat;
    /** 1 for a key frame, else 0. */
    public int isKeyFrame;
}
