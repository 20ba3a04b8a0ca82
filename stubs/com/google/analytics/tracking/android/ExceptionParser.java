// Stand-in for Google Analytics v3's ExceptionParser (com.google.analytics.tracking.android):
// turns an uncaught exception into the description ExceptionReporter sends.
package com.google.analytics.tracking.android;

public interface ExceptionParser {

    String getDescription(String threadName, Throwable t);
}
