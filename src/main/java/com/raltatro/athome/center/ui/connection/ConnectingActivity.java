/*
 * A screen shown while the app connects to a home. It selects the first paired home if none is
 * selected, shows the connection state or the last protocol error, and plays a dot animation. It
 * finishes with RESULT_OK 500 ms after the selected home reports connected, or with
 * RESULT_CANCELED from the cancel button. onStart registers for home events and connectivity
 * broadcasts and starts the animation; onStop undoes each of these. Home events rerun updateUI and
 * checkIfMustFinish, connectivity broadcasts rerun updateUI, and the pending handler message marks
 * the dot animation as running.
 */
package com.raltatro.athome.center.ui.connection;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.BaseActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Home.ConnectionState;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class ConnectingActivity extends BaseActivity {

    protected static final String TAG = "ConnectingActivity";

    private TextView mMessageTv;
    private Button mCancelButton;
    private TextView mHomeNameTv;
    private DetailledErrorView mDetailledError;
    /**
     * Written only by the connectivity receiver; it stays false until the first broadcast arrives,
     * so updateUI shows the connectivity error until then unless a local gateway exists.
     */
    private boolean mConnectivity;

    private View mConnectingAnimation;
    /**
     * The cycling animation only touches dots 1 to 4; dot 0 changes only when updateUI sets every
     * dot.
     */
    private ImageView[] mConnectingDots = new ImageView[5];
    /**
     * Set to 1 after fading the animation group fully in and to -1 after dimming it to 0.2. It
     * starts at 0, so the first updateUI always starts a fade, and later calls animate only when
     * the direction changes.
     */
    private int mConnectingAnimationDirection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connection);
        mConnectingAnimation = findViewById(R.id.connecting_animation);
        // Starts dimmed, matching the alpha that direction -1 animates to.
        mConnectingAnimation.setAlpha(0.2f);
        View dots = findViewById(R.id.dots);
        mConnectingDots[0] = (ImageView) dots.findViewById(R.id.dot1);
        mConnectingDots[1] = (ImageView) dots.findViewById(R.id.dot2);
        mConnectingDots[2] = (ImageView) dots.findViewById(R.id.dot3);
        mConnectingDots[3] = (ImageView) dots.findViewById(R.id.dot4);
        mConnectingDots[4] = (ImageView) dots.findViewById(R.id.dot5);
        ImageView device = (ImageView) findViewById(R.id.connecting_device);
        // A smallest screen width of 600 dp or more picks the tablet icon.
        if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            device.setImageResource(R.drawable.ic_tablet_android_black_48dp);
        } else {
            device.setImageResource(R.drawable.ic_phone_android_black_48dp);
        }
        // With a local gateway the dots and device icon are hidden, and updateUI also skips the
        // no-network message.
        if (HomeManager.hasLocalGateway(this)) {
            dots.setVisibility(View.GONE);
            device.setVisibility(View.GONE);
        }
        mMessageTv = (TextView) findViewById(R.id.message);
        mDetailledError = (DetailledErrorView) findViewById(R.id.connection_error);

        mHomeNameTv = (TextView) findViewById(R.id.home_name);

        mCancelButton = (Button) findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is cleared before finishing, so the caller sees RESULT_CANCELED
                // with no home selected.
                HomeManager.getInstance().setSelectedHome((Home)null, ConnectingActivity.this);
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Reset only on a fresh start, not when recreated from saved state, so the too-old dialog
        // flags carry across recreation.
        if (savedInstanceState == null) {
            UIUtils.resetVersionTooOldDialogFlags();
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
        // Runs before the receiver is registered, so it uses mConnectivity as last stored.
        updateUI();

        checkIfMustFinish();

        GlobalEventBus.register(this);

        registerReceiver(mConnectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        startConnectingDotsAnimation();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        // Pending animation messages are removed first, so no dot step runs after the activity
        // stops; the receiver and bus registrations from onStart are then undone.
        stopConnectingDotsAnimation();
        unregisterReceiver(mConnectivityReceiver);
        GlobalEventBus.unregister(this);
        super.onStop();
    }

    /**
     * receive event
     * @param event the event
     */
    @Subscribe
    public void onHomeStateEvent(Home.HomeStateEvent event) {
        // Any home's event triggers a refresh, but updateUI and checkIfMustFinish read only the
        // selected home.
        Log.d(TAG, ""+event.getHome());
        updateUI();
        checkIfMustFinish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * With no selection, setSelectedHome is called for the first paired home in list order.
     * Once connected, finishing is scheduled instead.
     */
    private void checkIfMustFinish() {
        // is the selectedHome null?
        Home selectedHome = HomeManager.getInstance().getSelectedHome();
        Log.d(TAG, "checkIfMustFinish: selectedHome="+selectedHome);
        if (selectedHome == null) {
            // we must select one
            List<Home> homes = HomeManager.getInstance().getAvailableHomes();
            // If no home is paired, nothing is selected and the activity keeps waiting for further
            // events.
            for (Home h: homes) {
                if (h.isPaired()) {
                    Log.d(TAG, "checkIfMustFinish: selecting "+h);
                    HomeManager.getInstance().setSelectedHome(h, this);
                    break;
                }
            }
        } else if (selectedHome.state() == ConnectionState.STATE_CONNECTED) {
            Log.d(TAG, "finish the activity when we are connected");
            Handler handler = new Handler();
            /** postDelayed() adds a delay between the displaying of the 
             * "connection established" between the activity and the next
             */
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK);
                    finish();
                }
            }, 500);
        }
    }

    /**
     * The error panel is hidden at the start of each refresh and shown again only in STATE_PAIRED.
     */
    private void updateUI() {
        mDetailledError.setVisibility(View.GONE);
        // compute the message depending on the current state
        if (!mConnectivity && !HomeManager.hasLocalGateway(this)) {

            mMessageTv.setText(R.string.connection_connectivity_error);

            // With no network, the cycle stops, all dots are fully lit and the group fades to 0.2.
            stopConnectingDotsAnimation();
            for (ImageView iv: mConnectingDots) {
                iv.setAlpha(CONNECTING_DOT_ALPHA_ON);
            }
            if (mConnectingAnimationDirection != -1) {
                mConnectingAnimationDirection = -1;
                mConnectingAnimation.animate()
                    .alpha(0.2f)
                    .start();
            }

        } else {

            // Placeholder that stays when no home is selected, or when a paired home reports
            // ErrorType.OK.
            mMessageTv.setText("-");

            // Restarts only when no step is pending, so repeated refreshes do not reset the cycle.
            startConnectingDotsAnimationIfNeeded();
            if (mConnectingAnimationDirection != 1) {
                mConnectingAnimationDirection = 1;
                mConnectingAnimation.animate()
                    .alpha(1.0f)
                    .start();
            }
            Home selectedHome = HomeManager.getInstance().getSelectedHome();
            Log.d(TAG, "selectedHome="+selectedHome);
            if (selectedHome != null) {
                ConnectionState state = selectedHome.state();
                switch (state) {
                    case STATE_CONNECTING_IN_PROGRESS:
                        mMessageTv.setText(R.string.connection_connecting);
                        break;
                    case STATE_CONNECTED:
                        mMessageTv.setText(R.string.connection_connection_established);
                        break;
                    case STATE_PAIRED: {
                        ErrorType error = selectedHome.getLastProtocolError();
                        mDetailledError.setError(error);
                        mDetailledError.setVisibility(View.VISIBLE);
                        // The error view is clickable only when it has a long message to show.
                        mDetailledError.setClickable(mDetailledError.hasLongMessage());
                        if (error != ErrorType.OK) {
                            // On a real error the cycle stops and every dot, including dot 0,
                            // fades to the off alpha.
                            stopConnectingDotsAnimation();
                            for (ImageView iv: mConnectingDots) {
                                animateDot(iv, false);
                            }
                            if (AlphaMode.isAlphaModeOn()) {
                                RaltatroErrorTypeException exception = selectedHome.getLastProtocolException();
                                String msg = error.getDisplayString(this);
                                Toast.makeText(this, msg+"\n"+(exception != null ? exception.toShortString() : ""), Toast.LENGTH_SHORT).show();
                            }
                            // check the error to know what to do.
                            if ( (error == ErrorType.GATEWAY_PROTOCOL_APP_VERSION_TOO_OLD) && !UIUtils.isApplicationTooOldDialogPopuped() ) {
                                UIUtils.getApplicationTooOldDialog(this).show();
                            } else if ( (error == ErrorType.GATEWAY_PROTOCOL_GW_VERSION_TOO_OLD) && !UIUtils.isGatewayTooOldDialogPopuped() ){
                                UIUtils.getGatewayTooOldDialog(this).show();
                            }
                            mMessageTv.setText(R.string.connection_unable_to_connect);
                        }
                        break;
                    }
                    default:
                        mMessageTv.setText("ToDo: Unhandled state");
                        break;
                }
                Log.d(TAG, "connection state ="+selectedHome.state());
                mHomeNameTv.setText(selectedHome.getHomeName());
            }
        }
    }

    private static final float CONNECTING_DOT_ALPHA_ON = 1.0f;
    private static final int CONNECTING_DOTS_NUMBER = 5;
    private static final int CONNECTING_DOTS_ANIMATION_STEPS = 5;
    private static final float CONNECTING_DOT_ALPHA_OFF = 0.2f;

    /**
     * Identifies the animation message so hasMessages and removeMessages target only it.
     */
    private static final int CONNECTING_DOTS_ANIMATION_MSG = 42;

    /**
     * Ranges from 0 to 4; the handler wraps it back to 0 on reaching
     * CONNECTING_DOTS_ANIMATION_STEPS.
     */
    private int mConnectingAnimationStep;

    @SuppressLint("HandlerLeak")
    private Handler mDotAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CONNECTING_DOTS_ANIMATION_MSG) {
                mConnectingAnimationStep++;

                if (mConnectingAnimationStep >= CONNECTING_DOTS_ANIMATION_STEPS) {
                    mConnectingAnimationStep = 0;
                }

                int delay = 500;
                switch (mConnectingAnimationStep) {
                    case 0:
                        animateDot(mConnectingDots[1], false);
                        animateDot(mConnectingDots[2], false);
                        animateDot(mConnectingDots[3], false);
                        animateDot(mConnectingDots[4], false);
                        break;
                    case 1:
                        animateDot(mConnectingDots[1], true);
                        break;
                    case 2:
                        animateDot(mConnectingDots[2], true);
                        break;
                    case 3:
                        animateDot(mConnectingDots[3], true);
                        break;
                    case 4:
                        animateDot(mConnectingDots[4], true);
                        delay = 1000;
                        break;
                }

                // The self-repost keeps a message pending, which is what
                // startConnectingDotsAnimationIfNeeded tests.
                sendEmptyMessageDelayed(CONNECTING_DOTS_ANIMATION_MSG, delay);
            }
        }
    };

    /**
     * Dims dots 1 to 4 instantly, with no animation. It then drops any pending message so only one
     * chain of messages runs, and schedules the first step after 1000 ms.
     */
    private void startConnectingDotsAnimation() {
        mConnectingDots[1].setAlpha(CONNECTING_DOT_ALPHA_OFF);
        mConnectingDots[2].setAlpha(CONNECTING_DOT_ALPHA_OFF);
        mConnectingDots[3].setAlpha(CONNECTING_DOT_ALPHA_OFF);
        mConnectingDots[4].setAlpha(CONNECTING_DOT_ALPHA_OFF);

        stopConnectingDotsAnimation();
        mConnectingAnimationStep = 0;
        mDotAnimationHandler.sendEmptyMessageDelayed(CONNECTING_DOTS_ANIMATION_MSG, 1000);
    }

    private void startConnectingDotsAnimationIfNeeded() {
        if (!mDotAnimationHandler.hasMessages(CONNECTING_DOTS_ANIMATION_MSG)) {
            startConnectingDotsAnimation();
        }
    }
    private void stopConnectingDotsAnimation() {
        mDotAnimationHandler.removeMessages(CONNECTING_DOTS_ANIMATION_MSG);
    }

    private void animateDot(View view, boolean on) {
        view.animate()
            .alpha(on ? CONNECTING_DOT_ALPHA_ON : CONNECTING_DOT_ALPHA_OFF)
            .start();
    }

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to false, which counts as connected.
            mConnectivity = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            // The reason and failover values are only logged.
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            Log.d(TAG, "mConnectivityReceiver "+mConnectivity+" "+reason+" "+isFailover);

            updateUI();
        }
    };


}
