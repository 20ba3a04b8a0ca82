// Stand-in for the Foscam IP camera SDK (com.ipc.sdk.FSApi). No camera exists here: a log-in with
// an address and a user name connects to a stand-in camera that streams the small clip in Clip
// (H.264 key frames at 10 frames a second and 8000 Hz mono PCM audio), over and over.
package com.ipc.sdk;

import android.util.SparseArray;

/**
 * Channels are numbered by the caller. Status ids: 0 connected, 1 log-in refused (no address or
 * no user name). A status change goes to the StatusListener when one is set, else it waits for
 * getStatusId, which returns -1 when there is nothing new.
 */
public class FSApi {

    private static final int STATUS_NONE = -1;
    private static final int STATUS_CONNECTED = 0;
    private static final int STATUS_LOGIN_REFUSED = 1;

    private static final long FRAME_INTERVAL_MS = 100;
    /** 20 ms of 8000 Hz 16-bit mono. */
    private static final int AUDIO_CHUNK = 320;
    private static final long AUDIO_CHUNK_MS = 20;

    private static final SparseArray<Channel> sChannels = new SparseArray<Channel>();
    private static StatusListener sListener;

    private static class Channel {
        boolean loggedIn;
        int pendingStatus = STATUS_NONE;
        boolean video;
        long videoStart;
        long videoSent;
        boolean audio;
        long audioStart;
        long audioSent;
    }

    public static synchronized void Init() {
        sChannels.clear();
    }

    public static synchronized void Uninit() {
        sChannels.clear();
        sListener = null;
    }

    public static synchronized void setStatusListener(StatusListener listener) {
        sListener = listener;
    }

    public static int usrLogIn(int devType, String ip, String usrName, String pwd, int streamType,
            int webPort, int mediaPort, String uid, int channel) {
        int status = (ip == null || ip.isEmpty() || usrName == null || usrName.isEmpty())
                ? STATUS_LOGIN_REFUSED : STATUS_CONNECTED;
        StatusListener listener;
        synchronized (FSApi.class) {
            Channel c = channel(channel);
            c.loggedIn = status == STATUS_CONNECTED;
            listener = sListener;
            if (listener == null) {
                c.pendingStatus = status;
            }
        }
        if (listener != null) {
            listener.OnStatusCbk(status, channel, 0, 0, 0);
        }
        return status;
    }

    public static synchronized void usrLogOut(int channel) {
        sChannels.remove(channel);
    }

    public static synchronized int getStatusId(int channel) {
        Channel c = sChannels.get(channel);
        if (c == null) {
            return STATUS_NONE;
        }
        int status = c.pendingStatus;
        c.pendingStatus = STATUS_NONE;
        return status;
    }

    public static synchronized void startVideoStream(int channel) {
        Channel c = sChannels.get(channel);
        if (c != null && c.loggedIn && !c.video) {
            c.video = true;
            c.videoStart = System.currentTimeMillis();
            c.videoSent = 0;
        }
    }

    public static synchronized void stopVideoStream(int channel) {
        Channel c = sChannels.get(channel);
        if (c != null) {
            c.video = false;
        }
    }

    public static synchronized void startAudioStream(int channel) {
        Channel c = sChannels.get(channel);
        if (c != null && c.loggedIn && !c.audio) {
            c.audio = true;
            c.audioStart = System.currentTimeMillis();
            c.audioSent = 0;
        }
    }

    public static synchronized void stopAudioStream(int channel) {
        Channel c = sChannels.get(channel);
        if (c != null) {
            c.audio = false;
        }
    }

    /**
     * Hands out the next video frame once its time has come; a reader that falls behind skips to
     * the latest one.
     */
    public static synchronized void getVideoStreamData(AVStreamData out, int channel) {
        out.dataLen = 0;
        Channel c = sChannels.get(channel);
        if (c == null || !c.video) {
            return;
        }
        long due = (System.currentTimeMillis() - c.videoStart) / FRAME_INTERVAL_MS + 1;
        if (due <= c.videoSent) {
            return;
        }
        byte[] frame = Clip.VIDEO_FRAMES[(int) ((due - 1) % Clip.VIDEO_FRAMES.length)];
        c.videoSent = due;
        copy(frame, out);
        out.videoFormat = 0;
        out.isKeyFrame = 1;
    }

    /**
     * Hands out the audio that has come due since the last call, at most the whole clip at once.
     */
    public static synchronized void getAudioStreamData(AVStreamData out, int channel) {
        out.dataLen = 0;
        Channel c = sChannels.get(channel);
        if (c == null || !c.audio) {
            return;
        }
        int chunks = Clip.AUDIO.length / AUDIO_CHUNK;
        long due = (System.currentTimeMillis() - c.audioStart) / AUDIO_CHUNK_MS + 1;
        if (due <= c.audioSent) {
            return;
        }
        c.audioSent = Math.max(c.audioSent, due - chunks);
        int count = (int) (due - c.audioSent);
        if (out.data == null || out.data.length < count * AUDIO_CHUNK) {
            out.data = new byte[count * AUDIO_CHUNK];
        }
        for (int i = 0; i < count; i++) {
            int offset = (int) ((c.audioSent + i) % chunks) * AUDIO_CHUNK;
            System.arraycopy(Clip.AUDIO, offset, out.data, i * AUDIO_CHUNK, AUDIO_CHUNK);
        }
        out.dataLen = count * AUDIO_CHUNK;
        c.audioSent = due;
    }

    private static Channel channel(int id) {
        Channel c = sChannels.get(id);
        if (c == null) {
            c = new Channel();
            sChannels.put(id, c);
        }
        return c;
    }

    private static void copy(byte[] src, AVStreamData out) {
        if (out.data == null || out.data.length < src.length) {
            out.data = new byte[src.length];
        }
        System.arraycopy(src, 0, out.data, 0, src.length);
        out.dataLen = src.length;
    }
}
