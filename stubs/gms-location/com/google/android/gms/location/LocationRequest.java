/*
 * Stand-in for Google Play services' fused location provider, which lives on a phone and can't run
 * here: only what PositionService calls, handing on to Android's LocationManager.
 */
package com.google.android.gms.location;

/** The cadence and priority of the fixes asked for. */
public final class LocationRequest {
    final int priority;
    final long intervalMillis;
    final long minUpdateIntervalMillis;

    private LocationRequest(Builder b) {
        priority = b.priority;
        intervalMillis = b.intervalMillis;
        minUpdateIntervalMillis = b.minUpdateIntervalMillis;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
            this.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            // Play services rejects a negative value with IllegalArgumentException; this stub does
            // not check it.
            minUpdateIntervalMillis = millis;
            return this;
        }

        /** LocationManager hands on each fix as it comes: there is nothing to wait for. */
        public Builder setWaitForAccurateLocation(boolean wait) {
            // The flag is ignored here, whereas Play services may briefly hold back coarse first
            // fixes of a high-accuracy request.
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
