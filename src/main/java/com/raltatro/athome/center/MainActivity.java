/*
 * Hosts the app's main screen: a navigation drawer whose items switch top-level fragments through
 * a FragmentSwitcher, with overlay layers for full-screen rooms, accessories, details and firmware
 * updates. onStart registers with GlobalEventBus and with the peripheral and home managers, and
 * onStop undoes each registration. Home connection changes flow into onHomeListUpdated, which sets
 * the action bar subtitle, dims drawer items through setUiConnectionState, and either moves to the
 * connection screen or, on a local gateway, finishes so onDestroy can relaunch EntryActivity.
 * Peripheral list changes can start the pairing wizard once per instance, guarded by
 * mSkipWizardNow. onCreate must fill the disable lists before onStart seeds the connection state,
 * because setUiConnectionState iterates them.
 */
package com.raltatro.athome.center;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.event.AccessoryDetailsRequest;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.event.PeripheralDetailsRequest;
import com.raltatro.athome.center.event.PeripheralFirmwareUpdateRequest;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IUserNotification;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.FilteredPeripheralList;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.notification.AlertViewObserver;
import com.raltatro.athome.center.preferences.PreferencesActivity;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.systemnotification.NotificationDialogFragment;
import com.raltatro.athome.center.ui.AccessoriesFragment;
import com.raltatro.athome.center.ui.AccessoryDetailsFragment;
import com.raltatro.athome.center.ui.AlertView;
import com.raltatro.athome.center.ui.DebugFragment;
import com.raltatro.athome.center.ui.EventsAndNotifsFragment;
import com.raltatro.athome.center.ui.FirmwareUpdateFragment;
import com.raltatro.athome.center.ui.HistoryFragment;
import com.raltatro.athome.center.ui.PeopleFragment;
import com.raltatro.athome.center.ui.ProgramsFragment;
import com.raltatro.athome.center.ui.RoomsFragment;
import com.raltatro.athome.center.ui.connection.ConnectionFragmentClient;
import com.raltatro.athome.center.ui.connection.ConnectionFragmentGateway;
import com.raltatro.athome.center.ui.draganddrop.UiElementDragAnimator;
import com.raltatro.athome.center.ui.help.HelpOverlayActivity;
import com.raltatro.athome.center.ui.ruleeditor.IConfigurationDialogReceiver;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.center.utils.CollectionUtils;
import com.raltatro.athome.center.utils.FragmentSwitcher;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.center.wizard.WizardActivity;
import com.raltatro.athome.lib.error.ErrorType;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Also implements the listener interfaces it registers for in onStart. Rule-editor configuration
 * results are forwarded to child fragments, and FragmentSwitcher switch callbacks keep the title
 * and action mode in sync.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener,
        PeripheralManager.PeripheralListListener, PeripheralManager.UserNotificationListener,
        HomeManager.HomeListListener, IConfigurationDialogReceiver, FragmentSwitcher.OnFragmentSwitchedListener {

    /**
     * Intent extra holding a drawer item id; onStart switches straight to that fragment when it is
     * present.
     */
    public static final String EXTRA_ITEM_ID = "item_id";
    /**
     * Boolean intent extra; when true, the history screen opens with its notifications first.
     */
    public static final String EXTRA_LAUNCHED_FROM_GCM_NOTIFICATION = "launchedFromGcmNotification";

    protected static final String TAG = "MainActivity";
    /**
     * View alpha for disabled drawer items; setUiConnectionState pairs it with a drawable alpha of
     * 127, about half of 255.
     */
    public static final float DISCONNECTED_ALPHA = 0.5f;

    private AlertView mAlertView;
    private DrawerLayout mDrawerLayout;
    private View mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private FragmentSwitcher mFragmentSwitcher;
    private ActionMode mActionMode;
    private View mCustomView;
    /**
     * Every drawer item that setUiConnectionState enables, disables and dims together.
     */
    private List<View> mViewsToDisableWhenDisconnected;
    /**
     * Holds the left compound drawable of each TextView item, so these are faded together with
     * their views. Items that are not TextViews contribute nothing here.
     */
    private List<Drawable> mDrawablesToDisableWhenDisconnected;

    /**
     * Drawer entries, each tying a drawer view id to a fragment manager tag and a factory that
     * builds its fragment on demand. The tag set with setTag is a string resource id that
     * updateTitleFromFragment casts back to Integer for the action bar title. The rooms tag must
     * match the literal that the action-mode callbacks pass to findFragmentByTag.
     */
    private final FragmentSwitcher.Item[] ITEMS = { new FragmentSwitcher.Item(R.id.rooms, "MainActivity-RoomsFragment") {
        @Override
        public Fragment createFragment() {
            return new RoomsFragment();
        }
    }.setTag(R.string.main_activity_rooms_title), new FragmentSwitcher.Item(R.id.people,
            "MainActivity-PeopleFragment") {
        @Override
        public Fragment createFragment() {
            return new PeopleFragment();
        }
    }.setTag(R.string.main_activity_people_title), new FragmentSwitcher.Item(R.id.scenarios,
            "MainActivity-ProgramsFragment") {
        @Override
        public Fragment createFragment() {
            return new ProgramsFragment();
        }
    }.setTag(R.string.main_activity_programs_title), new FragmentSwitcher.Item(R.id.accessories,
            "MainActivity-AccessoriesFragment") {
        @Override
        public Fragment createFragment() {
            return new AccessoriesFragment();
        }
    }.setDisplayTitle(false).setTag(R.string.main_activity_accessories_title),
            new FragmentSwitcher.Item(R.id.history, "MainActivity-HistoryFragment") {
                @Override
                public Fragment createFragment() {
                    // The choice is made each time the fragment is created, so the AlphaMode flag
                    // in force at that moment decides which history screen is shown.
                    return AlphaMode.isNotificationFragmentEnabled() ? new EventsAndNotifsFragment()
                            : new HistoryFragment();
                }
            }.setTag(R.string.main_activity_history_title), new FragmentSwitcher.Item(R.id.connection,
                    "MainActivity-ConnectionFragment") {
                @Override
                public Fragment createFragment() {
                    // On a device that is itself the gateway, the gateway-side connection screen
                    // is used; otherwise the client-side one.
                    return HomeManager.hasLocalGateway(MainActivity.this) ?
                            new ConnectionFragmentGateway() : new ConnectionFragmentClient();
                }
            }.setTag(R.string.main_activity_connection_to_title), new FragmentSwitcher.Item(R.id.debug,
                    "MainActivity-DebugFragment") {
                @Override
                public Fragment createFragment() {
                    return new DebugFragment();
                }
            }.setTag(R.string.main_activity_debug_title) };

    /**
     * Starts true so onNewIntent does nothing before the first onStart. The intent is kept with
     * setIntent and handled by onStart instead.
     */
    private boolean mActivityStopped = true;
    /**
     * Set when the activity finishes because the gateway connection was lost; onDestroy reads it
     * to start EntryActivity after teardown.
     */
    private boolean mLaunchEntryActivityAtOnDestroy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the wizard skip flag so a recreated activity, for example after rotation, does
        // not launch the wizard a second time.
        if (savedInstanceState != null) {
            mSkipWizardNow = savedInstanceState.getBoolean("mSkipWizardNow", mSkipWizardNow);
        }

        setContentView(R.layout.activity_main);
        // On a local gateway, the connection item gets the home drawable as its image or left
        // compound drawable, depending on which view type the layout uses.
        if(HomeManager.hasLocalGateway(this)){
            View connectionitem = findViewById(R.id.connection);
            if(connectionitem instanceof ImageView){
                ((ImageView)connectionitem).setImageResource(R.drawable.drawer_home);
            } else if (connectionitem instanceof TextView) {
                ((TextView)connectionitem).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.phone), 
                        null, null, null);
            }
        }
        View content = findViewById(android.R.id.content);
        // R.id.rooms is the default screen, the same one that showMainFragment and onBackPressed
        // return to.
        mFragmentSwitcher = new FragmentSwitcher(getSupportFragmentManager(), content,
                R.id.fragment_content, R.id.rooms, "MainActivity-FragmentSwitcher", ITEMS);
        mFragmentSwitcher.setOnFragmentSwitchedListener(this);
        // set the title from the current fragment!
        updateTitleFromFragment();
        mFragmentSwitcher.setOnClickListener(this);
        findViewById(R.id.drawer_settings).setOnClickListener(this);

        // The people entry is shown only when the WiFi avatar feature is enabled in AlphaMode.
        findViewById(R.id.people).setVisibility(AlphaMode.isWifiAvatarEnabled()?View.VISIBLE:View.GONE);

        mAlertView = (AlertView) findViewById(R.id.alert_view);
        // The alert view starts hidden and is handed to the shared observer, which can then drive
        // it independently of this activity.
        mAlertView.hide(false);
        AlertViewObserver.INSTANCE.setAlertView(mAlertView);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer = findViewById(R.id.drawer);
        // When the layout has no drawer_layout view, no toggle is created and mDrawerToggle stays
        // null; onPostCreate, onConfigurationChanged and onOptionsItemSelected all check for that.
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {

                /** Called when a drawer has settled in a completely closed state. */
                public void onDrawerClosed(View view) {
                    // The up indicator is shown only while the drawer is closed and hidden while
                    // it is open.
                    getActionBar().setDisplayHomeAsUpEnabled(true);
                }

                /** Called when a drawer has settled in a completely open state. */
                public void onDrawerOpened(View drawerView) {
                    getActionBar().setDisplayHomeAsUpEnabled(false);
                }
            };

            mDrawerLayout.setDrawerListener(mDrawerToggle);

            final ActionBar actionBar = getActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mViewsToDisableWhenDisconnected = new ArrayList<View>();
        mDrawablesToDisableWhenDisconnected = new ArrayList<Drawable>();
        // R.id.connection is left out of this list on purpose, so the connection screen stays
        // reachable while the home is disconnected.
        for (int id: new int[] {R.id.rooms, R.id.people, R.id.scenarios, R.id.accessories, R.id.history, R.id.drawer_settings}) {
            View v = findViewById(id);
            if (v instanceof TextView) {
                mViewsToDisableWhenDisconnected.add(v);
                // Index 0 of getCompoundDrawables is the left drawable, the item's icon.
                mDrawablesToDisableWhenDisconnected.add(((TextView) v).getCompoundDrawables()[0]);
            } else {
                mViewsToDisableWhenDisconnected.add(v);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends an active drag-and-drop mode through the same path as a normal finish, so the drag
        // animator and the rooms creation bar are torn down.
        if(mActionMode != null){
            onActionModeFinished(mActionMode);
        }

        // Runs after super.onDestroy so the new EntryActivity starts only once this one is going
        // away.
        if (mLaunchEntryActivityAtOnDestroy) {
            startActivity(new Intent(this, EntryActivity.class));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // Aligns the drawer indicator with the drawer's restored open or closed state.
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mSkipWizardNow", mSkipWizardNow);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Event-bus subscriptions such as showPeripheralDetails and showDialog are delivered only
        // between onStart and onStop.
        GlobalEventBus.register(this);

        Intent intent = getIntent();
        Log.d(TAG, "onStart: intent=" + intent);
        if (intent != null) {
            // -1 is the absent value; a valid drawer id takes priority, and the GCM flag is
            // checked only when no id was given.
            int item = intent.getIntExtra(EXTRA_ITEM_ID, -1);
            if (item != -1) {
                Log.d(TAG, "onStart: item=" + item);
                mFragmentSwitcher.setFragment(item);
            } else {
                checkIfLaunchedFromGcmNotification(intent);
            }

            // clear intent
            setIntent(new Intent());
        }

        // The wizard and help overlay decisions need a known peripheral list. Until it is known,
        // onPeripheralCountChanged makes the same decision once the list is valid.
        if (PeripheralManager.getInstance().isPeripheralsKnown()) {
            if (!startWizardIfNeeded()) {
                // Start the overlay screens only when the wizard is not started.
                // Otherwise the two screens overlay each other, which results into the
                // tutorial not being shown (in case the wizard has an infinite tutorial).
                
                if (HelpOverlayActivity.mustDisplayHelpOverlay(this))
                    HelpOverlayActivity.displayHelpOverlay(this);
            }
        }

        PeripheralManager.getInstance().addPeripheralListListener(this);
        PeripheralManager.getInstance().addUserNotificationListener(this); 
        // Set initial home list
        onHomeListUpdated(HomeManager.getInstance().getAvailableHomes());
        HomeManager.getInstance().addHomeListListener(this);
        // Cleared last, after all listeners are registered, so onNewIntent handles intents
        // directly only while fully started.
        mActivityStopped = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // When stopped, the intent stored above is read by the next onStart instead, which also
        // honours EXTRA_ITEM_ID.
        if (!mActivityStopped) {
            checkIfLaunchedFromGcmNotification(intent);
        }
    }
    
    @Override
    protected void onStop() {
        GlobalEventBus.unregister(this);
        super.onStop();
        PeripheralManager.getInstance().removePeripheralListListener(this);
        PeripheralManager.getInstance().removeUserNotificationListener(this);
        HomeManager.getInstance().removeHomeListListener(this);
        mActivityStopped = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats onHomeListUpdated's disconnect handling, since the connection may have dropped
        // while the activity was paused.
        if (!isConnected()) {
            if(!HomeManager.hasLocalGateway(this)){
                if (mFragmentSwitcher.getCurrentFragment() != R.id.connection) {
                    mFragmentSwitcher.setFragment(R.id.connection);
                }
            } else {
                Log.d(TAG, "Connection lost, we're on the gateway => finish and restart EntryActivity");
                // finish() is called first; the flag is then read in onDestroy, which runs later,
                // to restart EntryActivity.
                finish();
                mLaunchEntryActivityAtOnDestroy = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void checkIfLaunchedFromGcmNotification(Intent intent) {
        Log.d(TAG, "checkIfLaunchedFromGcmNotification");

        // check if we've been launched with the launchedFromGcmNotification flag
        boolean launchedFromGcmNotification = intent.getBooleanExtra(EXTRA_LAUNCHED_FROM_GCM_NOTIFICATION, false);
        Log.d(TAG, "checkIfLaunchedFromGcmNotification: launchedFromGcmNotification=" + launchedFromGcmNotification);
        if (launchedFromGcmNotification) {
            // show the history fragment, starting with the notifications
            Bundle args = new Bundle();
            args.putBoolean("start_with_notifications", true);
            // The history item gets start_with_notifications in its arguments, so it opens on the
            // notifications list.
            mFragmentSwitcher.setFragment(R.id.history, args);
        }
    }

    @Override
    public void onClick(View v) {
        // Handle item clicks
        switch (v.getId()) {
            // Settings opens a separate activity; every other registered click, which includes the
            // drawer items handled by the switcher, only closes the drawer.
            case R.id.drawer_settings:
                showSettingsActivity();
                break;
            default:
                // Any other click just closes the drawer
                if (mDrawerLayout != null && mDrawer != null) {
                    mDrawerLayout.closeDrawer(mDrawer);
                }
                break;
        }
    }

    
    @Override
    public void onBackPressed() {
        //if we display a fullscreen, we should kill it
        if (mFragmentSwitcher.isOverOverlayFragmentDisplayed()) {
            mFragmentSwitcher.hideOverOverlayFragment();
        } else if (mFragmentSwitcher.isOverlayFragmentDisplayed()) {
            mFragmentSwitcher.hideOverlayFragment();
        //If there's no fullscreen displayed, then if the back stack is empty and the 
        //currently displayed fragment is not the main one (rooms), make it displayed
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0
                && isConnected()
                && mFragmentSwitcher.getCurrentFragment() != R.id.rooms) {
            mFragmentSwitcher.setFragment(R.id.rooms);
        } else {
            super.onBackPressed();
        }
    }

    public void showMainFragment() {
        mFragmentSwitcher.setFragment(R.id.rooms);
    }

    private void showSettingsActivity() {
        Intent intent = new Intent(this, PreferencesActivity.class);
        startActivity(intent);
    }

    private void updateTitleFromFragment() {
        FragmentSwitcher.Item current = mFragmentSwitcher.getCurrentFragmentItem();
        if (current != null) {
            if (current.hasDisplayTitle()) {
                // Works because every entry in ITEMS sets its tag to an Integer string resource
                // id.
                int resId = (Integer) current.getTag();
                getActionBar().setTitle(resId);
            } else {
                getActionBar().setTitle("");
            }
        }
    }

    @Override
    public void onFragmentSwitched(FragmentSwitcher source, int fragmentId) {
        updateTitleFromFragment();
        // Any screen switch ends a running action mode; the drag mode only makes sense on the
        // rooms screen where it was started.
        if(mActionMode != null){
            mActionMode.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected " + item);

        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.startPeripheralWizard:
                Intent intent = new Intent(this, WizardActivity.class);
                intent.putExtra("wizard", WizardActivity.PAIRING_WIZARD);
                startActivity(intent);
                break;
            case R.id.startConnectionWizard:
                Intent intentWifi = new Intent(this, WizardActivity.class);
                intentWifi.putExtra("wizard", WizardActivity.ROOM_WIZARD);
                startActivity(intentWifi);
                break;
            case R.id.drag_and_drop:
                startDragAndDropActionMode();
                break;
            // The drawer toggle gets the home button first; if it does not consume it, control
            // falls through to default and the superclass handles it.
            case android.R.id.home:
                // The drawer toggle is given the event first; if it doesn't handle it,
                // the default behavior applies
                if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
                    break;
                }
                // no break, logic intended

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Subscribe
    public void showPeripheralDetails(PeripheralDetailsRequest request) {
        List<IPeripheral> peripherals = request.getPeripherals();

        // Only the peripherals' uids are passed, in request order, as fragment arguments under
        // "uids".
        String[] uids = new String[peripherals.size()];
        for (int i = 0; i < peripherals.size(); i++) {
            uids[i] = peripherals.get(i).getUid();
        }

        Bundle args = new Bundle();
        args.putStringArray("uids", uids);
        // Peripheral details are shown by switching to the accessories screen with the uid filter,
        // not by pushing an overlay.
        mFragmentSwitcher.setFragment(R.id.accessories, args);
    }

    @Subscribe
    public void showAccessoryDetails(AccessoryDetailsRequest request) {
        IPeripheral peripheral = request.getPeripheral();

        // The offline background is the online type color desaturated with factor 0.6, so both
        // states share one hue.
        int colorOnline = getResources().getColor(UIUtils.getColorResId(peripheral.getType()));
        int colorOffline = UIUtils.getDesaturatedColor(colorOnline, 0.6f);

        AccessoryDetailsFragment fragment = new AccessoryDetailsFragment();

        Bundle args = new Bundle();
        args.putString("periph_uid", peripheral.getUid());
        args.putInt("bgcolor_online", colorOnline);
        args.putInt("bgcolor_offline", colorOffline);
        args.putBoolean("allow_unpair", false);
        fragment.setArguments(args);

        // The animation starts from the right end of the action bar
        int width = getResources().getConfiguration().screenWidthDp;
        int startLeft = width - UIUtils.getActionBarHeight(this);
        int startTop = UIUtils.getStatusBarHeight(this);
        int startRight = width;
        int startBottom = startTop + UIUtils.getActionBarHeight(this);
        fragment.setStartPositionForAnimation(startLeft, startTop, startRight, startBottom);

        // Uses the over-overlay layer, so this fragment sits above any full-screen overlay and is
        // the first thing Back dismisses.
        mFragmentSwitcher.showOverOverlayFragment(fragment);
    }

    /**
     * Display a full screen room
     */
    public void showFullscreenRoom(Fragment fragment, String tag) {
        // Full-screen rooms, accessories, people and connection quality screens all share the
        // overlay layer; the tag argument is not used.
        mFragmentSwitcher.showOverlayFragment(fragment);
    }

    public void showFullscreenAccessory(Fragment fragment) {
        mFragmentSwitcher.showOverlayFragment(fragment);
    }

    /**
     * Display a full screen people fragment
     */
    public void showFullscreenPeople(Fragment fragment, String tag){
        mFragmentSwitcher.showOverlayFragment(fragment);
    }

    public void showFullscreenDetails(Fragment fragment){
        // The over-overlay layer stacks above the overlay layer; onBackPressed hides it before the
        // overlay.
        mFragmentSwitcher.showOverOverlayFragment(fragment);
    }


    /**
     * Display a full screen with connection quality
     */
    public void showConnectionQualityScreen(Fragment fragment, String tag){
        mFragmentSwitcher.showOverlayFragment(fragment);
    }


    @Subscribe
    public void showFirmwareUpdateScreen(PeripheralFirmwareUpdateRequest request){

        Bundle args = new Bundle();
        List<IPeripheral> peripherals = request.getPeripherals();
        // Passes the peripherals as their uids under "uids", in request order, as
        // showPeripheralDetails does.
        String[] uids = new String[peripherals.size()];
        for (int i = 0; i < peripherals.size(); i++) {
            uids[i] = peripherals.get(i).getUid();
        }
        args.putStringArray("uids", uids);

        FirmwareUpdateFragment ld = new FirmwareUpdateFragment();
        ld.setArguments(args);

        // Firmware update goes on the overlay layer, below any over-overlay fragment.
        mFragmentSwitcher.showOverlayFragment(ld);
    }

    /**
     * Start wizard if no peripheral and local gateway
     */
    @Override
    public void onPeripheralCountChanged(int pendingPaired, int connectedPeriphs, boolean isPeripheralListValid) {
        Log.d(TAG, "onPeripheralCountChanged unpaired=" + pendingPaired + " paired=" + connectedPeriphs + " valid=" + isPeripheralListValid);

        // Counts from an invalid, still-refreshing list are ignored, so the wizard is never
        // started from a partial list.
        if (!isPeripheralListValid) {
            return;
        }

        // only launch the wizard when the peripheral list has been refreshed.
        if (!startWizardIfNeeded()) {
            if (HelpOverlayActivity.mustDisplayHelpOverlay(this)) {
                HelpOverlayActivity.displayHelpOverlay(this);
            }
        }
    }

    /**
     * Per-instance guard that keeps the wizard from starting more than once; it is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private boolean mSkipWizardNow = false;

    /**
     * Returns true only when it has just started the wizard. That happens only on a local gateway
     * that has not yet skipped, with zero paired peripherals once LOCAL-connectivity ones are
     * excluded.
     */
    private boolean startWizardIfNeeded() {
        if(HomeManager.hasLocalGateway(this) && !mSkipWizardNow){
            // start the wizard if there is a local gateway but no paired peripheral
            // must not consider local peripherals (e.g. wifi)

            FilteredPeripheralList pairedPeripherals = 
                    PeripheralManager.getInstance().
                    filterPeripheralsNegative(PeripheralFilters.CONDITION_HAS_CONNECTIVITY, IPeripheral.Connectivity.LOCAL).
                    filter(PeripheralFilters.CONDITION_ISPAIRED);

            Log.d(TAG, "startWizardIfNeeded: pairedNonLocalPeripherals =" + pairedPeripherals.size());
            if (pairedPeripherals.size() == 0) {
                Intent intent = new Intent(this, WizardActivity.class);
                intent.getIntExtra("wizard", 0);
                startActivity(intent);
                // don't start the wizard again
                mSkipWizardNow = true;

                return true;
            }
        }

        return false;
    }

    /**
     * Show the last user notification in the alert view.
     */
    @Override
    public void onUserNotificationsChanged() {
        List<IUserNotification> userNotifications = PeripheralManager.getInstance().getUserNotificationList();
        // Only the newest notification is shown. When the list is empty, or the notifications
        // screen is already visible, the branch below hides the alert instead.
        IUserNotification notification = CollectionUtils.getLast(userNotifications);
        if (notification != null && !AlertViewObserver.INSTANCE.isInNotificationsFragment()) {
            Log.d(TAG, "UserNotification = " + notification.getSubject() + " | " + notification.getText() + " | " + notification.getTime());

            if (mAlertView != null) {
                Date date = new Date(notification.getTime());
                // Details are offered only when the notification has a non-null, non-empty
                // recipient.
                boolean hasDetails = (notification.getRecipient() != null) &&
                        !notification.getRecipient().isEmpty();

                mAlertView.setNotif(date, notification.getSubject(), notification.getText(), notification.getColor(), hasDetails);
                mAlertView.show();
            }

        } else {
            Log.d(TAG, "UserNotification = null");
            // Hide alertview
            if (mAlertView != null && mAlertView.getVisibility() == View.VISIBLE) {
                mAlertView.hide(true);
            }
        }
    }

    /**
     * Called when the connection state of a home changes and when the current home changed
     */
    @Override
    public void onHomeListUpdated(List<Home> homes) {
        ActionBar ab = getActionBar();

        // Get selected home
        HomeManager hMgr = HomeManager.getInstance();
        Home selectedHome = hMgr.getSelectedHome();

        Log.d(TAG, "onHomeListUpdated selectedHome=" + selectedHome);

        // With no selected home the state defaults to STATE_PAIRED, which takes the disconnected
        // branch. This is also why selectedHome is non-null in the STATE_CONNECTED case.
        Home.ConnectionState state = Home.ConnectionState.STATE_PAIRED;
        if (selectedHome != null) {
            state = selectedHome.state();
        }

        switch (state) {
            case STATE_CONNECTED:
                if(!HomeManager.hasLocalGateway(this)){
                    // A client shows which home it is connected to; on the gateway itself the
                    // subtitle is cleared.
                    ab.setSubtitle(selectedHome.getHomeName());
                } else {
                    // on the local gateway, no subtitle
                    ab.setSubtitle(null);
                }
                setUiConnectionState(true);
                break;
            case STATE_PAIRED:
                String subtitle = getString(R.string.action_bar_connection_state_label_disconnected);
                setUiConnectionState(false);

                // selectedHome may be null
                ErrorType lastError = ErrorType.OK;
                if(selectedHome != null){
                    lastError = selectedHome.getLastProtocolError();
                }
                // The subtitle becomes the disconnected label plus " - " and the last protocol
                // error's display text, unless that error is OK or no home is selected.
                if( lastError != ErrorType.OK ) {
                    // Display the last protocol error
                    subtitle += " - " + lastError.getDisplayString(this);
                }

                ab.setSubtitle(subtitle);
                break;
            case STATE_CONNECTING_IN_PROGRESS:
                ab.setSubtitle(R.string.action_bar_connection_state_label_connecting);
                setUiConnectionState(false);
                break;
            default:
                getActionBar().setSubtitle(R.string.action_bar_connection_state_label_disconnected);
                setUiConnectionState(false);
                break;
        }

        // Same disconnect handling as onResume: a client is moved to the connection screen once,
        // while a gateway device finishes and relaunches EntryActivity from onDestroy.
        if (!isConnected()) {
            Log.d(TAG, "onHomeListUpdated HomeManager.hasLocalGateway(this)=" + HomeManager.hasLocalGateway(this));
            if(!HomeManager.hasLocalGateway(this)){
                if (mFragmentSwitcher.getCurrentFragment() != R.id.connection) {
                    mFragmentSwitcher.setFragment(R.id.connection);
                }
            } else {
                Log.d(TAG, "Connection lost, we're on the gateway => finish and restart EntryActivity");
                finish();
                mLaunchEntryActivityAtOnDestroy = true;
            }
        }
    }

    /**
     * Connected means a selected home whose state is exactly STATE_CONNECTED; a null home or any
     * other state counts as disconnected.
     */
    public boolean isConnected() {
        Home selectedHome = HomeManager.getInstance().getSelectedHome();
        if (selectedHome == null || selectedHome.state() != Home.ConnectionState.STATE_CONNECTED) {
            Log.d(TAG, "isConnected false (selectedHome=" + selectedHome + ")");
            return false;
        }
        return true;
    }

    private void setUiConnectionState(boolean isConnected) {
        Log.d(TAG, "setUiConnectionState " + isConnected);

        // Disabling stops clicks on these drawer items while disconnected; the alpha changes below
        // only make that visible.
        for (View view : mViewsToDisableWhenDisconnected) {
            view.setEnabled(isConnected);
        }
        float viewAlpha = (isConnected) ? 1f : DISCONNECTED_ALPHA;
        // Drawables use the 0 to 255 alpha scale, so 127 is roughly the 0.5 used for the views.
        int drawableAlpha = (isConnected) ? 255 : 127;
        for (View view : mViewsToDisableWhenDisconnected) {
            view.setAlpha(viewAlpha);
        }
        for (Drawable drawable : mDrawablesToDisableWhenDisconnected) {
            drawable.setAlpha(drawableAlpha);
        }
    }

    /**
     * The custom action bar view inflated here is kept in mCustomView, so onActionModeStarted can
     * hand its text view to the rooms fragment.
     */
    private ActionMode.Callback createActionModeCallback(){
        return new ActionMode.Callback(){

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                mCustomView = inflater.inflate(R.layout.actionbar_room_drag_and_drop, null);

                mode.setCustomView(mCustomView);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the action mode needs no menu update; the mode only shows
                // its custom view.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        };
    }

    /**
     * Separates the drag mode from other action modes, because onActionModeStarted and
     * onActionModeFinished fire for every mode.
     */
    private boolean mIsActionModeForDrag = false;

    public void startDragAndDropActionMode() {
        // Drag-and-drop starts only from the rooms screen; from any other screen the menu item
        // does nothing.
        if (mFragmentSwitcher.getCurrentFragment() == R.id.rooms) {
            mIsActionModeForDrag = true;
            mActionMode = startActionMode(createActionModeCallback());
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        if(mIsActionModeForDrag){
            UiElementDragAnimator.INSTANCE.onActionModeStarted();
            // The lookup uses the same tag as the rooms entry in ITEMS; if the fragment is not
            // found, only the animator is notified.
            RoomsFragment roomsFragment = (RoomsFragment)getSupportFragmentManager().findFragmentByTag("MainActivity-RoomsFragment");
            if (roomsFragment != null) {
                roomsFragment.createUiElementCreationBar((TextView)mCustomView.findViewById(R.id.text_drag_drop));
            }
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        if(mIsActionModeForDrag){
            UiElementDragAnimator.INSTANCE.onActionModeFinished();
            // Cleared here so a later, unrelated action mode does not run the drag teardown.
            mIsActionModeForDrag = false;
            RoomsFragment roomsFragment = (RoomsFragment)getSupportFragmentManager().findFragmentByTag("MainActivity-RoomsFragment");
            if (roomsFragment != null) {
                roomsFragment.destroyUiElementCreationBar();
            }            
        }
    }

	@Override
	public void onRuleElementConfigureDone(Intent data) {
		// Passes the configuration result to every attached fragment that implements the same
		// receiver interface, not just the visible one.
		for ( Fragment f : getSupportFragmentManager().getFragments() ) {
			if ( f instanceof IConfigurationDialogReceiver ) {
				((IConfigurationDialogReceiver)f).onRuleElementConfigureDone( data );
			}
		}
	}

    @Subscribe
    public void showDialog(NotificationDialogFragment dialog) {
        // Dialog fragments posted on the event bus are shown through the platform fragment
        // manager, not the support one.
        dialog.showAsDialog(getFragmentManager());
    }

}
