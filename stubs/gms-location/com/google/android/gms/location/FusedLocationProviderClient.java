/*
 * Stand-in for Google Play services' fused location provider, which lives on a phone and can't run
 * here: only what PositionService calls, handing on to Android's LocationManager (GPS for high
 * accuracy, the network provider otherwise) at the cadence asked.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/** Hands each callback's request on to LocationManager; a new request replaces the callback's last. */
public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns nothing in this stub, unlike Play services, where it returns a Task that completes
     * once the request is registered.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        String provider = request.priority == Priority.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
        listeners.put(callback, listener);
        // The fused priorities have the values of LocationRequest's qualities.
        android.location.LocationRequest asked = new android.location.LocationRequest.Builder(request.intervalMillis)
                .setMinUpdateIntervalMillis(request.minUpdateIntervalMillis)
                .setQuality(request.priority)
                .build();
        Handler handler = new Handler(looper);
        manager.requestLocationUpdates(provider, asked, handler::post, listener);
    }

    /**
     * Also returns nothing here, unlike Play services, which returns a Task.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
    }
}
