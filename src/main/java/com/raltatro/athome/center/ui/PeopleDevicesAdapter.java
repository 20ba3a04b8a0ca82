/*
 * Fills a LinearLayout in a given root view with one ClientView row per remote device, in one of
 * two modes: the devices linked to a user, or, in add mode, non-gateway devices that no user has
 * yet. It re-reads the list and rebuilds the rows when the home's remote device list changes or
 * when the event bus posts this home's UserManager. Changes are saved by changing the User and
 * passing it to UserManager.addUser. A row tap links the device in add mode; otherwise it asks to
 * remove the default device or opens the owning fragment's context menu. onDestroy drops both
 * listener registrations.
 */
package com.raltatro.athome.center.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.home.admin.RemoteDevice;
import com.raltatro.athome.center.home.admin.RemoteDeviceManager;
import com.raltatro.athome.center.home.admin.User;
import com.raltatro.athome.center.home.admin.UserManager;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.ui.connection.ClientView;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PeopleDevicesAdapter implements RemoteDeviceManager.RemoteDeviceListListener {
    private final Context mContext;
    private boolean mAddMode;
    /**
     * May be null; when set, it is dismissed after a device is added.
     */
    private final Dialog mDialog;
    private final LinearLayout mDeviceListView;
    private final View mEmptyView;
    private final User mUser;
    private final UserManager mUserManager;
    private final RemoteDeviceManager mRemoteDeviceManager;
    /**
     * Current device list, rebuilt by refreshDevices; refreshLayout draws from it, so
     * refreshDevices must run first.
     */
    private final List<RemoteDevice> mDevices = new ArrayList<>();
    /**
     * Null when built with the five-argument constructor; rows are then not registered for a
     * context menu.
     */
    private PeopleDetailsFragment mFragment;

    public PeopleDevicesAdapter(final Context context, User user, boolean addMode, View rootview, Dialog dialog, PeopleDetailsFragment peopleDetailsFragment) {
        mContext = context;
        mAddMode  = addMode;
        mUser = user;
        mDialog = dialog;
        mDeviceListView = (LinearLayout) rootview.findViewById(R.id.device_list);
        mEmptyView = rootview.findViewById(R.id.device_list_empty);
        mFragment = peopleDetailsFragment;
        // Binds to the home selected at construction; a later change of selected home is not
        // followed.
        Home home = HomeManager.getInstance().getSelectedHome();
        mUserManager = home.getUserManager();
        mRemoteDeviceManager = home.getRemoteDeviceManager();
        // Registers before the first fill so that later updates are caught.
        mRemoteDeviceManager.addRemoteDeviceListListener(this);
        GlobalEventBus.register(this);
        refreshDevices();
        refreshLayout();
    }
    public PeopleDevicesAdapter(Context context, User user, boolean addMode, View rootview, Dialog dialog) {
        this(context, user, addMode, rootview, dialog, null);
    }
    @Subscribe
    public void onUsersUpdated(UserManager userManager) {
        // Any UserManager posted on the bus arrives here; only this home's instance, by reference,
        // triggers a refresh.
        if (mUserManager == userManager) {
            refreshDevices();
            refreshLayout();
        }
    }
    @Override
    public void onRemoteDeviceListUpdated(Collection<RemoteDevice> devices) {
        refreshDevices();
        refreshLayout();
    }
    public void onDestroy() {
        mRemoteDeviceManager.removeRemoteDeviceListListener(this);
        GlobalEventBus.unregister(this);
    }
    public void refreshDevices() {
        if (mAddMode) {
            setDevicesToAdd();
        } else {
            setUserDevices();
        }
    }
    private void setUserDevices() {
        mDevices.clear();
        // Rows follow the manager's device order, and linked UUIDs with no known device are
        // skipped.
        List<UUID> remotes = mUser.getRemotes();
        Collection<RemoteDevice> devices = mRemoteDeviceManager.getDevices();
        for (RemoteDevice device : devices) {
            if (remotes.contains(device.getUUID())) {
                mDevices.add(device);
            }
        }
    }
    private void setDevicesToAdd() {
        mDevices.clear();
        Set<UUID> associatedDevices = new HashSet<>();
        // Create a set containing UUIDs of all remote devices assigned to a user
        for (User user : mUserManager.getUsers()) {
            associatedDevices.addAll(user.getRemotes());
        }
        // Now look for remotes in the global list which aren't assigned to a user
        for (RemoteDevice device : mRemoteDeviceManager.getDevices()) {
            // Devices local on the gateway are never offered for linking.
            if (! device.isLocalOnGateway()) {
                if (!associatedDevices.contains(device.getUUID()))
                    mDevices.add(device);
            }
        }
    }
    public void removeDevice(RemoteDevice rd) {
        // addUser stores the changed user; the rows are rebuilt only when the update events
        // arrive.
        mUser.removeRemote(rd.getUUID());
        mUserManager.addUser(mUser);
    }
    public void setRemoteDevice(RemoteDevice rd) {
        mUser.setLocationRemote(rd.getUUID());
        mUserManager.addUser(mUser);
    }
    public void refreshLayout() {
        // Rows are rebuilt from scratch on every refresh, along with their listeners.
        if (mDeviceListView.getChildCount() > 0) {
            mDeviceListView.removeAllViews();
        }
        if (mDevices.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mDeviceListView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mDeviceListView.setVisibility(View.GONE);
        }
        for (final RemoteDevice device : mDevices) {
            final ClientView cv = new ClientView(mContext, null);

            if (mFragment != null)
                mFragment.registerForContextMenu(cv);
            
            cv.findViewById(R.id.device_menu).setVisibility(View.VISIBLE);
            cv.update(device);

            // Computed when the row is built, so its taps use this value until the next rebuild.
            final boolean deviceIsLocationRemote = device.getUUID().equals(mUser.getLocationRemote());
            cv.setStatusVisiblity(deviceIsLocationRemote ? View.VISIBLE : View.GONE);
            // The label is always set; the visibility above decides whether it shows.
            cv.setStatus(mContext.getResources().getString(R.string.default_remote));

            cv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press behaves the same as a tap.
                    return cv.callOnClick();
                }
            });
            cv.setTag(device);
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAddMode) {
                        mUser.addRemote(device.getUUID());
                        // After adding, a list of exactly one entry means this is the user's only
                        // remote, so it becomes the default.
                        if (mUser.getRemotes().size() == 1)
                            mUser.setLocationRemote(device.getUUID());
                        mUserManager.addUser(mUser);
                        if (mDialog != null)
                            mDialog.dismiss();
                    }else {
                        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                        // The default device gets a confirmation dialog to remove it; any other
                        // device opens the fragment's context menu.
                        if (deviceIsLocationRemote) {
                            adb.setMessage(R.string.delete_default_device);
                            adb.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mUser.removeRemote(device.getUUID());
                                    mUserManager.addUser(mUser);
                                }
                            });

                            adb.setNegativeButton(android.R.string.cancel, null).create().show();
                        } else {
                            mFragment.openContextMenu(cv);
                        }
                    }
                }
            });
            mDeviceListView.addView(cv);
        }
    }
}
