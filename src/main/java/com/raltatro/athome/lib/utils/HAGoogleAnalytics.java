package com.raltatro.athome.lib.utils;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Google Analytics manager. This class is responsible to interact with Google Analytics.
 * It also manages HAcenter trackers (Exception, Action and Screen).
 */
public class HAGoogleAnalytics {
    private static final String TAG = "HAGoogleAnalytics";

    public final static Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;
    public final static boolean GA_IS_DRY_RUN = false; // when true, Google Analytics will not dispatch data
    public final static String GA_PROPERTY_ID = "UA-XXXXXXXX-X";

    /**
     * <p>Dimension Index 1 : Accessories Count (count of all accessories)</p>
     * <p>Value : number of all accessories</p>
     */
    public static final int CUSTOM_DIMENSION_ACCESSORIES_COUNT_ID = 1;

    /**
     * <p>Dimension Index 2 : Peripherals Count (count of accessories which can be triggered)</p>
     * <p>Value : number of all peripherals (sensor, webcam...)</p>
     */
    public static final int CUSTOM_DIMENSION_PERIPHERAL_COUNT_ID = 2;

    /**
     * <p>Dimension Index 3 : Devices Count</p>
     * <p>Value : number of all devices</p>
     * */
    public static final int CUSTOM_DIMENSION_DEVICES_COUNT_ID = 3;

    /**
     * <p>Dimension Index 4 : Rooms Count</p>
     * <p>Value : number of actives rooms</p>
     */
    public static final int CUSTOM_DIMENSION_ROOMS_COUNT_ID = 4;

    /**
     * <p>Dimension Index 5 : Programs Count</p>
     * <p>Value : number of actives programs</p>
     */
    public static final int CUSTOM_DIMENSION_PROGRAMS_COUNT_ID = 5;

    /**
     * <p>Dimension Index 6 : Notifications Account</p>
     */
    public static final int CUSTOM_DIMENSION_NOTIFICATION_ACCOUNTs_ID = 6;

    /**
     * These category, action and label strings are what reports group by; renaming one starts a
     * separate series.
     */
    public static final String CATEGORY_ACTION = "Action";
    public static final String CATEGORY_NOTIFICATION = "Notification";
    public static final String CATEGORY_CONNECTION = "Connection";
    public static final String CATEGORY_TRIGGER = "Trigger";
    public static final String CATEGORY_TAG_MANAGER_CRASH = "TagManager crash";
  public static final String CATEGORY_PERIPHERAL_DISCONNECTIONS = "Peripheral disconnections";

    public static final String ACTION_VIDEO = "Video";
    public static final String ACTION_PICTURE = "Picture";
    public static final String ACTION_PRESENCE = "Presence";
    public static final String ACTION_SIREN = "Siren";
    public static final String ACTION_SWITCH = "Switch";

    public static final String ACTION_MOTION = "Motion";
    public static final String ACTION_MAGNET_OPEN = "MagnetOpen";
    public static final String ACTION_MAGNET_CLOSE = "MagnetClose";

    public static final String ACTION_NOTIFICATION_GMAIL = "Gmail";
    public static final String ACTION_NOTIFICATION_EMAIL = "Email";
    public static final String ACTION_NOTIFICATION_GCM_APN = "GCM/APN";

    public static final String ACTION_CONNECTION_SUCCESS = "OK";
    public static final String ACTION_CONNECTION_FAILED = "KO";

    public static final String ACTION_PERIPHERAL_DISCONNECTIONS_LOW = "LOW";
    public static final String ACTION_PERIPHERAL_DISCONNECTIONS_AVERAGE = "AVERAGE";
    public static final String ACTION_PERIPHERAL_DISCONNECTIONS_HIGH = "HIGH";
    public static final String ACTION_PERIPHERAL_DISCONNECTIONS_LOOPING = "LOOPING";

    public static final String ACTION_PERIPHERAL_DISCONNECTIONS_REQ_LOW = "REQ LOW";
    public static final String ACTION_PERIPHERAL_DISCONNECTIONS_REQ_AVERAGE = "REQ AVERAGE";
    public static final String ACTION_PERIPHERAL_DISCONNECTIONS_REQ_HIGH = "REQ HIGH";

    public static final String LABEL_CONNECTION_LOCAL = "Local";
    public static final String LABEL_CONNECTION_REMOTE = "Remote";

    public static final String LABEL_LOCAL_CAM = "LocalCam";
    public static final String LABEL_TBC_CAM = "TbcCam";
    public static final String LABEL_FOSCAM = "Foscam";
    public static final String LABEL_MINI_CAM = "MiniCam";

