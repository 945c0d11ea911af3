/*
 * Builds the landscape product page chrome: a safety-information bar, a treatment-recommendation
 * bar with the product name, before/after labels, a disclaimer and an add-to-gallery button. init
 * inflates the layout, sizes each part from LayoutManager metrics and loads a property list once.
 * show then fills in the name, bar color, text size and highlight for one product by indexing that
 * list. Taps go to the Delegate, and the gallery callback receives the product from the last show
 * call, so show should run before that button is used.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.ProductsForYou;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.galderma.widgets.ProductPageView.Product;
import com.selverel.galderma.widgets.ProductPageView.ProductFields;
import com.selverel.libs.data.PListParser;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;

import java.util.ArrayList;

public class LandscapeProductPageView extends RelativeLayout implements View.OnClickListener
{
	/**
	 * Tap callbacks; onSaveToGallery gets the product from the most recent show call, or null if
	 * show has not run yet.
	 */
	public static interface Delegate
	{
		public void onISIClicked();
		public void onSaveToGallery(Product product);
	};
	Delegate delegate;
	
	TextView mDisclaimer;
	TextView mText;
	TextView mTextLeft, mTextRight;
	TextView mBefore;
	TextView mAfter;
	View mHighlight;
	/**
	 * Key/value list read from the plist asset, with each value at an odd index; show relies on
	 * that layout.
	 */
	ArrayList<Object> mPList;
	Product mISIProduct;
	RelativeLayout mProductMiddleBar;
	RelativeLayout mISIButton;
	ImageView mAddToGallery;
	/**
	 * Multiplier on productButtonFontSize for the name, before and after labels; show divides it
	 * by 1.5 for two products.
	 */
	final float DEFAULT_NAME_SCALE = 1.6f;
	
	public LandscapeProductPageView(Context context)
	{
		super(context);
		init(context);
	}
	public LandscapeProductPageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	public LandscapeProductPageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		// Parsed once per instance at construction, so every show call reads the same data.
		mPList = PListParser.parseToArray("asset://visualiser/AntiAgingLayout.plist");
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.product_page_bottom_bar, this);
		setVisibility(VISIBLE);
		setPadding(0, 0, 0, 0);

		mText = (TextView)findViewById(R.id.product_page_bottom_bar_isi_label);
		mText.setBackgroundColor(Color.WHITE);
		mText.setText("Important Safety Information");
		mText.setTypeface(GalFont.getGothamMedium());
		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize);
		mText.setOnClickListener(this);
		mText.setGravity(Gravity.CENTER);
		mText.getLayoutParams().width = LayoutParams.FILL_PARENT;
		// The label spans the full width and takes 70% of the bar height, e.g. a 100 px bar gives
		// 70 px.
		mText.getLayoutParams().height = (int)(LayoutManager.mainBottomBarMenuHeight * 0.7);

		mISIButton = (RelativeLayout)findViewById(R.id.product_page_bottom_bar_isi_logo);
		// Shifted down by a seventh of the bar height (integer division, e.g. 140 gives 20 px) and
		// sized as a square whose side is the bar height.
		mISIButton.setTranslationY(LayoutManager.mainBottomBarMenuHeight / 7);
		mISIButton.setOnClickListener(this);
		mISIButton.getLayoutParams().width = LayoutManager.mainBottomBarMenuHeight;
		mISIButton.getLayoutParams().height = LayoutManager.mainBottomBarMenuHeight;

		mTextRight = (TextView)findViewById(R.id.product_page_middle_text_right);
		mTextRight.setTypeface(GalFont.getGothamBold());
		mTextRight.setTextColor(Color.WHITE);
		mTextRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * DEFAULT_NAME_SCALE);
		mTextLeft = (TextView)findViewById(R.id.product_page_middle_text_left);
		mTextLeft.setTypeface(GalFont.getGothamBook());
		mTextLeft.setTextColor(Color.WHITE);
		mTextLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * DEFAULT_NAME_SCALE);
		mTextLeft.setText("Treatment Recommendation: ");
		
		mBefore = (TextView)findViewById(R.id.product_page_before_text);
		mBefore.setTypeface(GalFont.getGothamBook());
		mBefore.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * DEFAULT_NAME_SCALE);
		mBefore.setText("Before");
		mAfter = (TextView)findViewById(R.id.product_page_after_text);
		mAfter.setTypeface(GalFont.getGothamBook());
		mAfter.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * DEFAULT_NAME_SCALE);
		mAfter.setText("After");
		
		mDisclaimer = (TextView)findViewById(R.id.land_product_page_disclaimer);
		mDisclaimer.setTypeface(GalFont.getGothamBook());
		mDisclaimer.setText("For demonstrative purposes only. Actual results may vary. ");

		mProductMiddleBar = (RelativeLayout)findViewById(R.id.product_page_middle_bar);
		
		mAddToGallery = (ImageView)findViewById(R.id.product_page_add_to_gallery);
		ReloadableBitmapDrawable addToGalleryDrawable = ViewUtility.getButtonDrawable(context, "asset://gui/products/ga-to-galleryAdd.png", R.color.background_dark_gray, R.color.color_highlight, R.color.color_highlight);
		ViewUtility.setBackground(mAddToGallery, addToGalleryDrawable);
		
		mAddToGallery.setOnClickListener(this);
		
		// The square side is a ninth of the screen width, e.g. 1080 px gives 120 px.
		mAddToGallery.getLayoutParams().width = LayoutManager.screenWidth / 9;
		mAddToGallery.getLayoutParams().height = LayoutManager.screenWidth / 9;
		
		mHighlight = findViewById(R.id.product_page_highlight);
	}
	
	/**
	 * The argument must be a color resource id, which is resolved through getResources; it is not
	 * a packed ARGB value.
	 */
	@Override
	public void setBackgroundColor(int colorId)
	{
		super.setBackgroundColor(getResources().getColor(colorId));
	}
	
	@SuppressWarnings("unchecked")
	public void show(ProductsForYou.ProductList product)
	{
		ViewUtility.setBackground(mISIButton, product.isiPath, true);
		
		// The list entry's name must match a Product constant, or valueOf throws
		// IllegalArgumentException; the ordinal then selects the value slot, e.g. ordinal 3 reads
		// index 7.
		mISIProduct = Product.valueOf(product.name());
		ArrayList<String> fields = (ArrayList<String>)mPList.get(mISIProduct.ordinal() * 2 + 1);
		
		Log.d("BottomNavBar", "Showing " + mISIProduct.name());

		
		// Field lists use the same key/value layout, so each field is read at ordinal * 2 + 1.
		mTextRight.setText(fields.get(ProductFields.PRODUCTNAME.ordinal() * 2 + 1));
		// The color string holds whitespace-separated red, green, blue and alpha values;
		// Color.argb takes alpha first, so "10 20 30 255" becomes argb(255, 10, 20, 30). Fewer
		// than four tokens or non-numeric text throws.
		String[] rgba = fields.get(ProductFields.BOTTOMRGBA.ordinal() * 2 + 1).split("\\s+");
		mProductMiddleBar.setBackgroundColor(Color.argb(
				Integer.valueOf(rgba[3]), Integer.valueOf(rgba[0]), Integer.valueOf(rgba[1]), Integer.valueOf(rgba[2])));
		
		// These two names get a smaller size, 1.6 / 1.5 ≈ 1.07 times the base font; the else
		// branch resets the size because the same view is reused across products.
		if (mISIProduct == Product.DYSPORT || mISIProduct == Product.SCULPTRA)
		{
			mTextRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * DEFAULT_NAME_SCALE / 1.5f);
		}
		else
		{
			mTextRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * DEFAULT_NAME_SCALE);
		}
		
		// backgroundColorId is a resource id, so it is resolved to a color before it is applied.
		mHighlight.setBackgroundColor(getResources().getColor(product.backgroundColorId));
	}

	public void hide()
	{
		// Collapses the view by zeroing its layout height; visibility is left unchanged.
		getLayoutParams().height = 0;
	}
	
	public void setDelegate(Delegate delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * Without a delegate nothing happens; the gallery button asks to save, and every other
	 * registered view (the label and the ISI button) asks for safety information.
	 */
	public void onClick(View v)
	{
		if (delegate != null)
		{
			if (v == mAddToGallery)
				delegate.onSaveToGallery(mISIProduct);
			else
				delegate.onISIClicked();
		}
	}
	
	/**
	 * Disabling swaps in the already-added image; enabling again only makes the button clickable
	 * and keeps whatever background it shows.
	 */
	public void setGalleryButtonEnabled(boolean isEnabled)
	{
		mAddToGallery.setEnabled(isEnabled);
		if (!isEnabled)
			ViewUtility.setBackground(mAddToGallery, "asset://gui/products/ga-to-galleryAdded.png", true);
	}
}
