/*
 * Stand-in for Google Play services' fused location provider, which lives on a phone and can't run
 * here: only what PositionService calls, handing on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

/** Entry point to the location client. */
public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
