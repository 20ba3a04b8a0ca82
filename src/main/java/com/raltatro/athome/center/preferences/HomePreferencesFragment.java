/*
 * Lists every home box that HomeManager reports as a sorted preference row, and lets the user
 * pair, connect, disconnect, rename, configure or unpair it by tapping the row or through its
 * context menu. The options menu opens a HomeAddDialog, and the token that dialog returns is used
 * to pair a new box. The list is rebuilt in full from HomeManager in onCreate and onResume, and
 * whenever the manager calls onHomeListUpdated. The listener is registered in onCreate and removed
 * in onDestroy. The field mSelectedHomePreference is set by a tap or by building the context menu,
 * and onContextItemSelected reads it afterwards, so a context action applies to the row that
 * opened the menu.
 */
package com.raltatro.athome.center.preferences;

import android.os.Build;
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
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.ui.HomeAddDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HomePreferencesFragment extends PreferenceFragment implements HomeManager.HomeListListener, HomeAddDialog.PairDialogResultListener
{
    /**
     * Context menu item ids. onCreateContextMenu adds a subset of them that depends on the box
     * state, and onContextItemSelected dispatches on the same values.
     */
    private static final int MENU_ID_PAIR       =1;
    private static final int MENU_ID_UNPAIR     =2;
    private static final int MENU_ID_CONNECT    =3;
    private static final int MENU_ID_RECONNECT  =4;
    private static final int MENU_ID_DISCONNECT =5;
    private static final int MENU_ID_RENAME     =6;
    private static final int MENU_ID_ADMIN      =7;

    private static final String TAG = "HomePreferences";

    private static final int HOME_DIALOG_ID = 1;

    /**
     * The row last tapped or long-pressed. It is written by onPreferenceTreeClick and
     * onCreateContextMenu and read by onContextItemSelected.
     */
    private HomePreference mSelectedHomePreference;
    private HomeAddDialog mDialogFragment = null;

    private Bundle mHomePreferenceSavedState;

    private HomePreference mDlgHome;
    private boolean mDlgEdit;

    private ListView mListView;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Passing false means the defaults from preferences_home are written only if they have not
        // been applied before, so values the user already changed are kept.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences_home, false);
        // This must run before updateHomeList, because that method clears and fills
        // getPreferenceScreen(), which exists only after the resource is loaded.
        addPreferencesFromResource(R.xml.preferences_home);

        /* Add all the currently known home boxes */
        updateHomeList(HomeManager.getInstance().getAvailableHomes());

        /* Add ourselves as a listener to changes in the home list */
        HomeManager.getInstance().addHomeListListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        /* Enable the options menu for adding home boxes */
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // android.R.id.list is the ListView supplied by PreferenceFragment's default layout. It is
        // kept so that onCreateContextMenu can map a pressed position back to its Preference.
        mListView = (ListView)v.findViewById(android.R.id.list);

        /* Register ourselves for a context menu */
        registerForContextMenu(mListView);
        
        return v;
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        Log.e(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.home_preferences, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        Log.i(TAG, "HomePreferenceFragment onCreateContextMenu");
        if((menuInfo instanceof AdapterView.AdapterContextMenuInfo))
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            // info.position is the adapter position of the long-pressed row, so getItemAtPosition
            // returns the Preference shown in that row.
            Preference pref = (Preference)mListView.getItemAtPosition(info.position);
            if( pref instanceof HomePreference ){
                mSelectedHomePreference = (HomePreference)pref;
                Log.i(TAG, "onCreateContextMenu: " + mSelectedHomePreference.getTitle());
            }
            menu.setHeaderTitle(mSelectedHomePreference.getTitle());
            // Menu items by state: connected gives rename, disconnect, configure and unpair;
            // paired gives connect and unpair; unpaired gives pair only; connecting gives
            // disconnect and unpair. Any other state gets only the header.
            switch(mSelectedHomePreference.getHome().state())
            {
            case STATE_CONNECTED:
                menu.add(Menu.NONE, MENU_ID_RENAME,     Menu.NONE, R.string.menu_home_rename);
                menu.add(Menu.NONE, MENU_ID_DISCONNECT, Menu.NONE, R.string.menu_home_disconnect);
                menu.add(Menu.NONE, MENU_ID_ADMIN,      Menu.NONE, R.string.menu_home_configure);
                menu.add(Menu.NONE, MENU_ID_UNPAIR,     Menu.NONE, R.string.menu_home_unpair);
                break;
            case STATE_PAIRED:
                menu.add(Menu.NONE, MENU_ID_CONNECT,    Menu.NONE, R.string.menu_home_connect);
                menu.add(Menu.NONE, MENU_ID_UNPAIR,     Menu.NONE, R.string.menu_home_unpair);
                break;
            case STATE_UNPAIRED:
                menu.add(Menu.NONE, MENU_ID_PAIR,       Menu.NONE, R.string.menu_home_pair);
                break;
            case STATE_CONNECTING_IN_PROGRESS:
                menu.add(Menu.NONE, MENU_ID_DISCONNECT, Menu.NONE, R.string.menu_home_disconnect);
                menu.add(Menu.NONE, MENU_ID_UNPAIR,     Menu.NONE, R.string.menu_home_unpair);
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if(mSelectedHomePreference == null) return super.onContextItemSelected(item);
        else {
            HomeManager homeManager = HomeManager.getInstance();
            final Home home = mSelectedHomePreference.getHome();
            // This is true only when this box is the one HomeManager currently has selected;
            // Disconnect acts only in that case.
            boolean connected = (home == homeManager.getSelectedHome());
            switch(item.getItemId()){
                case MENU_ID_PAIR:
                    homeManager.pairOverLocalNetwork(home, remoteName(), getActivity(), null);
                    return true;

                case MENU_ID_UNPAIR:
                    home.unpair();
                    return true;

                case MENU_ID_CONNECT:
                    homeManager.setSelectedHome(home, getActivity());
                    return true;

                case MENU_ID_DISCONNECT:
                    // Selecting null clears the current selection, which is how this fragment
                    // disconnects a box.
                    if(connected) homeManager.setSelectedHome(null, getActivity());
                    else
                        Log.e(TAG, "connected home is not selected?!");
                    return true;

                case MENU_ID_RENAME:
                    mSelectedHomePreference.rename();
                    return true;

                case MENU_ID_ADMIN:
                    mSelectedHomePreference.admin();
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Returns Build.MODEL, the device model string, which is sent as this device's name whenever
     * it pairs.
     */
    private String remoteName(){
        return Build.MODEL;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e(TAG, "onOptionsItemSelected " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.menu_home_add:
                // The id is used only as the fragment tag, so the dialog is always shown under the
                // tag "0".
                showDialog(0);
                return true;
        }
        // Returning false leaves any other item for other handlers to process.
        return false;
    }

    /**
     * Handles the pressing of a homebox preference.
     * 
     * If the box is connected (or connecting) and selected, it is deselected. If it is paired,
     * it is set as the selected homebox; otherwise pairing over the local network is started.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        if (preference instanceof HomePreference) {
            Log.d(TAG, "onPreferenceTreeClick");
            mSelectedHomePreference = (HomePreference) preference;
            final Home home = mSelectedHomePreference.getHome();
            final HomeManager homeManager = HomeManager.getInstance();
            boolean connected = (home == homeManager.getSelectedHome());

            // A tap follows the state. A paired box becomes selected, an unpaired box starts local
            // pairing, and a connected or connecting box is deselected only if it is the selected
            // one.
            switch(home.state()) {
                case STATE_PAIRED:
                    homeManager.setSelectedHome(home, getActivity());
                    break;

                case STATE_UNPAIRED:
                    homeManager.pairOverLocalNetwork(home, remoteName(), getActivity(), null);
                    break;

                case STATE_CONNECTING_IN_PROGRESS:
                case STATE_CONNECTED:
                    if (connected) homeManager.setSelectedHome(null, getActivity());
                    else
                        Log.e(TAG, "connected home is not selected?!");
                    break;

            }

            return true;
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    protected void showDialog(int id) {
        // An existing dialog is only logged; the field is then overwritten with a new instance.
        if (mDialogFragment != null) {
            Log.e(TAG, "Old dialog fragment not null!");
        }
        // The dialog is created with this fragment's id, and it is shown through the activity's
        // fragment manager.
        mDialogFragment = HomeAddDialog.newInstance(getId());
        mDialogFragment.show(getActivity().getFragmentManager(), Integer.toString(id));
    }

    /**
     * Transforms a list of Home objects into a sorted list of HomePreferences
     */
    private final List<HomePreference> constructHomePreferences(final List<Home> homes)
    {
        List<HomePreference> homePrefs =  new ArrayList<HomePreference>();
        for(Home home: homes) {
          HomePreference homePref = new HomePreference(getActivity(),home);
          homePrefs.add(homePref);
        }
        // The order comes from HomePreference's own comparison, so the rows appear in that order
        // and not in the order HomeManager returned them.
        Collections.sort(homePrefs);
        
        return homePrefs;
    }

    /**
     * The screen is rebuilt by wiping it and adding fresh rows, so every row object is new after
     * each call. A reference held in mSelectedHomePreference then points to a row that is no
     * longer on the screen.
     */
    private void updateHomeList(List<Home> list) {
        /* Construct the new home preferences */
        Collection<HomePreference> homePreferences = constructHomePreferences(list);

        /* Wipe the old preferences */
        getPreferenceScreen().removeAll();

        /* Add the new preferences */
        for (HomePreference homePref:homePreferences){    
            Log.i(TAG, "add preference: " + homePref + ", uuid: " + homePref.getHome().getHomeId());
            getPreferenceScreen().addPreference(homePref);
        }
    }

    /**
     * Called by HomeManager whenever its list of boxes changes. It runs the same full rebuild as
     * onResume.
     */
    @Override
    public void onHomeListUpdated(List<Home> list) {
        Log.i(TAG, "onHomeListUpdated");
        updateHomeList(list);
    }

    @Override
    public void onResume() {
        super.onResume();

        /* Update our current known list of home boxes */
        updateHomeList(HomeManager.getInstance().getAvailableHomes());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /* Stop listening for updates */
        HomeManager.getInstance().removeHomeListListener(this);
    }

    @Override
    public void onHomeAddDialogOkay(final String token) {
        Log.i(TAG, "onHomeAddDialogOkay: Token:" + token);
        // The token entered in the add dialog is paired together with the device model as the
        // remote name.
        HomeManager.getInstance().pairWithToken(token, remoteName(), getActivity(), null);
    }

    /**
     * Cancelling the add dialog intentionally triggers nothing.
     */
    @Override
    public void onHomeAddDialogCancel(String lastState) {
    }
}
