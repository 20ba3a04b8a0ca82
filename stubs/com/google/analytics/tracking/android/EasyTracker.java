// Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android): the
// app's one tracker. When the app's resources hold the bool ga_reportUncaughtExceptions set to
// true, it also installs an ExceptionReporter for uncaught exceptions.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.content.res.Resources;

public class EasyTracker extends Tracker {

    private static EasyTracker sInstance;

    private EasyTracker(GoogleAnalytics analytics) {
        super(analytics);
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker(GoogleAnalytics.getInstance(context));
            Resources res = context.getResources();
            int id = res.getIdentifier("ga_reportUncaughtExceptions", "bool", context.getPackageName());
            if (id != 0 && res.getBoolean(id)) {
                Thread.setDefaultUncaughtExceptionHandler(
                        new ExceptionReporter(sInstance, Thread.getDefaultUncaughtExceptionHandler()));
            }
        }
        return sInstance;
    }
}
