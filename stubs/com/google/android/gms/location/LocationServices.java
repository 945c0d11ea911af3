// Stand-in for Google Play services' LocationServices (5.x-9.0 API; not served at that version).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<Void> API = new Api<Void>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new DeviceLocationProvider();

    private LocationServices() {
    }
}
