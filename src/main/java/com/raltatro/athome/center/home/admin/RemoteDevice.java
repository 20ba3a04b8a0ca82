/*
 * Holds what is known about another device: a fixed UUID, a changeable name, an optional admin
 * flag, connection and gateway-locality flags fixed at construction, and its own AvatarLocation.
 * The admin flag is a Boolean, so an unknown status (null) can be told apart from false. isAdmin
 * treats unknown as false.
 */
package com.raltatro.athome.center.home.admin;

import android.content.Context;

import com.raltatro.athome.center.model.impl.AvatarLocation;
import com.raltatro.athome.center.model.impl.AvatarLocationData;
import com.raltatro.athome.center.protocol.HomeManager;

import java.util.UUID;

/**
 * Contains information about a remote device
 */
public class RemoteDevice {
	private final UUID mUUID;
	private String mName;
	/**
	 * Null means admin status is unknown. Only the three- and five-argument constructors can leave
	 * it null, and setAdmin always makes it non-null.
	 */
	private Boolean mIsAdmin;
	
	/**
	 * If true, the device is connected
	 */
	private boolean mIsConnected;
	
	private boolean mIsLocalOnGateway;
	private AvatarLocation mLocation;


	/**
	 * Construct a remote device specifying name and admin preference
	 */
	public RemoteDevice(UUID uuid, String name, boolean connected, Boolean isAdmin, boolean isLocalOnGateway) {
		mUUID = uuid;
		mName = name;
		mIsAdmin = isAdmin;
		mIsConnected = connected;
		mIsLocalOnGateway = isLocalOnGateway;
		// Each device gets its own AvatarLocation; location updates and reads both go through it.
		mLocation = new AvatarLocation();
	}

	public RemoteDevice(UUID uuid, String name, Boolean isAdmin) {
		this(uuid, name, false , isAdmin, false);
	}

	/**
	 * Construct a remote device model with connectivity set to false
	 */
	public RemoteDevice(UUID uuid, String name) {
		// Passes false for admin rather than null, so hasIsAdmin returns true for devices built
		// this way.
		this(uuid, name, false, false, false);
	}

	public UUID getUUID() {
		return mUUID;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void setAdmin(boolean enable) {
		mIsAdmin = enable;
	}

    public boolean isLocalOnGateway() {
        return mIsLocalOnGateway;
    }

    public boolean isOwn(Context context){
        // mUUID must be non-null here, since equals is called on it.
        return mUUID.equals(HomeManager.getInstance().getOwnUUID(context));
    }

    public boolean hasIsAdmin() {
		return mIsAdmin != null;
	}
	
	public boolean isAdmin() {
		// Example: a null flag gives hasIsAdmin false and isAdmin false, while Boolean.TRUE gives
		// true for both.
		return !hasIsAdmin() ? false : mIsAdmin;
	}
	
	public boolean isConnected() {
		return mIsConnected;
	}

	public void onAvatarLocationUpdate(AvatarLocationData location) {
		mLocation.onAvatarLocationUpdate(location);
	}

	public AvatarLocationData getLocation() {
		return mLocation.getLocation();
	}
}
