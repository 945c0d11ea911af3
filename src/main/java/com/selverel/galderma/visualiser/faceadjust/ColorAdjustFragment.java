/*
 * Lets the user adjust the brightness, contrast and saturation of one bitmap with a slider, and
 * previews each change through the native jniApply. The chooser section shows the three option
 * buttons. Picking one calls gotoSection, which copies the committed mColorAdjustment into the
 * working mChangingColorAdjustment and sets up the slider. Slider moves write into that working
 * copy and re-render mBitmap into the reused mOutputBitmap. Apply commits the copy, cancel drops
 * it, and both return to the chooser and re-render. Save and retake are passed to whichever parent
 * implements Delegate.
 */
package com.selverel.galderma.visualiser.faceadjust;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.visualiser.data.ColorAdjustment;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.widget.AutoResizeTextView;
import com.selverel.libs.widget.BannerImage;
import com.selverel.galderma.widgets.BitmapView;
import com.selverel.libs.widget.SeekBarEx;

public class ColorAdjustFragment extends Fragment implements SeekBarEx.OnSeekBarExChangeListener
{
	
	// JNI implementation below
    static {
        // Runs once when the class is initialized, before any instance is created and before the
        // static applyColorAdjustment can be called.
        registerNatives();
    }

    public static native void registerNatives();
    /**
     * Reads input and writes the result into output. applyColorAdjustment uses brightness 0,
     * contrast 1 and saturation 1 when it has no adjustment. The slider gives brightness -1..1 and
     * contrast and saturation 0..2.
     */
    public static native void jniApply(Bitmap input, Bitmap output, double brightness, double contrast, double saturation);

    
	/**
	 * Looked up among the parents through FragmentUtils.getParent rather than set directly, so the
	 * host only has to implement it.
	 */
	public interface Delegate
	{
		public void onAcceptPressed(ColorAdjustFragment colorAdjustFragment, Bitmap enhancedImage, ColorAdjustment colorAdjustment);
	    public void onRetakePressed(ColorAdjustFragment colorAdjustFragment);
	}
	
	/**
	 * chooser is the state with the option buttons showing and the slider and header hidden.
	 */
	enum Section { contrast, brightness, saturation, chooser };
	/**
	 * Remembers the last option button tapped, so the apply listener knows which indicator bar to
	 * highlight. It is set to "nothing" in onViewCreated, which matches none of the three names,
	 * so apply highlights nothing until an option has been picked.
	 */
	String curOp;
	
	/**
	 * Starts far above any real size so the first resize report always becomes the minimum.
	 * onResume resets it.
	 */
	float mSmallestCancelApplyTextSize = 8000;
	TextView mCurOptionTextView;
	BannerImage mCurOptionIcon;
	View mOptionSection;
	View mBarButtons;
	FrameLayout mSliderContainer;
	SeekBarEx mSeekBar;
	BitmapView mBitmapView;
	Bitmap mBitmap;
	Bitmap mOutputBitmap;
    ColorAdjustment mColorAdjustment = new ColorAdjustment();
    /**
     * Working copy edited by the slider. It is null at start and after cancel, and updateBitmap
     * then falls back to mColorAdjustment.
     */
    ColorAdjustment mChangingColorAdjustment;
	Section mCurSection;
	View mContrastIndBar, mBrightnessIndBar, mSaturationIndBar;

	
	/**
	 * The bitmap is kept only in a field, not in the arguments, so a fragment created with the
	 * no-arg constructor has mBitmap null. onViewCreated checks for that. The instance is retained,
	 * so the field outlives a re-creation of the activity.
	 */
	public static ColorAdjustFragment newInstance(Bitmap bmp)
	{
	    ColorAdjustFragment res = new ColorAdjustFragment();
		res.mBitmap = bmp;
		res.setRetainInstance(true);
		return res;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FlurryTracker.logEvent(FlurryTracker.PhotoQualityAdjust);

		super.onCreateView(inflater, container, savedInstanceState);
		View vu = inflater.inflate(R.layout.galderma_visualiser_color_adjust, container, false);

		vu.setBackgroundColor(Color.WHITE);

		return vu;
	}

