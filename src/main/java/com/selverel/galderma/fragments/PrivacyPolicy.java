/*
 * Builds a full-screen privacy-policy page: a local HTML file in a WebView under a custom top bar
 * with a title, an icon and a close button. Sizes, paddings and text size come from LayoutManager
 * values, and images come from asset paths through ViewUtility. The parent's bottom navigation bar
 * is hidden in onResume and shown again in onStop, so it stays hidden while the page is in the
 * foreground. The close button acts as the back key.
 */
package com.selverel.galderma.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.SmartTextView;

public class PrivacyPolicy extends BaseFragment
{
	View mView;
	WebView mPrivacyText;
	SmartTextView mPrivacyTitle;
	ImageView mPrivacyIcon;
	ImageView mCloseButton;
	RelativeLayout mTopBarContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FlurryTracker.logEvent(FlurryTracker.PrivacyPolicy);

		mView = inflater.inflate(R.layout.layout_privacy_policy, container, false);
		// Only top padding is applied, half of the global vertical padding; the sides are handled
		// by the margins and top-bar padding below.
		mView.setPadding(0, LayoutManager.touGlobalYPadding / 2, 0, 0);
		ViewUtility.setBackground(mView, "asset://gui/tou/background.png", false);

		mPrivacyText = (WebView)mView.findViewById(R.id.pp_text);
		// The page is loaded once, when the view is created, and is not blanked on stop.
		mPrivacyText.loadUrl("file:///android_asset/html/pp_text.html");
		((RelativeLayout.LayoutParams)mPrivacyText.getLayoutParams()).rightMargin = ((RelativeLayout.LayoutParams)mPrivacyText.getLayoutParams()).leftMargin = LayoutManager.touGlobalXPadding;

		mPrivacyTitle = (SmartTextView)mView.findViewById(R.id.pp_title);
		mPrivacyTitle.setText("Privacy Policy");
		mPrivacyTitle.setTextColor(getResources().getColor(R.color.topbar_text));
		mPrivacyTitle.setGravity(Gravity.CENTER);
		mPrivacyTitle.setTypeface(GalFont.getGothamBold());
		// The size is given in raw pixels, so LayoutManager.touTitleTextSize is used without
		// density scaling.
		mPrivacyTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.touTitleTextSize);

		mCloseButton = (ImageView)mView.findViewById(R.id.pp_close);
		// Sets the close icon and the colours used for its button states.
		ViewUtility.setupButton(mCloseButton, "asset://gui/icons/icon_close.png", R.color.background_light_gray, R.color.color_highlight_gray, R.color.background_light_gray);
		// Width and height both use touIconWidth, so the button is square and matches the icon
		// below.
		mCloseButton.getLayoutParams().width = LayoutManager.touIconWidth;
		mCloseButton.getLayoutParams().height = LayoutManager.touIconWidth;
		mCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Closing delegates to the activity's back handling, which pops this page like the
				// hardware back key.
				getActivity().onBackPressed();
			}
		});

		mPrivacyIcon = (ImageView)mView.findViewById(R.id.pp_icon);
		ViewUtility.setBackground(mPrivacyIcon, "asset://gui/privacypolicy/icon_privacypolicy_grey.png", true);
		mPrivacyIcon.getLayoutParams().width = LayoutManager.touIconWidth;
		mPrivacyIcon.getLayoutParams().height = LayoutManager.touIconWidth;

		mTopBarContainer = (RelativeLayout)mView.findViewById(R.id.pp_topbar);
		mTopBarContainer.setPadding(LayoutManager.touGlobalXPadding, 0, LayoutManager.touGlobalXPadding, 0);

		return mView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Stretches the root view to fill its parent once it is attached.
		ViewUtils.matchParent(getView());
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Restores the bottom bar hidden in onResume.
		FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).hideBottomNavBar();
	}
}
