/*
 * Drives a Bluetooth LE camera through its GATT characteristics: it enables notifications, runs a
 * capture sequence, reassembles the notified data stream into images, video and sound, and reports
 * progress, results and errors through sendMessage. startPrivate must succeed first, because every
 * characteristic write is refused while isStarted() is false. startCapture marks the service BUSY
 * and posts CameraCaptureSchedulerRunnable to a private HandlerThread. That runnable blocks on
 * timed waits on mCommandLock, mStateLock and mServiceTimingStateLock, and these waits are
 * released when mCallback handles command results, camera state changes and event-queue tags. Data
 * packets carry an 8-bit sequence number: gaps are asked for again, in-order packets are
 * acknowledged in batches and fed to DataStreamParser, and that parser calls back into update() to
 * decode frames as they arrive.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.raltatro.athome.gattlib.helpers.camera.CameraConstants;
import com.raltatro.athome.gattlib.helpers.camera.CnxAudioData;
import com.raltatro.athome.gattlib.helpers.camera.CnxImageData;
import com.raltatro.athome.gattlib.helpers.camera.CnxVideoData;
import com.raltatro.athome.gattlib.helpers.camera.DataStreamParser;
import com.raltatro.athome.gattlib.helpers.camera.JpegBuilder;
import com.raltatro.athome.gattlib.helpers.camera.JpegDiffReBuilder;
import com.raltatro.athome.gattlib.helpers.camera.WavBuilder;
import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.Vector;

/**
 * Camera service
 */
public class CameraService extends BaseService implements Observer {

    /**
     * Upper bound for each timed wait on mCommandLock in setCharCommandValueSync and
     * setFastCaptureValueSync: 20 * 1000 = 20000 ms.
     */
    public static final int CAMERA_COMMAND_TIMEOUT_MS = 20 * 1000;
    /**
     * Bound on waiting, after the flush command, for the service timing state machine to reach
     * TimingStateFast; if it runs out the capture is aborted with TRANSFER_SWITCH_TIMINGS_TIMEOUT.
     */
    public static final int CAMERA_SWITCH_TIMING_TO_FAST_TIMEOUT = 60 * 1000; // 60s
    /**
     * Bound on waiting for the camera state to become CAM_STATE_RUNNING after the fast capture
     * start was accepted.
     */
    public static final int CAMERA_CAPTURE_START_TIMEOUT = 20 * 1000; // 20s
    public static final int CAMERA_FAST_CAPTURE_TIMEOUT = 20 * 1000; // 20s
    /**
     * Length of each wait for CAM_STATE_IDLING in dataStreamMonitorCaptureHang; a full period with
     * no new parser block counts as a hang.
     */
    public static final int CAMERA_PACKET_SEND_TIMEOUT = 30 * 1000; // 30s
    /**
     * Delay of mWatchdogRunnable, armed when captureComplete leaves the service in RETURNING_IDLE;
     * if the state is still RETURNING_IDLE 300 s later, a reset command is written.
     */
    public static final int CAMERA_ABORT_WATCHDOG_TIMEOUT = 300 * 1000; // 300s
    /**
     * After each capture end or abort, mBatteryIsRegenerating stays true for this 2-minute window;
     * a battery-too-low stop inside the window leads to REGENERATING, and one outside it leads to
     * CRITICAL.
     */
    private static final long BATTERY_REGEN_PERIOD_MS = 120000L;

    /**
     * In-order data packets are acknowledged in batches: after 40 of them the value 40 is written
     * to the ack characteristic and the counter restarts; the scheduler also writes 40 once right
     * after the fast capture start.
     */
    private static final int TRANSMIT_PACKET_COUNT_BEFORE_ACK = 40;

    /**
     * While a resend is pending, each out-of-order packet counts; the 33rd one (count > 32) aborts
     * the capture with DATA_INCOMPLETE.
     */
    public static final int SEQUENCE_RESUME_MAX_ATTEMPTS = 32;

    /** TAG for logs */
    private static final String TAG = "CameraService";
    private final boolean doDumpPictureToSdCard = false;
    /** Queue debug toggle */
    private static final boolean eventQueueDebug = false;
    /** Minimum device version with full event queue support */
    private static final int MIN_VERSION_FULL_EVENTQUEUE_SUPPORT = 26;

    // CHARACTERISTIC UUIDs
    /** State of the camera */
    private static final UUID CAM_STATE_UUID = Constants.CAM_STATE_UUID;
    /** Mode */
    private static final UUID CAM_MODE_UUID = Constants.CAM_MODE_UUID;
    /** Number of frames */
    private static final UUID CAM_FRAMECOUNT_UUID = Constants.CAM_FRAMECOUNT_UUID;
    /** Framerate */
    private static final UUID CAM_FRAMERATE_UUID = Constants.CAM_FRAMERATE_UUID;
    /** Command */
    private static final UUID CAM_COMMAND_UUID = Constants.CAM_COMMAND_UUID;
    /** Frames to skip */
    private static final UUID CAM_SKIPFRAMES_UUID = Constants.CAM_SKIPFRAMES_UUID;
    /** Camera data stream */
    private static final UUID CAM_DATA_UUID = Constants.CAM_DATA_UUID;
    /** DCT table upload */
    private static final UUID CAM_DCT_UUID = Constants.CAM_DCT_UUID;
    /** value to start a configured fast capture */
    private static final UUID CAM_FAST_CAPTURE_START_UUID = Constants.CAM_FAST_CAPTURE_START_UUID;
    /** event queue */
    private static final UUID CAM_EVENT_QUEUE_UUID = Constants.CAM_EVENT_QUEUE_UUID;
    /** value to set to confirm packet reception, in style of TCP ACK */
    private static final UUID CAM_TRANSMIT_ACK_UUID = Constants.CAM_TRANSMIT_ACK_UUID;

    /**
     * Frames decoded by decodePictures during a capture; processCapture hands them to the client
     * and then empties the list.
     */
    private Vector<CnxImageData> mFrameList;
    /** Current state */
    private byte mState;
    /** Current frame rate */
    private byte mFrameRate;
    /** Number of frames to capture */
    private short mFrameCount;
    /** Number of frames to skip */
    private byte mSkipFrames;
    /** Current command */
    private byte mCommand = -1;
    /** Current mode */
    private byte mMode;
    /** a missed data packet has been requested again */
    private boolean mDataRequestPending;
    /** number of sequence resume retries */
    private int mDataRequestRetries;
    // keep track on packet MISS, and packet number
    private boolean mGotStartPacket;
    /**
     * Sequence number (0..255) the next data packet must carry; the first packet of each capture
     * replaces the -1 with its own number.
     */
    private int mNextSeqNum = -1;
    /**
     * In-order packets received since the last acknowledgement write; reset on the first packet
     * and after each ack.
     */
    private int mTransmitAckPacketCount;
    /**
     * Builds the JPEG for every incoming image before any reference or diff handling.
     */
    JpegBuilder jpgImgBuilder = new JpegBuilder();
    /**
     * Keeps the last reference frame so that later diff frames, decoded in arrival order, can be
     * rebuilt against it.
     */
    JpegDiffReBuilder jpgDiffReBuilder = new JpegDiffReBuilder();
    /**
     * Set by startCapture; sent as the first byte of the fast capture command and used by
     * inPictureMode/inVideoMode to choose how processCapture delivers results.
     */
    private int mCaptureMode = 0;
    /**
     * Stops abortCapture from running twice for the same capture; cleared by startCapture and
     * again at the start of the scheduler run.
     */
    private boolean mCaptureAborted;

