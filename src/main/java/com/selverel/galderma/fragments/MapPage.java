/*
 * Shows a doctor locator: a map with numbered pins and a list of nearby practices around either
 * the device's position or an address passed in as an argument. After the views are built, a
 * background task either waits for a location through ResultWaiter or resolves the address, then
 * calls sendCamera. ResultWaiter is fed by onLocationChanged once the Play services client
 * connects in onStart. sendCamera moves the map, queries a physician search service for the
 * reference point and current radius, keeps up to six results in mRetailStores and hands off to
 * updateMarks. updateMarks rebuilds the pins, the list rows and the marker-to-doctor map on the
 * main thread. Picking a distance in the spinner reruns the search, and tapping a pin shows that
 * doctor's details alone.
 */
package com.selverel.galderma.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.data.locations.LocationHelper;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.galderma.widgets.GaldermaArrayAdapter;
import com.selverel.galderma.widgets.GaldermaLocationInfo;
import com.selverel.galderma.widgets.GaldermaTextView;
import com.selverel.libs.utils.BitmapCache;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.widget.ProgressOverlay2;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vectord2D;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.Timer;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own Play services connection callbacks, fused location listener and pin click
 * listener, so all of those events land here and share this fragment's fields.
 */
public class MapPage extends BaseFragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnMarkerClickListener {
    /**
     * A null location means the device location is used; any other value is geocoded as an
     * address in onViewCreated.
     */
    public static MapPage newInstance(String location) {
        Bundle args = new Bundle();
        // The key is the enum constant's name, the same one onViewCreated reads back, so both
        // sides stay in step if the constant is renamed.
        args.putString(params.location.name(), location);
        MapPage nextFragment = new MapPage();
        nextFragment.setArguments(args);
        return nextFragment;
    }
    enum params {
        location
    }

    /**
     * This caps both the list rows and the pins, and sizes mRetailStores. Pin images are numbered
     * 1 to NUM_MARKERS.
     */
    private final static int NUM_MARKERS = 6;
    public static final String MARKER_KEY = MapPage.class.getName() + ".Marker";
    private static final String TAG = MapPage.class.getSimpleName();

    View mView;

    Spinner mSpinner;
    RelativeLayout mMapSection;
    ScrollView mListSection;
    LinearLayout mInfoBox;

    SupportMapFragment mMapFragment;
    LinearLayout mStoreList;
    /**
     * Reference point for the search and for the rows: x holds latitude and y longitude. It starts
     * as a non-null vector and becomes null only when an address lookup fails, after which the
     * task in onViewCreated replaces it.
     */
    Vectord2D mRefLocation = new Vectord2D();
    Vectord2D mLastRefLocation = null;
    JSONObject[] mRetailStores;
    LocationHelper mLocationHelper;
    ProgressOverlay2 mGetMyLocationOverlay;

    String mDesiredLocation;
    /**
     * Carries the first location from the main-thread callback to the background task in
     * onViewCreated that blocks on it.
     */
    ResultWaiter<Location> mLocationWaiter;
    /**
     * Links a marker's id to the doctor JSON it was made from. newGaldermaMarker fills it, each
     * updateMarks clears it, and onMarkerClick reads it.
     */
    HashMap<String, JSONObject> mMarkerMap = new HashMap<String, JSONObject>();
    Timer mLastUpdate = new Timer();
    boolean mProcessing = false;
    private boolean mInitializedSpinner;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Search radius sent with each query; 150 matches the spinner's first entry, and the listener
     * set in onResume changes it.
     */
    int radius = 150;


