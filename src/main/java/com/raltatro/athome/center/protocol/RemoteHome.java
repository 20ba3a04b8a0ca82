/*
 * Models a remote home and tracks whether it is reachable on the local network. The local address
 * comes from advertisements and is cleared when the local network goes away. It is kept in a
 * reference that expires after OUT_OF_RANGE_TIMEOUT. Losing the address, by clearing or by expiry,
 * reports the home unavailable through the manager's remote-home listener. Gaining it may make the
 * selected home drop its current connection and reconnect. Pairing is judged by whether an AHome
 * is held, and name changes are saved through that AHome on the manager's thread pool.
 */
package com.raltatro.athome.center.protocol;

import android.content.Context;
import android.util.Log;

import com.raltatro.athome.center.home.admin.HomeDatabaseManager;
import com.raltatro.athome.center.utils.LimitedLifeReference;
import com.raltatro.athome.lib.broadcast.BroadcastAdvertisementListener;
import com.raltatro.athome.lib.connect.home.AHome;
import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class RemoteHome extends Home {
    private static final String TAG = "RemoteHome";
    private final RemoteHomeConnection mConnection;
    /**
     * Lifetime given to the local-address reference; when the reference times out, its handler
     * calls onAddressTimeout.
     */
    private static final int OUT_OF_RANGE_TIMEOUT = 20000;
    /**
     * Single-permit semaphore, exposed through getPairingSemaphore, so only one holder at a time
     * can acquire it.
     */
    private final Semaphore mPairingSemaphore = new Semaphore(1);
    private final LimitedLifeReference<InetAddress> mLocalAddress =
        new LimitedLifeReference<>(OUT_OF_RANGE_TIMEOUT, new LimitedLifeReference.ReferenceTimeoutHandler<InetAddress>() {
            @Override
            public void onReferenceTimedOut(InetAddress deadReference) {
                onAddressTimeout();
            }
        });

    private AHome mAHome;

    public interface DirectAvailabilityListener {
        void onUnavailable(RemoteHome home);
    }

    /**
     * Common constructor.
     * The Home will be created in state STATE_OUT_OF_RANGE
     */
    private RemoteHome(Context appContext, UUID homeId, String name, HomeManager.HomeManagerCallbacks homeManager) {
        super(homeId, appContext, homeManager);
        // Starting state only; each public constructor overwrites it after this constructor
        // returns.
        mState = ConnectionState.STATE_OUT_OF_RANGE;
        mConnection = new RemoteHomeConnection(this);
        setHomeNameInternal(name);
        ensureDb(homeId, name);
    }

    /**
     * Constructor for an already paired Home.
     * The Home will be created in state STATE_PAIRED.
     */
    public RemoteHome(Context appContext, AHome aHome, HomeManager.HomeManagerCallbacks homeManager) {
        this(appContext, aHome.getUUID(), aHome.getName(), homeManager);
        mAHome = aHome;
        // Set after the delegated constructor so that STATE_PAIRED replaces STATE_OUT_OF_RANGE.
        mState = ConnectionState.STATE_PAIRED;
    }

    /**
     * Constructor for an unpaired Home, discovered over advertisement.
     * The Home will be created in state STATE_UNPAIRED.
     */
    public RemoteHome(Context appContext, BroadcastAdvertisementListener.AdvertisementData data, HomeManager.HomeManagerCallbacks homeManager) {
        this(appContext, data.homeId, data.homeName, homeManager);
        mState = ConnectionState.STATE_UNPAIRED;
        // An advertisement without an address fails here with a NullPointerException, because this
        // path needs an address to make the home reachable.
        InetAddress address = Preconditions.checkNotNull(data.inetAddress, "Wrong constructor? - InetAddress must not be null");
        onLocalAddressUpdate(address);
    }

    @Override
    public boolean isPaired() {
        // Paired status depends only on holding an AHome, not on mState.
        return mAHome != null;
    }

    @Override
    public void pair() {
    }

    @Override
    public void unpair() {
        // Changes state only when the home is not already in one of the unpaired states.
        if (!ConnectionState.SET_UNPAIRED.contains(mState)) {
            setOkState(ConnectionState.STATE_UNPAIRED);
        }
    }

    @Override
    protected HomeConnection getConnection() {
        return mConnection;
    }

    /*
     * As we're a RemoteHome, it's our AHome that stores the name
     */
    @Override
    protected void onHomeNameChange(String newName) {
        // Reads the field once, so the null check, setName and the background save all use the
        // same object.
        final AHome aHome = mAHome;
        if (aHome != null) {
            final Context appContext = getAppContext();
            aHome.setName(newName);
            // The database save runs on the manager's thread pool, so the caller does not wait for
            // storage.
            mHomeManagerCallbacks.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    HomeDatabaseManager.getInstance().save(appContext, aHome);
                }});
        }
    }

    @Override
    public void requestNameChange(String name) {
    }

    @Override
    boolean onAdvertisementData(BroadcastAdvertisementListener.AdvertisementData data) {
        InetAddress address = Preconditions.checkNotNull(data.inetAddress, "InetAddress must not be null");
        setHomeNameInternal(data.homeName);
        return onLocalAddressUpdate(address);
    }

    boolean onHomeLoaded(AHome home) {
        boolean valueChanged = false;
        // Compares by identity, so loading the same AHome instance again changes nothing and
        // returns false.
        if (mAHome != home) {
            mAHome = home;
            // A newly loaded AHome moves an unpaired home to STATE_PAIRED; any other state is left
            // as it is.
            if (ConnectionState.SET_UNPAIRED.contains(mState)) {
                setOkState(ConnectionState.STATE_PAIRED);
            }
            valueChanged = true;
        }
        return valueChanged;
    }

    /**
     * Convenience method to clear the reference to the local address
     * and notify interested parties appropriately.
     */
    @Override
    void onLocalNetworkUnavailable() {
        onLocalAddressUpdate(null);
    }

    private boolean onLocalAddressUpdate(InetAddress address) {
        // Validity is sampled before and after the update, so only real transitions trigger
        // notifications or reconnects.
        boolean valid1 = mLocalAddress.isValid();
        mLocalAddress.update(address);
        boolean valid2 = mLocalAddress.isValid();
        // notify if changing from valid -> not valid
        if (valid1 && !valid2) {

            mHomeManagerCallbacks.remoteHomeListener.onUnavailable(this);
        }
        // it's valid and was not valid before
        if (valid2 && !valid1){
            Log.d(TAG, "Now Valid");
            // Reconnects only when all of these hold: this is the selected home, its connection
            // can be disconnected, a current connection exists, and the manager is not connected.
            // The old connection is dropped before reconnectSelectedHome is called.
            if (HomeManager.getInstance().getSelectedHome() != null && HomeManager.getInstance().getSelectedHome().equals(this)){
                Log.d(TAG, "Home equal");
                if (getConnection()!= null && getConnection().canDisconnect()){
                    Log.d(TAG, "Connection can be cancelled");
                    if (getConnection().getCurrentConnection() != null && !HomeManager.getInstance().isConnected()){
                        Log.d(TAG, "Cancelling old connection");
                        getConnection().getCurrentConnection().disconnect();
                        Log.d(TAG, "Reconnecting using the local connection");
                        HomeManager.getInstance().reconnectSelectedHome();
                    }
                }
            }
        }
        // True only when validity flipped, for example from valid to invalid; an update that keeps
        // the address valid returns false.
        return valid1 != valid2;
    }

    private void onAddressTimeout() {
        // Expiry reports the home unavailable directly, without the before/after check used in
        // onLocalAddressUpdate.
        mHomeManagerCallbacks.remoteHomeListener.onUnavailable(this);
    }

    public InetAddress getLocalAddress() {
        return mLocalAddress.get();
    }

    public Semaphore getPairingSemaphore() {
        return mPairingSemaphore;
    }

    public AHome getHome() {
        return mAHome;
    }

    @Override
    public boolean isInRange() {
        return mLocalAddress.get() != null;
    }

    @Override
    public String getIp() {
        InetAddress inetAddress = mLocalAddress.get();
        if (inetAddress == null) {
            // Falls back to the inherited address when no local one is held, and returns null if
            // neither exists.
            inetAddress = getInetAddress();
        }
        return inetAddress == null ? null : inetAddress.getHostAddress();
    }

}
