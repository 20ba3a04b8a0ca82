/*
 * Runs an Android bound service that wraps the platform Bluetooth LE APIs: one shared LE scan, one
 * GATT connection per remote device, and bonding and PIN handling. Clients bind, take the instance
 * from LocalBinder, and must call init before any other call, because almost every method returns
 * early while mBluetoothAdapter is null. Scan results from the single platform callback are fanned
 * out to three tables of ScanCallback: by filter type, by device, and anonymous. Connections live
 * in mDevices as GattProxyDevice objects, and every per-device operation looks one up there and
 * delegates to it, doing nothing when none exists. Bond-state and pairing broadcasts are routed
 * the same way to the tracked proxy.
 */
package com.raltatro.athome.gattlib.proxy;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.raltatro.athome.gattlib.util.ScanInfos;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The service holds all Bluetooth state for its clients; unbinding or destroying it closes every
 * tracked GATT connection.
 */
public class GattProxyService extends Service {

    private final static String TAG = GattProxyService.class.getSimpleName();

    /**
     * Sent as UTF-8 bytes in answer to a pairing request, but only for devices that already have
     * an entry in mDevices.
     */
    private static final String PERIPHERAL_PIN = "000000";
    /**
     * Literal action string used on releases before KitKat, where the BluetoothDevice constant is
     * not public.
     */
    private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private boolean mScanning = false;

    /**
     * Created on the thread that constructs the service, so the delayed scan stop runs on that
     * thread's looper.
     */
    private Handler mHandler = new Handler();
    private ScanRunnable mScanRunnable = new ScanRunnable();
    /**
     * Guarded by synchronizing on the map itself, which every access to mDevices does. An entry
     * exists from a successful connectGatt until closeConnection or close removes it; disconnect
     * leaves it in place.
     */
    private Map<BluetoothDevice, GattProxyDevice> mDevices = new HashMap<>();
    /**
     * Holds at most one callback per filter type from ScanInfos.getFilterType; registering again
     * for the same type replaces the earlier one.
     */
    private SparseArray<ScanCallback> mScanCallbacks = new SparseArray<>();
    /**
     * Holds at most one scan callback per device, keyed by BluetoothDevice equality.
     */
    private Map<BluetoothDevice, ScanCallback> mDeviceScanCallbacks = new HashMap<>();
    /**
     * Callbacks that receive every scan result; registerScanCallback keeps one copy of each by
     * equals.
     */
    private List<ScanCallback> mAnonymousScanCallbacks = new ArrayList<>();

    /**
     * Lets in-process clients reach the service object directly after binding.
     */
    public class LocalBinder extends Binder {
        final private GattProxyService mService;
        LocalBinder(GattProxyService service) { mService = service; }
        public GattProxyService getService() { return mService; }
    }

    public GattProxyService() {
    }

