/*
 * Runs a single use-case test against a Bluetooth peripheral. onCreate reads the peripheral type
 * from the intent and binds GattProxyService. The connection callback initialises the service and
 * starts a scan filtered by that type. The first scan result is moved to the UI thread, where it
 * stops the scan and adds a TestUcFragment that gets the type and device as arguments. mService
 * and mFragment are the state these callbacks share.
 */
package com.raltatro.athome.center.tests;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.services.Constants;

/**
 * Hosts a {@link TestUcFragment}: binds GattProxyService, scans for a peripheral of the type given
 * in the intent (Constants.EXTRA_TYPE), then runs the use case on the first one found.
 */
public class TestUcActivity extends FragmentActivity {
	private static final String TAG = "TestUcActivity";
	/**
	 * Period passed to GattProxyService.scan when the scan starts.
	 */
	private static final long SCAN_PERIOD = 10000;

	/**
	 * Stays -1 when the intent has no EXTRA_TYPE, and that value is still used to register and
	 * unregister the scan callback.
	 */
	private int mType = -1;
	private GattProxyService mService = null;
	private TestUcFragment mFragment = null;

	private GattProxyService.ScanCallback mScanCallback = new GattProxyService.ScanCallback() {
		@Override
		public void onScanResult(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// runOnUiThread moves startUseCase onto the UI thread, where its fragment transaction
			// is committed.
			runOnUiThread(new Runnable() {
				public void run() {
					startUseCase(device);
				}
			});
		}

		@Override
		public void onScanComplete() {
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((GattProxyService.LocalBinder) binder).getService();
			// If init fails, no callback is registered and no scan starts, so no fragment is ever
			// added.
			if (mService.init()) {
				mService.registerScanCallback(mType, mScanCallback);
				mService.scan(true, SCAN_PERIOD);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A null service makes startUseCase ignore later results and makes onDestroy skip
			// unregistering.
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_common_host);
		mType = getIntent().getIntExtra(Constants.EXTRA_TYPE, -1);
		bindService(new Intent(this, GattProxyService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Only the first peripheral found is tested.
	 */
	private void startUseCase(BluetoothDevice device) {
		// A non-null mFragment means a device is already under test, so later results, including
		// repeats of the same device, are dropped.
		if ((mFragment != null) || (mService == null)) {
			return;
		}
		Log.d(TAG, "startUseCase type=" + mType + " device=" + device);
		// Stopping the scan and dropping the callback before building the fragment stops further
		// results from coming in.
		mService.scan(false, 0);
		mService.unregisterScanCallback(mType);
		Bundle args = new Bundle();
		args.putInt(Constants.EXTRA_TYPE, mType);
		args.putParcelable(Constants.EXTRA_DEVICE, device);
		mFragment = new TestUcFragment();
		mFragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().add(R.id.host_fragment_root, mFragment).commit();
		// commit only schedules the add; this runs it now, so the fragment's view can be checked
		// right after.
		getSupportFragmentManager().executePendingTransactions();
		// The fragment needs its view before it gets the service.
		if (mFragment.getView() != null) {
			mFragment.onServiceConnected(mService);
		}
	}

	@Override
	protected void onDestroy() {
		if (mService != null) {
			mService.unregisterScanCallback(mType);
		}
		// The fragment closes its connection first, in super.onDestroy().
		super.onDestroy();
		unbindService(mConnection);
	}
}
