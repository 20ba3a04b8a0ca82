// Stand-in for Google Analytics v3's Fields (com.google.analytics.tracking.android): the names
// of hit fields, as the measurement protocol spells them.
package com.google.analytics.tracking.android;

public final class Fields {

    public static final String SCREEN_NAME = "&cd";

    private Fields() {
    }

    public static String customDimension(int index) {
        return "&cd" + index;
    }
}
