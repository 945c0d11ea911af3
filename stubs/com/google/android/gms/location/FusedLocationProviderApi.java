// Stand-in for Google Play services' FusedLocationProviderApi (5.x-9.0 API; not served at that version).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);

    PendingResult<Void> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    PendingResult<Void> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
