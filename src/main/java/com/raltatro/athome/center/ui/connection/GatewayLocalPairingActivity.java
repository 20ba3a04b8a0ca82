/*
 * Drives one screen through four states (DISCOVERY, PAIRING, CONNECTING, END) that list gateways
 * from HomeManager, let the user pick one, then pair with it over the local network or select it
 * for connection. The calls from onStart, from home-list updates and from HomePairingEvents whose
 * tag matches mPairingUiid all run updateUi. It rebuilds the scroll container's GatewayViews for
 * the current state and schedules the next state change 500 ms later. The state and pairing tag
 * are kept across recreation through the saved bundle. The event bus and home-list listener are
 * attached in onStart and detached in onStop, so updates only arrive while the activity is
 * started.
 */
package com.raltatro.athome.center.ui.connection;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.raltatro.athome.center.BaseActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.pairing.HomePairingEvent;
import com.raltatro.athome.center.protocol.pairing.HomePairingManager;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is used to pair the Remote with Gateways on local network. It will try to discover
 * Gateways and pair with them. Some important points are:
 * <ul>
 * <li>Discovery is asynchronous so the list of Gateways found is shown directly to the user.
 * <li>Pairing will complete asynchronously so this activity will still respond to user actions
 * during this time.
 * <li>Once paired, the Remote connects to the Gateway.
 * <li>Connecting is asynchronous so this activity will still respond to user action.
 * </ul>
 *
 */
public class GatewayLocalPairingActivity extends BaseActivity implements HomeManager.HomeListListener {

    protected static final String TAG = "GatewayLocalPairingActivity";

    /**
     * Only the ordinal is saved and restored, so reordering these constants changes which state an
     * existing saved bundle restores to.
     */
    enum UiState {
        DISCOVERY, PAIRING, CONNECTING, END
    };

    private View mHeader;
    private ViewGroup mScrollContent;
    private Button mOkButton;

    private UiState mUiState = UiState.DISCOVERY;
    /**
     * Home id string of the gateway being paired or connected, used as the pairing tag. It must be
     * non-null in PAIRING, where updateUi throws otherwise, and is reset to null on pairing
     * failure and on reaching END.
     */
    private String mPairingUiid;

