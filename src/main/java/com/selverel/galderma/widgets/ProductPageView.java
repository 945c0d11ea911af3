/*
 * Renders one product page: the page layout with a top "Before"/"After" header, a colored bottom
 * bar, two action buttons, a gallery button and a row of numbered level buttons, all filled in
 * from one property-list asset. The asset is read as alternating key and value entries, so each
 * value lookup uses index ordinal * 2 + 1, both for the product entry and for each field inside
 * it. `show` must run before any level click or `initializeLevelTo1`, since it sets
 * `mCurrentProduct` and builds `mLevelBackgrounds`. Clicks are routed through `onClick` to the
 * optional delegate.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.ProductsForYou;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.data.PListParser;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.util.ArrayList;

/**
 * Reports button presses and level choices to a `ProductPageViewDelegate` instead of acting on
 * them itself.
 */
public class ProductPageView extends RelativeLayout implements View.OnClickListener {
	/**
	 * Order matters: each constant's ordinal picks its value slot in a product's entry list, e.g.
	 * PRODUCTNAME (ordinal 3) reads index 7.
	 */
	public enum ProductFields {
		BOTTOMRGBA,
		RECOMMENDRGBA,
		BUTTONIMAGE,
		PRODUCTNAME,
		WHYTEXT,
		WHYWIDTH,
		MAXLEVEL,
		LEVELBUTTONOFF,
		LEVELBUTTONON
	}

	/**
	 * Ordinals pick the product's entry in `mPList`, e.g. SCULPTRA (ordinal 2) reads index 5.
	 * Names must also match `ProductsForYou.ProductList` constants, because `valueOf(name())`
	 * converts between them.
	 */
	public enum Product {
		RESTYLANE,
		PERLANE,
		SCULPTRA,
		DYSPORT,
		SILK
	}

	public static interface ProductPageViewDelegate {
		public void showISIBottomBar(final ProductsForYou.ProductList productEntry);
		public void onOpenProductForYou(final ProductsForYou.ProductList productEntry);
		public void onOpenDoctorLocator();
		public void onSaveToGallery( Product product );
		public void onLevelSelected( Product product, int level );
	}

	/**
	 * May stay null; every delegate call in this class is skipped then.
	 */
	ProductPageViewDelegate delegate;
	ArrayList<Object> mPList;
	Product mCurrentProduct;
	Context mContext;
	/**
	 * Scale of the product name text against `LayoutManager.productButtonFontSize`. `show` divides
	 * it again by 1.9.
	 */
	final float DEFAULT_NAME_SCALE = 2.7f;
	/**
	 * Widgets
	 */
	TextView mTopText1;
	TextView mTopText2;
	TextView mDisclaimer;
	TextView mRecommendation;
	TextView mLevelText;
	TextView mProductName;
	Button mWhyButton;
	Button mAppointmentButton;
	ImageView mAddToGallery;
	LinearLayout mLevelContainer;
	/**
	 * Built by `show`, one frame per level. Level n sits at index n - 1.
	 */
	FrameLayout[] mLevelBackgrounds;
	LinearLayout mBottomBarBotContainer;
	LinearLayout mBottomBarTopContainer;
	RelativeLayout mBottomBarContainer;

	/**
	 * Index of the selected level button, or -1 when none. `show` resets it.
	 */
	int mLastSelectedIndex;

	public ProductPageView(Context context) {
		super(context);
		init(context);
	}

