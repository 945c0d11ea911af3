/*
 * Full-screen gender picker with a female panel and a male panel split by a divider. init inflates
 * the layout, styles the icons and labels, and sizes the panels and divider as fractions of the
 * LayoutManager screen size. A tap on either panel reaches the delegate as a boolean.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.widget.SmartTextView;

public class MaleFemaleView extends LinearLayout implements View.OnClickListener
{
	public interface MaleFemaleDelegate
	{
		/**
		 * isMale is true for the male panel and false for the female panel.
		 */
		public void onGenderSelected(boolean isMale);
	};
	MaleFemaleDelegate delegate;
	
	ImageView mFemaleIcon;
	SmartTextView mFemaleText;
	LinearLayout mFemaleContainer;
	ImageView mMaleIcon;
	SmartTextView mMaleText;
	LinearLayout mMaleContainer;
	
	public MaleFemaleView(Context context)
	{
		super(context);
		init();
	}
	public MaleFemaleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	public MaleFemaleView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// Inflated straight into this layout, so the findViewById calls below find its children.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_male_or_female, this);
		
		ViewUtility.setBackground(this, "asset://gui/tou/background.png", false);
		
		mFemaleIcon = (ImageView)findViewById(R.id.female_icon);
		ViewUtility.setupButton(mFemaleIcon, "asset://gui/modelimage/ga_icon_female.png", 0, R.color.color_highlight, R.color.color_highlight);
		
		mFemaleText = (SmartTextView)findViewById(R.id.female_title);
		mFemaleText.setTypeface(GalFont.getGothamMedium());
		mFemaleText.setText("FEMALE");
		mFemaleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize);
		
		mFemaleContainer = (LinearLayout)findViewById(R.id.female_container);
		mFemaleContainer.setOnClickListener(this);
		// Each panel is 35% of screen width and height, truncated to int, e.g. a 1920 x 1080
		// screen gives 672 x 378.
		mFemaleContainer.getLayoutParams().width = (int)(LayoutManager.screenWidth * 0.35);
		mFemaleContainer.getLayoutParams().height = (int)(LayoutManager.screenHeight * 0.35);

		mMaleIcon = (ImageView)findViewById(R.id.male_icon);
		ViewUtility.setupButton(mMaleIcon, "asset://gui/modelimage/ga_icon_male.png", 0, R.color.color_highlight, R.color.color_highlight);
		
		mMaleText = (SmartTextView)findViewById(R.id.male_title);
		mMaleText.setTypeface(GalFont.getGothamMedium());
		mMaleText.setText("MALE");
		mMaleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize);
		
		mMaleContainer = (LinearLayout)findViewById(R.id.male_container);
		mMaleContainer.setOnClickListener(this);
		mMaleContainer.getLayoutParams().width = (int)(LayoutManager.screenWidth * 0.35);
		mMaleContainer.getLayoutParams().height = (int)(LayoutManager.screenHeight * 0.35);
		
		View filler = findViewById(R.id.male_or_female_divider);
		LinearLayout.LayoutParams fillerParams = (LinearLayout.LayoutParams)filler.getLayoutParams();
		// The divider gets margins of 5% of the width left and right and 20% of the height top and
		// bottom, e.g. 96 px and 216 px on 1920 x 1080.
		fillerParams.setMargins((int)(LayoutManager.screenWidth * 0.05f), (int)(LayoutManager.screenHeight * 0.2), (int)(LayoutManager.screenWidth * 0.05f), (int)(LayoutManager.screenHeight * 0.2));
		filler.setBackgroundColor(getResources().getColor(R.color.background_light_gray));
	}

	/**
	 * Only the two containers are registered; clicks from any other view are ignored, as are all
	 * clicks while no delegate is set.
	 */
	public void onClick(View v)
	{
		if (v == mFemaleContainer)
		{
			if (delegate != null)
				delegate.onGenderSelected(false);
		}
		else if (v == mMaleContainer)
		{
			if (delegate != null)
				delegate.onGenderSelected(true);
		}
	}

	/**
	 * Can be set at any time, because onClick reads the field when a tap arrives.
	 */
	public void setDelegate(MaleFemaleDelegate d)
	{
		delegate = d;
	}
}
