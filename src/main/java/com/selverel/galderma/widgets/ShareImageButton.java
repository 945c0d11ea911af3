/*
 * Builds a tappable tile: a vertical LinearLayout with an icon above a centred white caption. init
 * creates both child views, and setImageAndText later fills them with the caption and icon image.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;

public class ShareImageButton extends LinearLayout {
	ImageView mIcon;
	TextView mText;
	
	public ShareImageButton(Context context)
	{
		super(context);
		init(context);
	}
	
	public ShareImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public ShareImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context)
	{
		this.setOrientation( LinearLayout.VERTICAL );
		
		// icon and text share the height equally
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 3f);
		// Both children have zero height and weight 3, so each takes half of the tile's height.
		mIcon = new ImageView(context);
		this.addView( mIcon, lp1 );			
		
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 3f);
		mText = new TextView(context);
		mText.setTextColor(Color.WHITE);
		mText.setGravity(Gravity.CENTER);
		mText.setTypeface( GalFont.getGothamBook() );
		// The size comes from LayoutManager in raw pixels, so it is not scaled again as sp.
		mText.setTextSize( TypedValue.COMPLEX_UNIT_PX,
				LayoutManager.sharePageFontSize );		
		this.addView(mText, lp2 );
		
		ViewUtility.setBackground(this, R.color.background_clear, R.color.share_page_gray, 0);

		// Setting a click listener also makes the tile clickable.
		this.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	public void setImageAndText(String imagePath, String text)
	{
		mText.setText(text);
		// The icon image is applied through ViewUtility.setBackground, not as the ImageView's
		// source drawable.
		ViewUtility.setBackground(mIcon, imagePath, true);
	}
}
