// Part of the Google Play services stand-in: FusedLocationProviderApi served by the device's own
// android.location.LocationManager (its GPS and network providers), so a run can set the location.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.HashMap;
import java.util.Map;

final class DeviceLocationProvider implements FusedLocationProviderApi {
    private static final PendingResult<Void> DONE = new PendingResult<Void>() {
    };

    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix over all providers, or null when there is none. */
    @Override
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    @Override
    public PendingResult<Void> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                      final LocationListener listener) {
        LocationManager manager = manager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        mListeners.put(listener, forward);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        // Uses GPS only for high accuracy and skips providers the device lacks; the real fused API
        // chooses its sources itself.
        String[] providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[] {LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            if (manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, request.interval, 0f, forward, looper);
            }
        }
        return DONE;
    }

    @Override
    public PendingResult<Void> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = mListeners.remove(listener);
        if (forward != null) {
            manager(client).removeUpdates(forward);
        }
        return DONE;
    }
}
