// Stand-in for Google Analytics v3's Tracker (com.google.analytics.tracking.android): fields set
// on the tracker go with every hit it sends; hits go to the GoogleAnalytics stand-in, which keeps
// them.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics) {
        mAnalytics = analytics;
    }

    /**
     * A null value clears the field.
     */
    public synchronized void set(String key, String value) {
        if (value == null) {
            mFields.remove(key);
        } else {
            mFields.put(key, value);
        }
    }

    public synchronized String get(String key) {
        return mFields.get(key);
    }

    /**
     * Sends a hit made of the tracker's fields and the given ones, which win over them.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (this) {
            hit = new HashMap<String, String>(mFields);
        }
        hit.putAll(params);
        mAnalytics.keep(hit);
    }
}
