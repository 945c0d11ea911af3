/*
 * Runs the Doctor Locator entry page and opens the map from it. There are two ways in: tapping the
 * compass container, which passes no typed location, or the GO button, which passes the edit box's
 * text. Both first check that Google Play services is available and otherwise show a toast.
 * `startMapPage` then checks the internet connection, adds a `MapPage` as a child fragment into a
 * hidden container and makes that container visible. `onPause` removes that child and hides the
 * container again, so the compass page is what shows when the user comes back.
 */
package com.selverel.galderma.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

public class DoctorLocator extends BaseFragment {
    View mView;

    RelativeLayout mDoctorLocatorContainer;
    RelativeLayout mCompassContainer;

    ImageView mDoctorLocatorClose;
    ImageView mDoctorLocatorIcon;

    SmartTextView mDoctorLocatorTitle;
    TextView mCompassText;
    TextView mCompassPrompt;
    EditText mCompassEdit;
    Button mCompassGo;

    /**
     * Holds the child `MapPage`. It becomes visible when the map is added and goes back to `GONE`
     * in `onPause`.
     */
    FrameLayout mNextFragmentContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Logged on every view creation, so returning after the view was destroyed logs the event
        // again.
        FlurryTracker.logEvent(FlurryTracker.DoctorLocator);

        mView = inflater.inflate(R.layout.layout_doctor_locator, container, false);

        mDoctorLocatorContainer = (RelativeLayout)mView.findViewById(R.id.dl_container);

        // Top padding is half of `touGlobalYPadding` and bottom padding a sixth, for example 30 px
        // and 10 px for 60 px.
        mDoctorLocatorContainer.setPadding(
            0,
            LayoutManager.touGlobalYPadding / 2,
            0,
            LayoutManager.touGlobalYPadding / 6
        );

        ViewUtility.setBackground(mView, "asset://gui/tou/background.png", false);

        RelativeLayout topBarContainer = (RelativeLayout)mView.findViewById(R.id.dl_topbar);

        topBarContainer.setPadding(
            LayoutManager.touGlobalXPadding,
            0,
            LayoutManager.touGlobalXPadding,
            0
        );

