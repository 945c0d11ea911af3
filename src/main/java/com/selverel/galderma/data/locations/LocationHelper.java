package com.selverel.galderma.data.locations;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.selverel.math.Vectord2D;
import com.selverel.utils.AppKeys;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Turns typed addresses into coordinates and keeps the device's last location. Coordinates are
 * returned as x = latitude, y = longitude, the order MapPage uses.
 */
public class LocationHelper {
    private static final String TAG = LocationHelper.class.getSimpleName();
    /** How many geocoder matches are weighed against the device location. */
    private static final int MAX_RESULTS = 5;
    /** How long a geocoder answer is awaited, as the platform's blocking call waits. */
    private static final long GEOCODE_TIMEOUT_S = 60;

    private Location mLastLocation;

    /**
     * Geocodes the address; blocks, so it runs off the main thread. Of several matches the one
     * nearest the device's last location wins (the first one while that is unknown). Returns null
     * when nothing matches or the geocoder fails.
     */
    public Vectord2D locationOfAddress(String address) {
        List<Address> matches = geocode(address);
        if (matches == null || matches.isEmpty()) return null;

        Location last = getLastLocation();
        Address best = matches.get(0);
        if (last != null) {
            float bestDistance = Float.MAX_VALUE;
            float[] distance = new float[1];
            for (Address match : matches) {
                Location.distanceBetween(last.getLatitude(), last.getLongitude(),
                        match.getLatitude(), match.getLongitude(), distance);
                if (distance[0] < bestDistance) {
                    bestDistance = distance[0];
                    best = match;
                }
            }
        }
        return new Vectord2D(best.getLatitude(), best.getLongitude());
    }

    /** The geocoder's matches, or null when it fails. */
    private static List<Address> geocode(String address) {
        Geocoder geocoder = new Geocoder(AppKeys.getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From SDK 33 the blocking call is deprecated for the listener form.
            final CountDownLatch done = new CountDownLatch(1);
            final AtomicReference<List<Address>> result = new AtomicReference<List<Address>>();
            geocoder.getFromLocationName(address, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    result.set(addresses);
                    done.countDown();
                }

                @Override
                public void onError(String errorMessage) {
                    Log.e(TAG, "geocoding failed: " + errorMessage);
                    done.countDown();
                }
            });
            try {
                if (!done.await(GEOCODE_TIMEOUT_S, TimeUnit.SECONDS)) return null;
            } catch (InterruptedException e) {
                return null;
            }
            return result.get();
        }
        try {
            return geocoder.getFromLocationName(address, MAX_RESULTS);
        } catch (IOException e) {
            Log.e(TAG, "geocoding failed for " + address, e);
            return null;
        }
    }

    /** Fed with every device fix; the worker thread of locationOfAddress reads it. */
    public synchronized void onLocationChanged(Location location) {
        mLastLocation = location;
    }

    private synchronized Location getLastLocation() {
        return mLastLocation;
    }
}
