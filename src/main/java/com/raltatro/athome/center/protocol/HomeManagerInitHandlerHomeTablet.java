package com.raltatro.athome.center.protocol;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import com.raltatro.athome.center.protocol.HomeManager.InitHandler;
import com.raltatro.athome.center.protocol.HomeManager.InitHandler.UpdateCallback;
import com.raltatro.athome.center.protocol.HomeManager.WaitingFor;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.utils.UiThread;

import java.util.EnumSet;

/**
 * Handler for init sequence phases on HOME devices.
 * Waits for the Gateway service to be started prior to connecting.
 */
public class HomeManagerInitHandlerHomeTablet implements InitHandler {

    private static final Logger LOG = Logger.getInstance("GatewayManager");
    private static final String ACTION_START_GATEWAY_SERVICE = "raltatro.athome.intent.action.START_GATEWAY_SERVICE";
    /**
     * Delay between seeing the service run and reporting the stage done: 30*1000 ms = 30 s.
     */
    private static final long WAIT_AFTER_GATEWAY_START = 30*1000;
    private static final long GATEWAY_CHECK_INTERVAL = 5*1000;
    private static final String GATEWAY_SERVICE_PATH = "com.raltatro.athome.gateway.GatewayService";

    private CountDownTimer mCountDownTimer;
    /**
     * GATEWAY_START starts out pending. This same set object is returned by getState and passed to
     * the callback, so stages are removed in place.
     */
    private EnumSet<WaitingFor> mWaitingFor = EnumSet.of(WaitingFor.GATEWAY_START);

    /**
     * Return EnumSet with remaining waiting stages.
     * Returned object will be updated internally and passed back to startInit to notify of advances.
     * @return EnumSet of remaining waiting stages
     */
    @Override
    public EnumSet<WaitingFor> getState() {
        return mWaitingFor;
    }

    /**
     * Start background init procedure. Returns immediately.
     * Will notify the HomeManager when the list of waiting stages change with getState.
     * @param context current context
     */
    @Override
    public void startInit(final Context context, final UpdateCallback callback) {
        // Stop any timer from an earlier startInit so two pollers never run at once.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        
        // wait for Gateway service to be started.
        if (isGatewayServiceRunning(context)) {
            // If the service is already running, the stage completes at once, without the
            // post-start delay.
            onWaitingForDone(WaitingFor.GATEWAY_START, callback);
        } else {
            launchGatewayService(context);
            
            // With a Long.MAX_VALUE duration the timer never finishes in practice. It polls every
            // GATEWAY_CHECK_INTERVAL (5 s) until it is cancelled.
            mCountDownTimer = new CountDownTimer(Long.MAX_VALUE, GATEWAY_CHECK_INTERVAL) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (isGatewayServiceRunning(context)) {
                        // The cancel is posted, so another tick can still see the service running
                        // and schedule a second completion. onWaitingForDone ignores the repeat.
                        final CountDownTimer o = this;
                        // cancel the timer from the UI thread
                        UiThread.runLater(new Runnable() {
                            @Override
                            public void run() {
                                o.cancel();
                            }
                        });
                        //wait for a few seconds before continuing
                        UiThread.runDelayed(WAIT_AFTER_GATEWAY_START, new Runnable() {
                            @Override
                            public void run() {
                                onWaitingForDone(WaitingFor.GATEWAY_START, callback);
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    //do nothing
                }
            };
            
            mCountDownTimer.start();
        }
    }
    
    /**
     * Notify the HomeManager that a waiting stage is now over.
     * 
     * @param doneWaitingFor the WaitingFor stage now over
     */
    private void onWaitingForDone(WaitingFor doneWaitingFor, UpdateCallback callback) {
        // remove returns false when the stage was already cleared, so the callback fires at most
        // once per stage.
        if (mWaitingFor.remove(doneWaitingFor)) {
            callback.onUpdateWaitingFor(mWaitingFor);
        }
    }
    
    /**
     * Launch the Gateway service.
     */
    private static void launchGatewayService(Context context) {
        LOG.d("Send broadcast to launch Gateway service");
        // start the service by invoking another app
        Intent intent = new Intent();
        intent.setAction(ACTION_START_GATEWAY_SERVICE);
        context.sendBroadcast(intent);
    }

    /**
     * Finds if the gateway service is already started.
     * @return true if gateway service was already started
     */
    private static boolean isGatewayServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE puts no limit on how many running services are scanned. The match is
        // on the exact class name.
        for (RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(GATEWAY_SERVICE_PATH)) {
                LOG.d("Gateway service is running");
                return true;
            }
        }

        LOG.d("Gateway service is not running");
        return false;
    }
}