        mDoctorLocatorTitle = (SmartTextView)mView.findViewById(R.id.dl_title);
        mDoctorLocatorTitle.setText("Doctor Locator");
        mDoctorLocatorTitle.setTextColor(getResources().getColor(R.color.topbar_text));
        mDoctorLocatorTitle.setGravity(Gravity.CENTER);
        mDoctorLocatorTitle.setTypeface(GalFont.getGothamBold());
        mDoctorLocatorTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.touTitleTextSize);

        mDoctorLocatorIcon = (ImageView)mView.findViewById(R.id.dl_icon);
        ViewUtility.setBackground(mDoctorLocatorIcon, "asset://gui/main_nav/icons_grey/icon_drlocator_grey.png", true);

        // Width and height share one value, so the icon is square.
        mDoctorLocatorIcon.getLayoutParams().width  = LayoutManager.touIconWidth;
        mDoctorLocatorIcon.getLayoutParams().height = LayoutManager.touIconWidth;

        mNextFragmentContainer = (FrameLayout)mView.findViewById(R.id.dl_next_fragment);

        setupCompassPage();

        return mView;
    }

    private void setupCompassPage()
    {
        mCompassContainer = (RelativeLayout)mView.findViewById(R.id.dl_compass_container);

        mCompassContainer.setPadding(
            LayoutManager.touGlobalXPadding,
            0,
            LayoutManager.touGlobalXPadding,
            0
        );

        ViewUtility.setupButton(
            mCompassContainer,
            "asset://gui/drlocator/icon_compass.png",
            R.color.background_white,
            R.color.background_gray,
            R.color.background_gray
        );

        mCompassContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Availability is checked on every tap rather than once, so a Play services
                // install or update is picked up without rebuilding the page.
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

                if (status == ConnectionResult.SUCCESS)
                {
                    // Null is passed in place of typed text, the compass path's way of saying no
                    // location was entered.
                    startMapPage(null);
                }
                else
                {
                    DialogUtils.makeToast("You must have the correct version of Google Play to use this feature.");
                }
            }
        });

        LinearLayout container = (LinearLayout)mView.findViewById(R.id.dl_contents_container);
        // A clickable, touch-focusable content area takes focus from the edit box when tapped.
        // That fires the focus listener below, which hides the keyboard.
        container.setClickable(true);
        container.setFocusableInTouchMode(true);

        mCompassText = (TextView)mView.findViewById(R.id.dl_compass_text);
        mCompassText.setTypeface(GalFont.getGothamBold());
        // One fifth of the screen width holds the three-line label, whose line breaks come from
        // the newlines in the text.
        mCompassText.getLayoutParams().width = LayoutManager.screenWidth / 5;
        mCompassText.setText("USE\nCURRENT\nLOCATION");
        mCompassText.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.touTitleTextSize * 0.7f);

        mCompassPrompt = (TextView)mView.findViewById(R.id.dl_compass_prompt);
        mCompassPrompt.setTypeface(GalFont.getGothamBook());
        mCompassPrompt.setText("Or use other location");
        mCompassPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.touTitleTextSize * 0.8f);

        mCompassEdit = (EditText)mView.findViewById(R.id.dl_compass_edit);
        mCompassEdit.setHint("e.g. New York, NY, or ZIP Code");
        mCompassEdit.setTypeface(GalFont.getGothamBook());
        mCompassEdit.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Plain text with suggestions turned off.
        mCompassEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        ViewUtility.setBackground(mCompassEdit, "asset://gui/drlocator/box_insertinfo.png", false);

        mCompassEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The keyboard is hidden only when the box loses focus; gaining focus leaves it
                // alone.
                if (!hasFocus)
                {
                    ViewUtility.hideKeyboard(v, getActivity());
                }
            }
        });

        mCompassGo = (Button)mView.findViewById(R.id.dl_compass_go);
        mCompassGo.setTypeface(GalFont.getGothamMedium());
        mCompassGo.setText("GO");

        GalButton.styleShadow(mCompassGo);
        mCompassGo.setTextColor(getResources().getColorStateList(R.drawable.black_button_text));
        // The cast truncates, so a 1080 px screen gives a 324 px button.
        mCompassGo.getLayoutParams().width = (int)(LayoutManager.screenWidth * 0.3f);
        mCompassGo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

                if (status == ConnectionResult.SUCCESS)
                {
                    // The text goes through exactly as typed and may be an empty string; nothing
                    // here trims or checks it.
                    startMapPage(mCompassEdit.getText().toString());
                }
                else
                {
                    DialogUtils.makeToast("You must have the correct version of Google Play to use this feature.");
                }
            }
        });
    }

    private void startMapPage(String location)
    {
        // Without a connection the user only gets a toast and nothing else changes.
        if (!DeviceInfo.isInternetConnected(getActivity()))
        {
            DialogUtils.makeToast("You must be connected to the internet to use this feature.");
        }
        else
        {
            MapPage nextFragment = MapPage.newInstance(location);

            // The child fragment manager ties the map page to this fragment, which lets `onPause`
            // find and remove it by container id.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
            );

            transaction.add(R.id.dl_next_fragment, nextFragment);

            // The container is made visible before commit, and commit runs asynchronously.
            mNextFragmentContainer.setVisibility(View.VISIBLE);

            transaction.commit();
        }
    }

    @Override
    public void onPause()
    {
        // The map page is dropped on every pause, so the next resume shows the compass page.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.dl_next_fragment);

        if (fragment != null)
        {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }

        // Hidden whether or not a child was found, which keeps the container and the child state
        // in step.
        mNextFragmentContainer.setVisibility(View.GONE);

        // super runs last, after this fragment's own cleanup.
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        ViewUtils.matchParent(getView());
    }
}