	public ProductPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProductPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Shared by all three constructors. Inflates the page layout into this view before any
	 * `findViewById` lookup can succeed.
	 */
	private void init(Context context) {
		((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_product_page, this);
		mContext = context;
		// Parsed again for every instance and kept for `show` and `onClick`.
		mPList = PListParser.parseToArray("asset://visualiser/AntiAgingLayout.plist");

		mAddToGallery = (ImageView)findViewById(R.id.product_add_to_gallery_button);
		ReloadableBitmapDrawable addToGalleryDrawable	= ViewUtility.getButtonDrawable(
				context, "asset://gui/products/ga-to-galleryAdd.png", R.color.background_dark_gray,
				R.color.color_highlight, R.color.color_highlight );
		ViewUtility.setBackground( mAddToGallery, addToGalleryDrawable );
		mAddToGallery.setOnClickListener( this );
		// Square button one ninth of the screen width, e.g. 120 px on a 1080 px screen.
		mAddToGallery.getLayoutParams().width = LayoutManager.screenWidth / 9;
		mAddToGallery.getLayoutParams().height = LayoutManager.screenWidth / 9;

		LinearLayout topTextContainer = (LinearLayout)findViewById(R.id.product_top_bar_text);
		RelativeLayout.LayoutParams topTextParams = (RelativeLayout.LayoutParams)topTextContainer.getLayoutParams();
		// Pushes the header text below the main top menu bar.
		topTextParams.topMargin = LayoutManager.mainTopBarMenuHeight;
		mTopText1 = (TextView)findViewById(R.id.product_top_bar_text1);
		mTopText1.setText("Before");
		mTopText1.setTypeface( GalFont.getGothamBold() );
		mTopText1.setTextSize( TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * 2.15f);

		mTopText2 = (TextView)findViewById(R.id.product_top_bar_text2);
		mTopText2.setText("After");
		mTopText2.setTypeface(GalFont.getGothamBold());
		mTopText2.setTextSize( TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * 2.15f);

		mDisclaimer = (TextView)findViewById(R.id.product_bottom_bar_disclaimer);
		mDisclaimer.setText("For demonstrative purposes only. Actual results may vary.");
		mDisclaimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize);
		mDisclaimer.setTypeface(GalFont.getGothamBook());

		mRecommendation = (TextView)findViewById(R.id.product_bottom_bar_treatment_recommendation);
		mRecommendation.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * 1.15f);
		mRecommendation.setText("Treatment Recommendation:");
		mRecommendation.setTypeface(GalFont.getGothamBook());
		mBottomBarContainer = (RelativeLayout)findViewById( R.id.product_bottom_bar_container );
		mBottomBarTopContainer = (LinearLayout)findViewById( R.id.product_bottom_bar_top );
		mBottomBarBotContainer = (LinearLayout)findViewById( R.id.product_bottom_bar_bottom );

