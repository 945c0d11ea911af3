/*
 * Displays the terms of use from a bundled HTML asset, in one of two modes chosen by a boolean
 * argument from newInstance: with an accept button and a hidden close button, or with a close
 * button only. onCreateView reads the flag and styles the top bar, title, icon and buttons to
 * match. While the fragment is resumed the page is loaded, the parent's bottom nav bar is hidden
 * and its top bar buttons are disabled; onStop restores both and blanks the WebView, so the two
 * methods must stay paired. Accepting opens the coach fragment through a parent controller and
 * records in shared preferences that the terms were viewed.
 */
package com.selverel.galderma.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.SmartTextView;

public class TermsOfUse extends BaseFragment {

	/**
	 * Stores the flag in the arguments bundle so it survives fragment re-creation; a fragment
	 * built with the bare constructor has no arguments and falls back to the close-button mode.
	 */
	public static TermsOfUse newInstance(boolean hasAcceptButton) {
		TermsOfUse f = new TermsOfUse();

		// Supply the accept button flag as an argument.
		Bundle args = new Bundle();
		args.putBoolean(Params.hasAcceptButton.name(), hasAcceptButton);
		f.setArguments(args);

		return f;
	}

	/**
	 * Its constant names serve as the argument bundle keys.
	 */
	protected static enum Params {
		hasAcceptButton
	}

	/**
	 * False unless the arguments say otherwise; decides which of the two button layouts
	 * onCreateView shows.
	 */
	boolean mHasAcceptButton;

	WebView mTermsOfUseText;

	ImageView mTermsOfUseClose;
	ImageView mTermsOfUseIcon;
	SmartTextView mTermsOfUseTitle;
	Button mAccept;
	RelativeLayout mTopBarContainer;
	View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FlurryTracker.logEvent(FlurryTracker.TermsOfUse);

		mView = inflater.inflate(R.layout.layout_terms_of_use, container, false);

		Bundle args = getArguments();
		// Missing arguments leave the flag false, and a missing key also reads as false.
		if (args != null)
			mHasAcceptButton = args.getBoolean(Params.hasAcceptButton.name());

		ViewUtility.setBackground(mView, "asset://gui/tou/background.png", false);

		mTermsOfUseText = (WebView) mView.findViewById(R.id.tou_text);

		// find the tou topbar
		mTopBarContainer = (RelativeLayout) mView.findViewById(R.id.tou_topbar);

		mTermsOfUseTitle = (SmartTextView) mView.findViewById(R.id.tou_title);
		mTermsOfUseTitle.setText("Terms of Use");
		mTermsOfUseTitle.setTextColor(getResources().getColor(
				R.color.topbar_text));
		mTermsOfUseTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		mTermsOfUseTitle.setTypeface(GalFont.getGothamBold());
		mTermsOfUseTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.touTitleTextSize);

		mTermsOfUseIcon = (ImageView) mView.findViewById(R.id.tou_icon);
		ViewUtility.setBackground(mTermsOfUseIcon,
				"asset://gui/tou/icon_termsofuse.png",
				true);
		mTermsOfUseIcon.getLayoutParams().width   = LayoutManager.touIconWidth;
		mTermsOfUseIcon.getLayoutParams().height  = LayoutManager.touIconWidth;

		mTermsOfUseClose = (ImageView) mView.findViewById(R.id.tou_close);
		ViewUtility.setupButton(mTermsOfUseClose,
				"asset://gui/icons/icon_close.png",
				R.color.background_light_gray,
				R.color.color_highlight_gray,
				R.color.background_light_gray);
		mTermsOfUseClose.getLayoutParams().width = LayoutManager.touIconWidth;
		mTermsOfUseClose.getLayoutParams().height = LayoutManager.touIconWidth;
		mTermsOfUseClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		mAccept = (Button) mView.findViewById(R.id.tou_button);
		// Two thirds of the screen width, e.g. 720px on a 1080px screen.
		mAccept.getLayoutParams().width = (LayoutManager.screenWidth * 2 / 3);
		mAccept.setText("ACCEPT");
		GalButton.styleShadow(mAccept);
		mAccept.setTypeface(GalFont.getGothamMedium());
		mAccept.setClickable(true);
		mAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCoachFragment();
			}
		});

		((RelativeLayout.LayoutParams) mTermsOfUseText.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.tou_button);
		// set up margins
		mTopBarContainer.setPadding(
				LayoutManager.touGlobalXPadding, // l
				0, // t
				LayoutManager.touGlobalXPadding, // r
				0 ); // b

		((RelativeLayout.LayoutParams)mTermsOfUseText.getLayoutParams()).leftMargin = LayoutManager.touGlobalXPadding; // l
		((RelativeLayout.LayoutParams)mTermsOfUseText.getLayoutParams()).rightMargin = LayoutManager.touGlobalXPadding; // r

		// In accept mode the close button is INVISIBLE rather than GONE, so it still takes its
		// space in the top bar, and the root gets bottom padding of half touGlobalYPadding as well
		// as the top padding, e.g. 30px each from 60.
		if (mHasAcceptButton) {
			mTermsOfUseClose.setVisibility(View.INVISIBLE);
			mAccept.setVisibility(View.VISIBLE);
			mView.setPadding(0,
			                 LayoutManager.touGlobalYPadding / 2, // t
			                 0,
			                 LayoutManager.touGlobalYPadding / 2); // b
		}
		else {
			mTermsOfUseClose.setVisibility(View.VISIBLE);
			mAccept.setVisibility(View.GONE);
			// Without the accept button only the top padding is applied.
			mView.setPadding(0,
			                 LayoutManager.touGlobalYPadding / 2, // t
			                 0,
			                 0); // b
		}

		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		ViewUtils.matchParent(getView());
	}

	@Override
	public void onStop() {
		super.onStop();

		// Undoes what onResume did; both parent lookups are used without null checks.
		FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar();
		FragmentUtils.getParent(this, WidgetController.TopBarController.class).setTopBarButtonsEnabled(true);

		// unload the page until onResume()
		mTermsOfUseText.loadUrl("about:blank");
	}

	@Override
	public void onResume() {
		// The page is reloaded on every resume because onStop blanked it; the bottom nav bar is
		// hidden and top bar buttons disabled for as long as this screen is resumed.
		super.onResume();

		//get the html and populate this view
		mTermsOfUseText.loadUrl("file:///android_asset/html/tou_text.html");

		FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).hideBottomNavBar();
		FragmentUtils.getParent(this, WidgetController.TopBarController.class).setTopBarButtonsEnabled(false);
	}

	/**
	 * Opens the coach fragment first and then stores the flag; commit writes synchronously and
	 * returns whether it succeeded, and that result is not checked.
	 */
	public void openCoachFragment() {
		// open the main coach fragment after tou accepted
		FragmentUtils.getParent(this, WidgetController.FragmentController.class).openFragment(MainActivity.AuxillaryFragments.COACH);

		// set tou flag in preferences to activity
		SharedPreferences sharedPref = getActivity().getSharedPreferences(MainActivity.SaveActivityParams.class.getSimpleName(), Context.MODE_PRIVATE);
		// The preferences file is named after the SaveActivityParams class, and the key is the
		// name of its VIEWED_TERMS_OF_SERVICE constant.
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(MainActivity.SaveActivityParams.VIEWED_TERMS_OF_SERVICE.name(), true);
		editor.commit();
	}
}
