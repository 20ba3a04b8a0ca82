/*
 * Pulls a device's recorded history of temperature, power and humidity samples over three GATT
 * characteristics. startPrivate reads the history state and subscribes to its notifications, then
 * starts a background handler thread. readInfos fetches the record count and two uint16 counters,
 * and startReadHistory posts a read of the next record onto that thread. Every read, write or
 * notification goes through handleCharacteristic, which updates the shared fields mActive,
 * mNbElements and the counters before a completion message with the characteristic UUID and
 * resulting status is sent. Each decoded record is also sent as its own message holding a
 * DataHistory subclass stamped with an estimated time.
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

import java.util.UUID;

public class DataHistoryService extends BaseService {

	private static final String TAG = "DataHistoryService";

	/**
	 * State byte value meaning history recording is on; any other value leaves mActive false.
	 */
	private static final int DATA_HISTORY_ACTIVE = 1;

	private static final UUID HISTORY_STATE_UUID = Constants.DATA_HISTORY_STATE_UUID;
	private static final UUID HISTORY_READ_INFOS_UUID = Constants.DATA_HISTORY_READ_INFOS_UUID;
	private static final UUID HISTORY_READ_NEXT_DATA_UUID = Constants.DATA_HISTORY_READ_NEXT_DATA_UUID;

	private boolean mActive = false;
	/**
	 * Records still to read; -1 means unknown, set before and after a failed infos read, and
	 * decremented after each fully parsed record.
	 */
	private int mNbElements = -1;
	/**
	 * The worker thread and its handler exist only between a successful startPrivate and
	 * stopService; while the handler is null, readHistory queues nothing and readInfos skips
	 * clearing.
	 */
	private Handler mAsyncEventHandler = null;
	private HandlerThread mHandlerThread = null;

	/**
	 * Counters from the infos characteristic, -1 until read; mCounterConnected is the reference
	 * that parseData uses to date each record.
	 */
	private int mCounterDisconnected = -1;
	private int mCounterConnected = -1;

	public DataHistoryService(GattProxyService iService, BluetoothGattService iLeService, BluetoothDevice iBluetoothDevice)
	{
		super(iService, iLeService, iBluetoothDevice);
		UUID[] mMandatoryCharacteristics = {
				HISTORY_STATE_UUID,
				HISTORY_READ_INFOS_UUID,
				HISTORY_READ_NEXT_DATA_UUID
		};
		mCharacteristicsGroup = new CharacteristicsGroup(iService, iLeService, iBluetoothDevice,
				mMandatoryCharacteristics, null);
	}

	/**
	 * Routes all GATT results through handleCharacteristic; reads and notifications report the
	 * status it returns, which may replace success with a format error, while writes report the
	 * raw GATT status.
	 */
	private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {
		@Override
		public void onCharacteristicRead(BluetoothGattCharacteristic characteristic,
				int status) {
			int rstatus = handleCharacteristic(characteristic, status);
			sendMessage(Constants.MSG_READ_COMPLETE, rstatus, 0, characteristic.getUuid());
		}
		@Override
		public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			int rstatus = handleCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);
			sendMessage(Constants.MSG_VALUE_CHANGED, rstatus, 0, characteristic.getUuid());
		}
		@Override
		public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic,
				int status) {
			handleCharacteristic(characteristic, status);
			sendMessage(Constants.MSG_WRITE_COMPLETE, status, 0, characteristic.getUuid());
		}
	};

	/**
	 * Updates state according to which characteristic arrived and returns the status to report;
	 * characteristics with any other UUID pass through with their status unchanged.
	 */
	private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int characteristic_status)
	{
		int rstatus = characteristic_status;

		if (characteristic.getUuid().equals(HISTORY_STATE_UUID)) {
			if (characteristic_status == BluetoothGatt.GATT_SUCCESS) {
				mActive = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == DATA_HISTORY_ACTIVE;
				Log.d(TAG,"data history state=" + mActive);
			} else {
				Log.e(TAG,"data history state failed");
			}
		} else if (characteristic.getUuid().equals(HISTORY_READ_INFOS_UUID)) {
			if (characteristic_status == BluetoothGatt.GATT_SUCCESS) {
				byte[] data = characteristic.getValue();
				// At least 6 bytes are needed for three uint16 fields at offsets 0, 2 and 4.
				if (data != null && data.length>5) {
					mNbElements = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
					mCounterDisconnected = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
					mCounterConnected = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4);
					Log.d(TAG,"data history read infos mNbElements=" +mNbElements + " mCounterDisconnected=" + mCounterDisconnected + " mCounterConnected=" + mCounterConnected);
				} else {
					rstatus = 61441; // format error
					Log.e(TAG,"data history read infos failed: format error");
				}
			} else {
				// A failed infos read resets all three values to -1, so the getters fall back to
				// 0.
				mNbElements = -1;
				mCounterDisconnected = -1;
				mCounterConnected = -1;
				Log.e(TAG,"data history read infos failed");
			}

		} else if (characteristic.getUuid().equals(HISTORY_READ_NEXT_DATA_UUID)) {
			if (characteristic_status == BluetoothGatt.GATT_SUCCESS) {
				// Only a fully parsed record counts as consumed, so a malformed one leaves
				// mNbElements unchanged.
				rstatus = parseData(characteristic);
				if (rstatus == BluetoothGatt.GATT_SUCCESS) {
					mNbElements--;
					Log.d(TAG,"data history read next data ");
				}
			} else {
				Log.e(TAG,"data history read next data failed");
			}
		}
		return rstatus;
	}

	@Override
	public boolean startPrivate()
	{
		// The handler thread is created only after both the state read and the notification
		// subscription are accepted, so a false return leaves readHistory with no handler.
		boolean success = false;
		if (!mCharacteristicsGroup.readCharacteristic(HISTORY_STATE_UUID)) {
			Log.e(TAG,"Reading data history state failed");
		} else {
			if (!mCharacteristicsGroup.enableNotification(HISTORY_STATE_UUID, true)) {
				Log.e(TAG,"Enabling data history state  notification failed");
			} else {
				mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
				mHandlerThread.start();
				mAsyncEventHandler = new Handler(mHandlerThread.getLooper());
				success = true;
			}
		}
		return success;
	}

	@Override
	public void stopPrivate()
	{
		// Only unsubscribes; the worker thread is torn down in stopService.
		mCharacteristicsGroup.enableNotification(HISTORY_STATE_UUID, false);
	}

	@Override
	protected void registerCallbacks()
	{
		mCharacteristicsGroup.registerCallback(mCallback);
	}

	@Override
	protected void unregisterCallbacks()
	{
		mCharacteristicsGroup.unregisterCallback(mCallback);
	}


	public boolean readInfos()
	{
		// we start a new read sequence, remove pending previous one if any
		if (mAsyncEventHandler != null) {
			mAsyncEventHandler.removeCallbacksAndMessages(null);
		}
		// Reset so that reads queued before the new infos response arrives find no elements and
		// stop.
		mNbElements = -1;

		return mCharacteristicsGroup.readCharacteristic(HISTORY_READ_INFOS_UUID);
	}

	public boolean isActive()
	{
		return mActive;
	}

	/**
	 * Returns mActive; when it is true one read of the next record is queued, otherwise nothing is
	 * queued.
	 */
	public boolean startReadHistory()
	{
		if (mActive) {
			readHistory();
			return true;
		} 
		return mActive;
	}
	
	/**
	 * Remaining record count, with the unknown value -1 reported as 0.
	 */
	public int getEvent()
	{
		if (mNbElements != -1) {
			return mNbElements;
		}
		return 0;
	}

	/**
	 * Returns the counter read at offset 2 of the infos value, and getTimeStamp returns the one at
	 * offset 4; each is 0 until an infos read succeeds.
	 */
	public int getLastTimeStamp() {
		if (mCounterDisconnected != -1) 
			return mCounterDisconnected;
		return 0;
	}

	public int getTimeStamp() {
		if (mCounterConnected != -1) 
			return mCounterConnected;
		return 0;
	}

	/**
	 * Decodes one record: byte 0 holds the total length, bytes 1-2 a uint16 event counter, then
	 * entries of a uint16 type followed by a uint16 temperature or humidity value or a uint32
	 * power value. Returns success once every entry is emitted, the format-error status for any
	 * short or unknown entry, or a separate status when no connection time is known.
	 */
	private int parseData(BluetoothGattCharacteristic characteristic) {
		int result;
		byte[] data = characteristic.getValue();
		if (data != null && data.length >=3) {
			// minimum size of data: header 3
			int len = data[0]; // total length of msg
			if (len != data.length) {
				Log.e(TAG,"parseData : bad length");
				// A declared length shorter than the buffer is logged but parsing continues over
				// only the declared bytes; a longer one is rejected.
				if (len > data.length) {
					return 61441;
				}
			}
			// Records are dated backwards from the connection time by the counter difference times
			// 60*1000.
			long event_timestamp = getConnectionTime(); // connection_time - event_counter * 60 * 1000;
			if (event_timestamp > 0)
			{
				int event_counter = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);

				// numbers can be wrapped
				if (event_counter > mCounterConnected) {
					event_timestamp -= (65535 - event_counter + mCounterConnected) * 60L*1000;
				} else {
					event_timestamp -= (mCounterConnected - event_counter) * 60L*1000;
				}
				Log.d(TAG,"parseData timestamp="+event_timestamp);
				Log.d(TAG,"parseData connection time=" + getConnectionTime() + " connection counter=" + mCounterConnected + " event counter=" + event_counter);

				// The three header bytes are already consumed; pos and len then advance together
				// by the size of each entry.
				len -= 3; // remove header size, remaining data
				int pos = 3;
				while (len > 0) {
					if (len < 2) {
						Log.e(TAG,"parseData : cannot read uuid. remaining bytes="+len);
						return 61441;

					}
					int uuid = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
					len -= 2;
					pos += 2;
					// Each entry is sent as its own message as soon as it is decoded, so entries
					// before a later format error have already gone out.
					switch (uuid) {
					case Constants.DATA_HISTORY_TEMPERATURE_UUID: // temperature
						if (len < 2)
						{
							Log.e(TAG,"parseData : cannot read uint16 for temperature history. remaining bytes="+len);
							return 61441;
						}
						int temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
						DataHistoryTemperature lDataHistoryTemperature = new DataHistoryTemperature(event_timestamp, temperature);
						sendMessage(Constants.MSG_READ_COMPLETE, lDataHistoryTemperature);
						len -= 2;
						pos += 2;
						break;

					case Constants.DATA_HISTORY_POWER_UUID: // power
						if (len < 4)
						{
							Log.e(TAG,"parseData : cannot read uint32 for power history. remaining bytes="+len);
							return 61441;
						}
						long power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, pos);							
						DataHistoryPower lDataHistoryPower = new DataHistoryPower(event_timestamp, power);	
						sendMessage(Constants.MSG_READ_COMPLETE, lDataHistoryPower);
						len -= 4;
						pos += 4;
						break;

					case Constants.DATA_HISTORY_HUMIDITY_UUID: // humidity
						if (len < 2)
						{
							Log.e(TAG,"parseData : cannot read uint16 for humidity history. remaining bytes="+len);
							return 61441;
						}
						int humitidy = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
						DataHistoryHumidity lDataHistoryHumidity = new DataHistoryHumidity(event_timestamp, humitidy);
						sendMessage(Constants.MSG_READ_COMPLETE, lDataHistoryHumidity);
						len -= 2;
						pos += 2;
						break;

					default:
						Log.e(TAG,"parseData unknow uuid ="+String.format("%04x", uuid));
						return 61441;
					}
				}
				result =BluetoothGatt.GATT_SUCCESS;
			} else {
				Log.e(TAG,"parseData : Connection Time not set");
				// A distinct status signals that no connection time was available, so no record
				// could be dated.
				result = 61442;
			}
		} else {
			Log.e(TAG,"parseData : bad header");
			result = 61441;
		}
		return result;
	}

	/**
	 * Each call queues one read of the next-record characteristic on the worker thread; the checks
	 * run there, when the task executes, against the current mActive and mNbElements.
	 */
	private void readHistory() {
		if (mAsyncEventHandler != null) {
			mAsyncEventHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mActive) {
						Log.e(TAG,"History not activated");
					} else if (mNbElements <= 0) {
						Log.e(TAG,"History no more element to read");
					} else {
						if (!mCharacteristicsGroup.readCharacteristic(HISTORY_READ_NEXT_DATA_UUID)) {
							Log.e(TAG,"cannot read Gatt read next data characteristic");
						}
						else {
							Log.d(TAG,"Reading next history remaining="+mNbElements);
						}
					}
				}
			});
		}
	}

	@Override
	protected void stopService() {
		super.stopService();
		// Pending reads are dropped and the thread quit after the base service stops; nulling the
		// fields makes later readHistory and readInfos calls skip the handler.
		if (mAsyncEventHandler != null) {
			mAsyncEventHandler.removeCallbacksAndMessages(null);
			mAsyncEventHandler = null;
		}
		if (mHandlerThread != null)
		{
			Log.d(TAG,"stopping running thread");
			mHandlerThread.interrupt();
			mHandlerThread.quit();
			mHandlerThread = null;
		}
	}
}
