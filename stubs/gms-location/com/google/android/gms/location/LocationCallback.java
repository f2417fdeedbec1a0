/*
 * Stand-in for Google Play services' fused location provider, which lives on a phone and can't run
 * here: only what PositionService calls, handing on to Android's LocationManager.
 */
package com.google.android.gms.location;

/** Receives the fixes asked for with FusedLocationProviderClient.requestLocationUpdates. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
