// Stand-in for Google Analytics v3's Logger (com.google.analytics.tracking.android): how much the
// analytics stand-in writes to the Android log.
package com.google.analytics.tracking.android;

public interface Logger {

    enum LogLevel {
        VERBOSE, INFO, WARNING, ERROR
    }

    void setLogLevel(LogLevel level);

    LogLevel getLogLevel();
}
