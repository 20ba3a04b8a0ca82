/*
 * Wraps one BluetoothGatt so several clients can share it, acting itself as the GATT callback.
 * Each outgoing request first takes a binary semaphore through waitAndLock, and the lock stays
 * held until that request's completion callback or a disconnect releases it, so one request at a
 * time is outstanding. If issuing fails synchronously the lock is released at once, and a wait
 * longer than 30 seconds forces it open. Device events fan out to two listener lists;
 * characteristic events go to a single listener per characteristic. Until setGatt supplies a gatt,
 * the request methods return false.
 */
package com.raltatro.athome.gattlib.proxy;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.util.Log;

import com.raltatro.athome.gattlib.services.Constants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A class used to wrap a connected BluetoothGatt device. It allows the encapsulated BluetoothGatt
 * device to be shared and callbacks processed for real Gatt events.
 */
public class GattProxyDevice extends BluetoothGattCallback {
	private static final String TAG = GattProxyDevice.class.getSimpleName();
	private static final boolean DBG = true;
	private static final boolean DBG_DATA = true;
	private static final boolean DBG_LOCK = true;
	private static final boolean DBG_LOCK_RELEASE = false;
	private static final boolean DBG_CHARACTERICTIC = true;

	/**
	 * The standard Client Characteristic Configuration descriptor; writing it turns notifications
	 * or indications on or off at the remote device.
	 */
	private static final UUID CLIENT_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Both device listener lists receive every device event in the same way, the named list first.
	 */
	private List<GattProxyService.DeviceCallback> mDeviceCallbacks = new ArrayList<GattProxyService.DeviceCallback>();
	private List<GattProxyService.DeviceCallback> mAnonymousDeviceCallbacks = new ArrayList<GattProxyService.DeviceCallback>();
	/**
	 * Looked up with the characteristic instance the stack passes to the callbacks, so a listener
	 * is reached only if that instance matches the registered key.
	 */
	private Map<BluetoothGattCharacteristic, GattProxyService.CharacteristicCallback> mChararcteristicCallbacks = new HashMap<BluetoothGattCharacteristic, GattProxyService.CharacteristicCallback>();

	private BluetoothManager mBluetoothManager;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Cached connection state, refreshed by the constructor, setGatt and each connection change;
	 * isConnected reads only this cache.
	 */
	private int mConnectionState = BluetoothGatt.STATE_DISCONNECTED;

	/**
	 * Held from the moment a request is issued until its completion callback releases it; created
	 * unlocked.
	 */
	private BinarySemaphore mLock;
	private Exception mReleaseDebugTrace = null;

	public GattProxyDevice(BluetoothManager manager) {
		this.mLock = new BinarySemaphore(false);
		this.mBluetoothGatt = null;
		this.mBluetoothManager = manager;
		this.mConnectionState = getState();
	}

	public void setGatt(BluetoothGatt gatt) {
		this.mBluetoothGatt = gatt;
		this.mConnectionState = getState();
	}

	public BluetoothDevice getDevice() {
		return mBluetoothGatt.getDevice();
	}