    public static final String LABEL_MOTION_BALL = "MotionBall";
    public static final String LABEL_MOVEMENT_TAG = "MovementTag";
    public static final String LABEL_SIREN_TAG = "SirenTag";
    public static final String LABEL_WEATHER_TAG = "WeatherTag";
    public static final String LABEL_SMART_PLUG = "SmartPlug";
    public static final String LABEL_BULB = "Bulb";
    public static final String LABEL_COLOR_BULB = "ColorBulb";

    /**
     * Set only by initialize(). getAppTracker, setCustomDimension and reportEvent use sContext, so
     * initialize() must run before them.
     */
    private static Tracker sAppTracker;
    private static Context sContext;

    public static void initialize(final Context context) {
        // Held statically for the life of the process, so an Activity passed here stays reachable;
        // the application context fits this role.
        sContext = context;
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
        googleAnalytics.setDryRun(GA_IS_DRY_RUN);
        googleAnalytics.getLogger().setLogLevel(GA_LOG_VERBOSITY);
        setExceptionParser();
    }

    /**
     * Enable the Exception tracker (added to the UncaughtExceptionHandler)
     */
    private static void setExceptionParser() {
        // The tracker is created before the default handler is read. The parser is attached only
        // if an ExceptionReporter is already installed; otherwise this method has no effect.
        getAppTracker();
        Thread.UncaughtExceptionHandler myHandler = Thread
                .getDefaultUncaughtExceptionHandler();
        if (myHandler instanceof ExceptionReporter) {
            ((ExceptionReporter) myHandler)
                    .setExceptionParser(new ExceptionParser() {
                        @Override
                        public String getDescription(String threadName, Throwable t) {
                            // A null throwable gives "Thread: <name>, Exception: " with empty
                            // text. Otherwise the full stack trace replaces the reporter's default
                            // description.
                            String exStr = "";
                            if (t != null) {
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                t.printStackTrace(pw);
                                exStr = sw.toString();
                            }
                            return "Thread: " + threadName
                                    + ", Exception: " + exStr;
                        }
                    });
        }
    }

    public static Tracker getAppTracker() {
        return EasyTracker.getInstance(sContext);
    }

    /**
     * Allow the user to manually choose if he wants to send data to AnalyticsServer
     * @param optOut when the opt-out is 'true' no more data will be sent for the entire application
     */
    public static void setAppOptOut(Context context, boolean optOut) {
        // This applies to the whole application, not only this context.
        GoogleAnalytics.getInstance(context).setAppOptOut(optOut);
    }

    /**
     * Enable the Screen tracker.
     * Screen tracking allows you to see what screens in your app are the most popular with users.
     * @param screenName Name of the desired Screen
     */
    public static void enterScreen(Context context, String screenName) {
        Log.d(HAGoogleAnalytics.TAG, "enterScreen " + screenName);
        // This uses the supplied context rather than sContext, so it works even before
        // initialize().
        Tracker tracker = EasyTracker.getInstance(context);
        // The screen name is stored on the tracker and goes with every later hit until it is
        // cleared.
        tracker.set(Fields.SCREEN_NAME, screenName);
        // Send a screen view.
        tracker.send(MapBuilder.createAppView().build());
    }

    /**
     * A screen view is sent even when the name was not cleared; if it was cleared, that hit
     * carries no screen name.
     */
    public static void exitScreen(Context context, String screenName) {
        Tracker tracker = EasyTracker.getInstance(context);
        // The name is cleared only if the screen being left is still the current one, so an exit
        // that arrives after the next screen's enter keeps the newer name. screenName must not be
        // null.
        if (screenName.equals(tracker.get(Fields.SCREEN_NAME))) {
            tracker.set(Fields.SCREEN_NAME, null);
        }
        // Send a screen view.
        tracker.send(MapBuilder.createAppView().build());
    }

    /**
     * Allow to save in GA a list of values which represent some products for the user.
     * Example : the list of "rooms" of the user, the list the accesssories of the user etc.
     * @param customDimensionIndex index of the custom dimension in GA
     * @param customDimensionValues Values (several values)
     */
    public static void setCustomDimension(int customDimensionIndex, String customDimensionValues) {
        // The screen name and dimension are set on this single hit, not on the tracker, so the
        // current screen name is left unchanged.
        EasyTracker tracker = EasyTracker.getInstance(sContext);

        // set a custom scope for a dimension
        tracker.send(MapBuilder
                .createAppView()
                .set(Fields.SCREEN_NAME, "customReporting")
                .set(Fields.customDimension(customDimensionIndex), customDimensionValues)
                .build());
    }

    public static void reportEvent(String category, String action, String label) {
      EasyTracker tracker = EasyTracker.getInstance(sContext);
      // The value argument is null, so events carry no numeric value.
      tracker.send(MapBuilder.createEvent(category, action, label, null).build());
    }
}
