/*
 * Shows the homes known to HomeManager as a list of GatewayViews inside a scroll container, with
 * any connected or connecting home also shown in a separate top view together with a header and a
 * disconnect button. onStart draws the current list and registers for list updates, each of which
 * redraws through updateUI; onStop unregisters and ends any open action mode. The delete menu item
 * starts an action mode, and while mActionMode is set every GatewayView's click and key handling
 * asks to remove its home instead of selecting it. When an update shows a connection that was not
 * there before, the fragment asks MainActivity to show its main fragment after a short delay.
 */
package com.raltatro.athome.center.ui.connection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

public class ConnectionFragmentClient extends Fragment implements
        HomeManager.HomeListListener {

    protected static final String TAG = "ConnectionFragmentClient";
    protected static final boolean DBG = false;

    /**
     * Non-null only while the delete action mode is open. It is set in onCreateActionMode and
     * cleared in onDestroyActionMode and onStop, and updateGatewayView reads it to choose between
     * delete and regular behaviour.
     */
    private ActionMode mActionMode = null;
    /**
     * Last connection status read from HomeManager. onHomeListUpdated compares against it to
     * detect the change from not connected to connected.
     */
    private boolean mIsConnected = false;

    private TextView mCurrentlyConnectedHeader;
    private TextView mOthersAvailableHeader;
    private ScrollView mScrollView;
    private ViewGroup mScrollContent;
    private GatewayView mTopView;
    private View mDisconnectButton;

    private static final String ANALYTICS_SCREEN_NAME = "ConnectionFragmentClient";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup group,
            Bundle savedInstanceState) {
        View v = inflate.inflate(R.layout.connection_fragment_phone, group,
                false);

        mCurrentlyConnectedHeader = (TextView) v
                .findViewById(R.id.header_currentlyconnected);
        mOthersAvailableHeader = (TextView) v
                .findViewById(R.id.header_otherscontainer);
        mScrollView = (ScrollView) v.findViewById(R.id.scrollView);
        mScrollContent = (ViewGroup) v.findViewById(R.id.linlay);
        // Reused to display whichever home must sit in the top spot, so that home's own list entry
        // can stay hidden.
        mTopView = (GatewayView) mScrollContent.findViewById(R.id.topgateway);
        mDisconnectButton = mScrollContent.findViewById(R.id.disconnect);

        mDisconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeManager.getInstance().deselectHome();
            }
        });

        return v;
    }

    public void onStart() {
        super.onStart();
        // The list is drawn and the status is read before the listener is added, so the first
        // callback compares against the status as it was at start. A connection that already
        // exists therefore does not trigger navigation.
        updateUI(HomeManager.getInstance().getAvailableHomes());
        mIsConnected = HomeManager.getInstance().isConnected();
        HomeManager.getInstance().addHomeListListener(this);
        HAGoogleAnalytics.enterScreen(getActivity(), ANALYTICS_SCREEN_NAME);
    }

    public void onStop() {
        HomeManager.getInstance().removeHomeListListener(this);
        // Finishing the mode returns every view to regular click handling via onDestroyActionMode
        // before the fragment stops.
        if(mActionMode != null) { mActionMode.finish(); mActionMode = null; }
        HAGoogleAnalytics.exitScreen(getActivity(), ANALYTICS_SCREEN_NAME);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.connection_fragment_menu_connected, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;
        if (item.getItemId() == R.id.menu_control_pair) {
            Intent i = new Intent(getActivity(), GatewayPairingModeActivity.class);
            i.putExtra("FIRST_GATEWAY", false);
            startActivity(i);
            handled = true;
        } else if (item.getItemId() == R.id.menu_control_delete) {
            getActivity().startActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode,
                        Menu menu) {
                    // Assigned before the refresh so updateGatewayView sees a non-null mode and
                    // switches every view to delete mode.
                    mActionMode = actionMode;
                    actionMode.setTitle(R.string.remove_title);
                    updateAllGatewayViews();
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode,
                        Menu menu) {
                    // Returning false reports that the menu was not changed. Deletion is driven by
                    // clicks on the gateway views, not by action items.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    // Cleared before the refresh so the views go back to regular mode.
                    mActionMode = null;
                    updateAllGatewayViews();
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode,
                        MenuItem menuItem) {
                    return false;
                }
            });
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onHomeListUpdated(List<Home> homeList) {
        updateUI(homeList);
        // if we just connected to the home, close all the menus.
        boolean isConnected = HomeManager.getInstance().isConnected();
        // Reacts only to the change itself: previous false and now true navigates, while true
        // followed by true does not.
        if(isConnected && !mIsConnected) {
            // delayed close
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // check the activity is still attached
                    if(getActivity()!=null) {
                        ((MainActivity) getActivity()).showMainFragment();
                    }
                }
            }, 500L);
        }
        // Stored after the comparison so the next update compares against this one.
        mIsConnected = isConnected;
    }

    private void updateUI(List<Home> homeList) {
        // detect if any gateway is currently connecting or connected
        boolean isConnecting = false;
        boolean isConnected = false;
        // Scans every home, paired or not. If one home is connected and another is connecting, the
        // connected header wins below.
        for(Home h : homeList) {
            Home.ConnectionState state = h.state();
            isConnecting |= state == Home.ConnectionState.STATE_CONNECTING_IN_PROGRESS;
            isConnected |= state == Home.ConnectionState.STATE_CONNECTED;
        }

        // then, remove old views, and update the remaining
        List<Home> previousHomes = new ArrayList<Home>();
        List<View> viewsToRemove = new ArrayList<View>();
        GatewayView topGateway = null;
        int nonConnectedGatewayViews = 0;
        // Children before index 3 are not examined, and any child that is not a GatewayView is
        // skipped.
        for (int n = 3 /* don't read the static ones */; n < mScrollContent.getChildCount(); n++) {
            View v = mScrollContent.getChildAt(n);
            if (!(v instanceof GatewayView))
                continue;

            GatewayView gv = (GatewayView) v;
            Home h = gv.getHome();

            // update the connected views
            updateGatewayView(gv, h);
            // Each home that already had a view is recorded, including ones removed in this pass,
            // so the loop that adds views never creates a second view for it.
            previousHomes.add(h);

            // remove gateways that were removed locally.
            if (!homeList.contains(h)) {
                viewsToRemove.add(gv);
                continue;
            }

            // mark the views that must be on top
            if (mustBeOnTopSpot(h)) {
                topGateway = gv;
                gv.setVisibility(View.GONE);
                continue;
            }

            // make sure only paired gateways are displayed
            if (!h.isPaired()) {
                viewsToRemove.add(gv);
                continue;
            }

            // make sure the views are visible.
            nonConnectedGatewayViews++;
            gv.setVisibility(View.VISIBLE);
        }
        // Removal waits until after the scan so that removing children does not shift the indices
        // being walked.
        for (View v : viewsToRemove) {
            mScrollContent.removeView(v);
        }

        // add missing views for gateways added just now
        for(Home h : homeList) {
            // Only paired homes without a view get one, so an unpaired connecting home that has no
            // view never reaches the top view.
            if (!previousHomes.contains(h)) {
                if (h.isPaired()) {
                    GatewayView v = new GatewayView(getActivity(), null);
                    v.setDisplayAdditionalInfo(false);
                    v.setPressToDisconnectMode(true);
                    updateGatewayView(v, h);
                    // Appended at the end. The layout params are read after addView, which gives
                    // the view default params from the container when it has none.
                    mScrollContent.addView(v, mScrollContent.getChildCount());
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                    lp.bottomMargin = (int)getResources().getDimension(R.dimen.connection_fragment_gateway_margin_bottom);
                    if (mustBeOnTopSpot(h)) {
                        topGateway = v;
                        v.setVisibility(View.GONE);
                    } else {
                        nonConnectedGatewayViews++;
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // update the top view
        if (topGateway != null) {
            updateGatewayView(mTopView, topGateway.getHome());
            mTopView.setVisibility(View.VISIBLE);
        } else {
            mTopView.setVisibility(View.GONE);
        }

        // set the correct header and buttons pieces
        if (isConnected) {
            mCurrentlyConnectedHeader.setText(R.string.header_text_currentlyconnected);
            mCurrentlyConnectedHeader.setVisibility(View.VISIBLE);
            mDisconnectButton.setVisibility(View.VISIBLE);
        } else if (isConnecting) {
            mCurrentlyConnectedHeader.setText(R.string.header_text_connecting_1);
            mCurrentlyConnectedHeader.setVisibility(View.VISIBLE);
            mDisconnectButton.setVisibility(View.GONE);
        } else {
            mCurrentlyConnectedHeader.setVisibility(View.GONE);
            mDisconnectButton.setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE keeps the header's space. For example, a count of 0 hides it,
        // 1 shows the singular text, and 2 or more show the plural text.
        mOthersAvailableHeader.setVisibility(nonConnectedGatewayViews > 0 ? View.VISIBLE : View.INVISIBLE);
        mOthersAvailableHeader.setText(nonConnectedGatewayViews > 1 ? R.string.header_text_otherspresent : R.string.header_text_othernotpresent);
    }

    /**
     * True for both the connected and the connecting state; these are the states that place a home
     * in the top view.
     */
    private boolean mustBeOnTopSpot(Home h) {
        return  h.state() == Home.ConnectionState.STATE_CONNECTED ||
                h.state() == Home.ConnectionState.STATE_CONNECTING_IN_PROGRESS;
    }

    /**
     * Captures the home passed at binding time. It is replaced each time updateGatewayView rebinds
     * the view.
     */
    private class HomeOnClickListener implements View.OnClickListener {
        private final Home mHome;
        public HomeOnClickListener(Home home) {
            mHome = home;
        }

        @Override
        public void onClick(View v) {
            onRegularClickAction(mHome);
        }
    };

    /**
     * Associate the click listeners and on key listeners to the gateway view, then update the view.
     * @param gv: the gateway view to be updated.
     * @param home: the associated home.
     */
    public GatewayView updateGatewayView(final GatewayView gv, final Home home) {
        // The view content is updated first, then both listeners are replaced according to the
        // current mode. Any refresh therefore rebinds the view for regular or delete behaviour.
        // Key handling acts only on ACTION_DOWN of DPAD_CENTER or ENTER and consumes those keys.
        // Every other key or action returns false so normal handling continues.
        gv.update(home);
        if (mActionMode == null) {
            gv.setDeleteMode(false);
            gv.setOnClickListener(new HomeOnClickListener(home));
            gv.getFocusView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            onRegularClickAction(home);
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
            });
        } else {
            gv.setDeleteMode(true);
            gv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteClickAction(gv.getHome());
                }
            });
            gv.getFocusView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            onDeleteClickAction(home);
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
            });
        }
        return gv;
    }

    private void updateAllGatewayViews() {
        // Unlike updateUI, this walks every direct child from index 0, so all GatewayView children
        // are switched when the mode changes.
        for(int n=0; n<mScrollContent.getChildCount(); n++) {
            View v = mScrollContent.getChildAt(n);
            if(v instanceof GatewayView) {
                GatewayView gv = (GatewayView)v;
                updateGatewayView(gv, gv.getHome());
            }
        }
    }


    private void onRegularClickAction(Home home) {
        // A home that is not connected, including one still connecting, is selected and the list
        // scrolls to the top, where the top view shows it. A connected home leads to the main
        // fragment instead.
        if (home.state() != Home.ConnectionState.STATE_CONNECTED) {
            HomeManager.getInstance().setSelectedHome(home, getActivity());
            mScrollView.smoothScrollTo(0, 0);
        } else if (getActivity() != null) {
            ((MainActivity) getActivity()).showMainFragment();
        }
    }

    private void onDeleteClickAction(final Home home) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(home.getHomeName())
                .setMessage(R.string.remove_gateway_content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        HomeManager.getInstance().removeHome(getActivity(), home);
                        // Checks the list as returned right after removeHome. When no homes
                        // remain, the delete mode is ended, and onDestroyActionMode then restores
                        // regular behaviour on the views.
                        if (HomeManager.getInstance().getAvailableHomes().size() == 0 && mActionMode != null) {
                            mActionMode.finish();
                        }
                    }
                }).create().show();
    }
}
