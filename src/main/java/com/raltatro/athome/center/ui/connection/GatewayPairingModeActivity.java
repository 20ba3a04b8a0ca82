/*
 * Offers a choice between local and remote gateway pairing, launching each as an activity for
 * result and finishing with RESULT_OK as soon as one reports success. While started, it shows
 * pulsing hints: one when HomeManager lists an in-range unpaired home, and one when the active
 * network is mobile. The connectivity receiver and home-list listener are registered in onStart
 * and removed in onStop, which also hides both hints.
 */
package com.raltatro.athome.center.ui.connection;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.BaseActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;

import java.util.List;

/**
 * This is the activity that allow the user to select pairing mode. It has two buttons, one
 * goes to {@link GatewayLocalPairingActivity} and the other one goes to
 * {@link GatewayRemotePairingActivity}.
 * 
 */
public class GatewayPairingModeActivity extends BaseActivity implements HomeManager.HomeListListener {

    protected static final String TAG = "GatewayPairingModeActivity";

    /**
     * Start this activity with this extra set to true to show the header text for the first
     * Gateway pairing.
     */
    public static final String EXTRA_FIRST_GATEWAY = "FIRST_GATEWAY";
    /**
     * Set as the result in onCreate, so leaving without a successful pairing reports
     * RESULT_CANCELED.
     */
    private int mResult = RESULT_CANCELED;

    private static final int REQUEST_CODE_LOCAL = 13;
    private static final int REQUEST_CODE_REMOTE = 14;

    private ConnectivityManager mConnectivityManager;

    private View mFoundLocalHint;
    private View m3gHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gateway_2_button_menu_layout);
        
        boolean firstGateway = false;

        if (getIntent() != null) {
            firstGateway = getIntent().getBooleanExtra(EXTRA_FIRST_GATEWAY, firstGateway);
        }

        TextView headerText = (TextView) findViewById(R.id.line_header);
        if (firstGateway) {
            headerText.setText(R.string.header_gateway_pairing_first);
        } else {
            headerText.setText(R.string.header_gateway_pairing_add);
        }

        

        View localButton = findViewById(R.id.line_button_bottom);
        localButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(),
                        GatewayLocalPairingActivity.class), REQUEST_CODE_LOCAL);
            }
        });

        View remoteButton = findViewById(R.id.line_button_top);
        remoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(),
                        GatewayRemotePairingActivity.class), REQUEST_CODE_REMOTE);
            }
        });
        
        ImageView localIcon = (ImageView)findViewById(R.id.button_bottom_icon);
        ImageView remoteIcon = (ImageView)findViewById(R.id.button_top_icon);
        // Screens under 600 dp smallest width, e.g. a 360 dp phone, get the small icons; 600 dp
        // and above get the regular ones.
        if(getResources().getConfiguration().smallestScreenWidthDp<600) {
            localIcon.setImageResource(R.drawable.icon_connect_local_small);
            remoteIcon.setImageResource(R.drawable.icon_connect_anywhere_small);
        } else {
            localIcon.setImageResource(R.drawable.icon_connect_local);
            remoteIcon.setImageResource(R.drawable.icon_connect_anywhere);
        }

        mFoundLocalHint = findViewById(R.id.line_hint_found_local_bottom);
        m3gHint = findViewById(R.id.line_hint_3g_top);
        // Both hints start hidden; onStart and the connectivity receiver decide when to show them.
        hideHint(mFoundLocalHint);
        hideHint(m3gHint);
        
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        setResult(mResult);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Checked once on start so the local hint reflects the current list before any listener
        // callback arrives.
        checkHomeListForLocalHint(HomeManager.getInstance().getAvailableHomes());

        // Start reacting to Activity life cycle for relevant components.
        registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        HomeManager.getInstance().addHomeListListener(this);
    }

    @Override
    protected void onStop() {
        // Stop reacting to Activity life cycle for relevant components.
        HomeManager.getInstance().removeHomeListListener(this);
        unregisterReceiver(mConnectivityReceiver);

        hideHint(mFoundLocalHint);
        hideHint(m3gHint);

        super.onStop();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK child result keeps the result canceled and this screen open for another
        // attempt; an OK result finishes immediately.
        if (requestCode == REQUEST_CODE_LOCAL || requestCode == REQUEST_CODE_REMOTE ) {
            if (resultCode == RESULT_OK) {
                // at least one pairing went OK!
                mResult = RESULT_OK;
            } else {
                mResult = RESULT_CANCELED;
            }
            setResult(mResult);
            if (mResult == RESULT_OK) {
                // we're done!
                finish();
            }
        }
    }
    
    @Override
    public void onHomeListUpdated(List<Home> newHomes) {
        Log.d(TAG, "onHomeListUpdated");
        checkHomeListForLocalHint(newHomes);
    }
    
    private void checkHomeListForLocalHint(List<Home> foundHomes) {
        // Any single in-range unpaired home is enough to show the local hint.
        boolean foundAtLeastOneUnpairedHomeFound = false;
        for (Home h : foundHomes) {
            Log.d(TAG, " - " + h);
            if (h.isInRange() && !h.isPaired()) {
                foundAtLeastOneUnpairedHomeFound = true;
            }
        }
        if (foundAtLeastOneUnpairedHomeFound) {
            showHint(mFoundLocalHint);
        } else {
            hideHint(mFoundLocalHint);
        }
    }

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no active network, the local hint is hidden along with the mobile one.
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                Log.d(TAG, "networkInfo.getType()=" + networkInfo.getType());
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    showHint(m3gHint);
                } else {
                    hideHint(m3gHint);
                }
            } else {
                // no network?
                hideHint(m3gHint);
                hideHint(mFoundLocalHint);
            }
        }
    };

    /**
     * Calling hideHint first cancels any animator left from an earlier call so animators don't
     * pile up. CycleInterpolator(0.5) gives sin(πt), so alpha = 0.3 + 0.7·sin(πt): 0.3 at the
     * start, 1.0 at 500 ms, back to 0.3 at 1000 ms, repeated forever as a pulse.
     */
    private void showHint(View hintView) {
        hideHint(hintView);
        hintView.setAlpha(0.3f);
        hintView.setVisibility(View.VISIBLE);

        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(hintView, "alpha", 0.3f, 1.0f);
        fadeOut.setDuration(1000);
        fadeOut.setInterpolator(new CycleInterpolator(0.5f));
        fadeOut.setRepeatCount(ObjectAnimator.INFINITE);
        fadeOut.start();
        // The animator is kept in the view's tag so hideHint can find and cancel it.
        hintView.setTag(fadeOut);
    }

    /**
     * Cancels both any view animation and the tagged animator, then leaves the view invisible at
     * full alpha for the next showHint.
     */
    private void hideHint(View hint) {
        if (hint.getAnimation() != null) {
            hint.getAnimation().cancel();
        }
        if (hint.getTag() instanceof ObjectAnimator) {
            ((ObjectAnimator) hint.getTag()).cancel();
            hint.setTag(null);
        }
        hint.setVisibility(View.INVISIBLE);
        hint.setAlpha(1f);
    }
    
    /**
     * Device model name sent as the remote's name when pairing over the local network.
     */
    public static String getRemoteName() {
        return Build.MODEL;
    }
}