    /**
     * Server-reported TotalCount of the last search; it sizes the list section and triggers the
     * no-results dialog when it is zero.
     */
    int mFoundDoctorCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.lsmh_map_page, container, false);
        ViewUtility.setBackground(mView, "asset://gui/tou/background.png", false);

        mLastUpdate.start(-1000);

        mFoundDoctorCount = 0;
        setupTopBar();
        mInfoBox = (LinearLayout) mView.findViewById(R.id.infoBox);
        mMapSection = (RelativeLayout) mView.findViewById(R.id.mapSection);
        mListSection = (ScrollView) mView.findViewById(R.id.storeSection);
        // Each found doctor gets a third of a quarter of the screen height, capped at a quarter.
        // On a 1920 px screen that is 160 px per doctor, reaching the 480 px cap at three doctors.
        // The count is zero here, so the list starts collapsed.
        mListSection.getLayoutParams().height = (int) NumberUtils.clamp(0.25f * LayoutManager.screenHeight / 3 * mFoundDoctorCount, 0, 0.25f * LayoutManager.screenHeight);
        mStoreList = (LinearLayout) mView.findViewById(R.id.storeItems);

        mSpinner = (Spinner) mView.findViewById(R.id.mapSpinner);
        // The order of these labels is what the position checks in onResume's spinner listener map
        // to radius values.
        List<String> distances = new ArrayList<String>();
        distances.add("Nearest Location");
        distances.add("Within 10 Miles");
        distances.add("Within 25 Miles");
        distances.add("Within 50 Miles");
        RelativeLayout spinnerHolder = (RelativeLayout) mView.findViewById(R.id.mapSpinnerHolder);
        // The holder takes 90% of the screen width, and the spinner's height follows that width at
        // a ratio of 7.34. On a 1080 px screen that is 972 px wide and about 132 px high, with the
        // arrow at 60% of it, about 79 px.
        spinnerHolder.getLayoutParams().width = (int) (.9f * LayoutManager.screenWidth);
        mSpinner.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        mSpinner.getLayoutParams().height = (int) (0.9f * LayoutManager.screenWidth / 7.34f);

        mSpinner.setPadding((int)(0.02f * LayoutManager.screenWidth), mSpinner.getPaddingTop(), mSpinner.getPaddingRight(), mSpinner.getPaddingBottom());
        mSpinner.setAlpha(0.95f);
        GaldermaArrayAdapter adapter = new GaldermaArrayAdapter(getActivity(), R.layout.drlocator_spinner_dropdown_item, distances);
        adapter.setDropDownViewResource(R.layout.drlocator_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);

        ImageView arrow = (ImageView) mView.findViewById(R.id.mapSpinnerArrow);
        ViewUtility.setBackground(arrow, "asset://gui/drlocator/arrow.png", true);
        arrow.getLayoutParams().height = (int)(mSpinner.getLayoutParams().height * .6f);

        ViewUtility.setBackground(mSpinner, getResources().getDrawable(R.drawable.white_button_gray_outline_unpressed));

        // Created before onViewCreated starts the task that geocodes through it, and before any
        // location reaches onLocationChanged, which forwards each one to it.
        mLocationHelper = new LocationHelper();
        return mView;
    }

    private void setupTopBar() {
        RelativeLayout topbarContainer = (RelativeLayout) mView.findViewById(R.id.map_topbar);
        ((RelativeLayout.LayoutParams) topbarContainer.getLayoutParams()).setMargins(
                LayoutManager.touGlobalXPadding,
                LayoutManager.touGlobalYPadding / 2,
                LayoutManager.touGlobalXPadding,
                LayoutManager.touGlobalYPadding / 2
                );
        SmartTextView title = (SmartTextView) mView.findViewById(R.id.map_title);
        title.setText("Doctor Locator");
        title.setTextColor(getResources().getColor(R.color.topbar_text));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(GalFont.getGothamBold());
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.touTitleTextSize);
        ImageView icon = (ImageView) mView.findViewById(R.id.map_icon);
        ViewUtility.setBackground(icon, "asset://gui/main_nav/icons_grey/icon_drlocator_grey.png", true);
        icon.getLayoutParams().width = LayoutManager.touIconWidth;
        icon.getLayoutParams().height = LayoutManager.touIconWidth;


        ImageView close = (ImageView) mView.findViewById(R.id.map_close);
        ViewUtility.setupButton(close,
                "asset://gui/drlocator/search_icon.png",
                R.color.background_light_gray,
                R.color.color_highlight_gray,
                R.color.background_light_gray);
        close.getLayoutParams().width = LayoutManager.touIconWidth;
        close.getLayoutParams().height = LayoutManager.touIconWidth;
        close.setPadding(
                LayoutManager.touIconWidth / 8,
                LayoutManager.touIconWidth / 8,
                LayoutManager.touIconWidth / 8,
                LayoutManager.touIconWidth / 8);

        // Tapping removes this page through the parent fragment's child fragment manager, so it is
        // written for a page hosted as a child fragment.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.remove(MapPage.this);
                transaction.commit();
            }
        });
    }

    /**
     * One-slot blocking hand-off: set stores a value and wakes all waiters, and get blocks until a
     * non-null value is present. The value is never cleared, so once it is set every later get
     * returns it at once, and a later set replaces it.
     */
    static class ResultWaiter<T> {
        ReentrantLock mLock;
        T mResult;
        Condition mCondition;

        ResultWaiter() {
            mLock = new ReentrantLock();
            mCondition = mLock.newCondition();
        }
        public void set(T result) {
            mLock.lock();
            try {
                mResult = result;
                mCondition.signalAll();
            } finally {
                mLock.unlock();
            }
        }

        public T get() {
            mLock.lock();
            try {
                // Loops on the value rather than on the signal, so a wakeup that finds no value
                // goes back to waiting; setting null therefore leaves callers blocked.
                while (mResult == null) {
                    try {
                        // Each wait lasts up to 10 seconds, and a timeout returns null; a wakeup
                        // that finds no value starts another wait of up to 10 seconds.
                        if (!mCondition.await(10, TimeUnit.SECONDS))
                            return null;
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop keeps waiting rather than
                        // ending.
                        e.printStackTrace();
                    }
                }
                return mResult;
            } finally { mLock.unlock(); }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The map fragment comes from the layout inflated in onCreateView, so this lookup depends
        // on that having run first.
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
        mLocationRequest = LocationRequest.create();
        // Only the client is built here. onStart connects it, so onConnected and the first
        // locations arrive after this method has created mLocationRequest and, when a map exists,
        // mLocationWaiter.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();


        // A null map means maps are unavailable; the page leaves the back stack and none of the
        // location or search work is started.
        if (mMapFragment.getMap() == null) {
            getFragmentManager().popBackStack();
            DialogUtils.showOk(getActivity(), "No Google Play Services. Maps can not be initialized");
        } else {
            mMapFragment.getMap().setOnMarkerClickListener(this);
            mMapFragment.getMap().setMyLocationEnabled(false);
            mMapFragment.getMap().getUiSettings().setZoomControlsEnabled(false);
            mMapFragment.getMap().getUiSettings().setRotateGesturesEnabled(false);
            // Asks for high-accuracy locations every second; onConnected passes this request when
            // it subscribes.
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(1000).setFastestInterval(1000);
            Bundle bundle = getArguments();
            // Null here selects device-location mode; the key matches the one written by
            // newInstance.
            mDesiredLocation = bundle.getString(params.location.name());
            mLocationWaiter = new ResultWaiter<Location>();
            mGetMyLocationOverlay = ProgressOverlay2.inView(MapPage.this);
            // The lookup blocks on location and network, so it runs off the main thread while the
            // progress overlay tracks it.
            ThreadUtils.async(mGetMyLocationOverlay.addProcessingObject(new Runnable() {

                @Override
                public void run() {
                    mGetMyLocationOverlay.setText(R.string.acquiringLocation);
                    if (mDesiredLocation == null) {
                        Log.d(TAG, "gettingMyLocation");
                        // Blocks until onLocationChanged delivers a location, or gets null when a
                        // 10-second wait passes with none.
                        Location location = mLocationWaiter.get();
                        if (location == null) {
                            // Fragment changes are posted to the main thread, and isAdded skips
                            // them if the page was already removed while this thread waited.
                            ThreadUtils.asyncMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (MapPage.this.isAdded()) {
                                        DialogUtils.makeToast("Could not retrieve your location.");
                                        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                        transaction.remove(MapPage.this);
                                        transaction.commit();
                                    }
                                }
                            });
                            return;
                        }
                        mRefLocation.x = location.getLatitude();
                        mRefLocation.y = location.getLongitude();
                    } else {
                        Log.d(TAG, "gettingAddressLocation");
                        // Gives null when the address cannot be resolved, which sends control to
                        // the fallback below.
                        mRefLocation = mLocationHelper.locationOfAddress(mDesiredLocation);
                    }
                    // Because mRefLocation starts non-null, this branch runs only after a failed
                    // address lookup: the device location is used instead and the user is told the
                    // address was bad.
                    if (mRefLocation == null) {
                        Log.d(TAG, "gettingMyLocation2");
                        Location location = mLocationWaiter.get();
                        if (location == null) {
                            ThreadUtils.asyncMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (MapPage.this.isAdded()) {
                                        DialogUtils.makeToast("Could not retrieve your location.");
                                        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                        transaction.remove(MapPage.this);
                                        transaction.commit();
                                    }
                                }
                            });
                            return;
                        }
                        // A new vector is needed because the failed lookup left the field null.
                        mRefLocation = new Vectord2D();
                        mRefLocation.x = location.getLatitude();
                        mRefLocation.y = location.getLongitude();
                        ThreadUtils.asyncMain(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.makeToast("Entered a bad location.");
                            }
                        });
                    }
                    Log.d(TAG, "Going to " + mRefLocation.toString());
                    // Starts the search for the chosen point; sendCamera posts its own map and
                    // network work, so this background task ends here.
                    sendCamera(mRefLocation.x, mRefLocation.y);
                }
            }));
        }
    }

    /**
     * Places a pin for one doctor with the numbered pin image and records the marker id against
     * the doctor's JSON so onMarkerClick can find it.
     */
    public Marker newGaldermaMarker(JSONObject doctorInfo, int pinNumber) {
        MarkerOptions options = new MarkerOptions();

        Bitmap bitmap = BitmapCache.getShared().get("asset://gui/drlocator/icon_pin_" + pinNumber + ".png");
        // pinNumber must name an existing pin image; updateMarks passes slot index plus one, which
        // gives 1 to 6.
        if (bitmap == null) throw new RuntimeException("could not get pin image");

        double latitude = 0, longitude = 0;

        // If a coordinate key is missing, the JSONException is caught and any coordinate not yet
        // read stays 0.
        try {
            latitude = (Double) doctorInfo.get("Latitude");
            longitude = (Double) doctorInfo.get("Longitude");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Anchoring at the bottom centre puts the pin's tip on the location rather than the
        // image's centre.
        options.anchor(0.5f, 1.0f);
        options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        options.flat(false);
        options.position(new LatLng(latitude, longitude));

        Marker marker = mMapFragment.getMap().addMarker(options);
        // updateMarks clears this map and the map's markers together, so stored ids always belong
        // to pins that are still shown.
        mMarkerMap.put(marker.getId(), doctorInfo);
        return marker;
    }

    public static View newDivider(ViewGroup parent) {
        // The view is added first because a newly created view has no layout params until addView
        // gives it the parent's defaults.
        View view = new View(parent.getContext());
        parent.addView(view);
        view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        // A rule one density pixel high that spans the parent, in the top-bar gray.
        view.getLayoutParams().height = DeviceInfo.dpToPixels(1);
        view.setBackgroundColor(AppKeys.getApplication().getResources().getColor(R.color.top_bar_gray));
        return view;
    }

    /**
     * synchronized only serializes posting the work; the rebuild itself runs later inside the
     * Runnable handed to ThreadUtils.syncMainNoExcept.
     */
    public synchronized void updateMarks() {
        // Without a reference point there is nothing to place rows against, so no rebuild happens.
        if (mRefLocation == null) return;
        final Timer timer = new Timer();
        timer.start();

        ThreadUtils.async(mGetMyLocationOverlay.addProcessingObject(new Runnable() {
            @Override
            public void run() {
                mGetMyLocationOverlay.setText("Finding doctors...");
            // The map, the marker map and the list are all cleared and refilled inside this one
            // Runnable, so they change together.
            ThreadUtils.syncMainNoExcept(new Runnable() {
                @Override
                public void run() {
                    mMarkerMap.clear();
                    mMapFragment.getMap().clear();
                    mStoreList.removeAllViews();
                    // now that we care about the list again, show it. we dont care about it when the info box is showing though
                    mStoreList.setVisibility(View.VISIBLE);

                    int i;
                    JSONObject doctorInfo = null;
                    Marker first = null;
                    // count the leading entries that have a phone number
                    for (i = 0; i < NUM_MARKERS; i++) {
                        // A null slot throws NullPointerException and a missing Phone throws
                        // JSONException, and either one ends the count: with slots 0 to 3 filled
                        // and slot 4 null, i is 4.
                        try {
                            mRetailStores[i].getString("Phone");
                        } catch (Exception e) {
                            break;
                        }
                    }
                    Log.d(TAG, "NumDocors: " + i);
                    RelativeLayout topContainer = new RelativeLayout(getActivity());
                    ImageView close = new ImageView(getActivity());
                    TextView text = new GaldermaTextView(getActivity());
                    topContainer.setPadding(DeviceInfo.dpToPixels(7), DeviceInfo.dpToPixels(12), DeviceInfo.dpToPixels(7), DeviceInfo.dpToPixels(12));
                    ViewUtility.setBackground(close, "asset://gui/drlocator/close.png", true);
                    close.setClickable(true);
                    // The header's close button collapses the list to one row's height and shows
                    // only the first result, numbered 1; on a 1920 px screen that height is 160
                    // px.
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mStoreList.removeAllViews();
                            mListSection.getLayoutParams().height = (int) NumberUtils.clamp(0.25f * LayoutManager.screenHeight / 3 * 1, 0, 0.25f * LayoutManager.screenHeight);
                            try {
                                JSONObject doctorInfo = mRetailStores[0];
                                if (doctorInfo != null) {
                                    GaldermaLocationInfo info = new GaldermaLocationInfo(getActivity(), mRefLocation, doctorInfo);
                                    newDivider(mStoreList);
                                    String addressText = doctorInfo.getString("Address") + " " +
                                            doctorInfo.getString("City") + " " +
                                            doctorInfo.getString("State") + " " +
                                            doctorInfo.getString("Zip");
                                    info.setupText("1. " + doctorInfo.getString("PracticeName"), addressText, doctorInfo.getString("Phone"));
                                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    mStoreList.addView(info, llp);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    // The header count is the number of leading slots that have a phone, at most
                    // NUM_MARKERS, not the server's TotalCount.
                    String numDoctors = "" + i + " doctors in your selected area";
                    text.setText(numDoctors);
                    text.setGravity(Gravity.CENTER_VERTICAL);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (LayoutManager.screenHeight * 0.015f));
                    RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    closeParams.rightMargin = DeviceInfo.dpToPixels(6);
                    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    textParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    topContainer.addView(text, textParams);
                    topContainer.addView(close, closeParams);
                    mStoreList.addView(topContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Each non-null slot gets a row numbered i+1 and a pin drawn with image i+1,
                    // so list numbers match pin images. Null slots from a short result list are
                    // skipped, and first keeps the marker of the lowest filled slot.
                    for (i = 0; i < NUM_MARKERS; i++) {
                        try {
                            doctorInfo = mRetailStores[i];
                            if (doctorInfo != null) {
                                GaldermaLocationInfo info = new GaldermaLocationInfo(getActivity(), mRefLocation, doctorInfo);
                                newDivider(mStoreList);
                                String addressText = doctorInfo.getString("Address") + " " +
                                        doctorInfo.getString("City") + " " +
                                        doctorInfo.getString("State") + " " +
                                        doctorInfo.getString("Zip");
                                info.setupText((i+1) + ". " + doctorInfo.getString("PracticeName"), addressText, doctorInfo.getString("Phone"));
                                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                mStoreList.addView(info, llp);

                                Marker marker = newGaldermaMarker(doctorInfo, i + 1);
                                if (first == null) first = marker;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    newDivider(mStoreList);
                    // Selecting the first pin as if it were tapped replaces the list just built
                    // with that doctor's detail row and lets the section wrap it.
                    if (first != null) onMarkerClick(first);
                    Log.d(TAG, "updateMarks time took = " + timer.seconds());
                    // Restarts the timer that marks when pins were last rebuilt.
                    mLastUpdate.start();
                }
            });
            }
        }));
    }


    /**
     * Hides the soft keyboard through the focused view's window token; does nothing when no view
     * has focus.
     */
    private void hideKeyboard() {
        Activity activity = getActivity();
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static boolean isEmpty(CharSequence string) {
        return (string == null || string.length() == 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here, after onViewCreated, means onConnected and onLocationChanged find the
        // objects that method created.
        mGoogleApiClient.connect();
    }


    @Override
    public void onResume() {
        // Reset on every resume because the spinner reports its current selection once after the
        // listener is attached, and that first report must not start a new search.
        mInitializedSpinner = false;
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!mInitializedSpinner) {
                    mInitializedSpinner = true;
                } else {
                    Log.d(TAG, "Chose position: " + position);
                    // Position 0, Nearest Location, uses the widest radius of 150, and positions 1
                    // to 3 use the mile counts in their labels; any other position keeps the
                    // previous radius.
                    if (position == 0) {
                        radius = 150;
                    } else if (position == 1) {
                        radius = 10;
                    } else if (position == 2) {
                        radius = 25;
                    } else if (position == 3) {
                        radius = 50;
                    }

                    // The search reruns from the same reference point with the new radius. Before
                    // the point is known nothing happens here, and the task in onViewCreated later
                    // searches with whatever radius is current then.
                    if (mRefLocation != null) {
                        mGetMyLocationOverlay.setText("Finding doctors...");
                        sendCamera(mRefLocation.x, mRefLocation.y);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Updates are removed only while connected, matching the subscription made in onConnected.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Subscribes with the once-per-second request built in onViewCreated. The last known
        // location is then pushed through the same handler so a waiting lookup can go on without
        // waiting for a new reading; it may be null, which onLocationChanged ignores.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        Log.d(TAG, "maps connected");
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        onLocationChanged(location);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // The helper and the waiter always get fixes. Address mode blocks on the waiter only when
        // the address cannot be resolved.
        if (location != null) {
            mLocationHelper.onLocationChanged(location);
            mLocationWaiter.set(location);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DialogUtils.showOk(getActivity(), "Failed to connect to GPS: " + connectionResult);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Every pin made by newGaldermaMarker is in the map, so a missing entry throws rather than
        // showing an empty row.
        JSONObject item = mMarkerMap.get(marker.getId());
        if (item == null) {
            throw new RuntimeException("marker has no data? " + marker.getId());
        }

        try {
            FlurryTracker.logDoctor(item.getString("PracticeName"));

            // The section wraps a single detail row here instead of using the count-based height
            // that sendCamera and the header close button set.
            mListSection.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            mStoreList.removeAllViews();
            MapPage.newDivider(mStoreList);

            GaldermaLocationInfo info = new GaldermaLocationInfo(getActivity(), mRefLocation, item);
            MapPage.newDivider(mStoreList);
            String addressText = item.getString("Address") + " " +
                    item.getString("City") + " " +
                    item.getString("State") + " " +
                    item.getString("Zip");
            info.setupText(item.getString("PracticeName"), addressText, item.getString("Phone"));
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mStoreList.addView(info, llp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning false lets the map also run its default marker handling, moving the camera to
        // the pin and showing any info window.
        return false;
    }


    /**
     * The camera move is posted to the main thread, while the search runs on a background thread
     * under the progress overlay and ends in updateMarks.
     */
    public void sendCamera(final double lat, final double longitude) {
        ThreadUtils.asyncMain(new Runnable() {
            @Override
            public void run() {
                if (mMapFragment != null) {
                    // Zoom level 8 is used for every search, whatever the radius.
                    mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, longitude), 8f));
                }
            }
        });
        ThreadUtils.async(mGetMyLocationOverlay.addProcessingObject(new Runnable() {
            @Override
            public void run() {
                try {
                    final Timer t = new Timer();
                    mGetMyLocationOverlay.setText("Finding doctors...");
                    OkHttpClient client = new OkHttpClient();

                    // The base URL can be overridden by a system property, and the query
                    // parameters are appended to it. For example, latitude 40.5, longitude -74.0
                    // and radius 25 append
                    // "&latitude=40.5&longitude=-74.0&skip=0&take=50&specialty=&radius=25".
                    String urlbase = System.getProperty("galderma.physicianSearchUrl", "https://www.physician-search.example/api/PhysicianLocator/Search?apikey=API_KEY_PLACEHOLDER");
                    String latitudeGET = "&latitude=" + String.valueOf(lat);
                    String longitudeGET = "&longitude=" + String.valueOf(longitude);
                    String skip = "&skip=0";
                    String rest = "&take=50&specialty=&radius=" + radius;

                    String url = urlbase + latitudeGET + longitudeGET + skip + rest;
                    // the query is logged without the api key
                    Log.d(TAG, "url is: " + latitudeGET + longitudeGET + skip + rest);

                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    Response response = client.newCall(request).execute();
                    String responseBody = response.body().string();
                    Log.d(TAG, responseBody);
                    t.printFPS("Time to find doctors is: ");

                    // The body is parsed twice, once for the Results array and once for
                    // TotalCount. A parse failure before the array is replaced leaves the previous
                    // stores and count in place.
                    JSONArray list = new JSONObject(responseBody).getJSONArray("Results");
                    mFoundDoctorCount = new JSONObject(responseBody).getInt("TotalCount");
                    // A new array is made for each search, and only the first NUM_MARKERS of up to
                    // 50 results are kept. With three results, reading the fourth throws and ends
                    // the loop, so slots 3 to 5 stay null.
                    mRetailStores = new JSONObject[NUM_MARKERS];
                    for (int i = 0; i < NUM_MARKERS; i++) {
                        JSONObject doctorInfo = list.getJSONObject(i);
                        Log.d(TAG, doctorInfo.toString());
                        mRetailStores[i] = doctorInfo;

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // The search did not reach the server: say so, and keep the list and pins as
                    // they were.
                    DialogUtils.makeToast(R.string.internet_error);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, "Had less than 6 results!");
                }

                // The no-results dialog depends on TotalCount, not on how many slots were filled;
                // updateMarks still runs and clears the old pins.
                if (mFoundDoctorCount == 0) {
                    ThreadUtils.asyncMain(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showOk(getActivity(),
                                    "No Locations Found",
                                    "No doctors were found near your location."
                                    );
                        }
                    });
                }
                // Sized from TotalCount: a total of 2 on a 1920 px screen gives 320 px, and any
                // total of 3 or more gives the 480 px cap.
                mListSection.getLayoutParams().height = (int) NumberUtils.clamp(0.25f * LayoutManager.screenHeight / 3 * mFoundDoctorCount, 0, 0.25f * LayoutManager.screenHeight);

                // updateMarks rebuilds the pins and rows from the slots just filled.
                updateMarks();
            }
        }));
    }
}
