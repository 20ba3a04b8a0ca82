package com.raltatro.athome.center.systemnotification.providers;

import android.content.Context;

import com.raltatro.athome.center.systemnotification.SystemNotificationItemData;

import java.util.List;

/**
 * each instance is in charge of detecting and presenting 1 kind of notification.
 */
public abstract class SystemNotificationProvider {
    /**
     * Debug logging is on for every provider subclass.
     */
    protected static final boolean DBG = true;
    /**
     * All providers share this tag, so log lines from different providers are told apart by their
     * message text.
     */
    protected static final String TAG = "SystemNotificationProvider";

    /**
     * Set once at construction. Every state change is reported through it.
     */
    protected final ManagerInterface mManager;

    public SystemNotificationProvider(ManagerInterface manager) {
        mManager = manager;
    }

    /**
     * called by the Manager, to retrieve the notification information if any.
     * @return
     * null if there is no notification to displays
     * a list of SystemNotificationData to display, if there is something to display (note that the list has only 1 element in this implementation)
     */
    public abstract List<SystemNotificationItemData> getNotification(Context context);

    /**
     * called by the Manager in case of reset
     * this should clear the notification data.
     */
    public abstract void reset();

    /**
     * interface to implement to connect this providers to whom it's in charge of.
     */
    public interface ManagerInterface {
        /**
         * Providers use this context to read default shared preferences during construction.
         */
        public Context getAppContext();

        /**
         * Providers call this after changing state, so the manager can read getNotification again.
         */
        public void notifyUpdate();
    }
}
