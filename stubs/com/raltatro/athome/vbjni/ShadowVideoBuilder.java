// Stand-in for the video builder's native side (the vb_jni and vb libraries over ffmpeg), which
// the tree doesn't hold: a Robolectric shadow of VideoBuilder's native methods that CnxVideoData
// calls. It muxes each frame as it is given (Motion JPEG, no re-encoding) into an MP4 file with
// jcodec 0.2.5. robolectric.properties registers it for every run.
package com.raltatro.athome.vbjni;

import com.raltatro.athome.videobuilderlib.VideoBuilder;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(VideoBuilder.class)
public class ShadowVideoBuilder {

    private int mWidth;
    private int mHeight;
    private int mFrameRate;
    private String mOutPath;
    private SeekableByteChannel mOut;
    private MP4Muxer mMuxer;
    private MP4MuxerTrack mTrack;
    private long mFrameCount;

    @Implementation
    protected void init() {
    }

    /** The 4th argument is taken as the input's frame rate, as CnxVideoData passes it. */
    @Implementation
    protected void setupVideoInput(int codec, int width, int height, int frameRate) {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
    }

    /** Frames are muxed as they are, so the output codec and bitrate don't apply. */
    @Implementation
    protected void setupVideoOutput(int codec, int width, int height, int bitrate) {
    }

    @Implementation
    protected void setOutDataSource(String path) {
        mOutPath = path;
    }

    @Implementation
    protected void prepare() {
        try {
            mOut = NIOUtils.writableChannel(new File(mOutPath));
            mMuxer = MP4Muxer.createMP4MuxerToChannel(mOut);
            mTrack = mMuxer.addTrack(new MP4MuxerTrack(mMuxer.getNextTrackId(), MP4TrackType.VIDEO));
            mTrack.addSampleEntry(VideoSampleEntry.videoSampleEntry("jpeg", new Size(mWidth, mHeight), "athome"));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Adds one JPEG frame at the input's rate; returns its time in the video, in seconds. */
    @Implementation
    protected double writeVideo(byte[] buffer, int offset, int length) {
        long frame = mFrameCount++;
        ByteBuffer data = ByteBuffer.wrap(buffer, offset, length).slice();
        try {
            mTrack.addFrame(Packet.createPacket(data, frame, mFrameRate, 1, frame, Packet.FrameType.KEY, null));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return (double) frame / mFrameRate;
    }

    @Implementation
    protected void release() {
        try {
            if (mMuxer != null) {
                mMuxer.finish();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        } finally {
            NIOUtils.closeQuietly(mOut);
            mMuxer = null;
            mOut = null;
        }
    }
}
