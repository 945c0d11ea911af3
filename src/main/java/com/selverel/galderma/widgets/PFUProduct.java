/*
 * A product row inflated from R.layout.product_info, with a logo on the left, an ISI image on the
 * right and an arrow, sized from LayoutManager values. Every constructor runs init, which caches
 * the child views and sets their sizes. setupPFUPage must be called afterwards to load the images
 * and colors and to attach the click listeners. A tap on the left container reports onLogoPressed
 * and a tap on the right container reports onISIPressed; both pass this row's own tag, so callers
 * identify the product with setTag.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.ViewUtility;

public class PFUProduct extends RelativeLayout {

	public PFUProduct(Context context) {
		super(context);
		init();
	}

	public PFUProduct(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PFUProduct(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's children directly to this
		// RelativeLayout, so the margin casts below rely on their params being
		// RelativeLayout.LayoutParams. The left container's right margin reserves the logo width
		// plus a third of the left margin. For example, with pfuLeftMargin 30 and pfuLogoWidth 200
		// it becomes 210, and the right container gets a left margin of 10.
		inflater.inflate(R.layout.product_info, this);
		
		//Left container
		mProductLeftContainer = (RelativeLayout)findViewById(R.id.product_left);
		((RelativeLayout.LayoutParams)mProductLeftContainer.getLayoutParams()).leftMargin = LayoutManager.pfuLeftMargin;
		((RelativeLayout.LayoutParams)mProductLeftContainer.getLayoutParams()).rightMargin = LayoutManager.pfuLogoWidth+LayoutManager.pfuLeftMargin/3;
		
		//Right container
		mProductRightContainer = (RelativeLayout)findViewById(R.id.product_right);
		((RelativeLayout.LayoutParams)mProductRightContainer.getLayoutParams()).leftMargin = LayoutManager.pfuLeftMargin/3;

		//Logo
		mLogo = (ImageView)findViewById(R.id.product_logo);
		mLogo.getLayoutParams().width = LayoutManager.pfuLogoWidth;
		
		//ISI
		mISI = (ImageView)findViewById(R.id.product_isi);
		mISI.getLayoutParams().width = LayoutManager.pfuISIWidth;
		
		mArrow = (ImageView)findViewById(R.id.product_arrow);
		// The arrow keeps its content width, unlike the logo and ISI, which take their widths from
		// LayoutManager.
		mArrow.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
	}

	ImageView mLogo;
	ImageView mISI;
	ImageView mArrow;
	RelativeLayout mProductLeftContainer;
	RelativeLayout mProductRightContainer;
	
	/**
	 * The two color arguments are resource ids resolved through getResources. Calling this again
	 * replaces the click listeners rather than adding more, since a view holds a single click
	 * listener.
	 */
	public void setupPFUPage(String logo_path, String isi_path, int background_color_id, int transparent_background_color_id, String arrow_path) {
		ViewUtility.setBackground(mLogo, logo_path, true);
		ViewUtility.setBackground(mISI, isi_path, true);
		ViewUtility.setBackground(mArrow, arrow_path, true);
		
		this.setBackgroundColor(getResources().getColor(background_color_id));

		ViewUtility.setBackground(mProductLeftContainer, R.color.background_white, transparent_background_color_id, R.color.background_white);
		ViewUtility.setBackground(mProductRightContainer, R.color.background_white, transparent_background_color_id, R.color.background_white);
	
		mProductLeftContainer.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// getTag here resolves to the enclosing PFUProduct, not the clicked container,
				// because the anonymous listener has no getTag of its own. The same applies to the
				// right container below.
				if (delegate != null)
					delegate.onLogoPressed(getTag());
			}
		});
		
		mProductRightContainer.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (delegate != null)
					delegate.onISIPressed(getTag());
			}
		});
	}
	
	public interface Delegate {
		public void onLogoPressed(Object tag);
		public void onISIPressed(Object tag);
	}
	
	//Delegate
	Delegate delegate;
	public void setDelegate(Delegate listener) {
		delegate = listener;
	}
}