    /**
     * The single platform scan callback. Each result can reach up to three listeners, in this
     * order: the callback for its filter type, the callback for the device, and then every
     * anonymous callback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // A negative type skips the type dispatch. For example, a type of 2 goes to whatever
            // was registered with registerScanCallback(2, cb).
            int type = ScanInfos.getFilterType(scanRecord);
            if (type >= 0) {
                Log.d(TAG, "peripheral="+type);
                ScanCallback cb = mScanCallbacks.get(type);
                if (cb != null) {
                    cb.onScanResult(device, rssi, scanRecord);
                }
            }
            // specific device callback
            ScanCallback cb = mDeviceScanCallbacks.get(device);
            // The callback runs even when type dispatch has already delivered the same result, so
            // a listener registered both ways sees it twice.
            if (cb != null) {
                cb.onScanResult(device, rssi, scanRecord);
            }
            // Iterating over a copy lets a callback unregister itself, or another callback, while
            // the loop runs, without breaking the iteration.
            for(ScanCallback scb : new ArrayList<>(mAnonymousScanCallbacks)) {
                scb.onScanResult(device, rssi, scanRecord);
            }
        }
    };

    /**
     * Posted with a delay by scan to stop a timed scan. It does nothing if scanning was stopped in
     * the meantime.
     */
    private class ScanRunnable implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "ScanRunnable");
            if(mScanning) {
                scan(false, 0);
            }
        }
    }

    /**
     * Forwards bond-state changes to the GattProxyDevice for the device. Devices that are not
     * tracked are ignored.
     */
    private BroadcastReceiver mBluetoothAction = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                int s = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                // The device extra is used without a null check, because the bond-state broadcast
                // carries it.
                BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "bond state of device "+device.getAddress()+" changed to "+s);
                GattProxyDevice dev = findProxyDevice(device);
                if(dev != null){
                    dev.onBondStateChange(s);
                }
            }
        }
    };

    /**
     * Returns the platform result on KitKat and later. On older releases it returns true unless
     * the reflective call throws, since the invoked method's return value is not read.
     */
    private boolean setPin(BluetoothDevice dev, byte[] data)
    {
        boolean rc = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rc = dev.setPin(data);
        } else {
            // setPin is hidden before KitKat, call it by reflection
            try {
                Log.d(TAG, "setPin...");
                // Looks up the single-argument setPin(byte[]) so that the reflective call matches
                // the public signature.
                Class[] cArg = new Class[1];
                cArg[0] = byte[].class;
                Method m = dev.getClass().getMethod("setPin", cArg);
                m.invoke(dev, data);
            } catch (Exception e) {
                Log.e(TAG, "setPin failed: ", e);
                rc = false;
            }
        }
        return rc;
    }

    /**
     * A priority above the default 0, so this receiver gets the ordered pairing broadcast ahead of
     * default-priority receivers.
     */
    private static final int PAIRING_REQUEST_PRIORITY = 3;
    /**
     * Answers pairing requests only for devices this service tracks. It supplies the PIN and then
     * aborts the broadcast so that lower-priority receivers do not get it.
     */
    private BroadcastReceiver mPinRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.d(TAG, "PAIRING request for device" + device + " ble type= " + device.getType());
            // An untracked device falls through untouched and leaves pairing to the other
            // receivers.
            GattProxyDevice dev = findProxyDevice(device);
            if(dev != null) {
                byte[] pinBytes = null;
                try {
                    pinBytes = PERIPHERAL_PIN.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "UTF-8 not supported?!?");
                    return;
                }
                Log.d(TAG, "Device is pairing");
                // abortBroadcast is only allowed on ordered broadcasts, so for a non-ordered
                // delivery both the PIN and the abort are skipped.
                if(isOrderedBroadcast()) {
                    setPin(device, pinBytes);
                    abortBroadcast();
                }
            }
        }
    };

    /**
     * Each bind returns a new binder, but all of them point at this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Bound to GattPoxyService");
        return new LocalBinder(this);
    }

    /**
     * Unbinding closes every tracked connection even though the service stays alive, so a client
     * that binds again must reconnect its devices.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Registers both receivers for the life of the service; onDestroy unregisters them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mBluetoothAction, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        IntentFilter filter;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            filter = new IntentFilter(ACTION_PAIRING_REQUEST);
        } else {
            filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        // The priority is set on the filter before registering, because it only takes effect at
        // registration.
        filter.setPriority(PAIRING_REQUEST_PRIORITY);
        registerReceiver(mPinRequestReceiver, filter);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying app service");
        // The callback tables are cleared before scan(false, 0), so stopping a running scan during
        // destroy sends no onScanComplete to anyone.
        mScanCallbacks.clear();
        mDeviceScanCallbacks.clear();
        mAnonymousScanCallbacks.clear();
        scan(false, 0);
        close();
        unregisterReceiver(mBluetoothAction);
        unregisterReceiver(mPinRequestReceiver);
        super.onDestroy();
    }

    /**
     * Must succeed before scanning, connecting or any per-device call. The manager is fetched
     * once, but the adapter is fetched again on each call.
     */
    public boolean init() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * With enable true, starts the shared LE scan if it is not already running, and a positive
     * scanPeriod (in milliseconds) schedules ScanRunnable to stop it. A scanPeriod of 0 or less
     * scans until scan(false, …) is called. With enable false, notifies listeners and stops.
     */
    public void scan(boolean enable, long scanPeriod) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Any pending timed stop is cancelled first, so each call restarts the stop timer. For
        // example, scan(true, 5000) followed two seconds later by scan(true, 5000) stops about
        // seven seconds after the first call.
        mHandler.removeCallbacks(mScanRunnable);

        if (enable) {
            boolean delayStop = false;
            // A scan that is already running is not restarted; only its stop timer is rearmed.
            if (mScanning) {
                // already scanning
                delayStop = true;
            } else {
                // If startLeScan returns false, mScanning stays false and no stop is scheduled.
                if (mBluetoothAdapter.startLeScan(mLeScanCallback)) {
                    mScanning = true;
                    delayStop = true;
                    if (scanPeriod > 0) {
                        mHandler.postDelayed(mScanRunnable, scanPeriod);
                    }
                }
            }
            if (delayStop) {
                // Automatically end scanning after period of time.
                if (scanPeriod > 0) {
                    mHandler.postDelayed(mScanRunnable, scanPeriod);
                }
            }
        } else {
            if (mScanning) {
                // onScanComplete reaches anonymous callbacks first, then device callbacks, then
                // type callbacks. It is only sent when a scan was actually running, and each table
                // is copied first so that callbacks may change the registrations.
                for(ScanCallback scb : new ArrayList<>(mAnonymousScanCallbacks)) {
                    scb.onScanComplete();
                }
                // The values view is copied into an array before the callbacks run, so a callback
                // that unregisters a device does not disturb the loop.
                if(mDeviceScanCallbacks.size() > 0) {
                    Log.d(TAG, "scan complete mDeviceScanCallbacks size="+mDeviceScanCallbacks.size());
                    Collection<ScanCallback> allCbs = mDeviceScanCallbacks.values();
                    if(allCbs != null && allCbs.size() > 0) {
                        Log.d(TAG, "scan complete all cbs ok");
                        ScanCallback[] scbs = new ScanCallback[allCbs.size()];
                        allCbs.toArray(scbs);
                        for (ScanCallback scb : scbs) {
                            scb.onScanComplete();
                        }
                    }
                }
                if(mScanCallbacks.size() > 0) {
                    // A clone is iterated so that type callbacks may unregister while being
                    // notified; clearing the clone leaves the registrations intact.
                    SparseArray<ScanCallback> scbs = mScanCallbacks.clone();
                    if(scbs != null) {
                        for (int i = 0; i < scbs.size(); i++) {
                            ScanCallback scb = scbs.valueAt(i);
                            scb.onScanComplete();
                        }
                        scbs.clear();
                    }
                }
            }
            // Cleared and stopped even when no scan was running, so a stop request is always
            // passed to the adapter.
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * passive becomes connectGatt's autoConnect flag: false tries a direct connection now, and
     * true lets the stack connect when the device becomes available. The whole lookup and insert
     * runs under the mDevices lock, so two threads cannot create two proxies for one device.
     */
    private boolean connect(BluetoothDevice device, boolean passive) {
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
            return false;
        }
        synchronized (mDevices) {
            GattProxyDevice proxy = mDevices.get(device);
            // A proxy is stored only when connectGatt returns a BluetoothGatt, so a failed attempt
            // leaves no entry and the next call tries again from scratch.
            if (proxy == null) {
                GattProxyDevice proxy_dev = new GattProxyDevice(mBluetoothManager);
                // The new proxy is the GATT callback target, so connection and characteristic
                // events for this device arrive in GattProxyDevice.
                BluetoothGatt gatt = device.connectGatt(this, passive, proxy_dev);
                if (gatt != null) {
                    proxy_dev.setGatt(gatt);
                    mDevices.put(device, proxy_dev);
                    return true;
                }
                return false;
            } else {
                // Make sure device is really connected
                switch (mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT)) {
                    // An existing entry is checked against the manager's real GATT state, because
                    // the proxy may outlive its link.
                    case BluetoothAdapter.STATE_CONNECTED:
                    case BluetoothAdapter.STATE_CONNECTING:
                        // already connected/connecting
                        return true;
                    // Example: after disconnect the entry remains and the state reads
                    // STATE_DISCONNECTED, so the existing proxy reconnects its own GATT instead of
                    // opening a new one.
                    case BluetoothAdapter.STATE_DISCONNECTED:
                    case BluetoothAdapter.STATE_DISCONNECTING:
                        // seen as connected but disconnected
                        return proxy.connect();
                    // Any other state value counts as failure.
                    default:
                        return false;
                }
            }
        }
    }

    public boolean connect(BluetoothDevice device) {
        return connect(device, false);
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for an address that is not a valid Bluetooth
     * address, so a malformed string raises instead of returning false.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null) {
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        return connect(device);
    }

    /**
     * Same as connect, but with autoConnect enabled. Because an existing entry is reused, passive
     * mode only applies when the first connect creates the proxy.
     */
    public boolean connectPassive(BluetoothDevice device) {
        return connect(device, true);
    }
    public boolean connectPassive(String address) {
        if (mBluetoothAdapter == null) {
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        return connectPassive(device);
    }

    /**
     * Drops the link but keeps the proxy in mDevices, which lets a later connect reuse it.
     */
    public void disconnect(BluetoothDevice device) {
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
            return;
        }
        GattProxyDevice proxy = findProxyDevice(device);
        if (proxy != null) {
            proxy.disconnect();
        }
    }

    public void disconnect(String address) {
        if (mBluetoothAdapter == null) {
            return;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        disconnect(device);
    }

    /**
     * Ends the link and releases the GATT object. Removing the entry means the next connect builds
     * a new proxy and GATT connection.
     */
    public void closeConnection(BluetoothDevice device) {
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
            return;
        }
        synchronized (mDevices) {
            GattProxyDevice proxy = mDevices.get(device);
            if(proxy != null) {
                // disconnect is called before close so that the link is torn down before the GATT
                // object is released.
                proxy.disconnect();
                proxy.close();
                mDevices.remove(device);
            }
        }
    }

    public void closeConnection(String address) {
        if (mBluetoothAdapter == null) {
            return;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        closeConnection(device);
    }

    /**
     * Releases all tracked connections. The proxies are closed after the lock is dropped, so their
     * callbacks cannot block against mDevices.
     */
    private void close() {
        Collection<GattProxyDevice> devices;
        synchronized (mDevices) {
            // copy, since the values view is emptied by clear()
            devices = new ArrayList<>(mDevices.values());
            mDevices.clear();
        }
        for (GattProxyDevice proxy : devices) {
            proxy.close();
        }
    }

    /**
     * Like the other per-device calls below, this returns false when init has not succeeded, the
     * device is null, or no proxy exists; otherwise it returns whatever the proxy reports.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
        boolean res = false;
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if (proxy != null) {
                res = proxy.readCharacteristic(characteristic);
            }
        }
        return res;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
        boolean res = false;
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if (proxy != null) {
                res = proxy.writeCharacteristic(characteristic);
            }
        }
        return res;
    }

    /**
     * enable chooses between turning notifications on and off; the proxy does the work.
     */
    public boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
        boolean res = false;
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if (proxy != null) {
                res = proxy.setCharacteristicNotification(characteristic, enable);
            }
        }
        return res;
    }

    /**
     * The indication counterpart of enableNotification, delegated to a separate proxy method.
     */
    public boolean enableIndication(boolean enable, BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
        boolean res = false;
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if (proxy != null) {
                res = proxy.setCharacteristicIndication(characteristic, enable);
            }
        }
        return res;
    }

    public boolean readRemoteRssi(BluetoothDevice device) {
        boolean res = false;
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if (proxy != null) {
                res = proxy.readRemoteRssi();
            }
        }
        return res;
    }

    /**
     * Returns null, not an empty list, when there is no adapter, no device or no tracked proxy.
     */
    public List<BluetoothGattService> getPrimaryServices(BluetoothDevice device) {
        List<BluetoothGattService> services = null;
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if (proxy != null) {
                services = proxy.getPrimaryServices();
            }
        }
        return services;
    }

    /**
     * Only works on a device connected through this service, since an untracked device yields
     * false.
     */
    public boolean discover(BluetoothDevice device) {
        boolean res = false;
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if (proxy != null) {
                res = proxy.discover();
            }
        }
        return res;
    }

    /**
     * Unlike the other address overloads, this one checks for a null address before the lookup.
     */
    public boolean discover(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        return discover(device);
    }

    /**
     * Result is the proxy's refresh outcome, or false when no proxy is tracked.
     */
    public boolean refresh(BluetoothDevice device) {
        boolean res = false;
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if (proxy != null) {
                res = proxy.refresh();
            }
        }
        return res;
    }

    /**
     * Returns null when either UUID is not found by the proxy, or when the device is untracked.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID charUuid, BluetoothDevice device) {
        BluetoothGattCharacteristic characteristic = null;
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if (proxy != null) {
                characteristic = proxy.getCharacteristic(serviceUuid, charUuid);
            }
        }
        return characteristic;
    }

    public BluetoothGattService getService(UUID serviceUuid, BluetoothDevice device) {
        BluetoothGattService service = null;
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if (proxy != null) {
                service = proxy.getService(serviceUuid);
            }
        }
        return service;
    }

    /**
     * True only if the device is tracked and its proxy currently returns a service for the UUID.
     * That relies on the services the proxy already knows about, so call it after discovery.
     */
    public boolean isServiceAvailable(UUID serviceUuid, BluetoothDevice device) {
        boolean rc = false;
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if(proxy != null) {
                BluetoothGattService service = proxy.getService(serviceUuid);
                if(service != null) {
                    rc = true;
                }
            }
        }
        return rc;
    }

    // Passing null will register callback for any device
    public void registerDeviceCallback(BluetoothDevice device, DeviceCallback cb) {
        // A null device adds cb as an anonymous callback on each proxy that exists at this moment.
        // Devices connected later do not get it unless this is called again.
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        } else if(device == null) {
            // The proxies are copied under the lock and registered outside it, so the callbacks
            // are added without holding mDevices.
            Collection<GattProxyDevice> devices;
            synchronized (mDevices) {
                devices = new ArrayList<>(mDevices.values());
            }
            for (GattProxyDevice proxydevice : devices) {
                proxydevice.registerAnonymousDeviceCallback(cb);
            }
        } else {
            // A specific device that is not yet tracked is silently skipped, so connect first,
            // then register.
            GattProxyDevice dev = findProxyDevice(device);
            if (dev != null) {
                dev.registerDeviceCallback(cb);
            }
        }
    }

    /**
     * Mirrors registerDeviceCallback. With a null device, cb is removed from the anonymous
     * callbacks of the proxies tracked now.
     */
    public void unregisterDeviceCallback(BluetoothDevice device, DeviceCallback cb) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        } else if(device == null) {
            Collection<GattProxyDevice> devices;
            synchronized (mDevices) {
                devices = new ArrayList<>(mDevices.values());
            }
            for (GattProxyDevice proxydevice : devices) {
                proxydevice.unregisterAnonymousDeviceCallback(cb);
            }
        } else {
            GattProxyDevice dev = findProxyDevice(device);
            if (dev != null) {
                dev.unregisterDeviceCallback(cb);
            }
        }
    }

    /**
     * Replaces any callback already registered for this type.
     */
    public void registerScanCallback(int type, ScanCallback cb) {
        mScanCallbacks.put(type, cb);
        Log.d(TAG, "new scan callback registered");
    }

    /**
     * Replaces any callback already registered for this device.
     */
    public void registerScanCallback(BluetoothDevice device, ScanCallback cb) {
        mDeviceScanCallbacks.put(device, cb);
        Log.d(TAG, "new device scan callback registered");
    }

    /**
     * The duplicate check uses the list's equals, so a callback added twice is still notified only
     * once per result.
     */
    public void registerScanCallback(ScanCallback cb) {
        if(!mAnonymousScanCallbacks.contains(cb)) {
            mAnonymousScanCallbacks.add(cb);
            Log.d(TAG, "new anonymous scan callback registered");
        } else {
            Log.d(TAG, "anonymous scan callback already registered");
        }
    }

    /**
     * Removes by type; it is a no-op if nothing is registered for it.
     */
    public void unregisterScanCallback(int type) {
        mScanCallbacks.remove(type);
        Log.d(TAG, "scan callback removed");
    }

    public void unregisterScanCallback(BluetoothDevice device) {
        mDeviceScanCallbacks.remove(device);
        Log.d(TAG, "device scan callback removed");
    }

    /**
     * Removes the first equal entry; because adds are deduplicated, that is the only one.
     */
    public void unregisterScanCallback(ScanCallback cb) {
        mAnonymousScanCallbacks.remove(cb);
        Log.d(TAG, "anonymous scan callback removed");
    }

    /**
     * Binds cb to one characteristic on a tracked device; untracked devices are ignored.
     */
    public void setCharacteristicCallback(BluetoothGattCharacteristic ch, CharacteristicCallback cb,
                                          BluetoothDevice device) {
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice dev = findProxyDevice(device);
            if (dev != null) {
                dev.setCharacteristicCallback(ch, cb);
            }
        }
    }

    public void removeCharacteristicCallback(BluetoothGattCharacteristic ch, BluetoothDevice device) {
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice dev = findProxyDevice(device);
            if (dev != null) {
                dev.removeCharacteristicCallback(ch);
            }
        }
    }

    /**
     * Looks the device up through the adapter, so an invalid address throws as in connect(String).
     */
    public boolean isBonded(String addr) {
        if(mBluetoothAdapter == null) {
            return false;
        }
        BluetoothDevice dev = mBluetoothAdapter.getRemoteDevice(addr);
        return isBonded(dev);
    }

    /**
     * Dereferences dev directly, so a null device throws NullPointerException rather than
     * returning false.
     */
    public boolean isBonded(BluetoothDevice dev) {
        return (dev.getBondState() == BluetoothDevice.BOND_BONDED);
    }

    /**
     * Starts bonding by invoking createBond reflectively. true only means the call did not throw;
     * the method's own boolean result is ignored, and the outcome arrives later as a bond-state
     * broadcast.
     */
    public boolean bondDevice(BluetoothDevice device) {
        boolean rc = true;
        try {
            Log.d(TAG, "Start Pairing...");
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, "Pairing failed: ", e);
            rc = false;
        }
        return rc;
    }

    /**
     * Acts only while bonding is in progress. In any other state nothing is invoked and true is
     * returned.
     */
    public boolean cancelBondProcess(BluetoothDevice device) {
        boolean rc = true;
        try {
            if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                Method m = device.getClass().getMethod("cancelBondProcess", (Class[]) null);
                m.invoke(device, (Object[]) null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Cancel pairing failed: ", e);
            rc = false;
        }
        return rc;
    }

    /**
     * Acts only on a bonded device. An unbonded device returns true without any call, so true does
     * not mean a bond was removed.
     */
    public boolean removeBond(BluetoothDevice device) {
        boolean rc = true;
        try {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unpairing failed: ", e);
            rc = false;
        }
        return rc;
    }

    /**
     * Passed straight to the proxy; it is a no-op for untracked devices.
     */
    public void releaseCommand(BluetoothDevice device) {
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if (proxy != null) {
                proxy.releaseCommand();
            }
        }
    }

    /**
     * Reports the proxy's view of the link; an untracked device is reported as not connected.
     */
    public boolean isConnected(BluetoothDevice device) {
        boolean rc = false;
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified device.");
        } else {
            GattProxyDevice proxy = findProxyDevice(device);
            if (proxy != null) {
                rc = proxy.isConnected();
            }
        }
        return rc;
    }

    /** callback for characteristic */
    public static class CharacteristicCallback {
        /**
         * No-op defaults, so subclasses override only the events they need.
         */
        public void  onCharacteristicRead(BluetoothGattCharacteristic ch, int status)  {}
        public void  onCharacteristicChanged(BluetoothGattCharacteristic ch) {}
        public void  onCharacteristicWrite(BluetoothGattCharacteristic ch, int status) {}
    }

    /** callback for specific scan */
    public interface ScanCallback {
        /**
         * onScanResult runs on the platform scan callback's thread; onScanComplete runs on
         * whichever thread stops the scan.
         */
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
        public void onScanComplete();
    }

    /** callback for specific device */
    public static class DeviceCallback {
        /**
         * No-op defaults. GattProxyDevice invokes these with the device it wraps.
         */
        public void onServicesDiscovered(BluetoothDevice device, int status){}
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {}
        public void onBondStateChange(BluetoothDevice device, final int newState) {}
        public void onReliableWriteCompleted(BluetoothDevice device, final int status) {}
        public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {}
    }

    /**
     * Single locked lookup used by every per-device call; null means the device has no live proxy
     * entry.
     */
    private GattProxyDevice findProxyDevice(BluetoothDevice device) {
        synchronized(mDevices) {
            return mDevices.get(device);
        }
    }

}