    /**
     * Created during construction on the main thread, so the delayed state changes posted here run
     * on the UI thread and may touch views.
     */
    private Handler mDelayUiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Falls back to the current value, DISCOVERY, when the key is absent.
            mUiState = UiState.values()[savedInstanceState.getInt("mUiState", mUiState.ordinal())];
            mPairingUiid = savedInstanceState.getString("mPairingUiid", mPairingUiid);
        }

        setContentView(R.layout.gateway_rounded_list_with_button_layout);
        mHeader = findViewById(R.id.line_header);
        mScrollContent = (ViewGroup) findViewById(R.id.scroll_content);
        mOkButton = (Button) findViewById(R.id.scroll_button);
        // The button is visible only in END, by which point setResult(RESULT_OK) has already been
        // called, so finishing reports success to the caller.
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("mUiState", mUiState.ordinal());
        outState.putString("mPairingUiid", mPairingUiid);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlobalEventBus.register(this);
        HomeManager.getInstance().addHomeListListener(this);
        // Refreshing here makes the views match a restored state or any change missed while the
        // activity was stopped.
        updateUi();
    }

    @Override
    protected void onStop() {
        GlobalEventBus.unregister(this);
        HomeManager.getInstance().removeHomeListListener(this);
        super.onStop();
    }

    /**
     * The home id doubles as the pairing tag passed to HomeManager, so later HomePairingEvents for
     * this gateway pass the filter in onHomePairingEvent. No view refresh happens here; the list
     * changes on the next pairing event or home-list update.
     */
    private void startPairingRequestedByUser(Home homeToPair) {
        Log.d(TAG, "startPairingRequestedByUser " + homeToPair);
        mUiState = UiState.PAIRING;
        mPairingUiid = homeToPair.getHomeId().toString();
        HomeManager.getInstance().pairOverLocalNetwork(homeToPair,
                GatewayPairingModeActivity.getRemoteName(), this, mPairingUiid);
    }
    
    /**
     * Goes straight to CONNECTING without pairing; the connection outcome is picked up by updateUi
     * through isConnected on a later callback.
     */
    private void startConnectionRequestedByUser(Home homeToConnect) {
        Log.d(TAG, "startConnectionRequestedByUser " + homeToConnect);
        mPairingUiid = homeToConnect.getHomeId().toString();
        mUiState = UiState.CONNECTING;
        HomeManager.getInstance().setSelectedHome(homeToConnect, this);
    }

    /**
     * Called repeatedly from callbacks, so each call may post another delayed runnable. Each
     * runnable re-checks that the state is still the one it was posted for; only the first to run
     * makes the change and the rest return.
     */
    private void updateUi() {
        Log.d(TAG, "updateUi " + mUiState);

        // Show relevant UI parts according to state.
        mHeader.setVisibility(mUiState == UiState.DISCOVERY ? View.VISIBLE : View.INVISIBLE);
        mOkButton.setVisibility(mUiState == UiState.END ? View.VISIBLE : View.GONE);

        // Update gateway view list according to state.
        switch (mUiState) {
        case DISCOVERY:
            updateDiscoveryHomeList(HomeManager.getInstance().getAvailableHomes());
            break;

        case PAIRING:
            if (mPairingUiid == null) {
                throw new IllegalStateException("mPairingUiid can't be null in PAIRING mode!");
            }
            // In PAIRING the view shows the most recent event HomePairingManager recorded for this
            // tag, not only the event that triggered the call.
            updateHomePairing(HomePairingManager.getInstance().getLastEvent(mPairingUiid));
            break;

        case CONNECTING:
            updateHomeConnecting(HomeManager.getInstance().getAvailableHomes());
            break;

        case END:
            updateHomeConnecting(HomeManager.getInstance().getAvailableHomes());
            break;
        }

        // Some actions to do according to state.
        if (mUiState == UiState.PAIRING) {
            final HomePairingEvent event = HomePairingManager.getInstance().getLastEvent(mPairingUiid);
            // After PAIRED, the runnable switches to CONNECTING and selects the paired home, but
            // does not redraw; the redraw comes when connection progress triggers a callback.
            if (event.getState() == HomePairingEvent.State.PAIRED) {
                Log.d(TAG, "onHomePairingEvent PAIRED");
                mDelayUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mUiState != UiState.PAIRING) {
                            return;
                        }
                        Log.d(TAG, "updateUi postDelayed CONNECTING!");
                        mUiState = UiState.CONNECTING;
                        HomeManager.getInstance().setSelectedHome(event.getHome(), GatewayLocalPairingActivity.this);
                    }
                }, 500);

            } else if (event.getState() == HomePairingEvent.State.REQUESTING_PAIRING_FAILED) {
                Log.d(TAG, "onHomePairingEvent REQUESTING_PAIRING_FAILED");
                // On failure, waits 500 ms, then clears the tag and returns to DISCOVERY,
                // redrawing the full gateway list so the user can choose again.
                mDelayUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mUiState != UiState.PAIRING) {
                            return;
                        }
                        Log.d(TAG, "updateUi postDelayed back to DISCOVERY");
                        mUiState = UiState.DISCOVERY;
                        mPairingUiid = null;
                        updateUi();
                    }
                }, 500);
            }

        } else if (mUiState == UiState.CONNECTING) {
            // Once HomeManager reports a connection, END is reached 500 ms later, the result is
            // set to RESULT_OK and updateUi shows the OK button.
            if (HomeManager.getInstance().isConnected()) {
                Log.d(TAG, "updateUi CONNECTED!");
                mDelayUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mUiState != UiState.CONNECTING) {
                            return;
                        }
                        Log.d(TAG, "updateUi postDelayed END!");
                        mUiState = UiState.END;
                        mPairingUiid = null;
                        setResult(RESULT_OK);
                        updateUi();
                    }
                }, 500);
            }
        }
    }

    /**
     * This function handles {@link HomePairingEvent} events sent by the HomePairingManager through
     * the GlobalEventBus.
     */
    @Subscribe
    public void onHomePairingEvent(HomePairingEvent event) {
        Log.d(TAG, "onHomePairingEvent state=" + event.getState() + " tag=" + event.getTag());
        // The null check keeps events from other pairing flows, or events arriving when no pairing
        // is active, from causing redraws.
        if (mPairingUiid != null && mPairingUiid.equals(event.getTag())) {
            updateUi();
        }
    }

    @Override
    public void onHomeListUpdated(List<Home> newHomes) {
        Log.d(TAG, "onHomeListUpdated ------------------------------------------");
        for (Home h : newHomes) {
            Log.d(TAG, "onHomeListUpdated " + h);
        }
        updateUi();
    }

    /**
     * Views are matched by reference (==) to the event's Home. Removals are collected first
     * because removing while walking children by index would shift indices and skip views. A newly
     * created view is filled from the Home, while an existing one is updated from the event.
     */
    private void updateHomePairing(HomePairingEvent event) {
        Log.d(TAG, "updateHomePairing " + event.getHome());
        mHeader.setVisibility(View.INVISIBLE);

        GatewayView pairingGatewayView = null;
        List<View> viewsToRemove = new ArrayList<View>();

        // Remove all views that are not for this home and find the pairing one.
        for (int n = 0; n < mScrollContent.getChildCount(); n++) {
            GatewayView gv = (GatewayView) mScrollContent.getChildAt(n);
            if (gv.getHome() == event.getHome()) {
                pairingGatewayView = gv;
            } else {
                viewsToRemove.add(gv);
            }
        }
        for (View v : viewsToRemove) {
            mScrollContent.removeView(v);
        }

        // Now if there's no GatewayView for this gateway, we create it.
        // If there's one, update it.
        if (pairingGatewayView == null) {
            createAndAddGatewayView(event.getHome());
        } else {
            pairingGatewayView.update(event);
        }
    }

    /**
     * The selected home from HomeManager decides which single view stays; all others are removed,
     * then the remaining one is updated or a new one is created.
     */
    private void updateHomeConnecting(List<Home> connectingHomes) {
        Log.d(TAG, "updateHomeConnecting");
        mHeader.setVisibility(View.INVISIBLE);

        Home selectedGateway = HomeManager.getInstance().getSelectedHome();
        List<View> viewsToRemove = new ArrayList<View>();

        // Remove all views that are not for this selected gateway.
        for (int n = 0; n < mScrollContent.getChildCount(); n++) {
            GatewayView gv = (GatewayView) mScrollContent.getChildAt(n);
            if (gv.getHome() != selectedGateway) {
                viewsToRemove.add(gv);
            }
        }
        for (View v : viewsToRemove) {
            mScrollContent.removeView(v);
        }

        // Now if there's no GatewayView for this gateway, we create it.
        // If there's one, update it.
        GatewayView selectedGatewayView = null;
        for (int n = 0; n < mScrollContent.getChildCount(); n++) {
            GatewayView gv = (GatewayView) mScrollContent.getChildAt(n);
            if (gv.getHome() == selectedGateway) {
                selectedGatewayView = gv;
            }
        }

        if (selectedGatewayView == null) {
            createAndAddGatewayView(selectedGateway);
        } else {
            selectedGatewayView.update(selectedGateway);
        }
    }
    
    // Loop on all views and modify or delete them accurately according
    // to the list of Home.
    private void updateDiscoveryHomeList(List<Home> foundHomes) {
        Log.d(TAG, "updateDiscoveryHomeList");
        mHeader.setVisibility(View.VISIBLE);
        // Records every home that had a view before this pass, including those about to be
        // removed, so they are not re-created below. Example: views for A and B, found list [B, C]
        // with B and C in range: A's view is removed, B's is updated, C's is created.
        List<Home> previousHomes = new ArrayList<Home>();
        List<View> viewsToRemove = new ArrayList<View>();

        // First update existing gateways.
        for (int n = 0; n < mScrollContent.getChildCount(); n++) {
            GatewayView gv = (GatewayView) mScrollContent.getChildAt(n);

            // In case of keeping track of new vs. old
            previousHomes.add(gv.getHome());

            // contains relies on Home.equals, whereas the pairing and connecting passes compare
            // homes by reference.
            if (foundHomes.contains(gv.getHome())) {
                if(!gv.getHome().isInRange()) {
                    // gateway was in range and now isn't anymore
                    Log.d(TAG, "Will remove not-in-range view for " + gv.getHome().getHomeName());
                    viewsToRemove.add(gv);
                } else {
                    Log.d(TAG, "Update view for " + gv.getHome().getHomeName());
                    updateGatewayView(gv, gv.getHome());
                }
            } else {
                // gateway is not in the list anymore
                Log.d(TAG, "Will remove not-there-yet view for " + gv.getHome().getHomeName());
                viewsToRemove.add(gv);
            }
        }
        
        for (View v : viewsToRemove) {
            mScrollContent.removeView(v);
        }
        
        // Then add new ones.
        for(Home h : foundHomes) {
            // Homes seen but out of range get no view until a later update finds them in range.
            if (!previousHomes.contains(h) && h.isInRange()) {
                createAndAddGatewayView(h);
            }
        }
    }

    /**
     * The layout params are read after addView because the container supplies them then; the cast
     * needs the container's params to be MarginLayoutParams.
     */
    private GatewayView createAndAddGatewayView(final Home h) {
        Log.d(TAG, "createAndAddGatewayView " + h.getHomeName());
        
        GatewayView gv = new GatewayView(this, null);
        updateGatewayView(gv, h);

        mScrollContent.addView(gv);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) gv.getLayoutParams();
        lp.bottomMargin = (int) getResources().getDimension(R.dimen.gateway_list_item_margin_bottom);

        return gv;
    }

    /**
     * Listeners are rebound on every update so clicks and key presses act on the Home passed in
     * this call.
     */
    private GatewayView updateGatewayView(GatewayView gv, final Home h) {

        gv.update(h);

        gv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAction(h);
            }
        });

        gv.getFocusView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down of ENTER or DPAD_CENTER is consumed, returning true; other keys
                // return false so focus navigation still works.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        onClickAction(h);
                        return true;
                    default:
                        break;
                    }
                }
                return false;
            }
        });

        return gv;
    }

    private void onClickAction(Home home) {
        // Selection is accepted only in DISCOVERY. Unpaired homes start pairing, paired ones go
        // straight to connecting, and any other connection state is ignored.
        if (mUiState == UiState.DISCOVERY) {
            if (home.state() == Home.ConnectionState.STATE_UNPAIRED) {
                startPairingRequestedByUser(home);
            } else if (home.state() == Home.ConnectionState.STATE_PAIRED) {
                startConnectionRequestedByUser(home);                
            }
        } else {
            // Too late, can't select those while pairing or connecting
        }
    }

}
