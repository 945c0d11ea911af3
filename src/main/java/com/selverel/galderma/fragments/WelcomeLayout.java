/*
 * Builds the welcome screen, which offers two actions: adding a 3D image or continuing with a
 * model image. It sets the title, subtitle and both buttons in code, with sizes taken from
 * LayoutManager. Two boolean arguments, read in onCreateView, choose the variant. IsAgeMe hides
 * the continue button, while its absence changes the subtitle and hides the title; IsStart false
 * removes the title altogether. onStart can forward once, straight to the video recorder, when a
 * current model exists. Both actions navigate through an ancestor FragmentController.
 */
package com.selverel.galderma.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ViewUtils;

public class WelcomeLayout extends BaseFragment {

	View mView;
	TextView mTitle, mSubTitle;
	Button mAdd3D;
	Button mContinue;
	boolean mIsAgeMe;
	boolean mIsStart;
	/**
	 * Set after the automatic forward in onStart, so later onStart calls on this instance, for
	 * example when returning to it, do not forward again.
	 */
	boolean mForwardedToVisualiser = false;
	
	/**
	 * The constant names serve as Bundle keys. The subclasses' newInstance writes them and
	 * onCreateView reads them; because both sides call name(), renaming a constant keeps them
	 * matched.
	 */
	protected enum Params {
		IsStart,
		IsAgeMe
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.layout_welcome, container, false);
		ViewUtility.setBackground(mView, "asset://gui/tou/background.png", false);
		
		Bundle args = this.getArguments();
		// With no arguments both flags stay false, which gives the try-on variant with the title
		// removed.
		if(args != null){
			mIsStart = args.getBoolean(Params.IsStart.name());
			mIsAgeMe = args.getBoolean(Params.IsAgeMe.name());
		}

		mAdd3D    = (Button) mView.findViewById(R.id.welcome_add_3d_image);
		mContinue = (Button) mView.findViewById(R.id.welcome_continue_with_model);
		mTitle = (TextView)mView.findViewById(R.id.welcome_title);
		mSubTitle = (TextView)mView.findViewById(R.id.welcome_subtitle);

		
		mTitle.setText("Welcome");
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setTextColor(getResources().getColor(R.color.text_color_highlight));
		mTitle.setTypeface(GalFont.getGothamBook());
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.welcomeLayoutTextSize * 2);
		mSubTitle.setText("Simulate the aging process:");
		mSubTitle.setGravity(Gravity.CENTER);
		mSubTitle.setTextColor(getResources().getColor(R.color.text_color_highlight));
		mSubTitle.setTypeface(GalFont.getGothamBook());
		mSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.welcomeLayoutTextSize);
		mAdd3D.setText("ADD YOUR 3D IMAGE");
		mContinue.setText("CONTINUE WITH \nMODEL IMAGE");
		
		mAdd3D.setTypeface(GalFont.getGothamMedium());
		mContinue.setTypeface(GalFont.getGothamMedium());
		mAdd3D.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.welcomeLayoutTextSize);
		mContinue.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.welcomeLayoutTextSize);
		GalButton.styleShadow(mAdd3D);
		GalButton.styleShadow(mContinue);

		mAdd3D.setClickable(true);
		mContinue.setClickable(true);
		mAdd3D.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				open3DFragment();
			}
		});
		mContinue.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openGenderFragment();
			}});

		// The add button is centered in the parent and anchors the column: continue sits below it,
		// the subtitle above it, and the title above the subtitle.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutManager.welcomeLayoutButtonWidth,
				LayoutManager.welcomeLayoutButtonHeight);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Integer division applies. With a margin of 100, age-me gets top 20 and bottom 100, and
		// the other variant gets top 80 and bottom 25.
		if(mIsAgeMe) {
			rlp.setMargins(0, LayoutManager.welcomeLayoutButtonMargin / 5, 0, LayoutManager.welcomeLayoutButtonMargin);
		} else {
			rlp.setMargins(0,LayoutManager.welcomeLayoutButtonMargin * 4 / 5, 0, LayoutManager.welcomeLayoutButtonMargin / 4);
		}
		mAdd3D.setLayoutParams(rlp);

		// The height is 1.5 times the button height, to fit the two-line label. The cast
		// truncates, so a height of 55 becomes 82.
		RelativeLayout.LayoutParams continueParams = new RelativeLayout.LayoutParams(LayoutManager.welcomeLayoutButtonWidth, (int)(LayoutManager.welcomeLayoutButtonHeight * 1.5f));
		continueParams.addRule(RelativeLayout.BELOW, R.id.welcome_add_3d_image);
		continueParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mContinue.setLineSpacing(0, 1.1f);
		mContinue.setLayoutParams(continueParams);
		
		RelativeLayout.LayoutParams subTitleParams = new RelativeLayout.LayoutParams(LayoutManager.welcomeLayoutButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		subTitleParams.addRule(RelativeLayout.ABOVE, R.id.welcome_add_3d_image);
		subTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mSubTitle.setLayoutParams(subTitleParams);
		
		// Assigning a new params object, rather than changing the existing one, leaves the add
		// button's layout untouched.
		rlp = new RelativeLayout.LayoutParams(LayoutManager.welcomeLayoutButtonWidth,  ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ABOVE, R.id.welcome_subtitle);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.setMargins(0, 0, 0, LayoutManager.welcomeLayoutButtonMargin / 3);
		mTitle.setLayoutParams(rlp);
		
		// INVISIBLE views keep their space, so the column stays in place. The try-on branch edits
		// the subtitle params already attached and shifts the buttons up by translation only. For
		// example, margin 100 gives -16 and -33 px, since the negation happens before the
		// division.
		if(mIsAgeMe) {
			mContinue.setVisibility(View.INVISIBLE);
		} else {
			mTitle.setVisibility(View.INVISIBLE);
			mSubTitle.setText("Try on a product:");
			RelativeLayout.LayoutParams subTitleLayoutParams = (RelativeLayout.LayoutParams)mSubTitle.getLayoutParams();
			subTitleLayoutParams.setMargins(0, 0, 0, LayoutManager.welcomeLayoutButtonMargin / 3);
			mAdd3D.setTranslationY(-LayoutManager.welcomeLayoutButtonMargin / 6);
			mContinue.setTranslationY(-LayoutManager.welcomeLayoutButtonMargin / 3);
		}
		
		// Nothing is positioned relative to the title, so GONE removes it without moving the other
		// views.
		if(!mIsStart) {
			mTitle.setVisibility(View.GONE);
		}

		return mView;
	}
	
	@Override
	public void onStart(){
		super.onStart();	
	
		ViewUtils.matchParent(this.getView());
		
		// Forwards only on a non-start page with an available current model, and only once per
		// instance.
		if(!mIsStart && ModelDef.isCurrentModelAvailable() && !mForwardedToVisualiser) {
			open3DFragment();
			mForwardedToVisualiser = true;
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * Both navigation methods require an ancestor implementing FragmentController, since its
	 * result is used directly. They open VIDEO_RECORDER and GENDER_CHOOSER respectively.
	 */
	public void open3DFragment() {
		WidgetController.FragmentController fc = FragmentUtils.getParent(this, WidgetController.FragmentController.class);
		fc.openFragment(MainActivity.AuxillaryFragments.VIDEO_RECORDER);
	}
	public void openGenderFragment() {
		WidgetController.FragmentController fc = FragmentUtils.getParent(this, WidgetController.FragmentController.class);
		fc.openFragment(MainActivity.AuxillaryFragments.GENDER_CHOOSER);
	}

}