    /**
     * Table sent by loadCustomDCT and replaced by setCustomDCT; dctWrite rejects anything that is
     * not exactly 128 bytes long, and this default has 128 entries.
     */
    private byte[] customDctTable= {
            (byte) 8, (byte) 5, (byte) 6, (byte) 7, (byte) 6, (byte) 5, (byte) 8, (byte) 7, (byte) 6, (byte) 7,
            (byte) 9, (byte) 8, (byte) 8, (byte) 9, (byte) 12, (byte) 20, (byte) 13, (byte) 12, (byte) 11, (byte) 11,
            (byte) 12, (byte) 24, (byte) 17, (byte) 18, (byte) 14, (byte) 20, (byte) 29, (byte) 25, (byte) 30,
            (byte)30, (byte) 28, (byte) 25, (byte) 28, (byte) 27, (byte) 32, (byte) 36, (byte) 46, (byte) 39, (byte)32, (byte)34, (byte)43, (byte)34, (byte)27,
            (byte)28, (byte)40, (byte)54, (byte)40, (byte)43, (byte) 47, (byte)49, (byte)51, (byte)52, (byte)51, (byte)31,
            (byte)38, (byte)56, (byte)60, (byte)56, (byte)50, (byte)60, (byte)46, (byte)50, (byte)51, (byte)49,
            (byte) 8, (byte) 9, (byte) 9, (byte) 12, (byte) 10, (byte) 12, (byte) 23, (byte) 13, (byte) 13, (byte) 23,
            (byte)49, (byte)33, (byte)28, (byte)33, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49,
            (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49,
            (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49,
            (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49,
            (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49, (byte)49,
            (byte)49, (byte)49, (byte)49, (byte)49,
    };
    /**
     * One shared instance so scheduleCamera can remove a pending run before posting, leaving at
     * most one queued.
     */
    private CameraCaptureSchedulerRunnable mCameraCaptureSchedulerRunnable;

    /**
     * Posted by startPrivate one second after a successful start; it writes 0 to the event queue
     * characteristic and only logs the outcome.
     */
    private Runnable mEventQueueFlushRunnable = new Runnable() {
        @Override
        public void run() {
            boolean ret = setCharEventQueueValue(0);
            Log.d(TAG, dInfo + "eventQueueFlush : " + ret);
        }
    };


    // This callback handle notification of characteristics to take state into account
    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {
        // Successful reads are parsed on mServiceHandlerHandler rather than on the callback
        // thread, and are dropped when that handler is null. Values are read little-endian: frame
        // count takes two bytes, so bytes 0x2C 0x01 give 300, and every other cached field takes
        // one byte.
        @Override
        public void onCharacteristicRead(final BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mServiceHandlerHandler != null) {
                    mServiceHandlerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ByteBuffer value = ByteBuffer.wrap(characteristic.getValue());
                            value.order(ByteOrder.LITTLE_ENDIAN);
                            if (characteristic.getUuid().equals(CAM_STATE_UUID))
                                mState = value.get();
                            if (characteristic.getUuid().equals(CAM_MODE_UUID))
                                mMode = value.get();
                            if (characteristic.getUuid().equals(CAM_FRAMERATE_UUID))
                                mFrameRate = value.get();
                            if (characteristic.getUuid().equals(CAM_COMMAND_UUID))
                                mCommand = value.get();
                            if (characteristic.getUuid().equals(CAM_SKIPFRAMES_UUID))
                                mSkipFrames = value.get();
                            if (characteristic.getUuid().equals(CAM_FRAMECOUNT_UUID))
                                mFrameCount = value.getShort();
                        }
                    });
                }
            }
        }

