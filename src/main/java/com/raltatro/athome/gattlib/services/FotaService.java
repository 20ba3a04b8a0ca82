/*
 * Runs a firmware-over-the-air transfer of an image, from a file or a byte array, to a peripheral
 * through three GATT characteristics: identify, block and state. startUpdate sets the state to
 * wait for the peripheral and posts ActionsRunnable on a private HandlerThread, which reads the
 * state characteristic. Each read reply or notification goes through mCallback, which moves
 * mInternalState and posts the same runnable again. Once the peripheral reports ready, the 16-byte
 * header is parsed, an identify payload is written, and 18-byte block frames are streamed in
 * bursts, resuming at whatever block number the peripheral asks for. The first postResult or
 * success ends the run with one MSG_ACTION_COMPLETE carrying mResult. startPrivate must run before
 * any update, because it creates the handler that every step posts to.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.util.Tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

public class FotaService extends BaseService {

	private static final String TAG = "FotaService";

	private static final UUID CHAR_IMG_IDENTIFY_UUID = Constants.FOTA_IMG_IDENTIFY_UUID;
	private static final UUID CHAR_IMG_BLOCK_UUID = Constants.FOTA_IMG_BLOCK_UUID;
	private static final UUID CHAR_IMG_STATE_UUID = Constants.FOTA_IMG_STATE_UUID;

	// status of the peripheral seen by the central device
	public static final int INTERNAL_STATE_WAIT_PERIPHERAL_READY = 0;
	public static final int INTERNAL_STATE_PERIPHERAL_READY = 1;
	public static final int INTERNAL_STATE_UPDATE_RUNNING = 2;
	public static final int INTERNAL_STATE_PERIPHERAL_STATE_TIMEOUT = 3;
	public static final int INTERNAL_STATE_DONE = 4;

	// states sent by the peripheral
	private static final byte PERIPHERAL_STATE_STANDBY = 0x00;
	private static final byte PERIPHERAL_STATE_READY = 0x01;
	private static final byte PERIPHERAL_STATE_WAIT_BLOCK_NUM = 0x02;
	private static final byte PERIPHERAL_STATE_BAD_BLOCK_NUM = 0x03;
	private static final byte PERIPHERAL_STATE_TIMEOUT = 0x04;
	private static final byte PERIPHERAL_STATE_DOWNLOAD_OK = 0x05;
	private static final byte PERIPHERAL_STATE_CRC_FAILED = 0x06;

	/**
	 * Number of block writes sent back to back before the code waits for the peripheral to ask for
	 * a block. It is also sent to the peripheral in byte 6 of the identify payload.
	 */
	private static final byte BLOCK_PER_INTERVAL = 96;

	/**
	 * Starting at DONE makes postResult and setState ignore every event until startUpdate moves
	 * the state to WAIT_PERIPHERAL_READY.
	 */
	private int mInternalState = INTERNAL_STATE_DONE;
	private BufferedInputStream mFileInputStream;
	private byte[] mFullImage;

	private long mStartTime;

	/**
	 * Receives the first 16 bytes of the image for parseHeader.
	 */
	private byte[] mBlock = new byte[16];
	/**
	 * One block frame: the block number in two little-endian bytes, followed by 16 image bytes.
	 */
	private byte[] mData = new byte[18];

	/**
	 * Identify payload that parseHeader fills and startInternalUpdate writes to the identify
	 * characteristic.
	 */
	private byte[] mStart = new byte[8];

	/**
	 * Stays -1 until parseHeader computes the real block count.
	 */
	private int mNumBlock = -1;

	private byte[] mCrc0 = new byte[2];
	private byte[] mCrc1 = new byte[2];
	private byte[] mVersion = new byte[2];
	private byte[] mLength = new byte[2];
	private byte[] mUid = new byte[4];
	private byte[] mRes = new byte[4];
	/**
	 * Set under the instance lock when the peripheral names the next block, through a block
	 * notification or a TIMEOUT state. readBlock clears it when it sends a frame.
	 */
	private boolean mNewBlowkRequested = false;

	private HandlerThread mHandlerThread;
	private Handler mAsyncEventHandler;
	private TimeoutRunnable mTimeoutRunnable;
	private ActionsRunnable mActionsRunnable;

	boolean mConnected = true;
	private BluetoothGattCharacteristic mChar;
	private long mTimeout = 0;
	private int mResult = -1;
	/**
	 * When true, success comes only from the peripheral's DOWNLOAD_OK state. When false, sending
	 * the last block ends the update on its own.
	 */
	private boolean mWaitDownloadStatus = true;

	private File mFile;
	private boolean mUpdateFromFile = false;
	private int mUpdateLength = 0;
	private int mFileType;
	private int mFileVersion;
	private int mFileVersionMajor;
	private int mFileVersionMinor;

	private int mRemaingLength;

	private String mStringFileSize;
	private String mStringDataSize;
	private String mStringDataRate;

	private int mCurrentBlock;
	/**
	 * Blocks left in the current burst. writeblock decrements it and sendNextBlock refills it to
	 * BLOCK_PER_INTERVAL.
	 */
	private int mBlocksCount;

	private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {
		@Override
		public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
			if (characteristic.getUuid().equals(CHAR_IMG_IDENTIFY_UUID)) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					// A failed identify write after every block has gone out still counts as
					// success when the download status is not awaited. Before that point it is an
					// error.
					if (mCurrentBlock >= mNumBlock) {
						if (!mWaitDownloadStatus) {
							setState(INTERNAL_STATE_DONE);
						}
					} else {
						postResult(Constants.STATUS_ERROR_WRITE_GATT_CHARACTERISCIC);
					}
				}
			} else if (characteristic.getUuid().equals(CHAR_IMG_BLOCK_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (mAsyncEventHandler != null) {
						mAsyncEventHandler.removeCallbacks(mActionsRunnable);
						// If a block notification arrived meanwhile, its handler has already
						// posted the runnable, so it is not posted a second time.
						synchronized (FotaService.this) {
							if (!mNewBlowkRequested) {
								mAsyncEventHandler.post(mActionsRunnable);
							}
						}
					}
				} else {
					postResult(Constants.STATUS_ERROR_WRITE_GATT_CHARACTERISCIC);
				}
			}

		}

		@Override
		public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			// A notification on identify means the peripheral refused the update. Its version is
			// at offset 0 and its type at offset 4, both uint16. An unknown file type, shown by
			// -1, matches any type.
			if (characteristic.getUuid().equals(CHAR_IMG_IDENTIFY_UUID)) {
				int version = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				int type = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4);
				Log.d(TAG, "update rejected type=" + type + " version=" + version);
				Log.d(TAG, "update rejected mFileType=" + mFileType + " mFileVersion=" + mFileVersion);
				if ((mFileType == -1) || (type == mFileType)) {
					if ((mFileVersion != -1) && (version < mFileVersion)) {
						postResult(Constants.STATUS_ERROR_FOTA_CANNOT_DOWNGRADE);
					} else {
						postResult(Constants.STATUS_ERROR_FOTA_UPDATE_REJECTED);
					}
				} else {
					postResult(Constants.STATUS_ERROR_FOTA_WRONG_TYPE);
				}
			} else if (characteristic.getUuid().equals(CHAR_IMG_BLOCK_UUID)) {
				if (mAsyncEventHandler != null) {
					mAsyncEventHandler.removeCallbacks(mActionsRunnable);
					synchronized (FotaService.this) {
						mNewBlowkRequested = true;
						// Sets the block to send next, so the transfer can jump back or ahead to
						// the number the peripheral asks for.
						mCurrentBlock = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
						Log.d(TAG, "update requesting block num=" + mCurrentBlock);
					}
					mAsyncEventHandler.post(mActionsRunnable);
				}
			} else if (characteristic.getUuid().equals(CHAR_IMG_STATE_UUID)) {
				checkPeripheralState(characteristic);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
			if (characteristic.getUuid().equals(CHAR_IMG_STATE_UUID)) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					postResult(Constants.STATUS_ERROR_READ_GATT_CHARACTERISCIC);
				} else {
					// A successful state read is handled exactly like a state notification.
					checkPeripheralState(characteristic);
				}
			}
		}
	};

	/**
	 * When run with a positive mTimeout, it polls the state characteristic, and the reply comes
	 * back through checkPeripheralState.
	 */
	private class TimeoutRunnable implements Runnable {
		@Override
		public void run() {
			if (mTimeout > 0) {
				OnTimeout();
			}
		}
	}

	/**
	 * Every step runs here on the handler thread, chosen by mInternalState, so each state change
	 * only needs to post this runnable.
	 */
	private class ActionsRunnable implements Runnable {
		@Override
		public void run() {
			switch (mInternalState) {
			case INTERNAL_STATE_UPDATE_RUNNING:
				// The flag is copied first because readBlock clears it. A UI update is sent only
				// for blocks the peripheral asked for, not for every block of a burst.
				Boolean blockRequested = mNewBlowkRequested;
				// A new send needs either an explicit request or room left in the burst. With
				// neither, the code waits for the peripheral's next block notification.
				if (mNewBlowkRequested || (mBlocksCount > 0)) {
					sendNextBlock();
				}
				if (blockRequested) {
					sendMessage(Constants.MSG_VALUE_CHANGED, CHAR_IMG_BLOCK_UUID);
				}
				break;
			case INTERNAL_STATE_PERIPHERAL_READY:
				mInternalState = INTERNAL_STATE_UPDATE_RUNNING;
				startInternalUpdate();
				sendMessage(Constants.MSG_ACTION_COMPLETE, 0, mInternalState, CHAR_IMG_STATE_UUID);
				break;
			case INTERNAL_STATE_WAIT_PERIPHERAL_READY:
				// Polls the state. A READY reply leads through setState to the PERIPHERAL_READY
				// case.
				mCharacteristicsGroup.readCharacteristic(CHAR_IMG_STATE_UUID);
				break;
			case INTERNAL_STATE_PERIPHERAL_STATE_TIMEOUT:
				// Returns to normal streaming, resending from the block number taken from the
				// TIMEOUT state value.
				mInternalState = INTERNAL_STATE_UPDATE_RUNNING;
				Boolean updateUi = mNewBlowkRequested;
				if (mNewBlowkRequested || (mBlocksCount > 0)) {
					sendNextBlock();
				}
				if (updateUi) {
					sendMessage(Constants.MSG_VALUE_CHANGED, CHAR_IMG_BLOCK_UUID);
				}
				break;
			case INTERNAL_STATE_DONE:
				stopTimeout();
				// Reports the final result once; cleanAll then drops the image buffer.
				sendMessage(Constants.MSG_ACTION_COMPLETE, mResult, mInternalState, CHAR_IMG_STATE_UUID);
				cleanAll();
				break;
			}

		}
	}

	public FotaService(GattProxyService service, BluetoothGattService bluetoothGattService, BluetoothDevice device) {
		super(service, bluetoothGattService, device);
		UUID[] uuids = { CHAR_IMG_IDENTIFY_UUID, CHAR_IMG_BLOCK_UUID, CHAR_IMG_STATE_UUID };
		// Only these three characteristics are handled; notifications on each are enabled later by
		// startPrivate.
		mCharacteristicsGroup = new CharacteristicsGroup(service, bluetoothGattService, device, uuids, null);
		// -1 means the file type and version stay unknown until a header is parsed.
		mFileType = -1;
		mFileVersion = -1;
		mStringFileSize = "0";
		mStringDataSize = "0";
		mStringDataRate = "0";
		mCurrentBlock = 0;
		mBlocksCount = BLOCK_PER_INTERVAL;
		mNewBlowkRequested = false;
	}

	protected boolean startPrivate() {
		// Notifications are enabled in order and stop at the first failure. The handler thread is
		// created only when all three succeed, otherwise the method returns false.
		if (!mCharacteristicsGroup.enableNotification(CHAR_IMG_IDENTIFY_UUID, true)) {
			Log.e(TAG, "startPrivate: enable level notif failed");
		} else if (!mCharacteristicsGroup.enableNotification(CHAR_IMG_BLOCK_UUID, true)) {
			Log.e(TAG, "startPrivate: enable level notif failed");
		} else if (!mCharacteristicsGroup.enableNotification(CHAR_IMG_STATE_UUID, true)) {
			Log.e(TAG, "startPrivate: enable level notif failed");
		} else {
			mChar = mCharacteristicsGroup.getCharacteristic(CHAR_IMG_BLOCK_UUID);
			// create new thread
			mHandlerThread = new HandlerThread("FotaService", Process.THREAD_PRIORITY_DEFAULT);
			mHandlerThread.start();
			mAsyncEventHandler = new Handler(mHandlerThread.getLooper());
			mTimeoutRunnable = new TimeoutRunnable();
			mActionsRunnable = new ActionsRunnable();
			return true;
		}
		return false;
	}

	protected void stopPrivate() {
		mCharacteristicsGroup.enableNotification(CHAR_IMG_IDENTIFY_UUID, false);
		mCharacteristicsGroup.enableNotification(CHAR_IMG_BLOCK_UUID, false);
		mCharacteristicsGroup.enableNotification(CHAR_IMG_STATE_UUID, false);
	}

	protected void registerCallbacks() {
		mCharacteristicsGroup.registerCallback(mCallback);
	}

	@Override
	protected void unregisterCallbacks() {
		mCharacteristicsGroup.unregisterCallback(mCallback);
	}

	/**
	 * allow or disallow requests on the service
	 *
	 * @param allowed
	 *            true to allow requests and false otherwise
	 */
	public void setRequestsAllowed(boolean allowed) {
		// Any call made while an update is still active ends it with STATUS_ERROR_NO_CONNECTION,
		// even when allowed is true.
		if (mInternalState != INTERNAL_STATE_DONE) {
			postResult(Constants.STATUS_ERROR_NO_CONNECTION);
		}
		super.setRequestsAllowed(allowed);
	}

	public boolean startUpdate() {
		boolean ret = true;
		if (isStarted()) {
			mResult = -1;
			// The state is set before the size check, so postResult can still report a bad size
			// through the usual DONE path.
			mInternalState = INTERNAL_STATE_WAIT_PERIPHERAL_READY;
			mUpdateFromFile = true;
			if ((mFile != null) && mFile.exists()) {
				// The length is narrowed to int. The range check against FOTA_FILE_MIN_SIZE and
				// FOTA_FILE_MAX_SIZE rejects sizes outside it before anything is sent.
				int len = (int) mFile.length();
				if ((len < Constants.FOTA_FILE_MIN_SIZE) || (len > Constants.FOTA_FILE_MAX_SIZE)) {
					Log.e(TAG, "start bad length = " + len + " should be between 16 and 141312");
					postResult(Constants.STATUS_ERROR_FOTA_FILE_FORMAT);
					ret = false;
				} else {
					mUpdateLength = (int) mFile.length();
					mStringFileSize = "" + mUpdateLength;
					checkState();
				}
			} else {
				Log.e(TAG, "start update file does not exist " + mFile);
				postResult(Constants.STATUS_ERROR_FOTA_FILE_NOT_FOUND);
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	public boolean startUpdate(byte[] updateData) {
		boolean ret = false;
		if (isStarted() && (updateData != null)) {
			mResult = -1;
			mInternalState = INTERNAL_STATE_WAIT_PERIPHERAL_READY;
			mUpdateFromFile = false;
			int len = updateData.length;
			if ((len < Constants.FOTA_FILE_MIN_SIZE) || (len > Constants.FOTA_FILE_MAX_SIZE)) {
				Log.e(TAG, "start bad length = " + len + " should be between 16 and 141312");
				postResult(Constants.STATUS_ERROR_FOTA_FILE_FORMAT);
			} else {
				mUpdateLength = len;
				mStringFileSize = "" + mUpdateLength;
				// The caller's array is used directly as the image, and the header is parsed from
				// it later.
				mFullImage = updateData;
				checkState();
				ret = true;
			}
		}
		return ret;
	}

	public String getFileSize() {
		return mStringFileSize;
	}

	public String getDataSize() {
		return mStringDataSize + "/" + mStringFileSize;
	}

	public String getDataRate() {
		return mStringDataRate;
	}

	public String getFileVersion() {
		return mFileVersion + " - " + mFileVersionMajor + "." + mFileVersionMinor;
	}

	public int getProgress() {
		// Integer percentage; for example 50 of 200 blocks gives 100 * 50 / 200 = 25. It returns 0
		// before any block has been sent.
		return ((mCurrentBlock == 0) || (mNumBlock == 0)) ? 0 : (100 * mCurrentBlock / mNumBlock);
	}

	public void setFile(File f) {
		mFile = f;
		if (mFile != null) {
			mStringFileSize = "" + mFile.length();
		}
	}

	public void setWaitDownloadstatus(boolean enable) {
		mWaitDownloadStatus = enable;
	}

	private void OnTimeout() {
		Log.d(TAG, "OnTimeout");
		// ask the state
		mCharacteristicsGroup.readCharacteristic(CHAR_IMG_STATE_UUID);
	}

	private void startTimeout(long delay) {
		if (mAsyncEventHandler != null) {
			mAsyncEventHandler.removeCallbacks(mTimeoutRunnable);
			mTimeout = delay;
			if (mTimeout > 0) {
				mAsyncEventHandler.postDelayed(mTimeoutRunnable, mTimeout);
			}
		}
	}

	private void stopTimeout() {
		if (mAsyncEventHandler != null) {
			mAsyncEventHandler.removeCallbacks(mTimeoutRunnable);
		}
	}

	private void checkState() {
		if (mAsyncEventHandler != null) {
			mAsyncEventHandler.removeCallbacks(mActionsRunnable);
			mAsyncEventHandler.post(mActionsRunnable);
		}
	}

	private void postResult(int result) {
		// Only the first result is kept. Once the state is DONE, later errors are ignored.
		if (mInternalState != INTERNAL_STATE_DONE) {
			mResult = result;
			mInternalState = INTERNAL_STATE_DONE;
			checkState();
		}
	}

	private void closeFile() {
		if (mFileInputStream != null) {
			try {
				mFileInputStream.close();
			} catch (IOException e) {
				Log.e(TAG, "error close", e);
			} finally {
				mFileInputStream = null;
			}
		}
	}

	private static int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}

	private static int unsignedBytesToInt(byte lsb, byte msb) {
		// Little-endian decode; for example lsb 0x34 and msb 0x12 give 0x1234 = 4660.
		return unsignedByteToInt(lsb) + (unsignedByteToInt(msb) << 8);
	}

	private boolean parseHeader(byte[] header) {
		boolean ret = false;
		Log.d(TAG, "parseHeader\n" + Tools.convertToHexString(header));
		if (header.length < Constants.FOTA_FILE_HEADER_SIZE) {
			Log.e(TAG, "parseHeader bad size");
			closeFile();
		} else {
			// Header layout: two CRCs (bytes 0-3), version (4-5), length in 4-byte words (6-7),
			// uid (8-11) and reserved bytes (12-15).
			mCrc0[0] = header[0];
			mCrc0[1] = header[1];
			mCrc1[0] = header[2];
			mCrc1[1] = header[3];
			mVersion[0] = header[4];
			mVersion[1] = header[5];
			mLength[0] = header[6];
			mLength[1] = header[7];
			mUid[0] = header[8];
			mUid[1] = header[9];
			mUid[2] = header[10];
			mUid[3] = header[11];
			mRes[0] = header[12];
			mRes[1] = header[13];
			mRes[2] = header[14];
			mRes[3] = header[15];
			// The type is the low two uid bytes. Major and minor come from uid bytes 3 and 2, read
			// as signed bytes.
			mFileType = unsignedBytesToInt(mUid[0], mUid[1]);
			mFileVersion = unsignedBytesToInt(mVersion[0], mVersion[1]);
			mFileVersionMajor = mUid[3];
			mFileVersionMinor = mUid[2];
			// The length field counts 4-byte words; for example bytes 0x10 0x00 give 16 * 4 = 64
			// bytes. This must equal the whole image size, header included.
			int len = unsignedBytesToInt(mLength[0], mLength[1]) * 4;
			if (len != mUpdateLength) {
				Log.e(TAG, "parseHeader bad length header=" + len + " file size=" + mUpdateLength);
				closeFile();
			} else {
				mStart[0] = mVersion[0];
				mStart[1] = mVersion[1];
				mStart[2] = mLength[0];
				mStart[3] = mLength[1];
				mStart[4] = mUid[0];
				mStart[5] = mUid[1];
				mStart[6] = BLOCK_PER_INTERVAL;
				mStart[7] = 0;
				// The header counts as part of block 0. For example, 100 bytes give (100 + 15) /
				// 16 = 7 blocks, with 100 % 16 = 4 bytes in the last one.
				mNumBlock = (mUpdateLength + 15) / 16;
				mRemaingLength = mUpdateLength % 16;
				mCurrentBlock = 0;
				Log.d(TAG, "parseHeader mNumBlock=" + mNumBlock + " mRemaingLength=" + mRemaingLength);
				Log.d(TAG, "parseHeader file type=" + mFileType + " version=" + mFileVersion);
				ret = true;
			}
		}
		return ret;
	}

	private boolean writeIdentify(byte[] identify) {
		return mCharacteristicsGroup.writeCharacteristic(CHAR_IMG_IDENTIFY_UUID, identify);
	}

	private boolean writeblock(byte[] block) {
		// The count never goes below zero, so a write made after the burst is used up leaves it at
		// 0.
		if (mBlocksCount > 0) {
			mBlocksCount--;
		}
		mChar.setValue(block);
		// The write goes straight through the proxy with the cached block characteristic. Its
		// result arrives in onCharacteristicWrite, which chains the next block.
		return mGattProxyService.writeCharacteristic(mChar, mDevice);
	}

	private void startInternalUpdate() {
		boolean header_valid = false;
		int len = mUpdateLength;
		if (mUpdateFromFile) {
			Log.d(TAG, "startInternalUpdate " + mFile);
			mFullImage = new byte[len];
			try {
				// The file is read with a single read call. The returned count is only logged, and
				// the header is taken from whatever reached mFullImage.
				mFileInputStream = new BufferedInputStream(new FileInputStream(mFile), (int) mFile.length());
				int ret = mFileInputStream.read(mFullImage, 0, mFullImage.length);
				Log.d(TAG, "startInternalUpdate read=" + ret);
				System.arraycopy(mFullImage, 0, mBlock, 0, 16);
				header_valid = parseHeader(mBlock);
			} catch (Exception e) {
				Log.e(TAG, "error read", e);
			} finally {
				closeFile();
			}
		} else {
			Log.d(TAG, "startInternalUpdate");
			System.arraycopy(mFullImage, 0, mBlock, 0, 16);
			header_valid = parseHeader(mBlock);
		}
		if (header_valid) {
			mStringDataSize = "0";
			mStringDataRate = "0";
			// Lets listeners show zeroed progress before the identify write starts the
			// peripheral's side.
			sendMessage(Constants.MSG_VALUE_CHANGED, CHAR_IMG_BLOCK_UUID);
			if (!writeIdentify(mStart)) {
				postResult(Constants.STATUS_ERROR_WRITE_GATT_CHARACTERISCIC);
			}
		} else {
			postResult(Constants.STATUS_ERROR_FOTA_FILE_FORMAT);
		}
	}

	/**
	 * Synchronized so that clearing mNewBlowkRequested and advancing mCurrentBlock cannot
	 * interleave with the callbacks that set them.
	 */
	private synchronized void readBlock() {
		if (mCurrentBlock >= mNumBlock) {
			mConnected = false;
			if (!mWaitDownloadStatus) {
				setState(INTERNAL_STATE_DONE);
			}
		} else if ((mFullImage != null) && (mNumBlock > 0)) {
			mNewBlowkRequested = false;
			// block number (little endian) followed by up to 16 bytes of image data
			mData[0] = (byte) (mCurrentBlock % 256);
			mData[1] = (byte) ((mCurrentBlock >> 8) % 256);
			// For a short last block only mRemaingLength bytes are copied; the write still sends
			// the full 18-byte mData.
			if (((mCurrentBlock + 1) == mNumBlock) && (mRemaingLength != 0)) {
				System.arraycopy(mFullImage, mCurrentBlock * 16, mData, 2, mRemaingLength);
			} else {
				System.arraycopy(mFullImage, mCurrentBlock * 16, mData, 2, 16);
			}
			if (writeblock(mData)) {
				mCurrentBlock++;
				Log.d(TAG, "Blocks sent =" + mCurrentBlock + " max=" + mNumBlock);
			} else {
				Log.e(TAG, "writing block num= " + mCurrentBlock + " failed");
			}
		} else {
			postResult(Constants.STATUS_ERROR_FOTA_FILE_FORMAT);
		}
	}

	private void cleanAll() {
		mFullImage = null;
	}

	private void setState(int newstate) {
		// Does nothing once DONE, when the state is unchanged, or after stopService has cleared
		// the handler. Otherwise it drops all queued work, the timeout included, before posting.
		if ((mInternalState != INTERNAL_STATE_DONE) && (mInternalState != newstate) && (mAsyncEventHandler != null)) {
			Log.d(TAG, "setState old=" + mInternalState + " new=" + newstate);
			mInternalState = newstate;
			if (mInternalState == INTERNAL_STATE_DONE) {
				mResult = Constants.STATUS_SUCCESS;
			}
			mAsyncEventHandler.removeCallbacksAndMessages(null);
			mAsyncEventHandler.post(mActionsRunnable);
		}
	}

	private void checkPeripheralState(BluetoothGattCharacteristic characteristic) {
		byte[] value = characteristic.getValue();
		if ((value != null) && (value.length != 0)) {
			Log.d(TAG, "checkPeripheralState =" + value[0]);

			switch (value[0]) {
			case PERIPHERAL_STATE_STANDBY:
				break;

			case PERIPHERAL_STATE_READY:
				if (mInternalState == INTERNAL_STATE_WAIT_PERIPHERAL_READY) {
					setState(INTERNAL_STATE_PERIPHERAL_READY);
				}
				break;

			case PERIPHERAL_STATE_WAIT_BLOCK_NUM:
				break;
			case PERIPHERAL_STATE_BAD_BLOCK_NUM:
				break;
			case PERIPHERAL_STATE_TIMEOUT:
				if (mInternalState == INTERNAL_STATE_UPDATE_RUNNING) {
					synchronized (FotaService.this) {
						mNewBlowkRequested = true;
						// In a TIMEOUT state value, the block number to resume from is the uint16
						// at offset 1, right after the state byte.
						mCurrentBlock = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
					}
					setState(INTERNAL_STATE_PERIPHERAL_STATE_TIMEOUT);
				}
				break;

			case PERIPHERAL_STATE_DOWNLOAD_OK:
				if (mWaitDownloadStatus) {
					setState(INTERNAL_STATE_DONE);
				}
				break;

			case PERIPHERAL_STATE_CRC_FAILED:
				if (mWaitDownloadStatus) {
					postResult(Constants.STATUS_ERROR_UPLOADED_IMAGE);
				}
				break;
			}
		} else {
			// An empty state value ends the update with STATUS_ERROR_FOTA_STATE.
			postResult(Constants.STATUS_ERROR_FOTA_STATE);
		}
	}

	private void sendNextBlock() {
		if (mNumBlock != 0) {
			long now = System.currentTimeMillis();
			long bytes = mCurrentBlock * 16;
			if (mCurrentBlock == 0) {
				mBlocksCount = BLOCK_PER_INTERVAL;
				mStartTime = now;
				mStringDataSize = "0";
				mStringDataRate = "0";
			} else {
				long deltaTimeMillis = now - mStartTime;
				// Bits per second since block 0; for example 100 blocks, or 1600 bytes, in 2000 ms
				// give 8 * 1600 * 1000 / 2000 = 6400.
				long rate = 8 * bytes * 1000 / deltaTimeMillis;
				if (mBlocksCount <= 0) {
					mBlocksCount = BLOCK_PER_INTERVAL;
				}
				mStringDataRate = "" + rate;
			}
			readBlock();

			bytes = mCurrentBlock * 16;
			mStringDataSize = "" + bytes;
			if (mCurrentBlock >= mNumBlock) {
				sendMessage(Constants.MSG_VALUE_CHANGED, CHAR_IMG_BLOCK_UUID);
				if (!mWaitDownloadStatus) {
					mResult = Constants.STATUS_SUCCESS;
					// Sets the state directly instead of through setState, so the completion
					// report in the DONE case runs 5 seconds later.
					mInternalState = INTERNAL_STATE_DONE;
					if (mAsyncEventHandler != null) {
						mAsyncEventHandler.removeCallbacks(mActionsRunnable);
						mAsyncEventHandler.postDelayed(mActionsRunnable, 5000L);
					}
				}
			}
		}
	}

	protected void stopService() {
		super.stopService();
		if (mAsyncEventHandler != null) {
			// Setting the handler to null makes the callbacks and setState skip posting after the
			// service has stopped.
			mAsyncEventHandler.removeCallbacksAndMessages(null);
			mAsyncEventHandler = null;
		}
		if (mHandlerThread != null) {
			Log.d(TAG, "stopping running thread");
			mHandlerThread.interrupt();
			mHandlerThread.quit();
			mHandlerThread = null;
		}
		mTimeoutRunnable = null;
	}

}
