package com.raltatro.athome.lib.connect.home;

import android.content.Context;

import com.raltatro.athome.lib.connect.device.ADevice;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;

import java.util.UUID;

/**
 * A home this device is paired with: its UUID and its name. The devices of the home
 * ({@link ADevice}) hold a relation to it.
 */
public class AHome {
    /**
     * UUID of the home
     */
    private final UUID mUUID;
    /**
     * Human readable name of the home
     */
    private String mName;

    /**
     * Constructor
     * @param uuid uuid of the home
     * @param name name of the home, may be null
     */
    public AHome(UUID uuid, String name) {
        mUUID = uuid;
        mName = name;
    }

    /**
     * @return the home unique identifier
     */
    public UUID getUUID() {
        return mUUID;
    }

    /**
     * @return the home name
     */
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Creates this device as a client of the home and loads its registration state.
     * @param uuid uuid of this device
     * @param password the home password if set
     * @return the loaded client device
     * @throws RaltatroErrorTypeException if the device cannot be loaded
     */
    public ADevice createClient(UUID uuid, String password, Context context) throws RaltatroErrorTypeException {
        ADevice client = new ADevice(uuid, ADevice.DeviceType.ANDROID, this);
        client.load(context, password);
        return client;
    }

    @Override
    public String toString() {
        return "AHome{uuid=" + mUUID + ", name=" + mName + "}";
    }
}
