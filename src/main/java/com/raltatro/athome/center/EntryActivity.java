/*
 * Decides where the app goes after launch, re-deciding on each resume and each home-list update.
 * onResume runs checkWhatToDo only when Play services are available, and subscribes to HomeManager
 * home-list updates until onPause. checkWhatToDo waits while HomeManager is not ready, and may
 * switch the selected home to one named by a UUID intent action. It then opens MainActivity when
 * connected, ConnectingActivity when a home is selected or a paired one can be auto-selected, and
 * otherwise the pairing wizard, or MainActivity on a local gateway. onActivityResult routes the
 * outcomes of the connect and wizard screens.
 */
package com.raltatro.athome.center;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.ui.connection.ConnectingActivity;
import com.raltatro.athome.center.ui.connection.GatewayPairingModeActivity;
import com.raltatro.athome.lib.connect.cm.CloudMessagingReceiver;

import java.util.List;
import java.util.UUID;

/**
 * EntryActivity checks if there is a current home to connect to.
 * It then starts the MainActivity
 * (either connected, or no home and we are on a gateway)
 * or it starts the ConnectingActivity
 * (a home is selected)
 * or it starts the GatewayPairingModeActivity
 */
public class EntryActivity extends BaseActivity implements HomeManager.HomeListListener {
    protected static final String TAG = "EntryActivity";

    private TextView mMessageTv ;
    private boolean mHasLocalGateway;

