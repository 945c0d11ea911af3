/*
 * Drives the app's doctor locator end to end under Robolectric. Before each test, setUp starts a
 * local HTTP physician search server on a free port and points the app at it through a system
 * property. It then launches the app past the terms screen and opens the locator from the side
 * menu. Each test sets a simulated GPS fix or types an address, starts a search, and polls the
 * main looper until the results panel or a dialog shows. Markers are read from the map fragment
 * inside the MapPage child fragment. tearDown stops the server and clears the property.
 */
package com.selverel.galderma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selverel.galderma.AppLauncher;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.MapPage;
import com.selverel.galderma.stubs.PhysicianSearchServer;
import com.selverel.galderma.widgets.SideMenu;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Job 14: the doctor locator, from the side menu, against the stand-in search server on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = DoctorLocatorTest.KnownPlaces.class)
public class DoctorLocatorTest {
    /** The host's geocoder: knows "Denver, CO" only. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        /**
         * Shadows only the listener-based lookup that exists from API 33. It answers on the
         * caller's thread, so the app's callback has run before getFromLocationName returns.
         */
        @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            // Any other name, such as "Atlantis" in the address test, gives an empty list rather
            // than null; that test expects the "Entered a bad location." toast for it.
            if (name.equals("Denver, CO")) {
                Address denver = new Address(Locale.US);
                denver.setLatitude(39.7392);
                denver.setLongitude(-104.9903);
                found.add(denver);
            }
            // The listener is called exactly once, with either one address or none.
            listener.onGeocode(found);
        }
    }

    /**
     * The device fix most tests use; the first expected marker latitude equals AUSTIN_LAT, so the
     * nearest practice lies at the device's own latitude.
     */
    static final double AUSTIN_LAT = 30.2669, AUSTIN_LNG = -97.7428;
    HttpServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back through
        // getAddress().getPort(); the CSV path is relative to the directory the tests run from.
        server = PhysicianSearchServer.start(0, Paths.get("stubs/com/selverel/galderma/stubs/practices.csv"));
        // Set before AppLauncher.launch() so the search goes to this server's port; tearDown
        // clears it so no later test in the same JVM sees a stopped server's address.
        System.setProperty("galderma.physicianSearchUrl", "http://127.0.0.1:" + server.getAddress().getPort()
                + PhysicianSearchServer.PATH + "?apikey=local");
        // Marks the terms as viewed so launch lands past the terms page; commit() writes
        // synchronously, so the flag is in place before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("SaveActivityParams", Context.MODE_PRIVATE).edit()
                .putBoolean("VIEWED_TERMS_OF_SERVICE", true).commit();
        activity = AppLauncher.launch();
        // Finds the side menu in the decor view and clicks the item tagged DOCTOR_LOCATOR; idling
        // the looper then runs the posted fragment work so the locator views exist when a test
        // begins.
        SideMenu menu = AppLauncher.findFirst(activity.getWindow().getDecorView(), SideMenu.class);
        menu.findViewWithTag(SideMenu.NavMenu.DOCTOR_LOCATOR).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("galderma.physicianSearchUrl");
    }

    /**
     * Feeds a GPS fix through the shadow LocationManager, stamped with the current time so the fix
     * is fresh when the app reads it.
     */
    void deviceAt(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Polls in real time because the search finishes off the main thread: each round idles the
     * main looper to deliver posted results, then sleeps 20 ms, and fails once 20 s have passed.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle after the condition holds lets UI updates queued alongside it run before
        // the test asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Looks in each added top-level fragment's child manager for the MapPage held in
     * dl_next_fragment; null means no map is open, which the offline and close steps assert.
     */
    MapPage findMapPage() {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) {
                Fragment child = f.getChildFragmentManager().findFragmentById(R.id.dl_next_fragment);
                if (child instanceof MapPage) return (MapPage) child;
            }
        }
        return null;
    }

    /**
     * Requires a MapPage to be showing; if findMapPage returns null this throws
     * NullPointerException.
     */
    GoogleMap map() {
        MapPage page = findMapPage();
        return ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
    }

    /** Waits for the search to end: the details panel (GET DIRECTIONS) or a dialog shows. */
    void awaitSearch() throws InterruptedException {
        // A search ends either with the details panel, whose text includes GET DIRECTIONS, or with
        // an alert such as "No Locations Found".
        waitFor(() -> texts().contains("GET DIRECTIONS") || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    List<String> texts() {
        return AppLauncher.visibleTexts(activity.getWindow().getDecorView());
    }

    /**
     * Latitudes in the map's marker order, which the tests compare with distance order.
     */
    List<Double> latitudes() {
        List<Double> lats = new ArrayList<>();
        for (Marker m : map().getMarkers()) lats.add(m.getPosition().latitude);
        return lats;
    }

    @Test
    public void nearMeShowsNearestSixThenDetailsAndDirections() throws Exception {
        deviceAt(AUSTIN_LAT, AUSTIN_LNG);
        // Tapping the compass searches around the device fix rather than a typed address.
        activity.findViewById(R.id.dl_compass_container).performClick();
        awaitSearch();
        // Seven practices lie within the default 150 miles; the six nearest are pinned, nearest first.
        assertEquals(List.of(30.2669, 30.3571, 30.5083, 30.1902, 30.6333, 30.1105), latitudes());
        assertTrue(texts().toString(), texts().contains("Congress Avenue Dermatology"));

        // Marker index 2 is the third nearest, latitude 30.5083, the same point that appears as
        // daddr in the directions intent checked below.
        map().clickMarker(map().getMarkers().get(2));
        assertTrue(texts().toString(), texts().contains("Round Rock Dermatology Associates"));
        assertTrue(texts().contains("1000 E Main St Round Rock TX 78664"));
        activity.findViewById(R.id.storeItems).findViewById(R.id.location_button).performClick();
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The directions URI uses the device fix as saddr and the selected practice as daddr.
        assertEquals("http://maps.google.com/maps?saddr=30.2669,-97.7428&daddr=30.5083,-97.6789", maps.getDataString());

        // "Within 10 Miles" searches again with radius 10: two practices.
        ((Spinner) activity.findViewById(R.id.mapSpinner)).setSelection(1);
        // The spinner starts a new asynchronous search while the details panel is already showing,
        // so the wait is on the marker count, not on awaitSearch.
        waitFor(() -> map().getMarkers().size() == 2);
        assertEquals(List.of(30.2669, 30.3571), latitudes());
    }

    @Test
    public void nearAnAddressUsesTheGeocoderAndABadOneFallsBackToTheDevice() throws Exception {
        deviceAt(AUSTIN_LAT, AUSTIN_LNG);
        ((EditText) activity.findViewById(R.id.dl_compass_edit)).setText("Denver, CO");
        activity.findViewById(R.id.dl_compass_go).performClick();
        awaitSearch();
        // Three practices near the geocoded Denver point, nearest first.
        assertEquals(List.of(39.7487, 39.7197, 40.0176), latitudes());
        assertTrue(texts().contains("Larimer Square Dermatology"));

        // Closing removes the MapPage, so the next search has to open a fresh one.
        activity.findViewById(R.id.map_close).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(findMapPage());
        ((EditText) activity.findViewById(R.id.dl_compass_edit)).setText("Atlantis");
        activity.findViewById(R.id.dl_compass_go).performClick();
        // The unknown name first raises the bad-location toast. awaitSearch then sees the search
        // carried on from the Austin device fix, giving the same six markers as the compass
        // search.
        waitFor(() -> "Entered a bad location.".equals(ShadowToast.getTextOfLatestToast()));
        awaitSearch();
        assertEquals(6, map().getMarkers().size());
    }

    @Test
    public void noPracticeWithinRadiusShowsNoResultsDialog() throws Exception {
        // A fix with no practice inside the default radius.
        deviceAt(38.5, -98.5);
        activity.findViewById(R.id.dl_compass_container).performClick();
        awaitSearch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Locations Found", shadowOf(dialog).getTitle().toString());
        assertEquals(0, map().getMarkers().size());
        // The map page stays open behind the dialog with no markers.
        assertTrue(findMapPage().isAdded());
    }

    @Test
    public void offlineSaysSoAndOpensNoMap() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app refuses before any map opens and shows only the toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.dl_compass_container).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("You must be connected to the internet to use this feature.", ShadowToast.getTextOfLatestToast());
        assertNull(findMapPage());
    }

    @Test
    public void searchThatCannotReachTheServerSaysSo() throws Exception {
        // Stopping the server first makes the request fail to connect. The test expects that
        // failure to show the internet_error toast and no dialog.
        server.stop(0);
        deviceAt(AUSTIN_LAT, AUSTIN_LNG);
        activity.findViewById(R.id.dl_compass_container).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
