/*
 * Stand-in for Google Play services' fused location provider, which lives on a phone and can't run
 * here: only what PositionService calls, handing on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

/** The fixes handed to a callback at once. */
public final class LocationResult {
    private final Location last;

    LocationResult(Location last) {
        this.last = last;
    }

    public Location getLastLocation() {
        return last;
    }
}
