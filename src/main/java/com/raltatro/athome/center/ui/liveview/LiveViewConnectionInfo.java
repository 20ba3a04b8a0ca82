package com.raltatro.athome.center.ui.liveview;

/**
 * Holds both local and remote addresses; mRemoteConnection selects which pair getTargetIp and
 * getTargetPort return.
 */
public class LiveViewConnectionInfo {

    /** Local ip */
    private String mIp;
    /** Local port */
    private int mPort;
    /** Username */
    private String mUsername;
    /** Password */
    private String mPassword;
    /** Remote Ip */
    private String mRemoteIp;
    /** remote port **/
    private int mRemotePort;
    /** Camera type (mjpeg or h264) **/
    private int mCameraType;
    /** If we are using remote */
    private boolean mRemoteConnection = false;

    /**
     * Constructor
     */
    public LiveViewConnectionInfo() {
        mIp          = "";
        // -1 marks an unset port; isValid and isRemoteSupported reject any port <= 0. The camera
        // type defaults to H264.
        mPort        = -1;
        mUsername    = "";
        mPassword    = "";
        mRemoteIp    = "";
        mRemotePort  = -1;
        mCameraType  = FoscamLiveView.DEVICE_TYPE_H264;
        mRemoteConnection = false;
    }

    /**
     * Constructor
     * @param ip local ip
     * @param port port
     * @param username username
     * @param password password
     * @param cameraType mjpeg or h264
     */
    public LiveViewConnectionInfo(String ip, int port, String username, String password, int cameraType) {
        mIp         = ip;
        mPort       = port;
        mUsername   = username;
        mPassword   = password;
        mRemoteIp   = "";
        // The remote port defaults to the local port. Because the remote IP is empty,
        // isRemoteSupported stays false until setRemoteIp is called.
        mRemotePort = port;
        mCameraType = cameraType;
        mRemoteConnection = false;
    }

    public String getIp() {
        return mIp;
    }

    public int getPort() {
        return mPort;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getRemoteIp() {
        return mRemoteIp;
    }

    public int getRemotePort() {
        return mRemotePort;
    }

    /**
     * Get target peripheral ip. This is the used one, local or remote
     * @return target ip address depending on connection type
     */
    public String getTargetIp() {
        return mRemoteConnection ? mRemoteIp : mIp;
    }

    /**
     * Get target peripheral port. This is the used one, local or remote
     * @return target port depending on connection type
     */
    public int getTargetPort() {
        return mRemoteConnection ? mRemotePort : mPort;
    }

    public int getCameraType() {
        return mCameraType;
    }

    public void setIp(String value) {
        mIp = value;
    }

    public void setPort(int value) {
        mPort = value;
    }

    public void setPassword(String value) {
        mPassword = value;
    }

    public void setUsername(String value) {
        mUsername = value;
    }

    public void setRemoteIp(String value) {
        mRemoteIp = value;
    }

    public void setRemotePort(int value) {
        mRemotePort = value;
    }

    public void setRemoteConnection(boolean remote) {
        mRemoteConnection = remote;
    }

    public boolean isRemoteConnection() {
        return mRemoteConnection;
    }

    public void setCameraType(int value) {
        mCameraType = value;
    }

    /**
     * Check if connection info is valid
     * @return true is connection info is valid (ip and port), false otherwise
     */
    public boolean isValid(){
        // Checks only the local IP and port; the remote fields and the connection type are
        // ignored.
        return !(mIp == null || mIp.isEmpty() || mPort <= 0);
    }

    /**
     * Check if remote connection is supported
     * @return true if remote connection is supported, false otherwise
     */
    public boolean isRemoteSupported(){
        return !(mRemoteIp == null || mRemoteIp.isEmpty() || mRemotePort <= 0);
    }

    @Override
    public LiveViewConnectionInfo clone()  {
        // The constructor resets the remote IP, port and flag, so they must be copied after it.
        LiveViewConnectionInfo cloned = new LiveViewConnectionInfo(mIp, mPort, mUsername, mPassword, mCameraType);
        cloned.setRemoteIp(mRemoteIp);
        cloned.setRemotePort(mRemotePort);
        cloned.setRemoteConnection(mRemoteConnection);
        return cloned;
    }

    @Override
    public String toString() {
        // Includes the username but never the password.
        return "{target ip=" + getTargetIp() + ", target port=" + getTargetPort() + ", local ip=" + mIp + ", local port=" + mPort + ", username=" + mUsername + ", remote ip=" + mRemoteIp + ", remote port=" + mRemotePort + ", camera Type="+ mCameraType +"}";
    }
}
