// Stand-in for Google Analytics v3's ExceptionReporter (com.google.analytics.tracking.android):
// sends an exception hit for each uncaught exception, then hands it on to the handler that was
// there before.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mPrevious;
    private ExceptionParser mParser;

    ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous) {
        mTracker = tracker;
        mPrevious = previous;
    }

    public void setExceptionParser(ExceptionParser parser) {
        mParser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        String description;
        if (mParser != null) {
            description = mParser.getDescription(thread.getName(), t);
        } else {
            // Without a parser this gives only the exception's class and thread name, unlike the
            // library, whose default parser also names where it was thrown.
            description = t.getClass().getSimpleName() + " (@" + thread.getName() + ")";
        }
        Map<String, String> hit = new HashMap<String, String>();
        hit.put(MapBuilder.HIT_TYPE, "exception");
        hit.put(MapBuilder.EXCEPTION_DESCRIPTION, description);
        hit.put(MapBuilder.EXCEPTION_FATAL, "1");
        mTracker.send(hit);
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, t);
        }
    }
}