	@Override
	public void onViewCreated( final View view, Bundle savedInstanceState) {
		mBitmapView = (BitmapView)view.findViewById(R.id.bitmapView);
		mBitmapView.setMoveEnabled(false);
		// mBitmap is null when the fragment was not built through newInstance, and the view then
		// shows nothing.
		if (mBitmap != null)
			mBitmapView.setBitmap(mBitmap);

		mOptionSection = view.findViewById(R.id.optionSection);
		mBarButtons = view.findViewById(R.id.barButtons);
		// Hidden at first; gotoSection(Section.chooser) at the end of this method sets the final
		// visibility of both bars.
		mOptionSection.setVisibility(View.GONE);

		// top bar font & color
		mCurOptionTextView = (TextView)view.findViewById(R.id.curOptionText);
		mCurOptionTextView.setTypeface(GalFont.getGothamMedium());
		mCurOptionTextView.setTextColor(getResources().getColor(R.color.topbar_text));

		mCurOptionIcon = (BannerImage)view.findViewById(R.id.curOptionIcon);
		// Header, cancel and apply icons are each 10% of the screen width, so on a 1080 px screen
		// they are 108 px wide.
		mCurOptionIcon.getLayoutParams().width = (int)(.10f*LayoutManager.screenWidth);
		view.findViewById(R.id.cancelIcon).getLayoutParams().width = (int)(.10f*LayoutManager.screenWidth);
		view.findViewById(R.id.applyIcon).getLayoutParams().width = (int)(.10f*LayoutManager.screenWidth);

		// bottom buttons
		GalButton.styleOutline( (Button) view.findViewById(R.id.retakeBtn) );
		GalButton.styleOutline( (Button) view.findViewById(R.id.saveBtn) );

		((Button)view.findViewById(R.id.retakeBtn)).setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize);
		((Button)view.findViewById(R.id.saveBtn)  ).setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize);

		((Button)view.findViewById(R.id.retakeBtn)).setTypeface(GalFont.getGothamMedium());
		((Button)view.findViewById(R.id.saveBtn)  ).setTypeface(GalFont.getGothamMedium());

		curOp = "nothing";
		mContrastIndBar

		= view.findViewById(R.id.contrastIndBar);

		mBrightnessIndBar = view.findViewById(R.id.brightnessIndBar);

		mSaturationIndBar = view.findViewById(R.id.saturationIndBar);

		view.findViewById(R.id.contrastBtn ).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			curOp = "contrast";
			chooseContrast();
		}});
		view.findViewById(R.id.brightnessBtn).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){
			curOp = "brightness";
			chooseBrightness();
		}});
		view.findViewById(R.id.saturationBtn ).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){
			curOp = "saturation";
			chooseSaturation();
		}});
		// contrast, brightness, saturation button list icon width
		((FrameLayout)view.findViewById(R.id. contrastBtn )).getChildAt(0)
		.getLayoutParams().width = (int)(.10f*LayoutManager.screenWidth);
		((FrameLayout)view.findViewById(R.id.brightnessBtn)).getChildAt(0)
		.getLayoutParams().width = (int)(.10f*LayoutManager.screenWidth);
		((FrameLayout)view.findViewById(R.id. saturationBtn )).getChildAt(0)
		.getLayoutParams().width = (int)(.10f*LayoutManager.screenWidth);

		view.findViewById(R.id.cancelContainer).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { cancelBtn(); }});
		view.findViewById(R.id.applyContainer ).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			 applyBtn();

			// applyBtn has already committed the values, so the indicator bar of the option just
			// applied is marked. compareTo returning 0 means the strings are equal.
			if (curOp.compareTo("contrast") == 0)
				mContrastIndBar.setBackgroundColor(getResources().getColor(R.color.color_highlight));
			else
			if (curOp.compareTo("brightness") == 0)
				mBrightnessIndBar.setBackgroundColor(getResources().getColor(R.color.color_highlight));
			else
			if (curOp.compareTo("saturation") == 0)
				mSaturationIndBar.setBackgroundColor(getResources().getColor(R.color.color_highlight));

		}});

		// bottom buttons
		view.findViewById(R.id.retakeBtn).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { retakeBtn(); }});
		view.findViewById(R.id.saveBtn  ).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { saveBtn();   }});

		mSliderContainer = (FrameLayout)view.findViewById(R.id.sliderContainer);
		// Lets the container take the slider's own height instead of the height given in the
		// layout.
		mSliderContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mSeekBar = (SeekBarEx)view.findViewById(R.id.slider);
		// SRC_ATOP paints white only where the thumb drawable is opaque, so the thumb keeps its
		// shape.
		mSeekBar.getThumb().setColorFilter(new PorterDuffColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_ATOP));
		// Routes slider changes to onSeekChanged below.
		mSeekBar.delegate = this;

		final AutoResizeTextView cancelText = (AutoResizeTextView) view.findViewById(R.id.cancelText);
		cancelText.setTypeface(GalFont.getGothamMedium());
		cancelText.setTextColor(getResources().getColor(R.color.topbar_text));

		final AutoResizeTextView applyText = (AutoResizeTextView) view.findViewById(R.id.applyText);
		applyText.setTypeface(GalFont.getGothamMedium());
		applyText.setTextColor(getResources().getColor(R.color.topbar_text));

		cancelText.setOnResizeListener(new AutoResizeTextView.OnTextResizeListener() {
			@Override
			public void onTextResize(TextView textView, float oldSize, float newSize) {
				// Both listeners share one minimum, so cancel, apply and the header text all end
				// at the smallest size either label has shrunk to. If cancel shrinks to 30 px and
				// apply to 24 px, all three become 24 px. A later cancel resize to 28 px leaves
				// them at 24 px.
				if (newSize < mSmallestCancelApplyTextSize)
					mSmallestCancelApplyTextSize = newSize;

				applyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSmallestCancelApplyTextSize);
				cancelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSmallestCancelApplyTextSize);
				mCurOptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSmallestCancelApplyTextSize);
			}
		} );
		applyText.setOnResizeListener(new AutoResizeTextView.OnTextResizeListener() {
			@Override
			public void onTextResize(TextView textView, float oldSize, float newSize) {
				if (newSize < mSmallestCancelApplyTextSize)
					mSmallestCancelApplyTextSize = newSize;

				applyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSmallestCancelApplyTextSize);
				cancelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSmallestCancelApplyTextSize);
				mCurOptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSmallestCancelApplyTextSize);
			}
		} );

		// Opens in the chooser, with the option buttons visible and the slider hidden.
		gotoSection(Section.chooser);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the minimum from an earlier showing so it does not cap the label sizes now.
		mSmallestCancelApplyTextSize = 8000;
		// The nav bar is hidden only while this fragment is visible; onStop shows it again.
		if (isVisible())
			FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).hideBottomNavBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar();
	}

	public Delegate delegate() {
		// Returns null when no parent implements Delegate, and retakeBtn and saveBtn check for
		// that.
		return FragmentUtils.getParent(this, Delegate.class);
	}

	public void retakeBtn() {
		Delegate delegate = delegate();
		if (delegate != null) {
			delegate.onRetakePressed(this);
		}
	}
	public void saveBtn() {
		Delegate delegate = delegate();
		if (delegate != null) {
		    // When the adjustment is a no-op the original bitmap is passed on; otherwise the
		    // rendered output goes.
		    if (this.mColorAdjustment.isNop())
		    	delegate.onAcceptPressed(this, mBitmap, this.mColorAdjustment);
		    else
		        delegate.onAcceptPressed(this, mOutputBitmap, this.mColorAdjustment);
		}
	}

	public void gotoSection(Section sectionId)
	{
		Bitmap icon = null;
		// Kept only for the chooser, whose header is hidden.
		int stringId = R.string.no;
	    
		// option header
		switch (sectionId) {
			case contrast:
				// The icon is decoded again from the asset each time a section opens.
				icon = BitmapUtils.easyDecode("asset://gui/assetNums/1/icon_contrast.png");
				stringId = R.string.contrast;
				// The range is set before the value so the stored value is placed against this
				// section's range.
				mSeekBar.setValueRange(0, 2);
				mSeekBar.setValue(mColorAdjustment.contrast);
				break;
			case brightness:
				icon = BitmapUtils.easyDecode("asset://gui/assetNums/1/icon_brightness.png");
				stringId = R.string.brightness;
				mSeekBar.setValueRange(-1, 1);
				mSeekBar.setValue(mColorAdjustment.brightness);
				break;
			case saturation:
				icon = BitmapUtils.easyDecode("asset://gui/assetNums/1/icon_saturation.png");
				stringId = R.string.saturation;
				mSeekBar.setValueRange(0, 2);
				mSeekBar.setValue(mColorAdjustment.saturation);
				break;
			default:
				break;
		}

		if (sectionId == Section.chooser)
	    {
			mOptionSection.setVisibility(View.GONE);
			mSliderContainer.setVisibility(View.GONE);
	        mBarButtons.setVisibility(View.VISIBLE);
	    }
	    else
		{
			// The slider edits this copy, so the committed values stay the same until apply.
			mChangingColorAdjustment = new ColorAdjustment(mColorAdjustment);

			mCurOptionIcon.setImageBitmap( icon );
			mCurOptionTextView.setText(stringId);
			mOptionSection.setVisibility(View.VISIBLE);
			mSliderContainer.setVisibility(View.VISIBLE);
	        mBarButtons.setVisibility(View.GONE);
	    }
	    // Set last; onSeekChanged reads it to choose which field the slider writes.
	    mCurSection = sectionId;
	}
	public void applyBtn()
	{
	    // Passes the working copy to set on the committed adjustment. The working copy is not
	    // cleared, so it still holds the same values afterwards.
	    mColorAdjustment.set(mChangingColorAdjustment);
	    
		gotoSection(Section.chooser);
		// Re-renders after returning to the chooser so the preview shows the committed result.
		updateBitmap();
	}
	public void chooseContrast()   { gotoSection(Section.contrast);   }
	public void chooseBrightness() { gotoSection(Section.brightness); }
	public void chooseSaturation() { gotoSection(Section.saturation); }
	public void cancelBtn()
	{
	    // With no working copy, updateBitmap renders the committed values, so the preview goes
	    // back to how it was before the section opened.
	    mChangingColorAdjustment = null;
		gotoSection(Section.chooser);
		updateBitmap();

	}
	public boolean isValid() {
	   // False when no bitmap was given or it has been recycled.
	   return( mBitmap != null && !mBitmap.isRecycled());
	}

	@Override
	public void onSeekChanged(SeekBarEx seekBar, double value, boolean fromUser) {
		// Changes are ignored while the chooser shows. For example, in the brightness section with
		// the slider at 0.3, the working brightness becomes 0.3 and the render uses it with the
		// working contrast and saturation copied from the committed values.
		if (mCurSection != Section.chooser)
		{
			switch (mCurSection) {
		        case contrast:   mChangingColorAdjustment.contrast   = value; break;
		        case brightness: mChangingColorAdjustment.brightness = value; break;
		        case saturation: mChangingColorAdjustment.saturation = value; break;
			    default: break;
			}
		    updateBitmap();
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBarEx seekBar) {
		if (mCurSection == Section.chooser)
		{
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBarEx seekBar) {
		if (mCurSection == Section.chooser)
		{
		}
	}

	public void updateBitmap()
	{
		// Created once, on first render, and reused for every later render.
		if (mOutputBitmap == null) {
			mOutputBitmap = BitmapUtils.createSimilarBitmap(mBitmap);
		}
		// The working copy wins while it exists, so the preview follows the slider live.
		ColorAdjustment adj = (mChangingColorAdjustment == null) 
		    ? mColorAdjustment
	        : mChangingColorAdjustment;
		// Each render starts from the untouched mBitmap, so repeated slider moves replace each
		// other and do not stack.
		jniApply(mBitmap, mOutputBitmap, adj.brightness, adj.contrast, adj.saturation);
	    // The view is given the same output bitmap each time, after it has been rewritten.
	    mBitmapView.changeBitmap(mOutputBitmap);
	}

    /**
     * Static helper for rendering outside the fragment. A null adjustment renders with the neutral
     * values 0, 1 and 1. A null src makes target both the input and the output.
     */
    public static void applyColorAdjustment(Bitmap src, Bitmap target, ColorAdjustment ca)
    {
        if (ca == null) {
            if (src == null) {
                src = target;
            }
            ColorAdjustFragment.jniApply(src, target, 0, 1, 1);
        } else {
            if (src == null) {
                src = target;
            }
            ColorAdjustFragment.jniApply(src, target, ca.brightness, ca.contrast, ca.saturation);
        }

    }
}
