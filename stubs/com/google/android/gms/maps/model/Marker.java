// Stand-in for Google Play services' maps.model.Marker (5.x-9.0 API; not served at that version):
// a pin kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String mId;
    private final LatLng mPosition;
    private final String mTitle;

    /** Made by GoogleMap.addMarker, which gives each marker its own id. */
    public Marker(String id, MarkerOptions options) {
        mId = id;
        mPosition = options.position;
        mTitle = options.title;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
