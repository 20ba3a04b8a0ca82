/*
 * Manages one camera session through FSApi: login, starting and stopping the audio and video
 * streams on the selected channel, and connection monitoring. A Runnable polls FSApi.getStatusId
 * every 500 ms until a connection is seen and every 10 s afterwards, and each status goes through
 * MyStatusListener into a handler message. Status 0 marks the session logged in and starts both
 * streams; statuses 1 to 4 clear the login flags. Decoder threads read isStreaming and the channel
 * id.
 */
package com.raltatro.athome.center.media;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.raltatro.athome.center.ui.liveview.FoscamLiveView;
import com.ipc.sdk.AVStreamData;
import com.ipc.sdk.FSApi;
import com.ipc.sdk.StatusListener;

public class FoscamStreamerClient {

    private static final String TAG = "FoscamStreamerClient";

    private final FoscamLiveView foscamLiveView;

    /**
     * -1 until selectStreamChannel sets a channel; the stream, status and logout calls pass this
     * id.
     */
    private int mVideoStreamChannelId = -1;

    public int getStreamChannelId() {
        return mVideoStreamChannelId;
    }

    private boolean mIsStreaming = false;

    public boolean isStreaming() {
        return mIsStreaming;
    }
    private boolean mLoggedIn = false;
    private boolean mLiveStarted = false;

    private static final long STATUS_CHECK_CONNECTION_DELAY = 500;
    private static final long STATUS_CHECK_CONNECTED_DELAY = 10 * 1000;
    private long mStatusCheckDelay = STATUS_CHECK_CONNECTION_DELAY;
    private MyStatusChecker mMyStatusChecker = new MyStatusChecker();
    private MyStatusListener mMyStatusListener = new MyStatusListener();
    /**
     * Created without a Looper, so it is bound to the thread that constructs the client, and
     * status messages are handled there.
     */
    private Handler mStatusMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case 0:  //connected
                    // Connection seen: mark logged in, slow the poll to 10 s, reschedule the
                    // checker, then start both streams.
                    prepare();
                    //streaming check after connection
                    mStatusCheckDelay = STATUS_CHECK_CONNECTED_DELAY;
                    // Removing before posting keeps a single checker pending; without it each
                    // status 0 would add another polling chain.
                    mStatusMsgHandler.removeCallbacks(mMyStatusChecker);
                    mStatusMsgHandler.postDelayed(mMyStatusChecker, mStatusCheckDelay);

                    start();
                    break;
                case 1:
                    cleanup();
                    break;
                case 4:
                    cleanup();
                    break;
                case 2:
                    cleanup();
                    break;
                case 3:
                    cleanup();
                    break;
                default:
                    break;
            }
        }

    };

    public FoscamStreamerClient(FoscamLiveView foscamLiveView) {
        this.foscamLiveView = foscamLiveView;
    }

    private class MyStatusChecker implements Runnable {
        @Override
        public void run() {
            // A negative status id is not reported. The checker reposts itself either way, so
            // polling stops only when logOut removes it.
            int StatusID = FSApi.getStatusId(getStreamChannelId());
            if (StatusID >= 0)
                mMyStatusListener.OnStatusCbk(StatusID, getStreamChannelId(), 0, 0, 0);

            mStatusMsgHandler.postDelayed(mMyStatusChecker, mStatusCheckDelay);
        }
    }

    public void initLive() {
        FSApi.Init();
        FSApi.setStatusListener(mMyStatusListener);
    }

    public void destroyLive() {
        FSApi.Uninit();
    }

    public boolean isLiveStarted() {
        return mLiveStarted;
    }

    public void getVideoStreamData(AVStreamData videoStreamData) {
        FSApi.getVideoStreamData(videoStreamData, getStreamChannelId());
    }

    public void getAudioStreamData(AVStreamData audioStreamData) {
        FSApi.getAudioStreamData(audioStreamData, getStreamChannelId());
    }

    public void liveStart() {
        /*
         * we start to monitor the connection status only when the live view is started
         */
        mLiveStarted = true;
        // Polling restarts at the fast 500 ms rate, and any check already pending is removed
        // first.
        mStatusCheckDelay = STATUS_CHECK_CONNECTION_DELAY;
        mStatusMsgHandler.removeCallbacks(mMyStatusChecker);
        mStatusMsgHandler.postDelayed(mMyStatusChecker, mStatusCheckDelay);
    }

    void prepare() {
        mLoggedIn = true;
        mLiveStarted = false;
    }

    /**
     * Decoder loops fetch data only while mIsStreaming is true.
     */
    void start() {
        mIsStreaming = true;

        FSApi.startVideoStream(getStreamChannelId());
        FSApi.startAudioStream(getStreamChannelId());
    }

    public void stop() {
        mLiveStarted = false;
        mIsStreaming = false;

		/* Must stop streams */
        FSApi.stopVideoStream(getStreamChannelId());
        FSApi.stopAudioStream(getStreamChannelId());

        // Blocks the calling thread for 500 ms after the stop calls.
        SystemClock.sleep(500); //sleep 0.5s
    }

    void cleanup() {
        mLoggedIn = false;
        mLiveStarted = false;
    }

    public void logOut() {
        Log.d(TAG, "logOut channelId=" + getStreamChannelId());
        FSApi.usrLogOut(getStreamChannelId());

        // Polling stops here; only liveStart or a status 0 message schedules it again.
        mLoggedIn = false;
        mStatusCheckDelay = STATUS_CHECK_CONNECTION_DELAY;
        mStatusMsgHandler.removeCallbacks(mMyStatusChecker);
    }

    public void logIn(String ip, int webport, int port, String usrName, String pwd, int devId, int streamChannelId, int channelId) {
        String uid = "";
        Log.d(TAG, "logIn channelId=" + channelId + " ip=" + ip + " port=" + port);
        boolean isNeedReconnect = false;
        try {
            // The SDK login is attempted only when ip and user name are non-empty and webport is
            // positive; otherwise nothing happens. An exception from it is logged and dropped.
            if (!"".equals(ip) && !"".equals(usrName))
                if (webport > 0)
                    isNeedReconnect = true;

            if (isNeedReconnect) {
                FSApi.usrLogIn(devId, ip, usrName, pwd, streamChannelId, webport, port, uid, channelId);
            }
        } catch (Exception e) {
            Log.w(TAG, "foscam login issue");
        }
    }

    private class MyStatusListener implements StatusListener {
        @Override
        public void OnStatusCbk(int statusID, int reserve1, int reserve2, int reserve3, int reserve4) {
            // Whatever thread calls this, the status is passed as msg.arg1 to the handler, which
            // acts on it on its own thread.
            Log.d(TAG, "callback, statusID:" + statusID);
            Message msg = mStatusMsgHandler.obtainMessage();
            msg.arg1 = statusID;
            mStatusMsgHandler.sendMessage(msg);
        }

    }

    /**
     * Select a specific stream channel.
     * @param channel stream channel id
     */
    public void selectStreamChannel(int channel) {
        // While a session is live or logged in, the view's stopLive and startLive are called
        // around the id change; otherwise only the id is stored. Selecting the current channel
        // does nothing.
        if (mVideoStreamChannelId != channel) {

            if (mLiveStarted || mLoggedIn) {
                foscamLiveView.stopLive();
                mVideoStreamChannelId = channel;
                foscamLiveView.startLive();
            } else {
                mVideoStreamChannelId = channel;
            }
        }
    }
}
