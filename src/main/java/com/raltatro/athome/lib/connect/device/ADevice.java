package com.raltatro.athome.lib.connect.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raltatro.athome.lib.connect.RaltatroProgrammingException;
import com.raltatro.athome.lib.connect.ahs.ServerProtocol;
import com.raltatro.athome.lib.connect.home.AHome;
import com.raltatro.athome.lib.connect.pki.RaltatroKeyManager;
import com.raltatro.athome.lib.connect.pki.Pki;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;

import java.security.PublicKey;
import java.util.UUID;

/**
 * The base class for devices hold by AHome
 */
public class ADevice {
    /**
     * UUID of the device
     */
    protected final UUID mUUID;
    /**
     * relation to the home for which this device was registered
     */
    protected AHome mHome;
    /**
     * Is this device registered to the raltatro server
     */
    protected boolean mIsRegistered;
    
    /**
     * Type of Devices supported
     */
    public enum DeviceType {
        /**
         * Android device : default type
         */
        ANDROID,
        /**
         * IOS device
         */
        IOS,
        /**
         * GATEWAY device
         */
        GATEWAY,
    };
    /**
     * Registration ID needed to send push notifications
     */
    protected String mRegId;
    /**
     * type of device
     */
    protected DeviceType mType;

    private static final String TAG = "ADevice";

    /**
     * Helper used to ensure Device types
     * @param nameValue device type name as string
     * @return {@link DeviceType}
     */
    public static DeviceType typeFromString(String nameValue) {
        // Matching ignores case. Any other value, including null, falls back to ANDROID, e.g.
        // "Gateway" gives GATEWAY and "tv" gives ANDROID.
        if (DeviceType.IOS.toString().equalsIgnoreCase(nameValue)) {
            return DeviceType.IOS;
        } else if (DeviceType.GATEWAY.toString().equalsIgnoreCase(nameValue)) {
            return DeviceType.GATEWAY;
        }
        return DeviceType.ANDROID;
    }

    /**
     * Constructor
     * @param uuid uuid assigned to device
     * @param type what type of device is it
     * @param home home which this device belongs to
     */
    public ADevice(UUID uuid, DeviceType type, AHome home) {
        mUUID = uuid;
        mHome = home;
        mType = type;
        mRegId = null;
    }

    /**
     * @return the Device unique identifier
     */
    public UUID getUUID() {
        return mUUID;
    }

    /**
     * @return the home to which this Device belongs
     */
    public AHome getHome() {
        return mHome;
    }
    
    /**
     * @return the device type
     */
    public DeviceType getType() {
        return mType;
    }
    /**
     * @return registration ID used for push notifications
     */
    public String getRegId() {
        return mRegId;
    }
    /**
     * Register device to the Raltatro Server
     * @param fullName Human readable device name
     * @param pushRegId gcm registration Id
     * @param sessionToken ticket
     * @param homePassword the home password if set
     * @param swVersion software version
     * @return the Raltatro Home Server UUID on successful register
     * @throws {@link com.raltatro.athome.lib.error.RaltatroErrorTypeException} if an error is captured
     */
    public UUID register(String fullName,
            String pushRegId,
            String sessionToken,
            String homePassword,
            Pki pki,
            Long swVersion,
            Context context) throws RaltatroErrorTypeException {
        // The home is needed as well as the UUID: its UUID selects the certificate chain and is
        // sent to the server with the home name.
        if (mUUID == null || mHome == null) {
            throw new RaltatroProgrammingException("UUID not set");
        }

        // mRegId is updated before the server call, so it keeps the new value even when
        // registration fails.
        Log.d(TAG, "register" + ": " + pushRegId);
        mRegId = pushRegId;
        ServerProtocol server = ServerProtocol.create(new ServerProtocol.ServerProtocolAuthCert(pki, mHome.getUUID().toString()));
        try {
            // Assumes the first key manager is an RaltatroKeyManager. Any other type throws
            // ClassCastException, which is not caught here.
            RaltatroKeyManager akm = (RaltatroKeyManager)pki.getKeyManager()[0];
            // The public key comes from the first certificate of the chain stored under the home
            // UUID string.
            PublicKey pub = akm.getCertificateChain(mHome.getUUID().toString())[0].getPublicKey();
            // The type is sent in lower case, e.g. GATEWAY becomes "gateway". typeFromString reads
            // it back case-insensitively.
            server.register(mUUID, mHome.getUUID(), mType.toString().toLowerCase(),
                    mHome.getName(), pushRegId, sessionToken, homePassword, pub, swVersion, context);
        } catch (RaltatroErrorTypeException e) {
            // Already registered counts as success and falls through to set the flag. Any other
            // error propagates and leaves the flag unchanged.
            if (e.getType().equals(ErrorType.SERVER_PROTO_REGISTER_ALREADY_REGISTERED)) {
                Log.d(TAG, "Already registered as Home " + mHome.getUUID() + " Gateway " + mUUID);
            } else
                throw e;
        }

        // load() reads this key back. apply() writes asynchronously, and the key is not per device
        // or per home.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("isRegistered", true).apply();
        mIsRegistered = true;
        Log.d(TAG, "register mHome: " + mHome);
        return mHome.getUUID();
    }


    /**
     * Load the Device from shared preferences.
     * @throws {@link com.raltatro.athome.lib.error.RaltatroErrorTypeException} if an error is captured
     */
    public void load(final Context context) throws RaltatroErrorTypeException {
        load(context, "");
    }
    /**
     * Load the Device from shared preferences.
     * @throws {@link com.raltatro.athome.lib.error.RaltatroErrorTypeException} if an error is captured
     */
    public void load(final Context context, String password) throws RaltatroErrorTypeException {
        if (mUUID == null) {
            throw new RaltatroProgrammingException("UUID not set");
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when register() has never succeeded on this install.
        mIsRegistered = preferences.getBoolean("isRegistered", false);
    }

    /**
     * @return true if this device was registered to Raltatro Server
     */
    public boolean isRegistered() {
        return mIsRegistered;
    }
}
