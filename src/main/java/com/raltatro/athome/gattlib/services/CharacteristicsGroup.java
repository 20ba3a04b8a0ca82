/*
 * Resolves a fixed list of characteristic UUIDs against one GATT service of one device, then
 * routes reads, writes, notification and indication setup, and callback registration for them
 * through the GattProxyService. The constructor only records the UUID lists, and init must succeed
 * before any operation acts, because each operation checks the initialized flag and then looks the
 * characteristic up in the map that init fills. destroy empties that map and resets the flag, so
 * later calls return false or do nothing until init runs again. Methods that touch the map are
 * synchronized on the group instance.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CharacteristicsGroup {

    private static final String TAG = "CharacteristicsGroup";


    private BluetoothDevice mDevice;
    private BluetoothGattService mService;
    private GattProxyService mGattProxyService;
    private boolean mInitialized;
    /**
     * Required UUIDs in constructor order; createCharacteristics walks only this list, so it
     * decides which characteristics are looked up at all.
     */
    private List<UUID> mCharacteristicUuids;
    /**
     * Consulted only when a UUID from the required list is missing; a UUID that appears here but
     * not in the required list is never looked up.
     */
    private List<UUID> mCharacteristicOptionalUuids;
    /**
     * Holds only the characteristics actually found, so an absent optional UUID has no entry and
     * operations on it return false.
     */
    private HashMap<UUID, BluetoothGattCharacteristic> mCharacteristicsMap;

    public CharacteristicsGroup(GattProxyService appService, BluetoothGattService service,  BluetoothDevice device,
                                UUID[] uuids, UUID[] optionalUuids) {
        mInitialized = false;
        mCharacteristicUuids = new ArrayList<UUID>();
        mCharacteristicOptionalUuids = new ArrayList<UUID>();
        mCharacteristicsMap  = new HashMap<>();
        mGattProxyService = appService;
        mService = service;
        mDevice = device;
        mInitialized = false;
        // A null array leaves the list empty, and init then succeeds with an empty map.
        if (uuids != null) {
            for (UUID uuid : uuids) {
                mCharacteristicUuids.add(uuid);
            }
        }
        if (optionalUuids != null) {
            for (UUID uuid : optionalUuids) {
                mCharacteristicOptionalUuids.add(uuid);
            }
        }

    }

    /**
     * Returns false and leaves the group uninitialized when a required characteristic is missing;
     * calling it again resolves the UUIDs again and overwrites entries with the same keys.
     */
    public synchronized boolean init() {
        if (createCharacteristics()) {
            mInitialized = true;
        } else {
            return false;
        }
        return true;
    }

    public boolean isInitialized() {
        return  mInitialized;
    }
    public synchronized void destroy() {
        mInitialized = false;
        mCharacteristicsMap.clear();
    }

    /**
     * Attaches the same callback to every resolved characteristic; before init or after destroy
     * nothing is registered and no error is reported.
     */
    public synchronized void registerCallback(GattProxyService.CharacteristicCallback cb) {
        if (isInitialized()) {
            Set<UUID> uuids = mCharacteristicsMap.keySet();
            for (UUID uuid: uuids) {
                BluetoothGattCharacteristic charac = mCharacteristicsMap.get(uuid);
                if (charac != null) {
                    mGattProxyService.setCharacteristicCallback(charac, cb, mDevice);
                }
            }
        }
    }

    public synchronized void unregisterCallback(GattProxyService.CharacteristicCallback cb) {
        if (isInitialized()) {
            Set<UUID> uuids = mCharacteristicsMap.keySet();
            for (UUID uuid: uuids) {
                BluetoothGattCharacteristic charac = mCharacteristicsMap.get(uuid);
                if (charac != null) {
                    // Removal is keyed only by characteristic and device, so the cb argument is
                    // not passed on.
                    mGattProxyService.removeCharacteristicCallback(charac,  mDevice);
                }
            }
        }
    }

    /**
     * Returns false when the group is uninitialized or the UUID has no resolved characteristic,
     * otherwise the proxy's result; enableIndication, the writes and readCharacteristic follow the
     * same rule.
     */
    public synchronized boolean enableNotification(UUID uuid, boolean enableNotif) {
        boolean result = false;
        if (isInitialized()) {
            BluetoothGattCharacteristic charac = mCharacteristicsMap.get(uuid);
            if (charac != null) {
                result = mGattProxyService.enableNotification(enableNotif, charac, mDevice);
            }
        }
        return result;
    }

    public synchronized boolean enableIndication(UUID uuid, boolean enableNotif) {
        boolean result = false;
        if (isInitialized()) {
            BluetoothGattCharacteristic charac = mCharacteristicsMap.get(uuid);
            if (charac != null) {
                result = mGattProxyService.enableIndication(enableNotif, charac, mDevice);
            }
        }
        return result;
    }
    public synchronized boolean writeCharacteristic(UUID uuid, byte[] value) {
        boolean result = false;
        if (isInitialized()) {
            BluetoothGattCharacteristic charac = mCharacteristicsMap.get(uuid);
            if (charac != null) {
                // The value is stored on the characteristic object before the proxy write; since
                // every method here is synchronized on this group, another caller of this group
                // cannot replace it between the two steps.
                charac.setValue(value);
                result = mGattProxyService.writeCharacteristic(charac, mDevice);
            }
        }
        return result;
    }
    public synchronized boolean writeCharacteristic(UUID uuid, String value) {
        boolean result = false;
        if (isInitialized()) {
            BluetoothGattCharacteristic charac = mCharacteristicsMap.get(uuid);
            if (charac != null) {
                charac.setValue(value);
                result = mGattProxyService.writeCharacteristic(charac, mDevice);
            }
        }
        return result;
    }
    public synchronized boolean writeCharacteristic(UUID uuid, int value, int formatType, int offset) {
        boolean result = false;
        if (isInitialized()) {
            BluetoothGattCharacteristic charac = mCharacteristicsMap.get(uuid);
            if (charac != null) {
                // formatType and offset go straight to BluetoothGattCharacteristic.setValue, which
                // encodes the int in that format at that byte offset.
                charac.setValue(value, formatType, offset);
                result = mGattProxyService.writeCharacteristic(charac, mDevice);
            }
        }
        return result;
    }
    public synchronized boolean writeCharacteristic(UUID uuid, int mantissa, int exponent, int formatType, int offset) {
        boolean result = false;
        if (isInitialized()) {
            BluetoothGattCharacteristic charac = mCharacteristicsMap.get(uuid);
            if (charac != null) {
                charac.setValue(mantissa, exponent, formatType, offset);
                result = mGattProxyService.writeCharacteristic(charac, mDevice);
            }
        }
        return result;
    }

    /**
     * The write type stays on the characteristic and applies to later writes; an unknown UUID is
     * ignored silently.
     */
    public synchronized void setCharacteristicWriteType(UUID uuid, int writeType) {
        if (isInitialized()) {
            BluetoothGattCharacteristic charac = mCharacteristicsMap.get(uuid);
            if (charac != null) {
                charac.setWriteType(writeType);
            }
        }
    }

    public synchronized boolean readCharacteristic(UUID uuid) {
        boolean result = false;
        if (isInitialized()) {
            BluetoothGattCharacteristic charac = mCharacteristicsMap.get(uuid);
            if (charac != null) {
                result = mGattProxyService.readCharacteristic(charac, mDevice);
            }
        }
        return result;
    }

    public synchronized BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        // Unlike the other accessors this does not check the initialized flag; it returns null for
        // unresolved UUIDs and for every UUID after destroy.
        return mCharacteristicsMap.get(uuid);
    }

    private boolean createCharacteristics() {
        boolean result = true;
        for (UUID uuid: mCharacteristicUuids) {

            Log.d(TAG, "create characteristic for " + mDevice.getAddress() + " uuid=" +  uuid);
            BluetoothGattCharacteristic charac = mService.getCharacteristic(uuid);
            if (charac != null) {
                mCharacteristicsMap.put(uuid, charac);
            } else {
                Log.d(TAG, "cannot get gatt characteristic for uuid=" + uuid);
                // All or nothing: with required {A, B} and optional {B}, a service lacking B gives
                // a map holding only A and true, while a service lacking A clears the map, returns
                // false and skips every UUID after A.
                if (!mCharacteristicOptionalUuids.contains(uuid)) {
                    //all or nothing
                    mCharacteristicsMap.clear();
                    result = false;
                    break;
                }
            }
        }
        return result;
    }



}
