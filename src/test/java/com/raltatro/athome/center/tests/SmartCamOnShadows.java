package com.raltatro.athome.center.tests;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.raltatro.athome.smartcam.SmartCamDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test glue: puts the SmartCam stand-in behind Robolectric's Bluetooth shadows. It advertises the
 * device to LE scans, connects it when the app opens a GATT client, shows its services, and
 * carries reads, writes and notifications between the device and the app's GATT callback.
 */
public class SmartCamOnShadows implements SmartCamDevice.Link {
	/**
	 * Descriptor that marks a characteristic as notifiable; notify sends nothing unless the app
	 * has written ENABLE_NOTIFICATION_VALUE into it.
	 */
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final SmartCamDevice mCam;
	private final BluetoothManager mManager;
	private final BluetoothDevice mDevice;
	/**
	 * Callbacks posted here run on the main looper when the test idles it, not inside the call
	 * that caused them.
	 */
	private final Handler mAir = new Handler(Looper.getMainLooper());
	/**
	 * mGatt and mAppCallback stay null until the app connects and connect() fills them in.
	 */
	private BluetoothGatt mGatt;
	private BluetoothGattCallback mAppCallback;

	public SmartCamOnShadows(SmartCamDevice cam, String address) {
		mCam = cam;
		Context context = RuntimeEnvironment.getApplication();
		mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = mManager.getAdapter();
		shadowOf(adapter).setEnabled(true);
		mDevice = adapter.getRemoteDevice(address);
		shadowOf(mDevice).setName("SmartCam");
		shadowOf(mDevice).setType(BluetoothDevice.DEVICE_TYPE_LE);
		// When the app opens a GATT client to this address, the shadow hands it to connect().
		shadowOf(mDevice).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				connect(gatt);
			}
		});
		cam.setLink(this);
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	/** One advertisement, heard by every running LE scan. */
	public void advertise() {
		// Only legacy LeScanCallback scans hear it, at a fixed RSSI of -60; each call is one
		// advertisement.
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(mManager.getAdapter()).getLeScanCallbacks()) {
			cb.onLeScan(mDevice, -60, mCam.getAdvertisement());
		}
	}

	private void connect(BluetoothGatt gatt) {
		mGatt = gatt;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		mAppCallback = shadow.getGattCallback();
		// Without this swap, the shadow's events would reach the app directly, and writes would
		// never reach the device.
		shadow.setGattCallback(mLink);
		for (BluetoothGattService s : mCam.getServices()) {
			shadow.addDiscoverableService(s);
			for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
				// Only characteristics that carry the config descriptor are allowed to notify.
				if (ch.getDescriptor(CLIENT_CONFIG) != null) {
					shadow.allowCharacteristicNotification(ch);
				}
			}
		}
		shadowOf(mManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
		// The link comes up a moment later, as it does over the air.
		final String address = mDevice.getAddress();
		// The 50 ms delay means the app sees the connection only after connectGatt has returned.
		mAir.postDelayed(new Runnable() {
			public void run() {
				shadowOf(mGatt).notifyConnection(address);
			}
		}, 50);
	}

	@Override
	public void notify(final BluetoothGattCharacteristic ch) {
		BluetoothGattDescriptor config = ch.getDescriptor(CLIENT_CONFIG);
		// Dropped when the app has not connected or has not enabled notifications for this
		// characteristic.
		if ((mAppCallback == null) || (config == null)
				|| !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			return;
		}
		// The value is snapshotted now and restored inside the post, so the app sees it as it was
		// at notify time even if the device changes it before the looper runs.
		final byte[] value = ch.getValue().clone();
		mAir.post(new Runnable() {
			public void run() {
				ch.setValue(value);
				mAppCallback.onCharacteristicChanged(mGatt, ch);
			}
		});
	}

	@Override
	public void disconnect() {
		mAir.post(new Runnable() {
			public void run() {
				// The manager's shadow state is reset before the app is told, so it no longer
				// lists the device that connect() added.
				ShadowBluetoothManager.reset();
				shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
			}
		});
	}

	/** Between the shadow GATT client and the app: writes go through the device first. */
	private final BluetoothGattCallback mLink = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			mAppCallback.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mAppCallback.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
			// The app gets the three-argument form, so it reads the value from the characteristic
			// itself.
			mAppCallback.onCharacteristicRead(gatt, ch, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			// The device's onWrite decides the status the app sees, and afterWrite runs only once
			// the app has that acknowledgment.
			mAppCallback.onCharacteristicWrite(gatt, ch, mCam.onWrite(ch));
			mCam.afterWrite(ch);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mAppCallback.onDescriptorWrite(gatt, descriptor, status);
		}
	};

	/** Bonding as the Bluetooth stack does it: the new bond state is broadcast. */
	@Implements(BluetoothDevice.class)
	public static class ShadowBondingDevice extends ShadowBluetoothDevice {
		/**
		 * The real device object, which goes into the broadcast's EXTRA_DEVICE.
		 */
		@RealObject
		private BluetoothDevice mReal;

		@Implementation
		protected boolean createBond() {
			return bond(BluetoothDevice.BOND_BONDED);
		}

		@Implementation
		protected boolean removeBond() {
			return bond(BluetoothDevice.BOND_NONE);
		}

		/**
		 * The previous state is read before it is overwritten, so the broadcast carries both
		 * states. createBond jumps straight to BOND_BONDED with no bonding step in between.
		 */
		private boolean bond(int state) {
			int previous = getBondState();
			setBondState(state);
			Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mReal);
			intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
			intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
			return true;
		}
	}
}