	/**
	 * Asks the manager live, and reports disconnected when either the manager or the gatt is
	 * missing.
	 */
	public int getState() {
		if (mBluetoothManager != null && mBluetoothGatt != null)
			return mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(),
					BluetoothGatt.GATT);
		else
			return BluetoothGatt.STATE_DISCONNECTED;
	}

	public boolean isConnected() {
		return mConnectionState == BluetoothGatt.STATE_CONNECTED;
	}

	public BluetoothGatt getGatt() {
		return this.mBluetoothGatt;
	}

	public boolean connect() {
		if (DBG)
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
		// Reconnects through the existing gatt; false when none has been set.
		return mBluetoothGatt != null && mBluetoothGatt.connect();
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			// Frees any outstanding request before closing, so a thread waiting in waitAndLock
			// does not sit out the full timeout.
			unlockAndComplete();
			mBluetoothGatt.close();
		}
		// Listeners are dropped even when no gatt was ever set.
		this.mDeviceCallbacks.clear();
		this.mAnonymousDeviceCallbacks.clear();
		this.mChararcteristicCallbacks.clear();
	}

	/**
	 * On success the lock stays held until onCharacteristicRead; false also covers a missing gatt,
	 * a disconnected device or a failed wait.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		boolean res = false;
		if (mBluetoothGatt == null)
			return res;
		// wait/lock mutex
		if (waitAndLock()) {
			res = mBluetoothGatt.readCharacteristic(characteristic);
			if (!res)
				unlockAndComplete();
		}
		return res;
	}

	/**
	 * Two steps under one lock: enable local routing of notifications, then write the
	 * configuration descriptor, whose completion in onDescriptorWrite frees the lock.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enable) {
		boolean res = false;
		if (mBluetoothGatt == null)
			return res;
		// wait/lock mutex
		if (waitAndLock()) {
			res = mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
			if (!res) {
				unlockAndComplete();
				return res;
			}

			BluetoothGattDescriptor clientConfig = characteristic
					.getDescriptor(CLIENT_CONFIG_UUID);
			// A characteristic without the configuration descriptor cannot be subscribed, so the
			// lock is freed and false returned.
			if (clientConfig == null) {
				unlockAndComplete();
				return false;
			}

			if (enable) {
				clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			} else {
				clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}
			res = mBluetoothGatt.writeDescriptor(clientConfig);
			if (!res)
				unlockAndComplete();
			// Otherwise the lock is released in onDescriptorWrite
		}
		return res;
	}

	/**
	 * Same sequence as setCharacteristicNotification, but enabling writes the indication value
	 * instead.
	 */
	public boolean setCharacteristicIndication(BluetoothGattCharacteristic characteristic,
			boolean enable) {
		boolean res = false;
		if (mBluetoothGatt == null)
			return res;
		// wait/lock mutex
		if (waitAndLock()) {
			res = mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
			if (!res) {
				unlockAndComplete();
				return res;
			}

			BluetoothGattDescriptor clientConfig = characteristic
					.getDescriptor(CLIENT_CONFIG_UUID);
			if (clientConfig == null) {
				unlockAndComplete();
				return false;
			}

			if (enable) {
				clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			} else {
				clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}

			res = mBluetoothGatt.writeDescriptor(clientConfig);
			if (!res)
				unlockAndComplete();
			// Otherwise the lock is released in onDescriptorWrite
		}
		return res;
	}

	/**
	 * On success the lock is freed by onCharacteristicWrite.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		boolean res = false;
		if (mBluetoothGatt == null)
			return res;

		if (waitAndLock()) {
			res = mBluetoothGatt.writeCharacteristic(characteristic);
			if (!res)
				unlockAndComplete();
		}
		return res;
	}

	/**
	 * On success the lock is freed by onReadRemoteRssi.
	 */
	public boolean readRemoteRssi() {
		boolean res = false;
		if (mBluetoothGatt == null)
			return res;

		if (waitAndLock()) {
			res = mBluetoothGatt.readRemoteRssi();
			if (!res)
				unlockAndComplete();
		}
		return res;
	}

	/**
	 * On success the lock is freed by onServicesDiscovered.
	 */
	public boolean discover() {
		boolean res = false;
		if (mBluetoothGatt == null)
			return res;

		if (waitAndLock()) {
			res = mBluetoothGatt.discoverServices();
			if (!res)
				unlockAndComplete();
		}
		return res;
	}

	/**
	 * Calls a non-public refresh method on the gatt by reflection without taking the lock; any
	 * exception, such as the method being absent, yields false, and refresh's own return value is
	 * ignored.
	 */
	public boolean refresh() {
		boolean ok = true;
		if (mBluetoothGatt != null) {
			try {
				Method m = mBluetoothGatt.getClass().getMethod("refresh", (Class[]) null);
				m.invoke(mBluetoothGatt, (Object[]) null);
			} catch (Exception e) {
				Log.e(TAG, "refresh failed: ", e);
				ok = false;
			}
		} else {
			ok = false;
		}
		return ok;
	}

	/**
	 * Null when no gatt is set; otherwise the services found by the last discovery.
	 */
	public List<BluetoothGattService> getPrimaryServices() {
		if (mBluetoothGatt != null)
			return mBluetoothGatt.getServices();
		return null;
	}

	/**
	 * Null when there is no gatt, no such service, or no such characteristic in it.
	 */
	public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
		BluetoothGattCharacteristic bgc = null;

		if (mBluetoothGatt != null) {
			BluetoothGattService bgs = mBluetoothGatt.getService(serviceUUID);
			if (bgs != null)
				bgc = bgs.getCharacteristic(characteristicUUID);
		}
		return bgc;
	}

	public BluetoothGattService getService(UUID serviceUUID) {
		if (mBluetoothGatt != null) {
			return mBluetoothGatt.getService(serviceUUID);
		}
		return null;
	}

	/*
	 * Acquire the binary semaphore. Returns true if acquired
	 *              false on timeout or failure.
	 */
	private boolean waitAndLock() {
		// With no gatt this stays false and nothing is waited on.
		boolean acquired = false;
		if (mBluetoothGatt != null) {

			String gattDevice = mBluetoothGatt.getDevice().getAddress();

			// Checked before waiting so a disconnected device fails at once instead of blocking.
			if (!isConnected()) {
				Log.d(TAG, "waitAndLock() - device=" + gattDevice + " is not connected");
				return acquired;
			}

			// Informational only; the wait below runs either way.
			if (isLocked()) {
				Log.d(TAG, "waitAndLock() - waiting for " + gattDevice);
			} else {
				Log.d(TAG, "waitAndLock() - no lock for " + gattDevice);
			}

			long timeout = 30000; // 30 seconds
			// For example, if a read is still pending and its callback never comes, this returns
			// false after 30000 ms.
			acquired = tryAcquireLock(timeout, gattDevice);
			if (!acquired) {
				// Lock acquisition timed out, force the lock open.
				Log.e(TAG, "waitAndLock() - timeout! Failed to acquire lock on " + gattDevice
						+ " in " + timeout / 1000 + "s");
				// The stuck holder's lock is forced open so later callers can proceed, but this
				// call still reports failure.
				releaseLock(gattDevice);
			} else if (!isConnected()) {
				Log.d(TAG, "waitAndLock() - device=" + gattDevice + " is not connected");
				releaseLock(gattDevice);
				acquired = false;
			} else {
				Log.d(TAG, "waitAndLock() - enter : " + gattDevice);
			}
		}
		return acquired;
	}

	/**
	 * Does nothing when no gatt is set; releasing an already free lock is only logged.
	 */
	private void unlockAndComplete() {
		if (mBluetoothGatt != null) {
			String gattDevice = mBluetoothGatt.getDevice().getAddress();
			releaseLock(gattDevice);
			if (DBG)
				Log.d(TAG, "unlockAndComplete() for " + gattDevice);
		}
	}

	/**
	 * Lets outside code end the current command, such as when its completion will not come through
	 * these callbacks.
	 */
	public void releaseCommand() {
		Log.d(TAG, "releaseCommand()");
		unlockAndComplete();
		Log.d(TAG, "releaseCommand() Done");
	}

	/************************** Gatt Callbacks **************************/
	/*
	 * Callback indicating when a remote device has been connected or
	 * disconnected.
	 */
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		Log.d(TAG, "onConnectionStateChange() - device=" + gatt.getDevice() + ", state="
				+ Constants.nameGattDeviceState(newState));

		// Recomputed from the manager rather than taken from newState.
		this.mConnectionState = getState();
		// After a disconnect no completion callback will arrive for a pending request, so the lock
		// is freed here.
		if (newState == BluetoothGatt.STATE_DISCONNECTED && isLocked()) {
			// Disconnect complete.
			unlockAndComplete();
		}

		if (mDeviceCallbacks.size() > 0) {
			// Dispatch runs over a copy so listeners may register or unregister during the loop
			// without a ConcurrentModificationException.
			GattProxyService.DeviceCallback[] tcb = new GattProxyService.DeviceCallback[mDeviceCallbacks
					.size()];
			mDeviceCallbacks.toArray(tcb);
			for (GattProxyService.DeviceCallback dcb : tcb) {
				dcb.onConnectionStateChange(gatt.getDevice(), status, newState);
			}
		}

		if (mAnonymousDeviceCallbacks.size() > 0) {
			GattProxyService.DeviceCallback[] tcb = new GattProxyService.DeviceCallback[mAnonymousDeviceCallbacks
					.size()];
			mAnonymousDeviceCallbacks.toArray(tcb);
			for (GattProxyService.DeviceCallback dcb : tcb) {
				dcb.onConnectionStateChange(gatt.getDevice(), status, newState);
			}
		}
	}

	/*
	 * Callback triggered for remote rssi
	 */
	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		Log.d(TAG, "onReadRemoteRssi() - device=" + gatt.getDevice() + ", rssi=" + rssi + ", status="
				+ Constants.nameGattResultStatus(status));
		// Freed before listeners run, so a listener issuing its next request from inside this
		// callback does not wait on its own lock.
		unlockAndComplete();
		if (mDeviceCallbacks.size() > 0) {
			GattProxyService.DeviceCallback[] tcb = new GattProxyService.DeviceCallback[mDeviceCallbacks
					.size()];
			mDeviceCallbacks.toArray(tcb);
			for (GattProxyService.DeviceCallback dcb : tcb) {
				dcb.onReadRemoteRssi(gatt.getDevice(), rssi, status);
			}
		}
		if (mAnonymousDeviceCallbacks.size() > 0) {
			GattProxyService.DeviceCallback[] tcb = new GattProxyService.DeviceCallback[mAnonymousDeviceCallbacks
					.size()];
			mAnonymousDeviceCallbacks.toArray(tcb);
			for (GattProxyService.DeviceCallback dcb : tcb) {
				dcb.onReadRemoteRssi(gatt.getDevice(), rssi, status);
			}
		}
	}

	/*
	 * Callback invoked when the list of remote services, characteristics and
	 * descriptors for the remote device have been updated
	 */
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.d(TAG, "onServicesDiscovered() - device=" + gatt.getDevice() + ", status="
				+ Constants.nameGattResultStatus(status));
		// Freeing first also lets listeners start reading the newly discovered characteristics
		// immediately.
		unlockAndComplete();

		if (mDeviceCallbacks.size() > 0) {
			GattProxyService.DeviceCallback[] tcb = new GattProxyService.DeviceCallback[mDeviceCallbacks
					.size()];
			mDeviceCallbacks.toArray(tcb);
			for (GattProxyService.DeviceCallback dcb : tcb) {
				dcb.onServicesDiscovered(gatt.getDevice(), status);
			}
		}
		if (mAnonymousDeviceCallbacks.size() > 0) {
			GattProxyService.DeviceCallback[] tcb = new GattProxyService.DeviceCallback[mAnonymousDeviceCallbacks
					.size()];
			mAnonymousDeviceCallbacks.toArray(tcb);
			for (GattProxyService.DeviceCallback dcb : tcb) {
				dcb.onServicesDiscovered(gatt.getDevice(), status);
			}
		}
	}

	/*
	 * Callback indicating the result of a characteristic write operation.
	 */
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		Log.d(TAG, "onCharacteristicWrite() - characteristic="
				+ Constants.nameUUID(characteristic.getUuid()) + ", status="
				+ Constants.nameGattResultStatus(status));
		unlockAndComplete();

		// Characteristic results go to the one mapped listener only, never to the device listener
		// lists.
		GattProxyService.CharacteristicCallback cb = this.mChararcteristicCallbacks
				.get(characteristic);
		if (cb != null) {
			cb.onCharacteristicWrite(characteristic, status);
		}
	}

	/*
	 * Callback reporting the result of a characteristic read operation.
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			int status) {
		Log.d(TAG, "onCharacteristicRead() - characteristic="
				+ Constants.nameUUID(characteristic.getUuid()) + ", status="
				+ Constants.nameGattResultStatus(status));
		unlockAndComplete();

		GattProxyService.CharacteristicCallback cb = this.mChararcteristicCallbacks
				.get(characteristic);
		if (cb != null) {
			cb.onCharacteristicRead(characteristic, status);
		}
	}

	/**
	 * Notifications and indications are unsolicited, so they do not touch the lock.
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "onCharacteristicChanged() - characteristic="
				+ Constants.nameUUID(characteristic.getUuid()));

		GattProxyService.CharacteristicCallback cb = this.mChararcteristicCallbacks
				.get(characteristic);
		if (cb != null) {
			cb.onCharacteristicChanged(characteristic);
		}
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status) {
		// Ends whatever request is outstanding, whatever the status.
		unlockAndComplete();
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status) {
		// Completes the descriptor write started by setCharacteristicNotification or
		// setCharacteristicIndication, freeing the lock whatever the status.
		unlockAndComplete();
	}

	/************************** Register external callbacks **************************/
	public void registerDeviceCallback(GattProxyService.DeviceCallback cb) {
		// The contains check keeps one listener from receiving each event twice.
		if (!mDeviceCallbacks.contains(cb))
			mDeviceCallbacks.add(cb);
	}

	public void unregisterDeviceCallback(GattProxyService.DeviceCallback cb) {
		mDeviceCallbacks.remove(cb);
	}

	public void registerAnonymousDeviceCallback(GattProxyService.DeviceCallback cb) {
		if (!mAnonymousDeviceCallbacks.contains(cb))
			mAnonymousDeviceCallbacks.add(cb);
	}

	public void unregisterAnonymousDeviceCallback(GattProxyService.DeviceCallback cb) {
		mAnonymousDeviceCallbacks.remove(cb);
	}

	public void setCharacteristicCallback(BluetoothGattCharacteristic ch,
			GattProxyService.CharacteristicCallback cb) {
		// Replaces any listener already mapped to this characteristic.
		this.mChararcteristicCallbacks.put(ch, cb);
	}

	public void removeCharacteristicCallback(BluetoothGattCharacteristic ch) {
		this.mChararcteristicCallbacks.remove(ch);
	}

	/**
	 * Not a GATT callback; bond changes are pushed in from outside and dropped when no gatt is
	 * set.
	 */
	public void onBondStateChange(int newState) {
		if (mBluetoothGatt != null) {
			if (mDeviceCallbacks.size() > 0) {
				GattProxyService.DeviceCallback[] tcb = new GattProxyService.DeviceCallback[mDeviceCallbacks
						.size()];
				mDeviceCallbacks.toArray(tcb);
				for (GattProxyService.DeviceCallback dcb : tcb) {
					dcb.onBondStateChange(mBluetoothGatt.getDevice(), newState);
				}
			}

			if (mAnonymousDeviceCallbacks.size() > 0) {
				GattProxyService.DeviceCallback[] tcb = new GattProxyService.DeviceCallback[mAnonymousDeviceCallbacks
						.size()];
				mAnonymousDeviceCallbacks.toArray(tcb);
				for (GattProxyService.DeviceCallback dcb : tcb) {
					dcb.onBondStateChange(mBluetoothGatt.getDevice(), newState);
				}
			}
		}
	}

	private boolean tryAcquireLock(long timeout, String gattDevice) {
		boolean acquired = false;
		try {
			// An interrupt is treated like a timeout, so waitAndLock then forces the lock open and
			// returns false.
			acquired = mLock.tryAcquire(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.e(TAG, "tryAcquireLock interrupted exception for " + gattDevice, e);
			acquired = false;
		}
		return acquired;
	}

	public void releaseLock(String gattDevice) {
		// Release fails only when the lock was already free, which is logged and otherwise
		// ignored.
		if (!mLock.release()) {
			Log.d(TAG, "Nothing to unlock, " + gattDevice + " was already unlocked.");
		}
	}

	/**
	 * Used by waitAndLock only for logging and by onConnectionStateChange to decide whether a
	 * disconnect must free the lock.
	 */
	public boolean isLocked() {
		return mLock.isLocked();
	}
}
