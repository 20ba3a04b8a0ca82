// Stand-in for Google Play services' Geofence (com.google.android.gms.location): a circle around
// a point whose entering, leaving and dwelling the stand-in geofencing reports.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    long NEVER_EXPIRE = -1;

    String getRequestId();

    final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private int mTransitionTypes;
        private int mLoiteringDelay;
        private long mExpirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radiusMeters;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        /**
         * How long the device must stay inside before a dwell is reported, in milliseconds.
         */
        public Builder setLoiteringDelay(int millis) {
            mLoiteringDelay = millis;
            return this;
        }

        /**
         * Transitions are worked out on each location the device reports, so the responsiveness
         * asked for needs no keeping.
         */
        public Builder setNotificationResponsiveness(int millis) {
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            mExpirationDuration = millis;
            return this;
        }

        public Geofence build() {
            return new Circle(mRequestId, mLatitude, mLongitude, mRadius, mTransitionTypes, mLoiteringDelay,
                    mExpirationDuration);
        }
    }

    /**
     * The fence the builder makes.
     */
    final class Circle implements Geofence {
        final String requestId;
        final double latitude;
        final double longitude;
        final float radius;
        final int transitionTypes;
        final int loiteringDelay;
        final long expirationDuration;

        Circle(String requestId, double latitude, double longitude, float radius, int transitionTypes,
                int loiteringDelay, long expirationDuration) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.transitionTypes = transitionTypes;
            this.loiteringDelay = loiteringDelay;
            this.expirationDuration = expirationDuration;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }

        @Override
        public String toString() {
            return "Geofence{" + requestId + " " + latitude + "," + longitude + " r=" + radius + "}";
        }
    }
}
