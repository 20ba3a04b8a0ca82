// Stand-in for Google Play services' Tag Manager Container (com.google.android.gms.tagmanager):
// the values TagManager loaded, as the server publishes them or from the app's default container.
package com.google.android.gms.tagmanager;

import java.util.Map;

public class Container {

    private final String mContainerId;
    private final Map<String, String> mValues;

    Container(String containerId, Map<String, String> values) {
        mContainerId = containerId;
        mValues = values;
    }

    /**
     * The value under key, or null when the container has none.
     */
    public String getString(String key) {
        return mValues.get(key);
    }

    @Override
    public String toString() {
        return "Container{" + mContainerId + ", " + mValues.size() + " values}";
    }
}
