package com.raltatro.athome.lib.protocol;

import android.util.Log;

/**
 * \internal
 * \~english
 * Manages protocol compatibility for specific API levels.
 */
public class ProtocolCompatFilter implements MessageFilter {
    /**
     * Null or empty levels, and anything not parsing above 3.0, keep the 3.0 compatibility filter
     * enabled.
     */
    private static final String TAG = "ProtocolCompatFilter";

    /** The active filter. */
    private volatile MessageFilter mFilter = MessageFilter.NONE;

    public ProtocolCompatFilter() {
    }

    public void setCompatibilityLevel(String appApiLevel) {
        // Setup a filter for protocol 3.0 if applicable.
        boolean filter = true;
        if (appApiLevel != null && !appApiLevel.isEmpty()) {
            // Only versions strictly above 3.0 disable the filter.
            try {
                // Compared as a float: "3.1" or "4" disable the filter, while "3" and "3.0" keep
                // it.
                float version = Float.parseFloat(appApiLevel);
                if (version > 3.0F) {
                    filter = false;
                }
            } catch (NumberFormatException ignored) {
                // An unparsable version keeps the filter enabled.
            }
        }
        Log.d(TAG, "Using compatibility for version [" + appApiLevel + "]."
                + " Filter enabled:" + filter);
        // mFilter is volatile, so filter() calls on other threads see this write.
        mFilter = filter ? Proto30CompatFilter.INSTANCE : MessageFilter.NONE;
    }

    @Override
    public AppProtocol.PbMessage filter(AppProtocol.PbMessage msg) {
        return mFilter.filter(msg);
    }
}
