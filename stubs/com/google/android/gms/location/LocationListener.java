// Stand-in for Google Play services' location.LocationListener (5.x-9.0 API; not served at that version).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
