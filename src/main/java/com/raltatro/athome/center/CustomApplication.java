package com.raltatro.athome.center;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.raltatro.athome.center.notification.ConnectionNotificationService;
import com.raltatro.athome.center.notification.GCMNotificationManager;
import com.raltatro.athome.center.preferences.Preferences;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.NetworkState;
import com.raltatro.athome.center.service.HAcenterAvatarService;
import com.raltatro.athome.center.systemnotification.SystemNotificationManager;
import com.raltatro.athome.center.ui.SirenWatcher;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;

/**
 * CustomApplication
 * This class is used to do some application initialization
 */
public class CustomApplication extends MultiDexApplication {
    /** LOG TAG. */
    public final static Logger LOG = Logger.getInstance("App");

    /**
     * These statics are set only in onCreate, so the getters return 0 until it has run.
     */
    private static float mScreenDensity;

    private static int mUiElementWidth;
    private static int mUiElementHeight;

    private final boolean DBG_PING = false;
    private final int DBG_PING_PERIOD_MS = 2000;

    /** Our GCM manager. */
    private GCMNotificationManager mGCMNotificationManager;

    /**
     * The previous default handler is kept before being replaced, so crashes that are not from
     * tagmanager still reach it.
     */
    public CustomApplication() {
        super();
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mCaughtExceptionHandler);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = this;
        Runnable run = new Runnable() {

            @Override
            public void run() {
                // set default value for HAcenter preferences
                Preferences.setDefaultValues(getApplicationContext());

                AlphaMode.readAlphaMode(getApplicationContext());

                // Get screen density
                mScreenDensity = getResources().getDisplayMetrics().density;

                mUiElementWidth = getResources().getDimensionPixelSize(R.dimen.wizard_camera_item_width);
                mUiElementHeight = getResources().getDimensionPixelSize(R.dimen.wizard_camera_item_height);

                // load the default shared preferences on a background thread
                new Thread(new Runnable() {
                    @Override public void run() {
                        PreferenceManager.getDefaultSharedPreferences(CustomApplication.this);
                    }
                }).start();

                //Google Analytics setup
                HAGoogleAnalytics.initialize(context);
                // Usage logging defaults to on when the preference is unset; the opt-out flag is
                // its inverse.
                final boolean shouldLog = PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("collect_usage_logs", true);
                HAGoogleAnalytics.setAppOptOut(context, !shouldLog);

                // Set Application reference on AppState
                AppState.getInstance().onApplicationCreate(CustomApplication.this);

                //Start checking the network state
                NetworkState.INSTANCE.checkState(context);

                // Set Application reference on HomeManager Singleton
                HomeManager.getInstance().onApplicationCreate(CustomApplication.this);

                // Create our GCM manager
                mGCMNotificationManager = new GCMNotificationManager(CustomApplication.this);

                // Start the notification service
                startService(new Intent(context, ConnectionNotificationService.class));

                // Start the avatar service
                startService(new Intent(context, HAcenterAvatarService.class));

                SirenWatcher.getInstance().setApplicationContext(getApplicationContext());

                // Initialize the manager
                SystemNotificationManager.getInstance(context).onApplicationCreate();
            }
        };
        // Runs synchronously on the calling thread, not on a new one.
        run.run();
    }

    /**
     * Get screen density
     * @return screen density
     */
    public static float getScreenDensity() {
        return mScreenDensity;
    }

    /**
     * Get standard UI element width (scales well across different densities)
     * @return width in pixels
     */
    public static int getUiElementWidth() {
        return mUiElementWidth;
    }

    /**
     * Get standard UI element height (scales well across different densities)
     * @return height in pixels
     */
    public static int getUiElementHeight() {
        return mUiElementHeight;
    }

    // Reports uncaught exceptions raised in tagmanager instead of crashing the app
    private static Thread.UncaughtExceptionHandler mDefaultUEH;
    private static Thread.UncaughtExceptionHandler mCaughtExceptionHandler =
        new Thread.UncaughtExceptionHandler() {
        // Only the top stack frame is checked. A crash whose first frame mentions tagmanager is
        // reported and not passed on, while a null throwable or empty stack goes to the default
        // handler.
        public void uncaughtException(Thread t, Throwable e) {
            String location = null;
            if (e != null && e.getStackTrace().length > 0) {
                location = e.getStackTrace()[0].toString();
            }
            if (location != null && location.contains("tagmanager")) {
                // when a crash in the tagmanager is raised don't do anything
                // report it instead
                HAGoogleAnalytics.reportEvent("TagManager crash", e.toString(), location);
            } else {
                mDefaultUEH.uncaughtException(t, e);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can load before
        // onCreate.
        MultiDex.install(this);
    }

}
