/*
 * Home standing for the device itself. It always reports paired and in range, and its address is
 * 127.0.0.1. pair and unpair do nothing. The home name is kept in the default shared preferences
 * and defaults to a string resource. A database entry for the home is ensured on construction.
 */
package com.raltatro.athome.center.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.utils.StringUtils;

import java.util.UUID;

class DeviceLocalHome extends Home {

    private static final String PREF_HOME_NAME = "pref_local_home_name";
    private final SharedPreferences mPreferences;
    private final HomeConnection mConnection;

    /**
     * Name-based UUID from a fixed string, so the id is the same on every run.
     */
    public static final UUID HOME_ID = UUID.nameUUIDFromBytes("DeviceLocalHome"
            .getBytes(StringUtils.CHARSET_UTF8));

    public DeviceLocalHome(Context context, HomeManager.HomeManagerCallbacks aHomeManagerCallbacks) {
        super(HOME_ID, context, aHomeManagerCallbacks);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Set directly to paired, since this home has no pairing step.
        mState = ConnectionState.STATE_PAIRED;
        mConnection = new DeviceLocalHomeConnection(this);
        setHomeNameInternal(mPreferences.getString(PREF_HOME_NAME, context.getString(R.string.homes_device)));
        ensureDb(getHomeId(), getHomeName());
    }

    @Override
    public boolean isPaired() {
        return true;
    }

    @Override
    public void pair() {
    }

    @Override
    public void unpair() {
    }

    @Override
    protected HomeConnection getConnection() {
        return mConnection;
    }

    @Override
    public void requestNameChange(String newName) {
        // The query goes out first, and then the name is updated locally.
        send(Queries.setHomeName(newName));
        setHomeNameInternal(newName);
    }

    @Override
    protected void onHomeNameChange(String newName) {
        // Writes only when the stored name differs, so an unchanged name causes no preference
        // write.
        if (!mPreferences.getString(PREF_HOME_NAME, "").equals(newName)) {
            mPreferences.edit().putString(PREF_HOME_NAME, newName).apply();
        }
    }

    @Override
    public boolean isInRange() {
        return true;
    }

    @Override
    public String getIp() {
        return "127.0.0.1";
    }

}
