// Stand-in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android): builds
// the field map of one hit for Tracker.send.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    static final String HIT_TYPE = "&t";
    static final String EVENT_CATEGORY = "&ec";
    static final String EVENT_ACTION = "&ea";
    static final String EVENT_LABEL = "&el";
    static final String EVENT_VALUE = "&ev";
    static final String EXCEPTION_DESCRIPTION = "&exd";
    static final String EXCEPTION_FATAL = "&exf";

    private final Map<String, String> mFields = new HashMap<String, String>();

    /**
     * Private here, whereas the library's MapBuilder has a public constructor for building a hit
     * from scratch.
     */
    private MapBuilder() {
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set(HIT_TYPE, "appview");
    }

    /**
     * A null label or value leaves that field out.
     */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder()
                .set(HIT_TYPE, "event")
                .set(EVENT_CATEGORY, category)
                .set(EVENT_ACTION, action)
                .set(EVENT_LABEL, label)
                .set(EVENT_VALUE, value != null ? value.toString() : null);
    }

    public MapBuilder set(String key, String value) {
        if (value != null) {
            mFields.put(key, value);
        } else {
            mFields.remove(key);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mFields);
    }
}
