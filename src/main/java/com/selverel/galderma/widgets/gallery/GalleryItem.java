/*
 * Shows one gallery entry as a row with a date header, the product's name and colour, and before
 * and after images side by side. Each constructor calls init, which inflates layout_gallery_item
 * into this view, styles its texts and sets both image containers to a quarter of the screen
 * height. setup(GalleryData) then fills the row and resolves the stored product and effect names
 * to enum constants. getProduct and getEffect return those constants, which stay null until setup
 * has run.
 */
package com.selverel.galderma.widgets.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.ProductsForYou;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.visualiser.enhancer.processor.TreatmentEffects;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.makeup.base.common.MemoryManager;

import java.text.SimpleDateFormat;

public class GalleryItem
    extends RelativeLayout
{
    TextView mHeader;
    TextView mHeader2;
    TextView mText1;
    TextView mText2;
    TextView mDisclaimer;
    ImageView mBefore;
    ImageView mAfter;
    ProductsForYou.ProductList mProduct;
    TreatmentEffects.Effect mEffect;
 

    View mProductFiller;

    //-------------------------------
    //  Public Methods
    //-------------------------------
    public GalleryItem(final Context context)
    {
        super(context);
        init();
    }

    public GalleryItem(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public GalleryItem(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflating with this as the root attaches the layout's children to this view, so the
     * findViewById calls below find them.
     */
    private void init()
    {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_gallery_item, this);

        mHeader = (TextView) findViewById(R.id.gallery_item_header);
        mHeader.setTypeface(GalFont.getGothamBook());
        // COMPLEX_UNIT_PX makes the LayoutManager value a raw pixel size, with no density scaling.
        mHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treamentTrackerTextSize);

        mHeader2 = (TextView) findViewById(R.id.gallery_item_header2);
        mHeader2.setTypeface(GalFont.getGothamMedium());
        mHeader2.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treamentTrackerTextSize);

        mText1 = (TextView) findViewById(R.id.gallery_item_text_1);
        mText1.setText("BEFORE");
        mText1.setTypeface(GalFont.getGothamBold());
        mText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treamentTrackerTextSize);

        mText2 = (TextView) findViewById(R.id.gallery_item_text_2);
        mText2.setText("AFTER");
        mText2.setTypeface(GalFont.getGothamBold());
        mText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treamentTrackerTextSize);

        mDisclaimer = (TextView) findViewById(R.id.gallery_item_images_disclaimer);
        mDisclaimer.setText("For demonstrative purposes only. Actual results may vary.");
        mDisclaimer.setTypeface(GalFont.getGothamBook());
        mDisclaimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treamentTrackerTextSize);



        mBefore = (ImageView) findViewById(R.id.gallery_item_image_1);
        // CENTER_CROP fills the container while keeping the aspect ratio, cropping whatever
        // overflows.
        mBefore.setScaleType(ImageView.ScaleType.CENTER_CROP);

        mAfter = (ImageView) findViewById(R.id.gallery_item_image_2);
        mAfter.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Each container is a quarter of the screen height, e.g. 1920 gives 480 px; both are set
        // here, before the view is first laid out.
        findViewById(R.id.gallery_item_image_1_container).getLayoutParams().height = LayoutManager.screenHeight/4;
        findViewById(R.id.gallery_item_image_2_container).getLayoutParams().height = LayoutManager.screenHeight/4;

        mProductFiller = findViewById(R.id.gallery_item_product_color);
    }

    public void setup(GalleryData gd)
    {
        SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy");
        // SimpleDateFormat formats the millisecond value as month/day/year in the default time
        // zone, followed by a separator before the product name in mHeader2.
        mHeader.setText(sf.format(gd.dateInMS) + " | ");
        // Both images are decoded from the stored paths with ARGB_8888 and the photo pixel count
        // supplied by MemoryManager.
        mBefore.setImageBitmap(BitmapUtils.easyDecode(gd.beforePath, Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto()));
        mAfter.setImageBitmap(BitmapUtils.easyDecode(gd.afterPath, Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto()));
        // Enum.valueOf throws IllegalArgumentException when the stored name matches no constant,
        // and NullPointerException when the name is null.
        mProduct = ProductsForYou.ProductList.valueOf(gd.product);
        mProductFiller.setBackgroundColor(getResources().getColor(mProduct.backgroundColorId));
        mHeader2.setText(mProduct.logoName);
        // Resolved the same way as the product, so it throws for an unknown or null stored effect
        // name.
        mEffect = TreatmentEffects.Effect.valueOf(gd.effectName);
    }

    public ProductsForYou.ProductList getProduct()
    {
        return mProduct;
    }

    public TreatmentEffects.Effect getEffect(){return mEffect;}
}
