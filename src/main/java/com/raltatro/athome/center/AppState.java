/*
 * Tracks whether the app is visibly in use and tells registered listeners when that changes.
 * Activity lifecycle callbacks keep a set of started activities. While that set is non-empty, a
 * broadcast receiver follows screen, dream and user-present events. Each such event, and each
 * start or stop, recomputes the state in checkState. The app counts as foreground only when some
 * activity is started, the screen is on, no dream is running and the keyguard is not showing. A
 * debouncer reports foreground at once but delays background by a preference-set number of
 * seconds.
 */
package com.raltatro.athome.center;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.raltatro.athome.center.preferences.Preferences;
import com.raltatro.athome.center.utils.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppState {

    /**
     * Called on the main looper only when the debounced value actually changes, with the
     * Application given to onApplicationCreate.
     */
    public interface ForegroundStateListener {
        void onForegroundState(Application application, boolean isForeground);
    }

    private static final Logger LOG = Logger.getInstance("AppState");

    private static final AppState INSTANCE = new AppState();

    private Application mApplication;

    /**
     * Activities between onStart and onStop; only lifecycle callbacks and the receiver touch it,
     * and Android delivers both on the main thread.
     */
    private final Set<Activity> mForegroundActivities = new HashSet<Activity>();

    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed while onStateChange
     * iterates without a ConcurrentModificationException.
     */
    private final Set<ForegroundStateListener> mListeners =
        Collections.newSetFromMap(new ConcurrentHashMap<ForegroundStateListener,Boolean>());

    /**
     * Raw signals set by the receiver; they are current only while it is registered, which is why
     * checkState clears them when the last activity stops.
     */
    private boolean mScreenOff;
    private boolean mDreaming;
    private boolean mKeyGuard;

    private final DebouncedState mForegroundState = new DebouncedState() {
        @Override protected void onStateChange(boolean isForeground) {
            LOG.d("App Foreground:"+isForeground);
            for (ForegroundStateListener listener: mListeners) {
                listener.onForegroundState(mApplication, isForeground);
            }
        }
    };

    private final Application.ActivityLifecycleCallbacks mLifeCycleCallback =
        new Application.ActivityLifecycleCallbacks() {

            @Override public void onActivityStopped(Activity activity) {
                activityStopped(activity);
            }

            @Override public void onActivityStarted(Activity activity) {
                activityStarted(activity);
            }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override public void onActivityResumed(Activity activity) {
            }

            @Override public void onActivityPaused(Activity activity) {
            }

            @Override public void onActivityDestroyed(Activity activity) {
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
    };

    public static AppState getInstance() {
        return INSTANCE;
    }

    private AppState() {
    }

    /**
     * Must run before any activity starts: the stored Application is later used to register the
     * receiver and to read the background delay.
     */
    void onApplicationCreate(Application application) {
        mApplication = application;
        application.registerActivityLifecycleCallbacks(mLifeCycleCallback);
    }

    public boolean isForeGround() {
        return mForegroundState.getState();
    }

    public void addForegroundStateListener(ForegroundStateListener listener) {
        mListeners.add(listener);
    }

    public void removeForegroundListener(ForegroundStateListener listener) {
        mListeners.remove(listener);
    }

    private void activityStarted(Activity activity) {
        mForegroundActivities.add(activity);
        // Keyguard is polled here too, since the receiver is not yet registered when the first
        // activity starts.
        mKeyGuard = isKeyguarded(activity);
        checkState();
    }
    private void activityStopped(Activity activity) {
        mForegroundActivities.remove(activity);
        mKeyGuard = isKeyguarded(activity);
        checkState();
    }

    private void checkState() {
        // With no started activities the receiver is dropped and the flags reset, so the next
        // start assumes the screen is on and no dream is running until a broadcast says otherwise.
        if (mForegroundActivities.isEmpty()) {
            logState("BACKGROUND (no activities)");
            mScreenOff = false;
            mDreaming = false;
            mKeyGuard = false;
            unregisterBroadcast();
            mForegroundState.setState(false);
        } else {
            registerBroadcast();
            if (mScreenOff || mDreaming || mKeyGuard) {
                logState("BACKGROUND (dreaming)");
                mForegroundState.setState(false);
            } else {
                logState("FOREGROUND");
                mForegroundState.setState(true);
            }
        }
    }

    private void logState(String result) {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static IntentFilter createFilter() {
        IntentFilter result = new IntentFilter();
        result.addAction(Intent.ACTION_SCREEN_ON);
        result.addAction(Intent.ACTION_SCREEN_OFF);
        // Dream broadcasts exist only from API 17, so older devices rely on screen and keyguard
        // state alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result.addAction(Intent.ACTION_DREAMING_STARTED);
            result.addAction(Intent.ACTION_DREAMING_STOPPED);
        }
        result.addAction(Intent.ACTION_USER_PRESENT);
        return result;
    }

    private static final IntentFilter FILTER = createFilter();

    private boolean mRegistered = false;

    private void registerBroadcast() {
        // register broadcast
        if (!mRegistered) {
            mRegistered = true;
            mApplication.registerReceiver(mBroadcastReceiver, FILTER);
        }
    }

    private void unregisterBroadcast() {
        // un register broadcast
        if (mRegistered) {
            mApplication.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mScreenOff = true;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mScreenOff = false;
            } else if (Intent.ACTION_DREAMING_STARTED.equals(action)) {
                    mDreaming = true;
            } else if (Intent.ACTION_DREAMING_STOPPED.equals(action)) {
                    mDreaming = false;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {

            }
            // Every action re-reads the keyguard and re-evaluates, including user present, which
            // sets no flag of its own, so unlocking can restore foreground.
            mKeyGuard = isKeyguarded(context);
            checkState();
        }
    };

    /**
     * Publishes true at once and false only after a delay; a true arriving within the delay
     * cancels the pending false. Example: with a 5 second preference the delay is 5000 ms. A stop
     * at t=0 queues message 0, and a start at t=2 s removes it. Because the published value is
     * still true, listeners hear nothing.
     */
    private abstract static class DebouncedState implements Handler.Callback {

        private final Handler mHandler = new Handler(Looper.getMainLooper(), this);

        private boolean mRawState;
        /**
         * Volatile because getState may be read from any thread, while only the main-looper
         * handler path writes it.
         */
        private volatile boolean mDebouncedState;

        public void setState(boolean newState) {
            // Repeating the current raw value does nothing, so it neither cancels nor restarts a
            // pending delay.
            if (mRawState != newState) {
                mRawState = newState;
                mHandler.removeMessages(0);
                // When the raw value returns to what was last published, removing the message is
                // all that is needed.
                if (mDebouncedState != mRawState) {
                    if (mRawState) {
                        updateDebounceState();
                    } else {
                        // The preference is in seconds; multiplying by 1000 gives the milliseconds
                        // that sendEmptyMessageDelayed expects.
                        long debounceTime = Preferences
                                .getConnectionBackgroundDelayInSeconds(AppState.getInstance().mApplication)*1000;
                        mHandler.sendEmptyMessageDelayed(0, debounceTime);
                    }
                }
            }
        }

        @Override public boolean handleMessage(Message msg) {
            updateDebounceState();
            return true;
        }

        private void updateDebounceState() {
            if (mDebouncedState!=mRawState) {
                mDebouncedState = mRawState;
                onStateChange(mDebouncedState);
            }
        }

        public boolean getState() {
            return mDebouncedState;
        }

        protected abstract void onStateChange(boolean newstate);
    }


    private static boolean isKeyguarded(Context context) {
        KeyguardManager keyguard = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard.inKeyguardRestrictedInputMode();
    }
}