		mWhyButton = (Button)findViewById( R.id.product_button_why );
		mWhyButton.setTypeface(GalFont.getGothamBook());
		mWhyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * 1.1f);
		mWhyButton.setTextColor( Color.WHITE );
		mWhyButton.setOnClickListener( this );
		mAppointmentButton = (Button)findViewById( R.id.product_button_appointment);
		mAppointmentButton.setTypeface(GalFont.getGothamBook());
		mAppointmentButton.setText("Make an Appointment");
		mAppointmentButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * 1.1f);
		mAppointmentButton.setTextColor(Color.WHITE);
		mAppointmentButton.setOnClickListener(this);

		mProductName = (TextView)findViewById( R.id.product_bottom_bar_logo );
		mProductName.setTypeface(GalFont.getGothamBold());
		mProductName.setTextColor( Color.WHITE );
		mProductName.setTextSize( TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * DEFAULT_NAME_SCALE );

		mLevelText = (TextView)findViewById( R.id.product_level_text );
		mLevelText.setTypeface(GalFont.getGothamMedium());
		mLevelText.setText( "LEVELS" );
		mLevelText.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams levelTextParams = (RelativeLayout.LayoutParams)mLevelText.getLayoutParams();
		// Right gap of screenWidth / 40, the same gap that each level button gets in `show`.
		levelTextParams.setMargins(0, 0, LayoutManager.screenWidth / 40, 0 );
		mLevelContainer = (LinearLayout)findViewById( R.id.product_level_button_container );
		// Row height of screenWidth / 15 equals the level button width in `show`, so the buttons
		// come out square.
		mLevelContainer.getLayoutParams().height = LayoutManager.screenWidth / 15;

		ViewTreeObserver viewTreeObserver = mBottomBarContainer.getViewTreeObserver();
		// Stays registered, so this runs on every layout pass; it asks for a new layout only when a
		// margin changed. It keeps the level row 10 px above the bottom bars and the gallery button
		// flush on them; bars of 80 and 40 px give margins of 130 and 120.
		viewTreeObserver.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				RelativeLayout.LayoutParams levelButtonParams = (RelativeLayout.LayoutParams)mLevelContainer.getLayoutParams();
				int oldLevelBottom = levelButtonParams.bottomMargin;
				levelButtonParams.setMargins(0, 0, 0, MeasureSpec.getSize(mBottomBarBotContainer.getHeight() + mBottomBarTopContainer.getHeight()) + 10);
				RelativeLayout.LayoutParams addToGalleryParams = (RelativeLayout.LayoutParams)mAddToGallery.getLayoutParams();
				int oldGalleryLeft = addToGalleryParams.leftMargin, oldGalleryBottom = addToGalleryParams.bottomMargin;
				addToGalleryParams.setMargins( 10, 0, 0, MeasureSpec.getSize(mBottomBarBotContainer.getHeight() + mBottomBarTopContainer.getHeight()) );
				if (oldLevelBottom != levelButtonParams.bottomMargin || oldGalleryLeft != 10
						|| oldGalleryBottom != addToGalleryParams.bottomMargin)
					requestLayout();
			}
		});
	}

	/**
	 * Passing false changes nothing, so hidden views are not shown again.
	 */
	public void setIsModelPage( boolean isModelPage ) {
		if( isModelPage ) {
			mAddToGallery.setVisibility( View.GONE );
			mLevelContainer.setVisibility( View.GONE );
			mLevelText.setVisibility( View.GONE );
		}
	}

	public void show( Product product ){
		// The product's value slot is a list of strings holding its fields in `ProductFields`
		// order.
		ArrayList<String> array = (ArrayList<String>) mPList.get(product.ordinal() * 2 + 1);
		mCurrentProduct = product;
		// The level buttons are rebuilt below, so no earlier selection carries over.
		mLastSelectedIndex = -1;

		// Color strings hold whitespace-separated components in R G B A order, and `Color.argb`
		// takes alpha first. "255 128 0 200" gives alpha 200, red 255, green 128, blue 0.
		String rgba[] = array.get( ProductFields.BOTTOMRGBA.ordinal() * 2 + 1 ).split( "\\s+" );
		mBottomBarBotContainer.setBackgroundColor( Color.argb(Integer.valueOf(rgba[3]), Integer.valueOf(rgba[0]), Integer.valueOf(rgba[1]), Integer.valueOf(rgba[2])));

		rgba = array.get( ProductFields.RECOMMENDRGBA.ordinal() * 2 + 1 ).split( "\\s+" );
		mBottomBarTopContainer.setBackgroundColor( Color.argb(Integer.valueOf(rgba[3]), Integer.valueOf(rgba[0]), Integer.valueOf(rgba[1]), Integer.valueOf(rgba[2])));

		mProductName.setText( array.get(ProductFields.PRODUCTNAME.ordinal() * 2 + 1) );
		mWhyButton.setText(array.get(ProductFields.WHYTEXT.ordinal() * 2 + 1) );
		// The why button and the appointment button share the BUTTONIMAGE asset.
		ViewUtility.setBackground(mWhyButton, "asset://gui/products/" + array.get(ProductFields.BUTTONIMAGE.ordinal() * 2 + 1) + ".png", false);
		ViewUtility.setBackground(mAppointmentButton, "asset://gui/products/" + array.get(ProductFields.BUTTONIMAGE.ordinal() * 2 + 1) + ".png", false);

		// Replaces the size set in `init`. With a 20 px base font, 20 * 2.7 / 1.9 gives about 28.4
		// px.
		mProductName.setTextSize( TypedValue.COMPLEX_UNIT_PX, LayoutManager.productButtonFontSize * DEFAULT_NAME_SCALE / 1.9f);

		// MAXLEVEL gives the number of level buttons, e.g. "5" gives frames for levels 1 to 5.
		mLevelBackgrounds = new FrameLayout[Integer.valueOf(array.get(ProductFields.MAXLEVEL.ordinal() * 2 + 1) )];
		// Clears buttons from an earlier `show`, so repeated calls do not stack rows.
		mLevelContainer.removeAllViews();
		for( int i = 0; i < Integer.valueOf(array.get(ProductFields.MAXLEVEL.ordinal() * 2 + 1) ); i++ ) {
			FrameLayout levelBackground = new FrameLayout( mContext );
			TextView levelLabel = new TextView( mContext );
			levelLabel.setTypeface(GalFont.getGothamBold());
			levelLabel.setText( "" + (i + 1) );
			levelLabel.setTextColor( Color.WHITE );
			levelLabel.setGravity( Gravity.CENTER );
			// Lets the label take the frame's pressed and selected state, so its white outline
			// drawable can follow the frame.
			levelLabel.setDuplicateParentStateEnabled( true );
			levelBackground.setOnClickListener(this);
			// The tag is the 1-based level number, which `onClick` reads back as both the level
			// and the array index plus one.
			levelBackground.setTag(i + 1);
			DeviceInfo.dpToPixels(1);
			levelLabel.setBackgroundResource(R.drawable.white_outline);
			// The frame is the clickable view and gets the product's off image plus its on image
			// for two further states.
			ViewUtility.setBackground(levelBackground,
					"asset://gui/products/" + array.get(ProductFields.LEVELBUTTONOFF.ordinal() * 2 + 1) + ".png",
					"asset://gui/products/" + array.get(ProductFields.LEVELBUTTONON.ordinal() * 2 + 1) + ".png",
					"asset://gui/products/" + array.get(ProductFields.LEVELBUTTONON.ordinal() * 2 + 1) + ".png",
					null);
			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

			// On a 1080 px screen each button is 72 px wide with a 27 px right gap.
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutManager.screenWidth / 15, ViewGroup.LayoutParams.MATCH_PARENT);
			linearLayoutParams.setMargins(0, 0, LayoutManager.screenWidth / 40, 0);
			mLevelBackgrounds[i] = levelBackground;
			levelBackground.addView( levelLabel, frameLayoutParams );
			mLevelContainer.addView( levelBackground, linearLayoutParams );
		}

		if( delegate != null ) {
			// Throws `IllegalArgumentException` if `ProductList` has no constant with the same
			// name.
			delegate.showISIBottomBar( ProductsForYou.ProductList.valueOf(product.name()) );
		}
	}

	/**
	 * Acts like a user tap on level 1: selects it and reports level 1, or deselects it if level 1
	 * is already selected.
	 */
	public void initializeLevelTo1() {
		onClick( mLevelBackgrounds[0] );
	}

	public void setDelegate( ProductPageViewDelegate productPageViewDelegate ) {
			delegate = productPageViewDelegate;
	}

	@Override
	public void onClick(View v) {
		if( v == mAppointmentButton ){
			if( delegate != null ) {
				delegate.onOpenDoctorLocator();
			}
		} else if( v == mWhyButton ){
			if( delegate != null ) {
				delegate.onOpenProductForYou( ProductsForYou.ProductList.valueOf(mCurrentProduct.name()) );
			}
		} else if( v == mAddToGallery) {
			if( delegate != null ) {
				delegate.onSaveToGallery( mCurrentProduct );
			}
		} else if( v instanceof FrameLayout ) {
			// Fetched but not read in this branch.
			ArrayList<String> array = (ArrayList<String>) mPList.get(mCurrentProduct.ordinal() * 2 + 1);
			int pressedIndex = (Integer)v.getTag() - 1;
			// Example: the frame tagged 3 gives pressedIndex 2 and level 3.
			int level = (Integer)v.getTag();

			if( delegate != null ) {
				// A second tap on the selected level clears the selection and reports a null
				// product with level -1. Selection only changes when a delegate is set.
				if( mLastSelectedIndex == pressedIndex ) {
					mLevelBackgrounds[pressedIndex].setSelected(false);
					mLastSelectedIndex = -1;
					delegate.onLevelSelected(null, -1);
				} else {
					mLevelBackgrounds[pressedIndex].setSelected(true);
					// Only one level stays selected: the previous one is cleared after the new one
					// is marked.
					if( mLastSelectedIndex != -1 ) {
						mLevelBackgrounds[mLastSelectedIndex].setSelected(false);
					}
					mLastSelectedIndex = pressedIndex;
					delegate.onLevelSelected( mCurrentProduct, level );
				}
			}
		} else {
			// Reached only when some other view uses this class as its click listener.
			DialogUtils.makeToast("Invalid button press.");
		}
	}

	/**
	 * Disabling swaps in the "added" image. Enabling again does not restore the original drawable.
	 */
	public void setGalleryButtonEnabled( boolean isEnabled ) {
		mAddToGallery.setEnabled( isEnabled );
		if( !isEnabled ) {
			ViewUtility.setBackground( mAddToGallery, "asset://gui/products/ga-to-galleryAdded.png", true );
		}
	}
}
