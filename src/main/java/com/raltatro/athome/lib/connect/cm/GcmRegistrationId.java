package com.raltatro.athome.lib.connect.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * Abstraction layer holding our current GCM RegistrationId.
 *
 * This uses a SharedPreferences file to store and load the actual regId.
 *
 * The GCM regId might be invalid. To detect this, the state of the regId is saved:
 * - registering to GCM was successful
 * - New versionCode of either the app or the .apk file itself (if the app was updated without a versionCode increase)
 * - Unknown state (typically freshly installed)
 *
 * In the end, there'll be a valid state indicating that everything is fine or there is no valid regId at all.
 *
 * Thread safety:
 * - there can be only one {@link GcmRegistrationId} object at a time. This is protected by {@link GcmRegistrationId#get(Context)}
 * - updating the value on {@link GcmRegistrationId#update(String)} uses a internal lock to assign all new values in one step
 * - The getters access read-only one value that gets set by {@link GcmRegistrationId#update(String)} or
 *   the constructor. This value is read only in memory, protected by a lock. The value itself is
 *   immutable.
 */
public class GcmRegistrationId {
    private static final String TAG = "GCMRegId";
    private static final String KEY_REGID = "reg_id"; //saved RegID
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_APK_TIME = "apk_time";

    static public enum State {
        OK,
        REFRESH_REQUIRED_VERSION, // app versionCode differs from the stored one
        REFRESH_REQUIRED_APK_TIME,// .apk file time differs from the stored one
        REFRESH_REQUIRED_UNKNOWN  // no stored regId
        //^-- enum {..} is implicit a static class
    }

    /**
     * Guards mState only; every read and replace of mState holds this lock.
     */
    private final Object mStateLock = new Object[0];
    private final Context mAppContext;
    private RegIdState mState;

    // We might have only one instance. Therefore, there is one locked access method doing this.
    private static GcmRegistrationId sInstance;
    /**
     * The first caller's context creates the single instance; contexts passed later are ignored.
     */
    public synchronized static GcmRegistrationId get(Context context) {
        if (sInstance == null) {
            sInstance = new GcmRegistrationId(context);
        }
        return sInstance;
    }

    private final int mCurrentAppVersion;
    private final long mCurrentApkTime;

    private GcmRegistrationId(Context context) {
        // The application context is kept so that no Activity is held by the singleton.
        mAppContext = context.getApplicationContext();
        // Version and apk time are read once. Loaded state is compared against them, and update()
        // stores them.
        mCurrentAppVersion = getAppVersion(mAppContext);
        mCurrentApkTime = getApkDate(mAppContext);
        mState = loadFromPreferences(mAppContext, mCurrentAppVersion, mCurrentApkTime);
        Log.d(TAG, "State loaded from preferences:" + mState);
    }

    /**
     * Updates our regId with a new value.
     * @param newRegId
     * @return true if the stored regId has been replaced by a different one.
     */
    public boolean update(String newRegId) {
        if (TextUtils.isEmpty(newRegId)) {
            throw new IllegalArgumentException("newRegId is empty");
        }
        // In-memory state is replaced before apply(), which writes asynchronously, so getters see
        // the new id at once.
        synchronized (mStateLock) {
            boolean justValidated;
            if (mState.state == State.OK) {
                String oldRegId = mState.regId;
                // Once OK, only the same id may be passed again; that call returns false. A
                // different id throws.
                if (!oldRegId.equals(newRegId)) {
                    throw new IllegalStateException("Already valid regId: "+oldRegId+" can't be updated to: "+newRegId);
                }
                justValidated = false;
            } else {
                RegIdState oldState = mState;
                // Stores the current version and apk time, so the next load compares equal and
                // yields OK.
                mState = new RegIdState(newRegId, mCurrentAppVersion, mCurrentApkTime, State.OK);
                storeInPreferences(mAppContext, mState);
                // An old state with no id has regId "", so any first id counts as a change and
                // returns true.
                justValidated = !oldState.regId.equals(mState.regId);
            }
            return justValidated;
        }
    }

    public State getState() {
        synchronized (mStateLock) {
            return mState.state;
        }
    }

    /** Shortcut for getState() == State.OK */
    public boolean isValid() {
        synchronized (mStateLock) {
            return (mState.state == State.OK);
        }
    }

    /**
     * Gets our regId as string.
     * @return The actual regId or empty (not null!) if not valid.
     */
    public String getRegIdString() {
        synchronized (mStateLock) {
            return mState.getRegIdString();
        }
    }

    private static void storeInPreferences(Context context, RegIdState state) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit()
                .putString(KEY_REGID, state.regId)
                .putInt(KEY_APP_VERSION, state.appVersion)
                .putLong(KEY_APK_TIME, state.apkTime)
                .apply();
    }

    private static RegIdState loadFromPreferences(Context context, int appVersion, long apkTime) {
        SharedPreferences prefs = getPreferences(context);
        String regId = prefs.getString(KEY_REGID, "");
        int prevVersionCode = prefs.getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
        // With no stored id, the state is REFRESH_REQUIRED_UNKNOWN whatever these defaults are.
        long prevApkTime = prefs.getLong(KEY_APK_TIME, Integer.MIN_VALUE);
        State state = stateFromValues(regId, prevVersionCode, appVersion, prevApkTime, apkTime);
        // Keeps the stored version and time, not the current ones; update() replaces them with
        // current values.
        return new RegIdState(regId, prevVersionCode, prevApkTime, state);
    }

    private static State stateFromValues(String prevRegId, int prevAppVersion, int curAppVersion, long apkTime, long curApkTime) {
        // Checked in this order: empty id first, then versionCode, then apk time. If stored
        // version 5 differs from current 6, the result is REFRESH_REQUIRED_VERSION even when the
        // apk time also changed.
        return prevRegId.isEmpty() ? State.REFRESH_REQUIRED_UNKNOWN
                : prevAppVersion != curAppVersion ? State.REFRESH_REQUIRED_VERSION
                : apkTime != curApkTime ? State.REFRESH_REQUIRED_APK_TIME
                : State.OK;
    }

    private static SharedPreferences getPreferences(Context context) {
        // The file is named after the package plus ".gcm", for example "<package>.gcm".
        String prefsToken = context.getPackageName() + ".gcm";
        return context.getSharedPreferences(prefsToken, Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package must always resolve; failing here aborts construction.
            throw new RuntimeException("Our own package name is unknown!?", e);
        }
    }

    private static long getApkDate(Context context) {
        // 0 is used when the time can't be read. When both the stored and the current time are 0,
        // the apk time check passes.
        long apkTime = 0;
        try {
            String apkPath = context.getApplicationInfo().sourceDir;
            File apkFile = new File(apkPath);
            apkTime = apkFile.lastModified();
        } catch (Exception e) {
            Log.e(TAG, "Unable to obtain .apk time", e);
            apkTime = 0;
        }
        return apkTime;
    }


    /**
     * Immutable snapshot. update() swaps the whole object under the lock instead of changing
     * fields.
     */
    private static class RegIdState {
        public final String regId;
        public final int appVersion;
        public final long apkTime;
        public final State state;

        public RegIdState(String regId, int appVersion, long apkTime, State state) {
            // Basic sanity:
            if (regId == null) {
                throw new IllegalArgumentException("regId == null");
            }
            if (state == null) {
                throw new IllegalArgumentException("state == null");
            }
            // An OK state always has a non-empty id, so getRegIdString() never returns "" while
            // isValid() is true.
            if ((state == State.OK) && TextUtils.isEmpty(regId)) {
                throw new IllegalArgumentException("regId must not be empty in OK state");
            }
            // Assign stuff
            this.regId = regId;
            this.appVersion = appVersion;
            this.apkTime = apkTime;
            this.state = state;
        }

        /**
         * @return The regId or "", if the state is not OK.
         */
        public String getRegIdString() {
            // Callers never get a stale id from a state that needs a refresh.
            return (state == State.OK) ? regId : "";
        }

        @Override
        public String toString() {
            switch (state) {
            case OK:
                return "OK, regID=" + regId;
            case REFRESH_REQUIRED_APK_TIME:
                return "INVALID, apk was updated, old regID=" + regId;
            case REFRESH_REQUIRED_VERSION:
                return "INVALID, app version changed, old regID=" + regId;
            case REFRESH_REQUIRED_UNKNOWN:
            default:
                return "INVALID, no regID at all";
            }
        }
    }
}
