// Stand-in for Google Analytics v3's GoogleAnalytics (com.google.analytics.tracking.android): no
// analytics server is reachable here, so hits are kept in memory, in the order they are sent, and
// never sent anywhere. While the app has opted out, hits are dropped.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private boolean mAppOptOut;
    private boolean mDryRun;
    private final Logger mLogger = new Logger() {
        private LogLevel mLevel = LogLevel.WARNING;

        @Override
        public void setLogLevel(LogLevel level) {
            mLevel = level;
        }

        @Override
        public LogLevel getLogLevel() {
            return mLevel;
        }
    };

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public synchronized boolean getAppOptOut() {
        return mAppOptOut;
    }

    /**
     * Nothing is ever dispatched here, so dry run only shows in the log.
     */
    public synchronized void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public Logger getLogger() {
        return mLogger;
    }

    /**
     * The hits kept so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(mHits));
    }

    synchronized void keep(Map<String, String> hit) {
        if (mAppOptOut) {
            return;
        }
        mHits.add(hit);
        if (mLogger.getLogLevel() == Logger.LogLevel.VERBOSE || mLogger.getLogLevel() == Logger.LogLevel.INFO) {
            Log.i(TAG, (mDryRun ? "hit (dry run): " : "hit: ") + hit);
        }
    }
}
