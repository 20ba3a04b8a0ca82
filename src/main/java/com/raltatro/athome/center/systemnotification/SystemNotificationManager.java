package com.raltatro.athome.center.systemnotification;

import android.content.Context;

import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.systemnotification.providers.BatteryNotificationProvider;
import com.raltatro.athome.center.systemnotification.providers.CloudRegistrationNotificationProvider;
import com.raltatro.athome.center.systemnotification.providers.FirmwareUpdateNotificationProvider;
import com.raltatro.athome.center.systemnotification.providers.GooglePlayUpdateNotificationProvider;
import com.raltatro.athome.center.systemnotification.providers.LaPosteTokenNotificationProvider;
import com.raltatro.athome.center.systemnotification.providers.PeripheralConnectionNotificationProvider;
import com.raltatro.athome.center.systemnotification.providers.SwitchTemperatureNotificationProvider;
import com.raltatro.athome.center.systemnotification.providers.SystemNotificationProvider;
import com.raltatro.athome.center.systemnotification.providers.TabletFirmwareUpdateNotificationProvider;
import com.raltatro.athome.center.systemnotification.providers.UpnpNotificationProvider;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Process-wide holder of a fixed set of providers. It merges their entries and fans update
 * callbacks out to listeners.
 */
public class SystemNotificationManager implements SystemNotificationProvider.ManagerInterface {

    private static final String TAG = "SystemNotificationManager";
    private static final boolean DBG = false;

    private final Context mContext;

    private static SystemNotificationManager INSTANCE;

    List<SystemNotificationProvider> mNotificationProviders = new ArrayList<SystemNotificationProvider>();
    List<IPeripheral> mRegisteredPeripheralConnectionListeners = new ArrayList<IPeripheral>();
    Set<IUpdateListener> mListeners = new HashSet<IUpdateListener>();

    /** Simple callback interface for when System notifications source data is changed. */
    public interface IUpdateListener {
        /**
         * Called when the System notification data source is changed.
         */
        public void onSystemNotificationUpdate();
    }

    /**
     * Gets an initialized {@link SystemNotificationManager} instance. If no instance exists then
     * one is automatically constructed.
     *
     * @return a {@link SystemNotificationManager} object
     */
    public static synchronized SystemNotificationManager getInstance(Context context) {
        if (INSTANCE == null) {
            // this is the only place where an instance of this class can be created
            // we use the Application Context here in order to avoid any leak due to the use of this
            // manager across multiple Activities during the lifecycle of the application
            SystemNotificationManager.INSTANCE = new SystemNotificationManager(context.getApplicationContext());
        }

        return INSTANCE;
    }

    /**
     * Constructor for the manager, takes the application Context.
     *
     * @param appContext the application context
     */
    private SystemNotificationManager(final Context appContext) {
        mContext = appContext;
        // The order in which providers are added fixes the order of entries in
        // getSystemNotifications, and therefore in the popup and in the icon rotation.
        mNotificationProviders.add(new BatteryNotificationProvider(this));
        mNotificationProviders.add(new SwitchTemperatureNotificationProvider(this));
        mNotificationProviders.add(new FirmwareUpdateNotificationProvider(this));
        mNotificationProviders.add(new PeripheralConnectionNotificationProvider(this));
        mNotificationProviders.add(new UpnpNotificationProvider(this));
        mNotificationProviders.add(new TabletFirmwareUpdateNotificationProvider(this));
        mNotificationProviders.add(new CloudRegistrationNotificationProvider(this));
        mNotificationProviders.add(new GooglePlayUpdateNotificationProvider(this, appContext));
        mNotificationProviders.add(new LaPosteTokenNotificationProvider(this, appContext));

        // Subscribes to HomeStateEvent. The instance is never unregistered, so it receives events
        // for the life of the process.
        GlobalEventBus.register(this);
    }

    @Override
    public Context getAppContext() {
        return mContext;
    }

    /**
     * Removes the firmware update provider when there is no local gateway.
     * This call has to be made after the construction of the SystemNotificationManager
     * @see SystemNotificationManager#getInstance(Context)
     */
    public void onApplicationCreate() {
        if (!HomeManager.hasLocalGateway(mContext)) {
            // Removal goes through the iterator to avoid ConcurrentModificationException. Every
            // FirmwareUpdateNotificationProvider in the list is removed.
            Iterator<SystemNotificationProvider> it = mNotificationProviders.iterator();
            while (it.hasNext()) {
                SystemNotificationProvider provider = it.next();
                if (provider instanceof FirmwareUpdateNotificationProvider) {
                    it.remove();
                }
            }
        }
    }

    /** Pass an {@link IUpdateListener} to be notified of data source changes. */
    public SystemNotificationManager addListener(IUpdateListener listener) {
        // Backed by a Set, so adding the same listener twice registers it once, and removing an
        // absent listener does nothing.
        mListeners.add(listener);
        return this;
    }

    /** Removes an {@link IUpdateListener} to stop being notified of data source changes. */
    public SystemNotificationManager removeListener(IUpdateListener listener) {
        mListeners.remove(listener);
        return this;
    }

    /**
     * Builds a new list on every call and never returns null. A provider returning null
     * contributes nothing, and with no entries the result is an empty list.
     */
    public List<SystemNotificationItemData> getSystemNotifications() {
        List<SystemNotificationItemData> list = new ArrayList<SystemNotificationItemData>(2);
        for (SystemNotificationProvider provider: mNotificationProviders) {
            List<SystemNotificationItemData> notifs = provider.getNotification(mContext);
            if (notifs != null) {
                list.addAll(notifs);
            }
        }
        return list;
    }

    @Override
    public void notifyUpdate() {
        notifyListeners();
    }

    private void notifyListeners() {
        // Iterates the live set. A listener that adds or removes listeners from inside its
        // callback would throw ConcurrentModificationException.
        for (IUpdateListener listener : mListeners) {
            listener.onSystemNotificationUpdate();
        }
    }

    @Subscribe
    public void onHomeStateEvent(final Home.HomeStateEvent event) {
        // Identity comparison: only events for the selected home count. Any state other than
        // connected resets all providers and notifies listeners.
        if (event.getHome() == HomeManager.getInstance().getSelectedHome()
                && event.state() != Home.ConnectionState.STATE_CONNECTED) {
            reset();
        }
    }

    private void reset() {
        for (SystemNotificationProvider provider : mNotificationProviders) {
            provider.reset();
        }
        notifyListeners();
    }

}
