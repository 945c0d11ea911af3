// Stand-in for Google Play services' maps.GoogleMap (5.x-9.0 API; not served at that version). Nothing
// is drawn: the map keeps its markers, reports marker clicks to its listener and clears.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final UiSettings mUiSettings = new UiSettings();
    private OnMarkerClickListener mMarkerClickListener;
    private boolean mMyLocationEnabled;
    private int mNextMarkerId;

    GoogleMap() {
    }

    public synchronized Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (mNextMarkerId++), options);
        mMarkers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public synchronized void clear() {
        mMarkers.clear();
    }

    /** The markers now on the map, in the order they were added. */
    public synchronized List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    /** A tap on a marker: the listener hears of it; returns whether it consumed the click. */
    public boolean clickMarker(Marker marker) {
        return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Nothing is drawn, so there is no view for the camera to move. */
    public void animateCamera(CameraUpdate update) {
    }
}
