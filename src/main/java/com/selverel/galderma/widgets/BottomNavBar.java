/*
 * Builds a bottom navigation bar: it inflates a layout, adds one tappable icon-and-label cell per
 * BottomNavMenu constant to a button container, and forwards taps to a delegate. Beside the menu
 * it manages an ISI area (label, dummy image, highlighter and a logo ImageView handed in from
 * outside) that show reveals for a product or hides for null. setImageButton must be called before
 * hide or show, because both touch mISIButton. The highlighted cell is tracked both in
 * mHighlighted and in the selected state of the cell views.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.ProductsForYou;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.makeup.base.common.MemoryManager;
import com.selverel.utils.DeviceInfo;

public class BottomNavBar extends RelativeLayout implements View.OnClickListener {

	/**
	 * onBottomBarSelected receives the tapped cell container, whose tag is its BottomNavMenu
	 * constant; onBottomBarISISelected receives mISIProduct, which is null until show has been
	 * given a product.
	 */
	public interface BottomBarSelection {
		void onBottomBarSelected(View view);
		void onBottomBarISISelected(Object model);
	}
	
	/**
	 * Each constant pairs a label string resource with an icon asset path; declaration order sets
	 * the left-to-right order of the cells and their index in mButtonImageReference.
	 */
	public enum BottomNavMenu{ 
		UPLOAD_IMAGE (R.string.bottom_nav_bar_upload, "asset://gui/icons/Camera.png"), 
		AGE_ME (R.string.bottom_nav_bar_age, "asset://gui/icons/Hour_glass.png"), 
		TRY_ON (R.string.bottom_nav_bar_try, "asset://gui/icons/Paint_Brush.png"), 
		MY_GALLERY (R.string.bottom_nav_bar_gallery, "asset://gui/icons/Person.png");
		
		public final int textId;
		public final String imageAssetPath;
		public final int tagId;
		
		private BottomNavMenu(int textId, String imagePath){
			this.textId = textId;
			this.imageAssetPath = imagePath;
			// tagId is the ordinal, so UPLOAD_IMAGE gets 0 and MY_GALLERY gets 3.
			this.tagId = this.ordinal();
		}
	}
	
	/**
	 * Holds one cell container per menu constant, indexed by ordinal; setHighlighted relies on
	 * this indexing.
	 */
	RelativeLayout[] mButtonImageReference;
	BottomNavMenu mHighlighted;
	BottomBarSelection delegate;
	ImageView mISIButtonDummy;
	ImageView mISIButton;
	LinearLayout mButtonContainer;
	TextView mISILabel;
	View mISIHighlighter;
	/**
	 * mISIProduct is the product passed to the delegate on ISI clicks; mLastISIProduct together
	 * with mLastMode lets show skip work when the state has not changed.
	 */
	ProductsForYou.ProductList mISIProduct;
	ProductsForYou.ProductList mLastISIProduct;
	
	public BottomNavBar(Context context) {
		super(context);
		init(context);
	}
	public BottomNavBar(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	public BottomNavBar(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context);
	}
	
	void init(Context context){
		LayoutInflater inflater = (LayoutInflater)getContext()
			      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.bottom_bar, this);
		// mMode starts hidden while mLastMode stays null, so the first show(null) does not match
		// the previous state and still runs the hide branch.
		mMode = Mode.ISI_HIDDEN;
		RelativeLayout.LayoutParams rlp;
		
		//Setup the container
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(rlp);
		ViewUtility.setBackground(this, "asset://gui/bottom_bar/bar_bottomnav.png", false);
		
		//Get the button container
		mButtonContainer = (LinearLayout)findViewById(R.id.bottom_bar_button_container);
		rlp = (RelativeLayout.LayoutParams)mButtonContainer.getLayoutParams();
		rlp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		rlp.height = LayoutManager.mainBottomBarMenuHeight;
		rlp.setMargins(LayoutManager.mainBottomBarMenuHorizontalPadding, 0, LayoutManager.mainBottomBarMenuHorizontalPadding, 0);
		mButtonContainer.setLayoutParams(rlp);
		
		mButtonImageReference = new RelativeLayout[BottomNavMenu.values().length];
		
		for(int i = 0; i < BottomNavMenu.values().length; i++ ){
			// The icon gets id 10+i so the label's BELOW rule can refer to it; the rule resolves
			// among siblings inside the same cell.
			int newId = 10 + i;
			final RelativeLayout buttonImageContainer = new RelativeLayout(context);
			mButtonImageReference[i] = buttonImageContainer;
			buttonImageContainer.setTag(BottomNavMenu.values()[i]);
			ViewUtility.setBackground(buttonImageContainer, R.color.background_clear, R.color.background_white, R.color.background_white);
			
			final ImageView buttonIcon = new ImageView(context); 
			// The listener captures the container itself, so the delegate gets the tagged cell and
			// can read its BottomNavMenu from the tag.
			buttonImageContainer.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(delegate != null){
						delegate.onBottomBarSelected(buttonImageContainer);
					}
				}
			}); 
			
			//Setup the icon
			buttonIcon.setId(newId);
			ViewUtility.setupButton(buttonIcon, BottomNavMenu.values()[i].imageAssetPath, 0, 0, 0);
			
			
			final TextView t = new TextView(context);
			//Setup the textview
			t.setText(BottomNavMenu.values()[i].textId);
			t.setTextColor(getResources().getColor(R.color.topbar_text));
			t.setGravity(Gravity.CENTER);
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.mainBottomBarText);
			t.setIncludeFontPadding(false);
			t.setLines(1);
			t.setLineSpacing(0, 0.9f);
			t.setTypeface(GalFont.getGothamBook());
			
			//Add the icon and text view to the container
			buttonImageContainer.addView(buttonIcon);
			buttonImageContainer.addView(t);
			
			//Setup the params of the Icon imageview
			rlp = new RelativeLayout.LayoutParams(LayoutManager.mainBottomBarButtonWidth, (int)(LayoutManager.mainBottomBarMenuHeight * .5f));
			int padding = LayoutManager.mainBottomBarMenuYPadding;
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlp.setMargins(0, padding, 0, 0);
			buttonIcon.setLayoutParams(rlp);
			
			//Setup the params of the text view
			rlp = new RelativeLayout.LayoutParams(LayoutManager.mainBottomBarButtonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, newId);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			t.setLayoutParams(rlp);
			
			//Setup the container
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			llp.leftMargin = (int)DeviceInfo.dpToPixels(0.75);
			llp.rightMargin = llp.leftMargin;
			mButtonContainer.addView(buttonImageContainer, llp);
		}
		setupISI();
		mISIHighlighter = findViewById(R.id.bottom_bar_isi_highlight);
		mISIHighlighter.setBackgroundColor(getResources().getColor(R.color.background_clear));
		
	}
	
	private void setupISI(){
		mISILabel = (TextView)findViewById(R.id.bottom_bar_isi_label);
		mISILabel.setText("Important Safety Information");
		mISILabel.setTypeface(GalFont.getGothamBold());
		mISILabel.setVisibility(View.GONE);
		// The label is 70% of the bar height; setImageButton reads this height to place the logo.
		mISILabel.getLayoutParams().height = (int)(0.7 * LayoutManager.mainBottomBarMenuHeight);
		mISILabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize);
		mISILabel.setBackgroundColor(Color.WHITE);
		mISILabel.setOnClickListener(this);
		
		mISIButtonDummy = (ImageView)findViewById(R.id.bottom_bar_isi_logo_dummy);
		mISIButtonDummy.getLayoutParams().height = LayoutManager.mainBottomBarMenuHeight;
		mISIButtonDummy.getLayoutParams().width = LayoutManager.mainBottomBarMenuHorizontalPadding * 2;
		mISIButtonDummy.setOnClickListener(this);
		// Turning off clipping lets children draw outside this bar's bounds.
		setClipChildren(false);
	}
	
	public void hide(){
		setVisibility(View.GONE);
		// mISIButton is set only by setImageButton, so calling hide before it throws
		// NullPointerException.
		mISIButton.setVisibility(View.GONE);
	}
	
	/**
	 * GENDER_CHOOSER maps to TRY_ON and any other name is looked up as a constant; an unknown name
	 * makes valueOf throw, and the catch only clears every cell, leaving mHighlighted as it was.
	 */
	public void setHighlighted(String which){
		try{
			if(MainActivity.AuxillaryFragments.GENDER_CHOOSER.name().equals(which)){
				setHighlighted(BottomNavMenu.TRY_ON);
			}else{
				setHighlighted(BottomNavMenu.valueOf(which));
			}
		}catch(IllegalArgumentException e){
			for(int i = 0; i < BottomNavMenu.values().length; i++){
				mButtonImageReference[i].setSelected(false);
			}
		}
	}
	
	/**
	 * Clears every cell before selecting the one at which's ordinal; passing null leaves none
	 * selected and records null.
	 */
	public void setHighlighted(BottomNavMenu which){

		for(int i = 0; i < BottomNavMenu.values().length; i++){
			mButtonImageReference[i].setSelected(false);
		}
		mHighlighted = which;
		if(which != null){
			mButtonImageReference[which.ordinal()].setSelected(true);
		}
	}
	
	Mode mLastMode;
	Mode mMode;
	/**
	 * A null product selects hidden mode, anything else selects showing mode; the bar and, for a
	 * product, the logo are made visible before the no-change check because hide may have set them
	 * to GONE.
	 */
	public void show(ProductsForYou.ProductList product) {
		Mode tmpMode;
		
		if(product == null) 
			tmpMode = Mode.ISI_HIDDEN;
		else {
			tmpMode = Mode.ISI_SHOWING;
			mISIButton.setVisibility(View.VISIBLE);
		}
		setVisibility(View.VISIBLE);
		//We always should be setting the visibility of this if we just hid it.
		if(mLastISIProduct == product && tmpMode == mLastMode){
			// Reached when both the product (by reference) and the mode match the last call, e.g.
			// show(DYSPORT) twice, so the icon is not decoded again.
			Log.d("BottomNavBar", "No change");
			return;
		}
		mMode = tmpMode;
		if(mMode == Mode.ISI_HIDDEN){
			Log.d("BottomNavBar", "Hiding ISI Bar");
				mISIButtonDummy.setVisibility(View.GONE);
				mISIButton.setVisibility(View.GONE);
				mISILabel.setVisibility(View.GONE);
				mISIHighlighter.setVisibility(View.GONE);
				((RelativeLayout.LayoutParams)mButtonContainer.getLayoutParams()).setMargins(LayoutManager.mainBottomBarMenuHorizontalPadding, 0, LayoutManager.mainBottomBarMenuHorizontalPadding, 0);
		}
		else if(mMode == Mode.ISI_SHOWING){
			Log.d("BottomNavBar", "Showing " + product.name());
			mISIProduct = product;
			mISIButtonDummy.setVisibility(View.VISIBLE);
			mISIButton.setVisibility(View.VISIBLE);
			mISILabel.setVisibility(View.VISIBLE);
			mISIHighlighter.setVisibility(View.VISIBLE);
			mISIHighlighter.setBackgroundColor(getResources().getColor(product.backgroundColorId));
			// The logo is decoded from the product's ISI asset, capped at the small-icon pixel
			// count from MemoryManager.
			mISIButton.setImageBitmap(BitmapUtils.easyDecode(product.isiPath, Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForSmallIcon()));
			
			//Inset the bottom button container
			((RelativeLayout.LayoutParams)mButtonContainer.getLayoutParams()).setMargins(0, 0, 0, 0);
			// DYSPORT gets a longer label text; every other product gets the standard one.
			if(mISIProduct == ProductsForYou.ProductList.DYSPORT){
				mISILabel.setText("Indication and Important Safety Information, including Boxed Warning");
			}
			else{
				mISILabel.setText("Important Safety Information");
			}
		}
		// Records the state compared at the start of the next call; after a hide, mISIProduct
		// still holds the last shown product.
		mLastMode = mMode;
		mLastISIProduct = mISIProduct;
	}
	public void setDelegate(BottomBarSelection selection){
		delegate = selection;
	}
	@Override
	public void onClick(View v) {
		if(delegate != null){
			delegate.onBottomBarISISelected(mISIProduct);
		}
	}
	public BottomNavMenu getHighlighted() {
		return mHighlighted;
	}

	public static enum Mode {
		ISI_SHOWING,
		ISI_HIDDEN
	}

	public void hideButtons() {
		mButtonContainer.setVisibility(View.GONE);
	}
	/**
	 * The logo view is hidden at first and made a square 2.2 times the horizontal padding; its
	 * layout params must be RelativeLayout.LayoutParams for the cast below, and init must have run
	 * so the label height is set. Its bottom margin is the label height minus the highlighter
	 * height minus 1 dp, e.g. 70 - 10 - 2 = 58 px for a 100 px bar, a 10 px highlighter and 1 dp =
	 * 2 px.
	 */
	public void setImageButton(ImageView isiLogo) {
		mISIButton = isiLogo;
		mISIButton.setVisibility(View.GONE);
		mISIButton.getLayoutParams().width = (int)(2.2f * LayoutManager.mainBottomBarMenuHorizontalPadding);
		mISIButton.getLayoutParams().height = (int)(2.2f * LayoutManager.mainBottomBarMenuHorizontalPadding);
		mISIButton.setOnClickListener(this);
		((RelativeLayout.LayoutParams)mISIButton.getLayoutParams()).bottomMargin = mISILabel.getLayoutParams().height - mISIHighlighter.getLayoutParams().height - DeviceInfo.dpToPixels(1);
	}
	/**
	 * Passing false removes the divider background.
	 */
	public void showDividers(boolean shouldShow) {
		// Passing true sets the dividers image as the button container's background.
		if(shouldShow){
			ViewUtility.setBackground(mButtonContainer, "asset://gui/bottom_bar/Dividers.png", false);
		}
		else{
			ViewUtility.setBackground(mButtonContainer, null);
		}
	}
	
}
