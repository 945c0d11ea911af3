/*
 * Shows a rewards page from a bundled HTML asset inside a WebView, reusing the privacy-policy
 * layout and its pp_ views for the top bar, title, icon and text. onCreateView inflates and sizes
 * everything from LayoutManager values, then installs a WebViewClient that intercepts every link
 * tap. Instead of letting the WebView navigate, the client matches the tapped URL by substring and
 * hands a fixed external address to onOpenIntent, which starts an activity to view it. onStart
 * stretches the root view to fill its parent.
 */
package com.selverel.galderma.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

public class Rewards extends BaseFragment {

	/**
	 * Holds the rewards HTML; its links are handled by the client set at the end of onCreateView,
	 * not followed inside this view.
	 */
	WebView mRewardsText;

	ImageView mCloseButton;
	ImageView mRewardsIcon;
	SmartTextView mRewardsTitle;
	View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FlurryTracker.logEvent(FlurryTracker.DiscountRewards);

		// The privacy-policy layout is reused, so every lookup below uses its pp_ ids;
		// attachToRoot is false because the fragment manager adds the returned view itself.
		mView = inflater.inflate(R.layout.layout_privacy_policy, container, false);

		ViewUtility.setBackground(mView, "asset://gui/tou/background.png", false);

		// find the pp_text view
		mRewardsText = (WebView) mView.findViewById(R.id.pp_text);
		// get html and populate
		mRewardsText.loadUrl("file:///android_asset/html/rewards.htm");

		// set the margins for the textView
		((RelativeLayout.LayoutParams) mRewardsText.getLayoutParams()).topMargin = DeviceInfo
				.dpToPixels(4);
		((RelativeLayout.LayoutParams) mRewardsText.getLayoutParams()).bottomMargin = 0;
		((RelativeLayout.LayoutParams) mRewardsText.getLayoutParams()).leftMargin = LayoutManager.touGlobalXPadding;
		((RelativeLayout.LayoutParams) mRewardsText.getLayoutParams()).rightMargin = LayoutManager.touGlobalXPadding;

		WebSettings webSettings = mRewardsText.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// position the Reward Page top bar.
		RelativeLayout rewardsContainer = (RelativeLayout) mView.findViewById(R.id.pp_topbar);

		((RelativeLayout.LayoutParams) rewardsContainer
				.getLayoutParams())
				.setMargins(
						LayoutManager.touGlobalXPadding, // l
						LayoutManager.touGlobalYPadding / 2, // t
						LayoutManager.touGlobalXPadding, // r
						0); // bot

		// set the rewards title
		mRewardsTitle = (SmartTextView) mView.findViewById(R.id.pp_title);
		mRewardsTitle.setText("Join Lumaderm Rewards");
		mRewardsTitle.setTextColor(getResources().getColor(
				R.color.topbar_text));
		mRewardsTitle.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		mRewardsTitle.setTypeface( GalFont.getGothamBold() );
		// Title size is 90% of the shared title size in raw pixels, e.g. a touTitleTextSize of
		// 40px gives 36px.
		mRewardsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				LayoutManager.touTitleTextSize * 0.9f);

		mCloseButton = (ImageView) mView.findViewById(R.id.pp_close);
		ViewUtility
				.setupButton(mCloseButton, "asset://gui/icons/icon_close.png",
						R.color.background_light_gray,
						R.color.color_highlight_gray,
						R.color.background_light_gray);
		// Square of icon size, the same side as the rewards icon set up below.
		mCloseButton.getLayoutParams().width = LayoutManager.touIconWidth;
		mCloseButton.getLayoutParams().height = LayoutManager.touIconWidth;
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		// The button is wired and sized but hidden, so its click listener only runs if something
		// makes it visible again.
		mCloseButton.setVisibility(View.GONE); // closed on reward page w/ system back button.

		mRewardsIcon = (ImageView) mView.findViewById(R.id.pp_icon);

		ViewUtility.setBackground(mRewardsIcon,
				"asset://gui/main_nav/icons_grey/icon_discount_grey.png",
				true);
		mRewardsIcon.getLayoutParams().width = LayoutManager.touIconWidth;
		mRewardsIcon.getLayoutParams().height = LayoutManager.touIconWidth;

		// Every link tap comes through shouldOverrideUrlLoading, and it returns true on every
		// path, so the WebView never loads a tapped URL itself.
		WebViewClient webViewClient = new WebViewClient() {
			 @Override
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {

				 // Offline, only the warning shows.
				 if (!DeviceInfo.isInternetConnected()) {
					// Offline, no link is opened and the tap is consumed, so the page stays as it
					// is.
					DialogUtils.makeToast(R.string.internet_error);
					return true;
				}

				 // open the reward links in an external browser
				 if (url.contains("account_reward")) {
						// Checks run in order and the first substring match wins, so a URL
						// containing both "account_reward" and "join_reward" opens only this
						// branch's address; a URL matching none of the three is consumed with no
						// action.
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://rewards.example/app/login.do"));
						onOpenIntent( browserIntent );
				 }
				 else if (url.contains("join_reward")) {
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://rewards.example/app/displaySignUpPage.do"));
					onOpenIntent( browserIntent );			
				 }
				 else if (url.contains("see_reward")) {
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://rewards.example/app/home.do#earn-points"));
					onOpenIntent( browserIntent );								 					 
				 }
				 return true; // consume the click
			 }

			 @Override
			 public void onLoadResource(WebView view, String url) {}
		};
		mRewardsText.setWebViewClient(webViewClient);
		
		return mView;
	}

	/**
	 * Starts the given intent from the host activity and ignores a null intent; if no app can
	 * handle it, startActivity throws ActivityNotFoundException, which is not caught here.
	 */
	public void onOpenIntent(Intent intent) {
		if (intent != null) {
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// getView() is non-null here because onCreateView has returned a view; the root is forced
		// to fill its parent.
		ViewUtils.matchParent(getView());
	}
}
