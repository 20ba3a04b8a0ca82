package com.raltatro.athome.center.systemnotification.providers;

import android.util.Log;

import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.impl.PeripheralManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself as update listener on every peripheral that mustBeTracked accepts. It keeps at
 * most one notification entry per peripheral uid.
 */
public abstract class PeripheralSystemNotificationProvider extends SystemNotificationProvider implements PeripheralUpdateListener, PeripheralManager.PeripheralListListener {
    /**
     * keep track of which Peripheral we're listening to
     */
    protected List<IPeripheral> mRegisteredListeners;

    /**
     * list of currently known problem, used to build the notification. 1 peripheral = 1 notification
     */
    protected HashMap<String, PeripheralNotification> mPeripheralNotifications;

    public PeripheralSystemNotificationProvider(ManagerInterface manager) {
        super(manager);

        mRegisteredListeners = new ArrayList<IPeripheral>();
        mPeripheralNotifications = new HashMap<String, PeripheralNotification>();

        // The arguments are not used. This runs inside the base constructor, so subclass overrides
        // run before the subclass constructor body. Both collections must already be assigned
        // above.
        onPeripheralCountChanged(0, 0, true); // call once to bootstrap the process of listening to Peripheral & their features
        PeripheralManager.getInstance().addPeripheralListListener(this);
    }

    /**
     * return true, if the Peripheral must be tracked and displayed in the notification
     */
    protected abstract boolean mustBeTracked(IPeripheral peripheral);


    @Override
    public void onPeripheralCountChanged(int nbPerU, int nbPerP, boolean updateInProgress) {

        if(DBG) {
            String s = "";
            for (IPeripheral p : mRegisteredListeners) {
                s += "\"" + p.getName() + "\"" + " ; ";
            }
            Log.d(TAG, getClass().getSimpleName() + " onPeripheralCountChanged, currently registered peripherals: " + s);
        }

        Collection<IPeripheral> peripherals = PeripheralManager.getInstance().getPeripherals();

        for (IPeripheral p : peripherals) {
            // contains() stops a peripheral from being registered twice across repeated count
            // changes.
            if (mustBeTracked(p) && !mRegisteredListeners.contains(p)) {
                // trigger first check if needed (otherwise will only be called on next update)
                forceCheckFirstUpdate(p);
                Log.d(TAG, "Register listener to " + "\"" + p.getName() + "\"" + " " + p.getUid());
                p.registerPeripheralUpdateListener(this);
                mRegisteredListeners.add(p);
            }
        }

        // remove peripherals in a not installed state
        for (Iterator<IPeripheral> iter = mRegisteredListeners.iterator(); iter.hasNext();) {
            IPeripheral p = iter.next();
            // This applies to every registered peripheral, whether or not mustBeTracked still
            // accepts it.
            if (IPeripheral.Status.SET_NOT_INSTALLED.contains(p.getStatus())) {
                p.unregisterPeripheralUpdateListener(this);
                iter.remove();
                mPeripheralNotifications.remove(p.getUid());
                // Called for each peripheral removed, even if it had no notification entry.
                mManager.notifyUpdate();
            }
        }
    }

    protected void forceCheckFirstUpdate(IPeripheral p) {
        onPeripheralUpdate(p);
    }

    @Override
    public void reset() {
        // The list listener stays registered, so the next count change registers peripherals
        // again.
        for(IPeripheral p : mRegisteredListeners)
            p.unregisterPeripheralUpdateListener(this);

        mRegisteredListeners.clear();
        mPeripheralNotifications.clear();
    }

}