    /**
     * These request codes let onActivityResult tell the pairing wizard's result from
     * ConnectingActivity's.
     */
    private static final int REQUEST_CODE_WIZARD_CONNECT = 101;
    private static final int REQUEST_CODE_CONNECT = 102;
    boolean mLaunchedFromGcmNotification = false;
    /**
     * Set when ConnectingActivity is launched and cleared when its result arrives, so repeated
     * checkWhatToDo runs from home-list updates do not stack several connect screens.
     */
    private boolean mConnectingActivityStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mHasLocalGateway = HomeManager.hasLocalGateway(this);
        setContentView(R.layout.activity_entry);
        mMessageTv= (TextView) this.findViewById(R.id.message_tv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // When CloudMessagingReceiver.checkPlayServices returns false, nothing is routed and no
        // listener is added.
        boolean hasPlayServices = CloudMessagingReceiver.checkPlayServices(this);
        if ( hasPlayServices) {
            checkWhatToDo();
            HomeManager.getInstance().addHomeListListener(this);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Pairs with the registration in onResume, so home-list updates reach this activity only
        // while it is resumed.
        HomeManager.getInstance().removeHomeListListener(this);
        super.onPause();
    }

    @Override
    public void onHomeListUpdated(List<Home> homes) {
        Log.d(TAG, "onHomeListUpdated " + homes.size());
        checkWhatToDo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        // A failed connection opens MainActivity on its tablet-connection item when there is no
        // local gateway; on a local gateway the activity just finishes.
        if ( requestCode == REQUEST_CODE_CONNECT) {
            if ( resultCode == RESULT_OK ) {
                //connection success!
                startMain();
            } else {
                //connection failed!
                if ( !mHasLocalGateway ) {
                    startMainWithConnectionFragment();
                } else {
                    // no connection and we are on the gateway: let's just quit
                    Log.d(TAG, "   Connection failed and we are on the gateway: finish()");
                    finish();
                }
            }
            // Cleared for either result so a later check can start ConnectingActivity again;
            // Android calls onActivityResult before onResume, so the flag is already clear when
            // onResume re-checks.
            mConnectingActivityStarted = false;
        } else if ( requestCode == REQUEST_CODE_WIZARD_CONNECT) {
            if ( resultCode == RESULT_OK ) {
                //connection success!
                startMain();
            } else {
                finish();
            }
        }
    }

    private void checkWhatToDo() {
        Log.d(TAG,"checkWhatToDo()");
        HomeManager hm = HomeManager.getInstance();

        //let's be optimistic !
        mMessageTv.setVisibility(View.GONE);
        // While HomeManager is not ready nothing is launched until a later home-list update or
        // resume calls this again; a message is shown only when GATEWAY_START is among the pending
        // items.
        if ( ! hm.isReady() ) {
            Log.d(TAG,"  HomeManager waiting for:" + hm.getWaitingFor());
            if (hm.getWaitingFor().contains(HomeManager.WaitingFor.GATEWAY_START)) {
                mMessageTv.setText(HomeManager.WaitingFor.GATEWAY_START.getWaitingMessageResId());
                mMessageTv.setVisibility(View.VISIBLE);
            }
        } else {
            // Reset on each pass so the flag reflects only the current intent.
            mLaunchedFromGcmNotification = false;
            if ( getIntent() != null ) {
                final String action = getIntent().getAction();
                if ( action != null ) {
                    UUID id=null;
                    try {
                        // An action that is not a UUID string, such as android.intent.action.MAIN,
                        // throws IllegalArgumentException and leaves id null, so the home switch
                        // is skipped.
                        id = UUID.fromString(action);
                    } catch ( IllegalArgumentException e ) {
                        Log.d(TAG,"  action is not an UUID");
                        mLaunchedFromGcmNotification = false;
                    }
                    if ( id != null) {
                        Log.d(TAG,"  action seems to be an UUID: " + id);
                        mLaunchedFromGcmNotification = true;
                        // On a local gateway the UUID only sets the flag passed to MainActivity;
                        // the selected home is not changed.
                        if (!mHasLocalGateway) {
                            Home home = hm.getHome(id);
                            if (home != null) {
                                Log.d(TAG, "  intent requesting connection to " + home);
                                if (home != hm.getSelectedHome()) {
                                    Log.d(TAG, "  Changing selected home");
                                    // Switching homes ends this pass: the listener is removed
                                    // first and the method returns without launching anything.
                                    HomeManager.getInstance().removeHomeListListener(this);
                                    hm.setSelectedHome(home, this);
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            Log.d(TAG,"  HomeManager ready");
            if ( hm.isConnected()) {
                Log.d(TAG,"  connected!");
                startMain();
            } else {

                // Try to restore the deselected home.
                hm.restoreDeselectedHome(this);
                // Read only after restoreDeselectedHome has run, so any home it restores is
                // reconnected instead of falling through to auto-selection.
                Home selectedHome = hm.getSelectedHome();
                Log.d(TAG,"  selected Home = " + selectedHome);
                if ( selectedHome != null ) {
                    hm.reconnectSelectedHome();
                    startConnect();
                } else {
                    // Falls back to the first paired home. With none, the pairing wizard starts
                    // when there is no local gateway; on a local gateway MainActivity opens
                    // directly.
                    if ( setDefaultSelectedHome() ) {
                        Log.d(TAG,"  selected Home after auto select = " + hm.getSelectedHome());
                        startConnect();
                    } else {
                        //no paired home! => start from scratch
                        if ( ! mHasLocalGateway ) {
                            startWizardConnect();
                        } else {
                            startMain();
                        }
                    }
                }
            }
        }
    }

    /**
     * Selects the first paired home in list order. For example, [A unpaired, B paired, C paired]
     * selects B and returns true; an empty list or one with no paired home returns false.
     */
    private boolean setDefaultSelectedHome() {
        List<Home> homes = HomeManager.getInstance().getAvailableHomes();
        for (Home h : homes ) {
            if ( h.isPaired()) {
                HomeManager.getInstance().setSelectedHome(h, this);
                return true;
            }
        }
        return false;
    }

    private void startMain() {
        Log.d(TAG,"  startMain");
        Intent intent = new Intent(this, MainActivity.class);
        // The flag is true only when this pass parsed a UUID from the intent action; the version
        // check is launched, if needed, after MainActivity and before this activity finishes.
        intent.putExtra("launchedFromGcmNotification", mLaunchedFromGcmNotification);
        startActivity(intent);
        VersionCheckActivity.launchVersionCheckActivityIfNeeded(this);
        finish();
    }

    private void startMainWithConnectionFragment() {
        Log.d(TAG,"  startMainWithConnectionFragment");
        Intent intent = new Intent(this, MainActivity.class);
        // The item_id extra makes MainActivity open on its tablet connection menu item.
        intent.putExtra("item_id", R.id.menu_item_tablet_connection);
        startActivity(intent);
        finish();
    }

    private void startConnect() {
        if (!mConnectingActivityStarted) {
            Log.d(TAG, "  startConnect");
            Intent intent = new Intent(this, ConnectingActivity.class);
            startActivityForResult(intent, REQUEST_CODE_CONNECT);
            mConnectingActivityStarted = true;
        }
    }

    private void startWizardConnect() {
        Log.d(TAG,"  startWizardConnect");
        Intent intent=new Intent(this, GatewayPairingModeActivity.class);
        intent.putExtra("FIRST_GATEWAY", true);
        // The result returns under REQUEST_CODE_WIZARD_CONNECT, where anything but RESULT_OK
        // finishes this activity.
        startActivityForResult(intent, REQUEST_CODE_WIZARD_CONNECT);
    }

}
