/*
 * Lists the remote devices of one home and lets the user manage them; the home is picked by the
 * UUID string passed in the activity's "Home" extra. Each device becomes a DeviceAdminPreference,
 * and the screen is rebuilt in sorted order at creation, on every resume and whenever the device
 * manager reports a new list. Tapping a row opens an admin dialog whose OK result changes the
 * device's name or admin flag. A long press offers unpairing, and the options menu asks the
 * gateway for a pairing token. Listeners registered in onCreate are released in onDestroy.
 */
package com.raltatro.athome.center.preferences;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.home.admin.RemoteDevice;
import com.raltatro.athome.center.home.admin.RemoteDeviceManager;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.ui.RemoteDeviceAdminDialog;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DeviceAdminPreferencesFragment extends PreferenceFragment implements
        RemoteDeviceManager.RemoteDeviceListListener, RemoteDeviceAdminDialog.RemoteDeviceAdminDialogResultListener {

    private static final String TAG = "DevicePreferences";

    /**
     * Context menu item id for unpairing the selected device.
     */
    private static final int MENU_ID_UNPAIR = Menu.FIRST + 1;
    /**
     * Row last tapped or long-pressed; both the dialog result and the unpair action act on this
     * device.
     */
    private DeviceAdminPreference mSelectedDevicePreference;

    private RemoteDeviceAdminDialog mDialogFragment = null;

    private ListView mListView;
    
    /**
     * Small multimap keyed on device UUID. put appends to a per-key list created on first use with
     * room for three values. getAll returns an immutable empty list for an unknown key rather than
     * null.
     */
    private class Multimap<K, V> {
    	private HashMap<K, List<V>> store = new HashMap<K, List<V>>();
    	
    	List<V> getAll(K key) {
    		List<V> values = store.get(key);
    		if (values == null) {
    			values = Collections.emptyList();
    		}
    		return values;
    	}
    	
    	void put(K key, V val) {
    		List<V> curVals = store.get(key);
    		if (curVals == null) {
    			curVals = new ArrayList<V>(3);
    			store.put(key, curVals);
    		}
    		curVals.add(val);
    	}
    }

    /**
     * Event bus subscriber held in a field so the same instance can be unregistered in onDestroy.
     * It reacts only to state events for this screen's home, matched by identity, and closes the
     * screen once that home becomes unpaired.
     */
    private final Object mConnectionEventReceiver = new Object() {
            
        @Subscribe
        public void onHomeStateEvent(Home.HomeStateEvent event) {
            if (mHome == event.getHome()) {
                switch (event.state()) {
                    case STATE_UNPAIRED:
                        Log.d(TAG, "Unpaired");
                        getActivity().finish();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private Home mHome;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String homeId = getActivity().getIntent().getExtras().getString("Home");
        // The test short-circuits on a missing extra; otherwise the lookup result is assigned to
        // mHome inside the same test. UUID.fromString throws on a malformed string. An unknown
        // home closes the screen and returns before any listener is registered.
        if (homeId == null || (mHome = HomeManager.getInstance().getHome(UUID.fromString(homeId))) == null) {
            getActivity().finish();
            return;
        }
        
        Log.d(TAG, "onCreate, Home name: " + mHome.getHomeName());

        // With readAgain false, the XML defaults are written only if defaults have not been
        // applied before, so values the user already saved are kept.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.device_preferences, false);
        addPreferencesFromResource(R.xml.device_preferences);
        
        // Fills the screen first, then subscribes to later list updates and to home state events.
        updateDeviceList(mHome.getRemoteDeviceManager().getDevices());
        mHome.getRemoteDeviceManager().addRemoteDeviceListListener(this);
        GlobalEventBus.register(mConnectionEventReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Enables this fragment's options menu so that onCreateOptionsMenu and
        // onOptionsItemSelected get called.
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // android.R.id.list is the list view that PreferenceFragment creates. The context menu is
        // registered on it so that long presses on rows reach onCreateContextMenu.
        mListView = (ListView) v.findViewById(android.R.id.list);

        registerForContextMenu(mListView);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	Log.e(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.options_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.i(TAG, "DevicePreferenceFragment onCreateContextMenu");
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            // The adapter position of the long-pressed row maps directly to its preference in the
            // list.
            Preference p = (Preference) mListView.getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
            if (p instanceof DeviceAdminPreference) {
                mSelectedDevicePreference = (DeviceAdminPreference) p;
                Log.i(TAG, "onCreateContextMenu: " + mSelectedDevicePreference.getTitle());
            }
            menu.setHeaderTitle(mSelectedDevicePreference.getTitle());
            // Unpairing is offered for every device except the one whose UUID matches this phone's
            // own UUID.
            if (! mSelectedDevicePreference.getUUID().equals(HomeManager.getInstance().getOwnUUID(getActivity()))) {
                menu.add(0, MENU_ID_UNPAIR, 0, R.string.device_unpair);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // If no device has been selected yet, the item is left to the default handling.
        if (mSelectedDevicePreference == null) {
            return super.onContextItemSelected(item);
        }
        
        switch (item.getItemId()) {
        case MENU_ID_UNPAIR:
            mHome.getRemoteDeviceManager().unpair(mSelectedDevicePreference.getDevice());
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The chosen item id is not checked. The own device's admin flag alone decides between
        // requesting a pairing token and showing the permission denied dialog.
        RemoteDevice device = mHome.getRemoteDeviceManager().getOwn();
        if (device.isAdmin()) {
            createPairingRequest();
        } else {
            createPermissionDeniedDialog();
        }
        // Returning false lets normal menu processing continue.
        return false;
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

      boolean retvalue = false;

      // Device rows open the admin dialog and consume the click; any other preference gets the
      // default handling.
      if (preference instanceof DeviceAdminPreference) {
          mSelectedDevicePreference = (DeviceAdminPreference) preference;
          showDialog(0);
          retvalue = true;
      }
      else {
          retvalue = super.onPreferenceTreeClick(preferenceScreen, preference);
      }
      
      return retvalue;
    }

    /**
     * Wraps each device in a new row, then sorts the rows with DeviceAdminPreference.compareTo, by
     * name ignoring case and then by UUID text. For example, devices named beta, Alpha and alpha
     * come out as Alpha and alpha in UUID order, then beta.
     */
    private final List<DeviceAdminPreference> constructDeviceAdminPreferences(Collection<RemoteDevice> devices) {
        ArrayList<DeviceAdminPreference> devicePrefs = new ArrayList<DeviceAdminPreference>();
        Multimap<UUID, DeviceAdminPreference> deviceMap = new Multimap<UUID, DeviceAdminPreference>();
        for (RemoteDevice device: devices) {
            DeviceAdminPreference devicePref = new DeviceAdminPreference(getActivity(), device);
            devicePrefs.add(devicePref);
            deviceMap.put(devicePref.getUUID(), devicePref);
        }
        
        
        Collections.sort(devicePrefs);
        
        return devicePrefs;
    }

    private void updateDeviceList(Collection<RemoteDevice> list) {
        Collection<DeviceAdminPreference> deviceAdminPreferences = constructDeviceAdminPreferences(list);
        // The screen is cleared and rebuilt from scratch each time, so rows for removed devices
        // disappear and the remaining rows show current names and flags.
        getPreferenceScreen().removeAll();
        for (DeviceAdminPreference deviceAdminPreference : deviceAdminPreferences) {
            Log.i(TAG, "add preference: " + deviceAdminPreference.toString() + ", uuid: " + deviceAdminPreference.getUUID());
            getPreferenceScreen().addPreference(deviceAdminPreference);
        }
    }
    
    @Override
    public void onRemoteDeviceListUpdated(Collection<RemoteDevice> list) {
        Log.i(TAG, "onRemoteDeviceListUpdated");
        updateDeviceList(list);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // mHome stays null when onCreate closed the screen early, so there is nothing to reload.
        if (mHome != null) {
            updateDeviceList(mHome.getRemoteDeviceManager().getDevices());
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when onCreate got far enough to register, since both steps depend on
        // mHome being set.
        if (mHome != null) {
            GlobalEventBus.unregister(mConnectionEventReceiver);
            mHome.getRemoteDeviceManager().removeRemoteDeviceListListener(this);
        }
    }
    
    protected void showDialog(int id) {
        if (mDialogFragment != null) {
        }

        boolean isAdminModifiable = true;
        // The admin flag cannot be changed for a device that is local on the gateway, and the
        // dialog is told so through isAdminModifiable.
        if (mSelectedDevicePreference.isLocalOnGateway()) {
            isAdminModifiable = false;
        }
        // The dialog receives this fragment's id, plus the device's current name and admin flag as
        // its starting values.
        mDialogFragment = RemoteDeviceAdminDialog.newInstance( 
        	getId(),
            mSelectedDevicePreference.getName(),
            mSelectedDevicePreference.isAdmin(),
            isAdminModifiable);


        mDialogFragment.show(getActivity().getFragmentManager());
    }

    @Override
    public void onRemoteDeviceAdminDialogOkay(String deviceName, boolean deviceAdmin) {
        // Applies the dialog's name and admin values to the device that was selected when the
        // dialog opened, identified by its UUID.
        mHome.getRemoteDeviceManager().modify(mSelectedDevicePreference.getUUID(), deviceName, deviceAdmin);
    }


    /**
     * Cancelling leaves the device unchanged.
     */
    @Override
    public void onRemoteDeviceAdminDialogCancel() {
        
    }

    /**
     * Shows a modal message that can only be closed with its OK button, which does nothing besides
     * dismissing.
     */
    private void createPermissionDeniedDialog() {

        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

        adb.setMessage("Permission Denied")
                .setTitle("Authorization Key")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    private void createPairingRequest() {

        // An empty pairing token request is sent as a get query, and the reply is handled
        // asynchronously in the callback below.
        final AppProtocol.PbPairingTokenRequest pairingTokenRequest = AppProtocol.PbPairingTokenRequest.newBuilder().build();
        final PeripheralManager pm = PeripheralManager.getInstance();

        //send the request to the gateway
        pm.sendTrackedQuery(Queries.newGetQuery(pairingTokenRequest), new QueryCallback() {
            
            @Override
            public boolean onQueryResult(AppProtocol.PbQuery request, AppProtocol.PbQuery reply,
                    AppProtocol.PbMessage entireReply) {
                
                // Once the screen is gone there is nothing to show the dialog on.
                if (getActivity() == null) {
                    return true;
                }
                
                // A reply without a pairing token part shows nothing. A result of true shows the
                // returned token in a dialog that must be closed with OK; a missing or false
                // result shows the permission denied dialog instead.
                if (reply.hasPairingTokenRequest()) {
                    AppProtocol.PbPairingTokenRequest pairingTokenRequest = reply.getPairingTokenRequest();
                    if (pairingTokenRequest.hasResult() && pairingTokenRequest.getResult()) {
                        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                        adb.setMessage(pairingTokenRequest.getToken())
                                .setTitle("Authorization Key")
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    } else {
                        createPermissionDeniedDialog();
                    }
                }
                
                return true;
            }
        });        
    }
}