        // Checks the packet's sequence number before it reaches the parser, so out-of-order
        // packets are never parsed. On a gap with no resend pending, it writes the expected number
        // back to the data characteristic and marks a resend pending; while pending, wrong packets
        // are only counted. Example: expecting 10 and receiving 12 sends a request for 10; 13 and
        // 14 are then ignored with the count at 2; when 10 arrives the resend is cleared and 11
        // becomes expected.
        private void onDataCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if (data != null) {
                // The first byte, read unsigned, is the sequence number, range 0..255.
                int seqNum = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                // mGotStartPacket is cleared by the scheduler before each capture, so the first
                // packet seen sets the baseline whatever number it carries.
                if (!mGotStartPacket) {
                    Log.i(TAG, dInfo + "reset seqNum to " + seqNum);
                    mGotStartPacket = true;
                    mNextSeqNum = seqNum;
                    mTransmitAckPacketCount = 0;
                }

                if (seqNum != mNextSeqNum) {
                    Log.e(TAG, dInfo + "DataStreamParser: received wrong seqNum " + seqNum);
                    if (mDataRequestPending) {
                        // ignore wrongly received packets
                        mDataRequestRetries++;
                        Log.e(TAG, dInfo + "DataStreamParser: ignore seqNum " + seqNum
                                + " while waiting for packet " + mNextSeqNum
                                + "(got " + mDataRequestRetries + " wrong packet(s))");
                        // Only a pending resend can abort here; the first wrong packet of a gap
                        // triggers a request instead.
                        if (mDataRequestRetries > SEQUENCE_RESUME_MAX_ATTEMPTS) {
                            abortCapture("DataStreamParser: sequence resume aborted, too much errors.", CameraServiceHwStatusErrorType.DATA_INCOMPLETE);
                        }
                    } else {
                        // request mNextSeqNum
                        setCharDataSeqNumRequest(mNextSeqNum);
                        mDataRequestPending = true;
                        Log.i(TAG, dInfo + "DataStreamParser: requesting SeqNum " + mNextSeqNum);
                    }
                } else {
                    if (mDataRequestPending) {
                        Log.i(TAG, dInfo + "DataStreamParser: resume successful.");
                        mDataRequestPending = false;
                        mDataRequestRetries = 0;
                    }
                    // Wraps like an 8-bit counter: after packet 255 the next expected number is 0.
                    mNextSeqNum = seqNum + 1;
                    if (mNextSeqNum == 256) mNextSeqNum = 0;

                    mTransmitAckPacketCount++;
                    // Counts only accepted packets, so resent packets count once and ignored ones
                    // not at all.
                    if (mTransmitAckPacketCount >= TRANSMIT_PACKET_COUNT_BEFORE_ACK) {
                        boolean r = setCharTransmitAckValue(TRANSMIT_PACKET_COUNT_BEFORE_ACK);
                        if (!r)
                            Log.e(TAG, "setCharTransmitAckValue: could not send !");
                        mTransmitAckPacketCount = 0;
                    }

                    // A parser write failure aborts the capture with DATA_CORRUPTED; abortCapture
                    // ignores it if an abort already ran.
                    try {
                        mDataStreamParser.write(characteristic);
                    } catch (IOException e) {
                        abortCapture("DataStreamParser: write error", CameraServiceHwStatusErrorType.DATA_CORRUPTED);
                    }
                }
            }
        }

        // Each event is a (tag, value) byte pair, handled in order; a message of odd length is
        // dropped whole. Example: ['S', 3, 'R', 0] first calls setCamState(3) and then
        // setLastCommandStatus(0). A null value would throw at msg.length.
        private void onEventQueueCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            byte[] msg = characteristic.getValue();
            if (msg.length % 2 != 0) {
                Log.e(TAG, dInfo + "EventQueue msg is not consistent : " + Arrays.toString(msg));
            } else {
                // each event is a (tag, value) pair
                for (int i = 0; i< msg.length /2; i++) {
                    // The tag byte is cast to char so it can be matched against the letter cases
                    // in eventQueueMsgParse.
                    eventQueueMsgParse((char)msg[2 * i], msg[2 * i + 1]);
                }
            }
        }

        // Dispatches by UUID. State and command notifications are only enabled in startPrivate's
        // fallback when the event queue is unavailable, but they update the same state as the 'S'
        // and 'R' tags. Empty state or command values are ignored.
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

            ByteBuffer value = ByteBuffer.wrap(characteristic.getValue());
            value.order(ByteOrder.LITTLE_ENDIAN);


            if (characteristic.getUuid().equals(CAM_DATA_UUID)) {
                onDataCharacteristicChanged(characteristic);
            }
            if (characteristic.getUuid().equals(CAM_STATE_UUID)) {
                if (value.capacity() > 0) {
                    setCamState(value.get(0));
                }
            }
            if (characteristic.getUuid().equals(CAM_COMMAND_UUID)) {
                if (value.capacity() > 0) {
                    setLastCommandStatus(value.get(0));
                }
            }
            if (characteristic.getUuid().equals(CAM_EVENT_QUEUE_UUID)) {
                onEventQueueCharacteristicChanged(characteristic);
            }
        }

        // A failed command write sets the status to -1 and wakes the command waiters at once, so
        // the synchronous sender returns false instead of waiting 20 s. DCT write callbacks wake
        // dctWrite whatever the status, which moves it to the next chunk. The fast-capture write
        // result is only logged; its outcome is taken from setLastCommandStatus.
        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(CAM_COMMAND_UUID)) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, dInfo + "Command write failed");
                    mLastCommandStatus = -1;
                    synchronized (mCommandLock) {
                        mCommandLock.notifyAll();
                    }
                }
            } else if (characteristic.getUuid().equals(CAM_DCT_UUID)) {
                Log.d(TAG, dInfo + "writeDCT, ret " + status);

                synchronized (mDctWriteLock) {
                    mDctWriteLock.notifyAll();
                }
            } else if (characteristic.getUuid().equals(CAM_FAST_CAPTURE_START_UUID)) {
                Log.d(TAG, dInfo + "fastCaptureStart, ret " + status);
            }
        }
    };

    /**
     * True from the moment sendSingleCommand accepts a command until mCommandRunnable reports it;
     * while set, further single commands are refused.
     */
    private boolean waitingSingleCommand = false;
    /**
     * Runs on the HandlerThread and sends mCommand synchronously; when waitingSingleCommand is set
     * it clears the flag and reports MSG_ACTION_SINGLE_COMMAND_DONE with arg 1 on success or 0
     * otherwise.
     */
    private Runnable mCommandRunnable = new Runnable() {
        @Override
        public void run() {
            boolean ret = setCharCommandValueSync(mCommand);
            if (waitingSingleCommand) {
                waitingSingleCommand = false;
                sendMessage(Constants.MSG_ACTION_SINGLE_COMMAND_DONE, ret ? 1 : 0, 0, CameraService.this);
            }
        }
    };
    /**
     * Command results reach waiters through this monitor: setLastCommandStatus and failed command
     * writes call notifyAll, and both synchronous senders wait on it.
     */
    private final Object mCommandLock = new Object();

    /**
     * Woken by setCamState; waitStateChangeSync waits on it with a timeout.
     */
    private final Object mStateLock = new Object();
    /**
     * Cleared by waitStateChangeSync before it waits and set by setCamState, so after the wait a
     * timeout can be told apart from a change to some other state.
     */
    private boolean mStateChanged;


    /**
     * dctWrite holds this monitor across all chunks; wait() releases it so onCharacteristicWrite
     * can enter and notify.
     */
    private final Object mDctWriteLock = new Object();

    /**
     * Set by startBatteryRegeneratingPeriodRunnable and cleared when that window expires while the
     * service is idle.
     */
    private boolean mBatteryIsRegenerating = false;

    /**
     * Reported to clients as BatteryCoolDownStatus each time it changes.
     */
    private BatteryNeedCoolDownState mBatteryNeedCoolDownState = BatteryNeedCoolDownState.READY;

    /**
     * Acts only if the busy state is still RETURNING_IDLE when it fires; any setCameraBusyState
     * call before that removes it.
     */
    private Runnable mWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCameraBusyState == CameraBusyState.RETURNING_IDLE) {
                Log.e(TAG, "WATCHDOG !");
                setCharCommandValue(CameraConstants.CAM_COMMAND_RESET);
            }
        }
    };

    /**
     * Ends the regeneration window only when not busy: REGENERATING goes back to READY, while
     * CRITICAL is kept and only logged. If busy at expiry nothing changes, and the flag stays true
     * until the next call to startBatteryRegeneratingPeriodRunnable posts this again.
     */
    private Runnable mBatteryRegeneratingPeriodRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isBusy()) {
                mBatteryIsRegenerating = false;
                switch (mBatteryNeedCoolDownState) {
                    case READY:
                        Log.d(TAG, dInfo + "Battery considered as fully ready");
                        break;
                    case REGENERATING:
                        setBatteryNeedCoolDownState(BatteryNeedCoolDownState.READY);
                        break;
                    case CRITICAL:
                        Log.w(TAG, dInfo +  "Battery still in critical cool down state.");
                        break;
                }
            }
        }
    };
    /**
     * -1 means no result yet, 0 success, and any other value a device error. Senders reset it to
     * -1 before writing and treat only 0 as success.
     */
    private int mLastCommandStatus = -1;

    /**
     * Service-side timing state machine driven by the 't' (request) and 'T' (device state) events;
     * the scheduler waits on it to reach TimingStateFast.
     */
    private ServiceTimingState mServiceTimingState = ServiceTimingState.TimingStateIdle;
    private final Object mServiceTimingStateLock = new Object();
    /** DataStream parser used to transform incoming bytes into image and audio info */
    private DataStreamParser mDataStreamParser;
    /**
     * The thread behind mASyncEventHandler. The scheduler, single commands, watchdog, battery
     * window and event queue flush all run here one at a time, so a command posted during a
     * capture runs only after the scheduler returns.
     */
    private HandlerThread mHandlerThread;
    private Handler mASyncEventHandler;
    /**
     * Null until startPrivate sets IDLE; isBusy treats null as busy because it only compares with
     * IDLE.
     */
    private CameraBusyState mCameraBusyState;
    /**
     * Log prefix "name:address: " set in startPrivate and cleared in stopPrivate.
     */
    private String dInfo;

    /**
     * Constructs a CameraService object
     * @param appService the GattProxyService to use
     * @param service the BluetoothGattService to use
     * @param device the BluetoothDevice to use
     */
    public CameraService(final GattProxyService appService, BluetoothGattService service, BluetoothDevice device) {
        super(appService, service, device);

        // Every characteristic the service uses; the four in optionalUuids are also passed as
        // optional, and dctWrite and loadCustomDCT check whether the DCT characteristic is null
        // before using it.
        final UUID[] uuids = { CAM_STATE_UUID, CAM_MODE_UUID, CAM_FRAMECOUNT_UUID, CAM_FRAMERATE_UUID,
                CAM_COMMAND_UUID, CAM_SKIPFRAMES_UUID, CAM_DATA_UUID, CAM_DCT_UUID, CAM_FAST_CAPTURE_START_UUID,
                CAM_EVENT_QUEUE_UUID, CAM_TRANSMIT_ACK_UUID};

        final UUID[] optionalUuids = {
                CAM_DCT_UUID,
                CAM_FAST_CAPTURE_START_UUID,
                CAM_EVENT_QUEUE_UUID,
                CAM_TRANSMIT_ACK_UUID
        };
        mCharacteristicsGroup = new CharacteristicsGroup(appService, service, device, uuids, optionalUuids);
        mDataStreamParser = new DataStreamParser();
        // Subscribes this service so parser progress reaches update(), where progress is sent and
        // pending images are decoded.
        mDataStreamParser.addObserver(this);
        // The thread and its looper are created here, so the handler exists before any start or
        // capture posts to it; blocking capture steps therefore never run on the startCapture
        // caller's thread.
        mHandlerThread = new HandlerThread("CameraService", Process.THREAD_PRIORITY_DEFAULT);
        mHandlerThread.start();
        mASyncEventHandler = new Handler(mHandlerThread.getLooper());
        mCameraCaptureSchedulerRunnable = new CameraCaptureSchedulerRunnable();
        mFrameList = new Vector<CnxImageData>();
        dInfo = "";
    }

    /**
     * Stops the handler thread when the object is collected; quitting the looper drops any
     * runnables still queued.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mHandlerThread != null) {
            Log.i(TAG, dInfo + "stopping running thread");
            mHandlerThread.interrupt();
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        mASyncEventHandler = null;
    }

    /**
     * Starts the service. Enables the notification on the state and the camera data characteristics.
     * @return true if successful, false otherwise.
     */
    @Override
    public boolean startPrivate() {
        // Startup order matters: the event queue notification is tried first. Only if it fails on
        // device version 26 or later are the state and command notifications enabled instead, and
        // both must then succeed. The data notification and the frame count and frame rate reads
        // must all succeed before the service counts as started.
        boolean ret = false;

        if (mDevice != null) {
            Log.i(TAG, "Device "+mDevice.getName()+" : "+mDevice.getAddress());
            dInfo = mDevice.getName() + ":" + mDevice.getAddress() + ": ";
        }
        mDataStreamParser.setLogPrefix(dInfo);
        boolean hasEventQueueInterface = true;
        // The assignment in the condition records whether the event queue notification could be
        // enabled, for the fallback check below.
        if (!(hasEventQueueInterface = mCharacteristicsGroup.enableNotification(CAM_EVENT_QUEUE_UUID,true))) {
            // enabling new event queue char failed, try old way
            Log.e(TAG, dInfo + "Enabling camera event queue notification failed");
        }
        if (!hasEventQueueInterface && getDeviceVersion() >= MIN_VERSION_FULL_EVENTQUEUE_SUPPORT) {
            if (mCharacteristicsGroup.enableNotification(CAM_STATE_UUID,true)) {
                if (!mCharacteristicsGroup.enableNotification(CAM_COMMAND_UUID,true)) {
                    Log.e(TAG, dInfo + "Enabling camera command state notification failed");
                    return ret;
                }
            } else {
                    Log.e(TAG, dInfo + "Enabling camera state notification failed");
                    return ret;
            }
        }
        if (!mCharacteristicsGroup.enableNotification(CAM_DATA_UUID,true)) {
            Log.e(TAG, dInfo + "Enabling camera data notification failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(CAM_FRAMECOUNT_UUID)) {
            Log.e(TAG, dInfo + "Reading camera framecount failed");
        } else if (!mCharacteristicsGroup.readCharacteristic(CAM_FRAMERATE_UUID)) {
            Log.e(TAG, dInfo + "Reading camera framerate failed");
        } else {
            // Resets the battery and timing state machines and marks the camera IDLE, so isBusy is
            // false and startCapture can proceed.
            ret = true;
            setBatteryNeedCoolDownState(BatteryNeedCoolDownState.READY);
            setServiceTimingState(ServiceTimingState.TimingStateIdle);
            mASyncEventHandler.postDelayed(mEventQueueFlushRunnable, 1000);
            setCameraBusyState(CameraBusyState.IDLE, false);
        }
        return ret;
    }

    /**
     * Stops the service. Disables the notification on the state and the
     * camera data characteristics.
     */
    @Override
    public void stopPrivate() {
        // Disables all four notifications without checking which ones startPrivate actually
        // enabled.
        mCharacteristicsGroup.enableNotification(CAM_STATE_UUID,false);
        mCharacteristicsGroup.enableNotification(CAM_COMMAND_UUID,false);
        mCharacteristicsGroup.enableNotification(CAM_DATA_UUID,false);
        mCharacteristicsGroup.enableNotification(CAM_EVENT_QUEUE_UUID,false);
        dInfo = "";
    }

    @Override
    protected void registerCallbacks() {
        // register to characteristic callbacks
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    @Override
    protected void unregisterCallbacks() {
        // unregister from characteristic callbacks
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }

    /**
     * Returns the live list that decodePictures appends to and processCapture clears, not a copy.
     */
    public Vector<CnxImageData> getFrameList() {
        return mFrameList;
    }
    /**
     * Asks the camera to resend from a sequence number by writing it as one unsigned byte to the
     * data characteristic.
     */
    private boolean setCharDataSeqNumRequest(int seqNum) {
        if (isStarted())
            return mCharacteristicsGroup.writeCharacteristic(CAM_DATA_UUID, seqNum, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        else
            return false;
    }

    /**
     * Like the other setChar helpers below, returns false without writing when the service is not
     * started; the value is written as one unsigned byte.
     */
    private boolean setCharFrameCountRequest(int frameCount) {
        Log.d(TAG, dInfo + "setCharFrameCountRequest " +  frameCount);
        if (isStarted())
            return mCharacteristicsGroup.writeCharacteristic(CAM_FRAMECOUNT_UUID, frameCount, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        else
            return false;
    }

    private boolean setCharFrameRateRequest(int frameRate) {
        Log.d(TAG, dInfo + "setCharFrameRateRequest " +  frameRate);
        if (isStarted())
            return mCharacteristicsGroup.writeCharacteristic(CAM_FRAMERATE_UUID, frameRate, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        else
            return false;
    }

    private boolean setCharModeValue(int mode) {
        Log.d(TAG, dInfo + "setCharModeValue " +  mode);
        if (isStarted())
            return mCharacteristicsGroup.writeCharacteristic(CAM_MODE_UUID, mode, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        else
            return false;
    }
    private boolean setCharCommandValue(int command) {
        Log.d(TAG, dInfo + "setCharCommandValue " +  command);
        if (isStarted())
            return mCharacteristicsGroup.writeCharacteristic(CAM_COMMAND_UUID, command, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        else
            return false;
    }
    private boolean setCharEventQueueValue(int value) {
        Log.d(TAG, dInfo + "setCharEventQueueValue " +  value);
        if (isStarted())
            return mCharacteristicsGroup.writeCharacteristic(CAM_EVENT_QUEUE_UUID, value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        else
            return false;
    }
    private boolean setCharTransmitAckValue(int value) {
        Log.d(TAG, dInfo + "setCharTransmitAckValue " +  value);
        if (isStarted())
            return mCharacteristicsGroup.writeCharacteristic(CAM_TRANSMIT_ACK_UUID, value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        else
            return false;
    }

    /**
     * These setters only change cached values; nothing is sent until the next capture builds its
     * fast capture command from them.
     */
    public void setFrameCount(byte frameCount) {
        mFrameCount = frameCount;
    }

    public void setFrameRate(byte frameRate) {
        mFrameRate = frameRate;
    }

    public void setSkipFrames(byte skipFrames) {
        mSkipFrames = skipFrames;
    }

    public byte getMode() {
        return mMode;
    }

    public int getCaptureMode() {
        return mCaptureMode;
    }

    /**
     * Splits the table into chunks of at most 18 bytes, each preceded by its offset and its
     * length. For 128 bytes this gives seven 18-byte chunks at offsets 0 to 108 and a final 2-byte
     * chunk at offset 126. The write is issued while the monitor is held, so the callback's notify
     * can only arrive after wait() has started. Each wait ends on the callback or after 5 s, and
     * either way the loop moves on.
     */
    private boolean dctWrite(byte[] dct) {
        boolean ret = false;
        int rem = dct.length;
        final int MAX_PACKET_DATA_LEN = 18;

        if (!isStarted())
            return ret;

        if (mCharacteristicsGroup.getCharacteristic(CAM_DCT_UUID) == null)
            return ret;

        if (dct.length != 128)
            return ret;

        synchronized (mDctWriteLock) {
            while (rem != 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int offset = dct.length - rem;
                int len = (rem > MAX_PACKET_DATA_LEN) ? MAX_PACKET_DATA_LEN : rem;
                // Write packet index
                out.write(offset);
                // Write packet length
                out.write(len);
                // Write packet data
                try {
                    out.write(Arrays.copyOfRange(dct, offset, offset + len));
                } catch (IOException e) {
                    e.printStackTrace();
                    return ret;
                }
                // emit write request

                ret = mCharacteristicsGroup.writeCharacteristic(CAM_DCT_UUID, out.toByteArray());
                if (!ret)
                    return ret;

                // block thread until complete
                try {
                    mDctWriteLock.wait(5000);
                    rem -= len;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the 4-byte command [mode, frameCount low, frameCount high, frameRate]; frameCount 300
     * becomes 0x2C, 0x01. ByteArrayOutputStream.write keeps only the low 8 bits of mode and rate.
     */
    private boolean setFastCaptureValue(int captureMode, int frameCount, int frameRate) {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(captureMode);
        cmd.write((frameCount & 0xff));
        cmd.write((frameCount >> 8) & 0xff);
        cmd.write(frameRate);
        return mCharacteristicsGroup.writeCharacteristic(CAM_FAST_CAPTURE_START_UUID, cmd.toByteArray());
    }
    /**
     * Resets the status before writing, then waits only if no result has arrived by the time the
     * lock is taken. Returns true only when the reported status is exactly 0; a timeout (-1), a
     * device error or a failed write all give false.
     */
    private boolean setFastCaptureValueSync(int captureMode, int frameCount, int frameRate) {
        boolean r = false;
        mLastCommandStatus = -1;
        boolean ret = setFastCaptureValue(captureMode, frameCount, frameRate);
        if (ret) {
            synchronized (mCommandLock) {
                try {
                    if (mLastCommandStatus == -1)
                        mCommandLock.wait(CAMERA_COMMAND_TIMEOUT_MS);
                    // Unfortunately it may happen that this notification does not come, we need timed wait
                    if (mLastCommandStatus == -1)
                        Log.e(TAG, dInfo + "setFastCaptureValueSync: timeout");
                    if (mLastCommandStatus > 0)
                        Log.e(TAG, dInfo + "setFastCaptureValueSync: failed");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mLastCommandStatus == 0)
                r = true;
        }
        return r;
    }
    /**
     * Writes a command to the command characteristic and waits for confirmation
     * @param cmd the CameraCommand to write
     * @return true if successful, false otherwise
     */
    private boolean setCharCommandValueSync(int cmd) {
        boolean r = false;

        // Writing while holding mCommandLock means setLastCommandStatus cannot notify before this
        // thread is waiting, because its notifyAll needs the same lock. The wait ends on any
        // status or after 20 s, and only a status of 0 counts as success.
        synchronized (mCommandLock) {
            mLastCommandStatus = -1;
            boolean ret = setCharCommandValue(cmd);
            if (!ret) {
                return r;
            }
            try {
                mCommandLock.wait(CAMERA_COMMAND_TIMEOUT_MS);
                // Unfortunately it may happen that this notification does not come, we need timed wait
                if (mLastCommandStatus == -1)
                    Log.e(TAG, dInfo + "setCharCommandValueSync: command " + cmd + " timeout");
                if (mLastCommandStatus > 0)
                    Log.e(TAG, dInfo + "setCharCommandValueSync: command " + cmd + " failed");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mLastCommandStatus == 0)
            r = true;
        return r;
    }

    /**
     * Saves a file in the external Pictures path with default system permission
     * @param bytes the file data
     * @param filename the file name
     */
    public static void dumpFile(byte[] bytes, String filename) {
        // Writes into the shared Pictures directory; the stream is closed in finally, and I/O
        // errors are printed rather than thrown.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(path.getPath(), filename);
        try {
            FileOutputStream os = new FileOutputStream(file);
            try {
                os.write(bytes);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the parser's image FIFO and then clears it, so each image is decoded once. Each image
     * gets its JPEG first; reference frames then become the base for diff frames, and diff frames
     * are rebuilt from it. An exception skips that image before it is added to mFrameList.
     */
    private boolean decodePictures() {
        int err = 0;
        Vector<CnxImageData> imgsToProcess;
        imgsToProcess = new Vector<CnxImageData>(mDataStreamParser.getCnxImageFifo());
        mDataStreamParser.getCnxImageFifo().clear();
        Log.i(TAG, dInfo + "decodePictures: " + imgsToProcess.size() + " images to process");

        for (CnxImageData img : imgsToProcess) {
            try {
                jpgImgBuilder.buildJpg(img);
                if (img.refFrm){
                    jpgDiffReBuilder.setReferenceFrame(img);
                }else if(img.difFrm){
                    jpgDiffReBuilder.buildJpgFromDiff(img);
                }

                mFrameList.add(img);

                Log.i(TAG, dInfo + "got " + img + ", " + mFrameList.size() + " Frames decoded");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        imgsToProcess.clear();
        return (err == 0);
    }
    /**
     * Drains the parser's audio FIFO into a WavBuilder and builds the WAV file; it returns true
     * whatever buildWav does.
     */
    private boolean saveSound() {
        WavBuilder wavFileBuilder = new WavBuilder();
        Vector<CnxAudioData> audioList = mDataStreamParser.getCnxAudioFifo();
        for (CnxAudioData audio : audioList) {
            wavFileBuilder.addCnxAudioData(audio);
        }
        audioList.clear();

        wavFileBuilder.buildWav();
        return true;
    }

    /**
     * Called for both the state notification and the 'S' event tag; the flag and the notifyAll let
     * waitStateChangeSync see that a change happened.
     */
    private void setCamState(byte s) {
        mState = s;

        Log.i(TAG, dInfo + "CamState switched to " + CameraConstants.getDeviceCaptureStateName(mState));
        mStateChanged = true;
        synchronized (mStateLock) {
            mStateLock.notifyAll();
        }
    }

    /**
     * Called for both the command notification and the 'R' event tag. Example: a value of 0 wakes
     * a synchronous sender, which returns true; a value of 3 is logged and makes it return false.
     */
    private void setLastCommandStatus(byte status) {
        mLastCommandStatus = status;
        if (mLastCommandStatus != 0) {
            Log.e(TAG, dInfo + "Command failed: got error " + mLastCommandStatus);
        }
        synchronized (mCommandLock) {
            mCommandLock.notifyAll();
        }
    }

    /**
     * Tags A, E, R, S, T and t change state or report to clients, C and d are only logged, and
     * unknown tags are ignored.
     */
    private void eventQueueMsgParse(char event, byte msg) {

        switch (event){
            case 'A':
                eventQueueProcessDeviceState(msg);
                break;
            case 'C':
                Log.d(TAG, dInfo + "eventQueueMsgParse: Cam got Command " + msg);
                break;
            case 'E':
                eventQueueProcessEndOfCapture(msg);
                break;
            case 'R':
                Log.d(TAG, dInfo + "eventQueueMsgParse: Cam got Command Return " + msg);
                setLastCommandStatus(msg);
                break;
            case 'S':
                setCamState(msg);
                break;
            case 'T':
                eventQueueProcessTimingStateChange(msg);
                break;
            case 'd':
                Log.d(TAG, dInfo + "eventQueueMsgParse: Cam debug mark " + msg);
                break;
            case 't':
                eventQueueProcessTimingRequest(msg);
                break;
            default:
                break;
        }
    }

    /**
     * Turns the device-state byte into a DeviceStatus and sends it to clients; a code not listed
     * in DeviceStatus leaves its status null.
     */
    private void eventQueueProcessDeviceState(byte deviceState) {
        DeviceStatus status = new DeviceStatus(deviceState);
        Log.i(TAG, dInfo + "eventQueueProcessDeviceState " + status);
        sendMessage(Constants.MSG_VALUE_CHANGED, status);
    }

    /**
     * @param stopCode The stop code to convert to string
     * @return an explicit string from the stop code.
     */
    private String stopCodeToString(int stopCode) {
        String value;
        switch (stopCode) {
            case CameraConstants.CAM_ERROR_NONE:
                value = "no error";
                break;
            case CameraConstants.CAM_ERROR_NOT_CONNECTED:
                value = "disconnected";
                break;
            case CameraConstants.CAM_ERROR_DISCONNECTED_TIMEOUT:
                value = "disconnected by timeout";
                break;
            case CameraConstants.CAM_ERROR_BATTERY_TOO_LOW:
                value = "battery too low";
                break;
            case CameraConstants.CAM_ERROR_RETENTION_STUCK:
                value = "retention exit issue";
                break;
            case CameraConstants.CAMERA_ERROR_STOP_BY_GATEWAY:
                value = "stopped by gateway";
                break;
            default:
                value = "unknown";
                break;
        }
        return value;
    }

    /**
     * @param stopCode The stop code to convert
     * @return error type of interest for client
     */
    private CameraServiceHwStatusErrorType stopCodeToCameraServiceHwStatusErrorType(int stopCode) {
        // Both disconnect codes map to DISCONNECTED and a gateway stop maps to NONE, like no
        // error; any code not listed maps to UNDEFINED.
        CameraServiceHwStatusErrorType errorType;
        switch (stopCode) {
            case CameraConstants.CAM_ERROR_NONE:
                errorType = CameraServiceHwStatusErrorType.NONE;
                break;
            case CameraConstants.CAM_ERROR_NOT_CONNECTED:
                errorType = CameraServiceHwStatusErrorType.DISCONNECTED;
                break;
            case CameraConstants.CAM_ERROR_DISCONNECTED_TIMEOUT:
                errorType = CameraServiceHwStatusErrorType.DISCONNECTED;
                break;
            case CameraConstants.CAM_ERROR_BATTERY_TOO_LOW:
                errorType = CameraServiceHwStatusErrorType.BATTERY_LOW_REGEN;
                break;
            case CameraConstants.CAM_ERROR_RETENTION_STUCK:
                errorType = CameraServiceHwStatusErrorType.RETENTION_STUCK;
                break;
            case CameraConstants.CAMERA_ERROR_STOP_BY_GATEWAY:
                errorType = CameraServiceHwStatusErrorType.NONE;
                break;
            default:
                errorType = CameraServiceHwStatusErrorType.UNDEFINED;
                break;
        }
        return errorType;
    }
    /**
     * A code of 0 is only logged. A non-zero code is only logged when no capture is BUSY, as it
     * refers to an earlier capture. While BUSY, disconnect codes are logged without aborting.
     * Battery-too-low aborts as REGENERATING inside the post-capture window and as CRITICAL
     * outside it. Every other code aborts with its mapped error type.
     */
    private void eventQueueProcessEndOfCapture(int e) {
        if (e == CameraConstants.CAM_ERROR_NONE) {
            Log.d(TAG, dInfo + "eventQueueProcessEndOfCapture: Cam capture ended");

        } else {
            if (mCameraBusyState != CameraBusyState.BUSY) {
                Log.e(TAG, dInfo + "eventQueueProcessEndOfCapture: Previous capture ended with code " + e + " : " + stopCodeToString(e));
            } else {
                Log.e(TAG, dInfo + "eventQueueProcessEndOfCapture: Cam capture stopped with error " + e + " : " + stopCodeToString(e) );
                switch (e) {
                    case CameraConstants.CAM_ERROR_NOT_CONNECTED:
                    case CameraConstants.CAM_ERROR_DISCONNECTED_TIMEOUT:
                        Log.e(TAG, dInfo + "eventQueueProcessEndOfCapture: Busy, but error  " + e + " : " + stopCodeToString(e) + " reported");
                        break;
                    case CameraConstants.CAM_ERROR_BATTERY_TOO_LOW:
                        if (mBatteryIsRegenerating) {
                            setBatteryNeedCoolDownState(BatteryNeedCoolDownState.REGENERATING);
                            abortCapture("Battery Emergency (need cooldown!)", CameraServiceHwStatusErrorType.BATTERY_LOW_REGEN);
                        } else {
                            setBatteryNeedCoolDownState(BatteryNeedCoolDownState.CRITICAL);
                            abortCapture("Battery Emergency (critical early shutdown)", CameraServiceHwStatusErrorType.BATTERY_LOW_CRITICAL);
                        }
                        break;
                    default:
                        abortCapture("Error " + e + " : " + stopCodeToString(e), stopCodeToCameraServiceHwStatusErrorType(e));
                        break;
                }
            }
        }
    }

    /**
     * Cycle driven by device events: Idle, then WaitFast after a fast request, then Fast once the
     * device reports timing idle; after a slow request WaitSlow, and back to Idle on the next
     * timing idle.
     */
    enum ServiceTimingState {
        TimingStateIdle,
        TimingStateWaitFast,
        TimingStateFast,
        TimingStateWaitSlow;
    }
    /**
     * A repeated state is only logged and wakes no one. Entering Idle while RETURNING_IDLE
     * finishes the busy cycle by switching to IDLE. Every real change wakes
     * waitServiceTimingStateChangeSync.
     */
    void setServiceTimingState(ServiceTimingState newState) {
        if (mServiceTimingState == newState) {
            Log.e(TAG, dInfo + "ServiceTimingState ISSUE, already in " + newState);
        } else {
            Log.d(TAG, dInfo + "ServiceTimingState switched from " + mServiceTimingState + " to " + newState);
            switch (newState) {
                default:
                    break;
                case TimingStateIdle:
                    if (mCameraBusyState == CameraBusyState.RETURNING_IDLE)
                        setCameraBusyState(CameraBusyState.IDLE, false);
                    break;
            }

            mServiceTimingState = newState;
            synchronized (mServiceTimingStateLock) {
                mServiceTimingStateLock.notifyAll();
            }
        }
    }
    /**
     * Returns true at once if the state already matches. Otherwise it does a single timed wait,
     * and any state change wakes it: a change to a different state, such as Idle to WaitFast,
     * returns false without waiting out the rest of the timeout.
     */
    private boolean waitServiceTimingStateChangeSync(ServiceTimingState waitedState, int timeout) {
        boolean result = true;
        long startTime = System.currentTimeMillis();
        if (mServiceTimingState != waitedState) {

            synchronized(mServiceTimingStateLock) {
                try {
                    long endTime = startTime + timeout;
                    long delay = endTime - System.currentTimeMillis();
                    if (delay <= 0) {
                        Log.d(TAG, "waitServiceTimingStateChangeSync delay expired");
                        return (mServiceTimingState == waitedState);
                    } else {
                        Log.d(TAG, "waitServiceTimingStateChangeSync wait for state " + waitedState + " for " + delay);
                        mServiceTimingStateLock.wait(delay);
                        if (mServiceTimingState == waitedState)
                            return true;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            if (mServiceTimingState != waitedState) {
                result = false;
            }

        }
        return result;
    }
    /**
     * Only a device report of timing idle moves the machine: it completes WaitFast to Fast and
     * WaitSlow to Idle, and other reports and states are ignored.
     */
    void timingServiceStateUpdate(int newDeviceTimingState) {
        switch (mServiceTimingState) {
            case TimingStateWaitFast:
                switch (newDeviceTimingState) {
                    case CameraConstants.CAM_TIMING_STATE_IDLE:
                        setServiceTimingState(ServiceTimingState.TimingStateFast);
                        break;
                    default:
                        break;
                }
                break;
            case TimingStateWaitSlow:
                switch (newDeviceTimingState) {
                    case CameraConstants.CAM_TIMING_STATE_IDLE:
                        setServiceTimingState(ServiceTimingState.TimingStateIdle);
                        break;
                    default:
                        break;
                }
                break;
        }
    }
    /**
     * Idle plus a fast request moves to WaitFast, and Fast plus a slow request moves to WaitSlow;
     * a request for the current speed is only logged, and requests in the waiting states are
     * ignored.
     */
    void timingServiceStateRequestUpdate(int requestedTiming) {
        switch (mServiceTimingState) {
            case TimingStateIdle:
                switch (requestedTiming) {
                    case CameraConstants.CAM_TIMING_REQUEST_FAST:
                        setServiceTimingState(ServiceTimingState.TimingStateWaitFast);
                        break;
                    case CameraConstants.CAM_TIMING_REQUEST_SLOW:
                        Log.e(TAG, dInfo + "requested slow while being slow !");
                        break;

                }
                break;
            case TimingStateFast:
                switch (requestedTiming) {
                    case CameraConstants.CAM_TIMING_REQUEST_FAST:
                        Log.e(TAG, dInfo + "requested fast timing while being fast !");
                        break;
                    case CameraConstants.CAM_TIMING_REQUEST_SLOW:
                        setServiceTimingState(ServiceTimingState.TimingStateWaitSlow);
                        break;

                }
            default:
                break;
        }

    }
    /**
     * Updates the state machine before logging, so the logs follow the state change.
     */
    private void eventQueueProcessTimingStateChange(int newTimingState) {
        timingServiceStateUpdate(newTimingState);
        switch (newTimingState) {
            case CameraConstants.CAM_TIMING_STATE_IDLE:
                Log.d(TAG, dInfo + "eventQueueProcessTimingStateChange: now IDLE");
                break;
            case CameraConstants.CAM_TIMING_STATE_WAIT:
                Log.d(TAG, dInfo + "eventQueueProcessTimingStateChange: waiting for timing to apply");
                break;
            case CameraConstants.CAM_TIMING_STATE_WAIT_QUEUED:
                Log.d(TAG, dInfo + "eventQueueProcessTimingStateChange: two timing change in queue");
                break;
        }
    }
    private void eventQueueProcessTimingRequest(int requestedTiming) {
        timingServiceStateRequestUpdate(requestedTiming);
        switch (requestedTiming) {
            case CameraConstants.CAM_TIMING_REQUEST_FAST:
                Log.d(TAG, dInfo + "eventQueueMsgParse: Fast timings requested");
                break;
            case CameraConstants.CAM_TIMING_REQUEST_SLOW:
                Log.d(TAG, dInfo + "eventQueueMsgParse: Slow timings requested");
                break;
            default:
                Log.d(TAG, dInfo + "eventQueueMsgParse: Failed to request timing");
                break;
        }
    }

    /**
     * Synchronized, so two callers cannot both pass the waitingSingleCommand check. Refused when
     * not started, for negative commands, or while an earlier command is outstanding. The command
     * runs on the HandlerThread, so one issued during a capture, such as the stop command from
     * abortCapture, is sent only after the scheduler run ends.
     */
    public synchronized boolean sendSingleCommand(byte command) {
        boolean ret = false;
        Log.d(TAG, dInfo + "sendSingleCommand " + command);
        if (!isStarted()) {
            Log.e(TAG, dInfo + "CameraService not started");
        } else if (command < 0) {
            Log.e(TAG, dInfo + "sendSingleCommand: wrong command; " + command);
        } else if (waitingSingleCommand) {
            Log.e(TAG, dInfo + "sendSingleCommand: already processing command " + mCommand);
        } else {
            mCommand = command;
            mASyncEventHandler.post(mCommandRunnable);
            waitingSingleCommand = true;
            ret = true;
        }
        return ret;
    }

    /**
     * Returns true at once if the state already matches. Otherwise it waits once; any state
     * notification wakes it early, and it returns whether the state now equals waitedState. The
     * two log branches tell a timeout apart from a change to another state.
     */
    private boolean waitStateChangeSync(int waitedState, int timeout) {
        boolean result = true;
        if (mState != waitedState) {

            synchronized(mStateLock) {
                try {
                    mStateChanged = false;
                    // Use timed wait, as it can happen that there is no state notification at all
                    mStateLock.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!mStateChanged) {
                    Log.d(TAG, dInfo + "waitStateChangeSync: state change to " + CameraConstants.getDeviceCaptureStateName(waitedState) + " not complete - still in state " + CameraConstants.getDeviceCaptureStateName(mState));
                } else if (mState != waitedState) {
                    Log.e(TAG, dInfo + "waitStateChangeSync: state changed to " + CameraConstants.getDeviceCaptureStateName(mState) + " instead of " + CameraConstants.getDeviceCaptureStateName(waitedState));
                }

            }

            if (mState != waitedState) {
                result = false;
            }

        }
        return result;
    }
    /**
     * Keeps a copy, so later changes to the caller's array do not reach the device. A table that
     * is not 128 bytes leaves the current one unchanged and returns false; a null table throws.
     */
    public boolean setCustomDCT(byte[] table) {
        boolean success = false;
        if (table.length != 128) {
            success = false;
        } else {
            customDctTable = table.clone();
            success = true;
        }
        return success;
    }
    /**
     * Blocks the caller for each chunk, up to 5 s for each of the 8 chunks of a 128-byte table.
     * Returns false when not started or when the device has no DCT characteristic.
     */
    public boolean loadCustomDCT() {
        boolean flag = false;
        if (isStarted()) {
            if (mCharacteristicsGroup.getCharacteristic(CAM_DCT_UUID) == null) {
                Log.e(TAG, dInfo + "loadCustomDCT: no dct char");
                flag = false;
            } else {
                flag = dctWrite(customDctTable);
            }
        }
        return flag;
    }

    /**
     * BUSY is set before the scheduler is posted, so a second startCapture is refused at once even
     * if the first has not begun running.
     */
    public boolean startCapture(int mode) {
        boolean ret = false;
        Log.i(TAG, dInfo + "startCapture: mode " + mode);
        if (!isStarted()) {
            Log.e(TAG, dInfo + "CameraService not started");
        } else if (isBusy()) {
            Log.e(TAG, dInfo + "Camera is busy..");
        } else {
            mCaptureMode = mode;
            mCaptureAborted = false;
            setCameraBusyState(CameraBusyState.BUSY, false);
            scheduleCamera();
            ret = true;
        }
        return ret;
    }

    /**
     * Goes through the same path as internal aborts, so it is ignored if this capture has already
     * been aborted.
     */
    public void stopCapture() {
        abortCapture("Capture manually stopped.", CameraServiceHwStatusErrorType.UNDEFINED);
    }

    /**
     * Removing before posting keeps at most one scheduler run queued.
     */
    private void scheduleCamera() {
        mASyncEventHandler.removeCallbacks(mCameraCaptureSchedulerRunnable);
        mASyncEventHandler.post(mCameraCaptureSchedulerRunnable);
    }

    /**
     * The cast relies on the parser registered in the constructor being the only Observable this
     * service watches.
     */
    @Override
    public void update(Observable observable, Object data) {
        dataStreamParserUpdate((DataStreamParser) observable);
    }

    /**
     * streamCount is the requested frame count and the other values come from the parser. Images
     * are decoded here as soon as the parser queues them, so mFrameList grows during the capture.
     */
    private void dataStreamParserUpdate(DataStreamParser d) {
        ProgressStatus update = new ProgressStatus(mFrameCount, d.getImageCount(), d.getCurrentDataLen(),
                d.getCurrentDataReceivedLen(), d.getCurrentStreamType(), d.getCurrentImageId(), d.getBandwidth());
        sendMessage(Constants.MSG_VALUE_CHANGED, update);
        if (d.getCnxImageFifo().size() > 0) {
            decodePictures();
        }
    }

    /**
     * Runs a full capture on the HandlerThread, and each step must succeed before the next: fast
     * capture start, camera RUNNING, flush command, fast timings, then data until IDLING. Every
     * failure aborts with its own error type and ends the run.
     */
    private class CameraCaptureSchedulerRunnable implements Runnable {
        @Override
        public void run() {
            // Per-capture receive state is reset before the start command, so the first data
            // packet sets a fresh sequence baseline.
            mDataRequestRetries = 0;
            mDataRequestPending = false;
            mGotStartPacket = false;
            mCaptureAborted = false;
            mDataStreamParser.init();

            // The fast capture command carries the current mode, frame count and frame rate; it
            // must report status 0, otherwise the capture aborts with INIT_ERROR.
            boolean ret;
            // FAST CAPTURE
            ret = setFastCaptureValueSync(mCaptureMode, mFrameCount, mFrameRate);
            if (!ret) {
                abortCapture("Could not start capture, Command Error", CameraServiceHwStatusErrorType.INIT_ERROR);
                return;
            }
            // ACK
            setCharTransmitAckValue(TRANSMIT_PACKET_COUNT_BEFORE_ACK);
            // After the initial ack write, the camera must reach RUNNING within 20 s; if it
            // reports HW error the abort says so, otherwise it is a transfer timeout.
            boolean b = waitStateChangeSync(CameraConstants.CAM_STATE_RUNNING, CAMERA_CAPTURE_START_TIMEOUT);
            if (!b) {
                if (mState == CameraConstants.CAM_STATE_HW_ERROR) {
                    abortCapture("Camera Stuck in HW Error", CameraServiceHwStatusErrorType.HW_ERROR);
                } else {
                    abortCapture("Could not start capture, Timeout", CameraServiceHwStatusErrorType.TRANSFER_TIMEOUT);
                }
                return;
            }

            Log.d(TAG, dInfo + "CameraCaptureSchedulerRunnable: running");

            // The flush command must report success before the timing wait; failure aborts as a
            // transfer timeout.
            b = setCharCommandValueSync(CameraConstants.CAM_COMMAND_FLUSH_CAPTURE);

            if (!b) {
                abortCapture("Could not start capture, No data", CameraServiceHwStatusErrorType.TRANSFER_TIMEOUT);
                return;
            }
            b = waitServiceTimingStateChangeSync(ServiceTimingState.TimingStateFast, CAMERA_SWITCH_TIMING_TO_FAST_TIMEOUT);
            if (!b) {
                abortCapture("Capture hang waiting for timings", CameraServiceHwStatusErrorType.TRANSFER_SWITCH_TIMINGS_TIMEOUT);
                return;
            }

            // On a hang, what has been decoded is still delivered through processCapture(false)
            // before the abort: a partial picture list reaches the client, while video mode
            // delivers nothing.
            b = dataStreamMonitorCaptureHang();
            if (!b) {
                processCapture(false);
                abortCapture("Capture hang", CameraServiceHwStatusErrorType.TRANSFER_TIMEOUT);
                return;
            }

            Log.d(TAG, dInfo + "CameraCaptureSchedulerRunnable: back to idle");
            // The battery window starts only on a successful end; abortCapture starts it on every
            // failure path.
            if (processCapture(true)) {
                Log.d(TAG, dInfo + "CameraCaptureSchedulerRunnable: capture ended successfully");
                startBatteryRegeneratingPeriodRunnable();
            } else {
                // processCapture failed
                abortCapture("Something went wrong", CameraServiceHwStatusErrorType.DATA_CORRUPTED);
            }
        }
    }
    // returns false when no new packet arrived within a timeout or the parser stopped
    private boolean dataStreamMonitorCaptureHang() {
        // Each pass waits up to 30 s for IDLING and fails if the parser's last block time has not
        // changed since the previous pass. Example: a block at time T1 before the first 30 s ends
        // gives T1 ≠ 0, which is stored; if the next pass ends with T1 still the latest time, the
        // capture counts as stuck. The first pass fails only if the time is still 0.
        boolean result = false;
        long previousPacketDate = 0;
        while (!waitStateChangeSync(CameraConstants.CAM_STATE_IDLING, CAMERA_PACKET_SEND_TIMEOUT)) {
            Log.d(TAG, dInfo + "CameraCaptureSchedulerRunnable: running...");
            if (previousPacketDate == mDataStreamParser.getBlockReceptionLastTime()) {
                Log.e(TAG, dInfo + "CameraCaptureSchedulerRunnable: Capture stuck, abort");
                return result;
            }
            if (!mDataStreamParser.isRunning()) {
                Log.e(TAG, dInfo + "CameraCaptureSchedulerRunnable: DataStreamParser Stopped, abort");
                return result;
            }
            previousPacketDate = mDataStreamParser.getBlockReceptionLastTime();
        }

        result = true;
        return result;
    }

    /**
     * If timings are already idle, the state passes through RETURNING_IDLE to IDLE at once, with a
     * message for each step. Otherwise it stays in RETURNING_IDLE with the watchdog armed until
     * setServiceTimingState(Idle) completes it.
     */
    private void captureComplete() {
        if (mServiceTimingState == ServiceTimingState.TimingStateIdle) {
            setCameraBusyState(CameraBusyState.RETURNING_IDLE, false);
            setCameraBusyState(CameraBusyState.IDLE, false);
        } else {
            Log.d(TAG, "captureComplete: signal RETURNING_BUSY");
            setCameraBusyState(CameraBusyState.RETURNING_IDLE, true);
        }
    }
    /**
     * Order: report the error, stop the parser, queue the stop command, set the guard, then
     * complete the busy cycle and start the battery window. A second call before the next capture
     * only logs.
     */
    private void abortCapture(String why, CameraServiceHwStatusErrorType errorType) {
        if (mCaptureAborted) {
            Log.e(TAG, dInfo + "AbortCapture already in progress : " + why);
        } else {
            Log.e(TAG, dInfo + "AbortCapture : " + why);
            sendMessage(Constants.MSG_VALUE_CHANGED, new ErrorStatus(why, errorType));

            // notify parser to stop it's work, if still running
            mDataStreamParser.abort();

            sendSingleCommand(CameraConstants.CAM_COMMAND_STOP_CAPTURE);

            // Setting flag prevents re-entering abortCapture
            mCaptureAborted = true;

            captureComplete();
            startBatteryRegeneratingPeriodRunnable();
        }
    }
    // return true if processCapture completed well
    private boolean processCapture(boolean captureCompletedSuccessfully) {
        boolean ret = false;
        int parserError = 0;

        if (!mDataStreamParser.waitEndOfParser()) {
            parserError++;
        }

        if (inPictureMode()) {
            if (mFrameList.size() == 0) {
                Log.e(TAG, dInfo + "processCapture: Empty frame list");
                return ret;
            }
            for (CnxImageData img : mFrameList) {
                sendMessage(Constants.MSG_DATA_READY, img);
            }
            mFrameList.clear();
            captureComplete();
            if (!captureCompletedSuccessfully) {
                // Partial list given to client
                return ret;
            }

        } else if (inVideoMode()) {
            if (captureCompletedSuccessfully) {
                if (mFrameList.size() == 0) {
                    Log.e(TAG, dInfo + "processCapture: Empty frame list");
                    return ret;
                }
                if (!saveSound())
                    parserError++;

                // Names the file after the first frame's timestamp, for example
                // video_capture_<timestamp>.mp4 at the external storage root.
                String videoPath = Environment.getExternalStorageDirectory().getPath() + "/video_capture_" + mFrameList.get(0).timestamp + ".mp4";
                try {
                    CnxVideoData video = new CnxVideoData(videoPath, mFrameList, mFrameRate);
                    sendMessage(Constants.MSG_DATA_READY, video);
                    captureComplete();
                } catch (Exception e) {
                    Log.e(TAG, dInfo + "processCapture: Video build failed.");
                    return ret;
                } finally {
                    // The frame list is cleared whether the video was built or its constructor
                    // threw.
                    mFrameList.clear();
                }
            } else {
                return ret;
            }
        } else {
            if (!captureCompletedSuccessfully) {
                return ret;
            }
        }

        ret = (parserError == 0);
        return ret;
    }
    /**
     * The four picture modes; a mode in neither this list nor inVideoMode's gets neither delivery
     * path in processCapture.
     */
    public boolean inPictureMode() {
        switch (mCaptureMode) {
            case CameraConstants.CAM_MODE_PICTURE_ACQUISITION:
            case CameraConstants.CAM_MODE_SMALL_PICTURE_ACQUISITION:
            case CameraConstants.CAM_MODE_PICTURE_LOWCOMP_ACQUISITION:
            case CameraConstants.CAM_MODE_PICTURE_CUSTOMCOMP_ACQUISITION:
                return true;
            default:
                return false;
        }
    }
    public boolean inVideoMode() {
        switch (mCaptureMode) {
            case CameraConstants.CAM_MODE_VIDEO_ACQUISITION:
            case CameraConstants.CAM_MODE_AUDIO_VIDEO_ACQUISITION:
            case CameraConstants.CAM_MODE_AUDIO_SMALL_VIDEO_ACQUISITION:
            case CameraConstants.CAM_MODE_SMALL_VIDEO_ACQUISITION:
                return true;
            default:
                return false;
        }
    }
    /**
     * RETURNING_IDLE counts as busy, so a new capture is refused until timings return to idle or
     * the busy state is reset.
     */
    public boolean isBusy() {
        return mCameraBusyState != CameraBusyState.IDLE;
    }
    public CameraBusyState getBusyState() {
        return mCameraBusyState;
    }

    /**
     * A message is sent only on a real change, but the watchdog is always removed, then re-armed
     * only when asked; any later state change therefore cancels a pending watchdog.
     */
    private void setCameraBusyState(CameraBusyState state, boolean startWatchdog) {
        Log.d(TAG, "setCameraBusy " + state);
        if (mCameraBusyState != state) {
            mCameraBusyState = state;
            sendMessage(Constants.MSG_VALUE_CHANGED, mCameraBusyState);
            if (mCameraBusyState == CameraBusyState.IDLE) {
                Log.d(TAG, dInfo + "Camera now ready for next action");

            }
        }

        mASyncEventHandler.removeCallbacks(mWatchdogRunnable);
        if (startWatchdog) {
            mASyncEventHandler.postDelayed(mWatchdogRunnable, CAMERA_ABORT_WATCHDOG_TIMEOUT);
        }
    }

    /**
     * Removing the pending run restarts the window, so it ends 120000 ms after the latest call.
     */
    void startBatteryRegeneratingPeriodRunnable() {
        mASyncEventHandler.removeCallbacks(mBatteryRegeneratingPeriodRunnable);
        mBatteryIsRegenerating = true;
        mASyncEventHandler.postDelayed(mBatteryRegeneratingPeriodRunnable, BATTERY_REGEN_PERIOD_MS);
        Log.d(TAG, dInfo + "Battery will now regenerate for " + BATTERY_REGEN_PERIOD_MS + " ms");
    }
    public boolean isBatteryRegenerating() {
        return mBatteryIsRegenerating;
    }

    public BatteryNeedCoolDownState getBatteryNeedCoolDownState() {
        return mBatteryNeedCoolDownState;
    }

    /**
     * Clients get a BatteryCoolDownStatus only when the state actually changes.
     */
    private void setBatteryNeedCoolDownState(BatteryNeedCoolDownState newState) {
        if (newState != mBatteryNeedCoolDownState) {
            switch (newState) {
                case READY:
                    Log.d(TAG, dInfo + "setBatteryNeedCoolDownState: Battery considered as fully ready");
                    break;
                case REGENERATING:
                    Log.w(TAG, dInfo + "setBatteryNeedCoolDownState: Battery now regenerating");
                    break;
                case CRITICAL:
                    Log.e(TAG, dInfo + "setBatteryNeedCoolDownState: Battery entered critical cool down state");
            }
            mBatteryNeedCoolDownState = newState;
            sendMessage(Constants.MSG_VALUE_CHANGED, new BatteryCoolDownStatus(mBatteryNeedCoolDownState));
        }

    }
    /**
     * OverLoads stop service to add some cleanups
     */
    @Override
    protected void stopService() {
        // Runs the base shutdown first, aborts a busy capture as DISCONNECTED, then removes the
        // flush, battery and watchdog runnables so none fires after stopping.
        super.stopService();
        if (isBusy()) {
            Log.e(TAG, dInfo + "StopService while being busy");
            abortCapture("service stopped while being busy", CameraServiceHwStatusErrorType.DISCONNECTED);
        } else {
            Log.e(TAG, dInfo + "StopService while being idle");
        }


        mASyncEventHandler.removeCallbacks(mEventQueueFlushRunnable);
        mASyncEventHandler.removeCallbacks(mBatteryRegeneratingPeriodRunnable);
        mASyncEventHandler.removeCallbacks(mWatchdogRunnable);

    }

    /**
     * READY moves to REGENERATING on a battery-low stop inside the post-capture window, and back
     * to READY when the window ends idle. CRITICAL is entered on a battery-low stop outside the
     * window and returns to READY only when startPrivate succeeds.
     */
    public enum BatteryNeedCoolDownState {
        READY,
        REGENERATING,
        CRITICAL
    }

    /**
     * BUSY from startCapture until captureComplete; RETURNING_IDLE while waiting for the timing
     * machine to return to Idle.
     */
    public enum CameraBusyState {
        IDLE,
        BUSY,
        RETURNING_IDLE
    }
    /**
     * Sent to clients inside ErrorStatus by abortCapture to say why a capture ended.
     */
    public enum CameraServiceHwStatusErrorType {
        NONE,
        UNDEFINED,
        DISCONNECTED,
        INIT_ERROR,
        HW_ERROR,
        DATA_CORRUPTED,
        DATA_INCOMPLETE,
        TRANSFER_SWITCH_TIMINGS_TIMEOUT,
        TRANSFER_TIMEOUT,
        BATTERY_LOW_CRITICAL,
        BATTERY_LOW_REGEN,
        RETENTION_STUCK
    }
    /**
     * An inner class, so toString can include the outer service's dInfo prefix.
     */
    public class BatteryCoolDownStatus {
        public BatteryNeedCoolDownState state;
        public BatteryCoolDownStatus(BatteryNeedCoolDownState state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return dInfo + "Battery in " + state + " coldown state";
        }
    }

    /**
     * Snapshot of transfer progress sent with MSG_VALUE_CHANGED on every parser update.
     */
    public class ProgressStatus {
        public int streamCount;
        public int streamReceivedCount;
        public int streamSize;
        public int streamReceived;
        public int streamType;
        public int streamPictureId;
        public int bytesPerSec;
        public ProgressStatus(int streamCount, int streamReceivedCount, int streamSize, int streamReceived, int streamType, int streamPictureId, int bytesPerSec) {
            this.streamCount = streamCount;
            this.streamReceivedCount = streamReceivedCount;
            this.streamSize = streamSize;
            this.streamReceived = streamReceived;
            this.streamType = streamType;
            this.streamPictureId = streamPictureId;
            this.bytesPerSec = bytesPerSec;
        }
        public int getCurrentElemTransferProgress() {
            // Integer percent of the current element; 512 of 2048 bytes gives 25, and a size of 0
            // gives 0.
            return (streamSize == 0) ? 0 : streamReceived * 100 / streamSize;
        }
        public int getFullProgress() {
            // With 4 streams, 1 done and the current one at 25%, (1 * 100 + 25) / 4 = 31 by
            // integer division; all done gives 100, and a count of 0 gives 0.
            return (streamCount == 0) ? 0 : (streamReceivedCount == streamCount) ? 100 : (streamReceivedCount * 100 + getCurrentElemTransferProgress()) / streamCount;

        }
        @Override
        public String toString() {
            return dInfo + "ProgressStatus{" +
                    "streamCount=" + streamCount +
                    ", streamReceivedCount=" + streamReceivedCount +
                    ", streamSize=" + streamSize +
                    ", streamReceived=" + streamReceived +
                    ", streamType=" + streamType +
                    ", streamPictureId=" + streamPictureId +
                    ", bytesPerSec=" + bytesPerSec +
                    ", currentElemProgress=" + getCurrentElemTransferProgress() + "% " +
                    ", fullProgress=" + getFullProgress() + "% " +
                    '}';
        }
    }

    public enum DeviceStatusType {
        Booted,
        Connected,
        Disconnected,
        DisconnectedByTimeout
    }
    /**
     * Maps a device-state code to DeviceStatusType; a code not listed leaves status null.
     */
    public class DeviceStatus {
            public DeviceStatusType status;
            public DeviceStatus(byte type) {
                switch (type) {
                    case CameraConstants.CAM_DEVICE_STATE_BOOTED:
                        status = DeviceStatusType.Booted;
                        break;
                    case CameraConstants.CAM_DEVICE_STATE_CONNECTED:
                        status = DeviceStatusType.Connected;
                        break;
                    case CameraConstants.CAM_DEVICE_STATE_DISCONNECTED:
                        status = DeviceStatusType.Disconnected;
                        break;
                    case CameraConstants.CAM_DEVICE_STATE_DISCONNECTED_TIMEOUT:
                        status = DeviceStatusType.DisconnectedByTimeout;
                        break;
                }
            }
            @Override
            public String toString() {
                return "DeviceStatus " + status;
            }
        }
    /**
     * Pairs the abort reason text with its error type for clients.
     */
    public class ErrorStatus {
        public CameraServiceHwStatusErrorType errorType;
        public String errorText;

        public ErrorStatus(String text, CameraServiceHwStatusErrorType errorType) {
            this.errorType = errorType;
            this.errorText = text;
        }

        @Override
        public String toString() {
            return "ErrorStatus " + errorType + " : " + errorText;
        }
    }
}
