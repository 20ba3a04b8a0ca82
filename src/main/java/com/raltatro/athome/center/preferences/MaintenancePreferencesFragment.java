/*
 * Shows the maintenance settings screen, which lets the user toggle Bluetooth on the gateway
 * remotely and open a peripheral test screen. A click on the Bluetooth entry sends a toggle
 * request through the shared HomeMessageHandler, and the resulting state comes back as
 * HomeMessageBluetooth messages. A listener handles those messages, but only while it is
 * registered between onStart and onStop. It folds each message into three remote-value holders,
 * and only when a holder reports a change does it post a UI update that retitles, re-summarises or
 * enables the Bluetooth entry. onCreate must run first, because it loads the preference XML and
 * looks up both entries.
 */
package com.raltatro.athome.center.preferences;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.impl.RemoteBool;
import com.raltatro.athome.center.model.impl.RemoteInt;
import com.raltatro.athome.center.model.impl.RemoteValue;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.HomeMessage;
import com.raltatro.athome.center.protocol.HomeMessageBluetooth;
import com.raltatro.athome.center.protocol.HomeMessageHandler;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.lib.protocol.HomeMessageType;
import com.raltatro.athome.lib.protocol.HomeRequestStatus;

/**
 * Maintenance preferences
 */
public class MaintenancePreferencesFragment extends PreferenceFragment {

    private static final String TAG = "MaintenancePreferencesFragment";

    PreferenceScreen mPeripheralTestScreen;
    PreferenceScreen mBluetoothScreen;

    HomeMessageHandler mHomeMessageHandler;

    /**
     * Local mirrors of the gateway's Bluetooth state, request status and restart flag. The boolean
     * returned by update() on each decides whether the listener refreshes the screen.
     */
    private RemoteInt mRemoteBluetoothState = new RemoteInt(false);
    private RemoteValue<HomeRequestStatus> mHomeRequestStatus = new RemoteValue<HomeRequestStatus>(true, HomeRequestStatus.REQ_HOME_UNKNOWN);
    private RemoteBool mRestarting = new RemoteBool(false);

    /**
     * May be called with any HomeMessage type. Messages other than HomeMessageBluetooth are
     * ignored.
     */
    private HomeMessageHandler.HomeMessageListener mBluetoothListener = new HomeMessageHandler.HomeMessageListener() {
        @Override
        public void onMsgReceived(HomeMessage msg) {
            if (msg instanceof HomeMessageBluetooth) {
                HomeMessageBluetooth hmb = (HomeMessageBluetooth)msg;
                boolean bluetoothStateChanged = false;
                boolean homeRequestStatusChanged = false;

                if (mRemoteBluetoothState.update(hmb.getBluetoothState())) {
                    bluetoothStateChanged = true;
                    Log.d(TAG, "mBluetoothListener new state=" + mRemoteBluetoothState.getValue());
                }
                // A change in the restart flag also counts as a Bluetooth change, because the
                // default branch of the switch below reads it to choose the labels.
                if (mRestarting.update(hmb.isRestarting())) {
                    bluetoothStateChanged = true;
                    Log.d(TAG, "mBluetoothListener restarting=" + mRestarting.getValue());
                }
                if (mHomeRequestStatus.update(hmb.getStatus())) {
                    homeRequestStatusChanged = true;
                    Log.d(TAG, "mBluetoothListener new status=" + mHomeRequestStatus.getValue());
                }

                if (bluetoothStateChanged) {
                    // getActivity() is null once the fragment is detached. In that case the update
                    // is dropped, and the mirrors still hold the new values.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int title = 0;
                                int summary = 0;

                                // Chooses labels from the current mirrored state. For example, if
                                // the state is neither on, turning on nor turning off and the
                                // gateway is restarting, title and summary both stay 0. The title
                                // then keeps its previous text and the summary is cleared.
                                switch (mRemoteBluetoothState.getValue()) {
                                    case BluetoothAdapter.STATE_ON:
                                        title = R.string.maintenance_bluetooth_on;
                                        summary = R.string.maintenance_bluetooth_off_summary;
                                        break;
                                    case BluetoothAdapter.STATE_TURNING_ON:
                                        title = R.string.maintenance_bluetooth_turning_on;
                                        break;
                                    case BluetoothAdapter.STATE_TURNING_OFF:
                                        title = R.string.maintenance_bluetooth_turning_off;
                                        break;
                                    default:
                                        if (!mRestarting.getValue()) {
                                            title = R.string.maintenance_bluetooth_off;
                                            summary = R.string.maintenance_bluetooth_on_summary;
                                        }
                                        break;
                                }
                                if (mBluetoothScreen != null) {
                                    // Resource ids are nonzero, so 0 means no new title was
                                    // chosen.
                                    if (title > 0) {
                                        mBluetoothScreen.setTitle(title);
                                    }
                                    if (summary > 0) {
                                        mBluetoothScreen.setSummary(summary);
                                    } else {
                                        mBluetoothScreen.setSummary(null);
                                    }
                                }
                            }
                        });
                    }
                }
                if (homeRequestStatusChanged) {
                    Activity activity = getActivity();
                    if (activity != null) {
                    	// Read once here, before posting, so the runnable applies the status seen
                    	// when this message arrived.
                    	final boolean disabled = mHomeRequestStatus.getValue()==HomeRequestStatus.REQ_HOME_REQ_ONGOING;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                             public void run() {
		                        if (mBluetoothScreen != null) {
		                        	// While a request is ongoing the entry cannot be clicked, so a
		                        	// second toggle cannot be sent until the status leaves that
		                        	// state.
		                        	mBluetoothScreen.setEnabled(!disabled);
		                        }
                            }
        				});
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start from an unknown Bluetooth state
        mRemoteBluetoothState.reset();
        // Stored for use by onStart, onStop and click handling, which all rely on onCreate having
        // run.
        mHomeMessageHandler = HomeMessageHandler.getInstance();

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_maintenance);

        // This preference leads to the Peripheral test screen
        mPeripheralTestScreen = (PreferenceScreen) findPreference("peripheral_test_screen");

        // Bluetooth screen is used to toggle the Bluetooth state
        mBluetoothScreen = (PreferenceScreen) findPreference("gateway_bluetooth_screen");

        // Remove the Bluetooth toggle when remote toggling is not enabled
        if (!HomeMessageHandler.isRemoteBluetoothToggleEnabled()) {
            PreferenceCategory gatewayCategory = (PreferenceCategory)findPreference("gateway_bluetooth_category");
            // Removes the Bluetooth category from the screen.
            getPreferenceScreen().removePreference(gatewayCategory);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so Bluetooth messages reach this fragment only
        // while it is started.
        mHomeMessageHandler.registerMessageListener(HomeMessageType.HOME_MSG_REBOOT_BLUETOOTH, mBluetoothListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        mHomeMessageHandler.unregisterMessageListener(HomeMessageType.HOME_MSG_REBOOT_BLUETOOTH, mBluetoothListener);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Returning true consumes the click. The request only asks for a toggle, and the new state
        // arrives later through mBluetoothListener.
        if (preference.equals(mBluetoothScreen)) {
            mHomeMessageHandler.requestToggleBluetooth();
            return true;
        } else if (preference.equals(mPeripheralTestScreen)) {
            // Without a local gateway the click shows a dialog and is consumed. Otherwise it falls
            // through to false, so the default handling opens the peripheral test screen.
            if (!HomeManager.hasLocalGateway(getActivity())) {
                UIUtils.showOnlyAvailableOnGatewayDialog(getActivity(), R.string.maintenance_peripheral_test_title);
                return true;
            }
        }

        return false;
    }
}
