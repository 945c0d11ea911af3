/*
 * Placeholder view shown when the gallery is empty: an icon and two lines of text. Each
 * constructor calls init, which inflates layout_gallery_welcome into this view, loads the icon
 * from an asset path and sizes the views from the screen dimensions in LayoutManager.
 */
package com.selverel.galderma.widgets.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;

public class GalleryWelcome
    extends RelativeLayout
{
    ImageView mEmptyIcon;
    TextView mText1;
    TextView mText2;

    public GalleryWelcome(final Context context)
    {
        super(context);
        init();
    }

    public GalleryWelcome(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public GalleryWelcome(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflating with this as the root makes the layout's children findable through findViewById
     * below.
     */
    private void init()
    {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_gallery_welcome, this);

        mEmptyIcon = (ImageView) findViewById(R.id.gallery_empty_icon);
        ViewUtility.setBackground(mEmptyIcon, "asset://gui/gallery/icon_emptygallery.png", true);

        // The icon height is a sixth of the screen height, e.g. 1920 gives 320 px.
        mEmptyIcon.getLayoutParams().height = LayoutManager.screenHeight/6;

        mText1 = (TextView) findViewById(R.id.gallery_text1);
        mText1.setTypeface(GalFont.getGothamBook());
        // An eighth of the width is padded on each side, leaving three quarters for text, e.g. 135
        // px per side at 1080 px wide.
        mText1.setPadding(LayoutManager.screenWidth/8,0,LayoutManager.screenWidth/8,0);
        mText1.setText("You have no before & after images in your gallery.");
        mText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.galleryWelcomeFontSize);

        mText2 = (TextView) findViewById(R.id.gallery_text2);
        mText2.setTypeface(GalFont.getGothamBook());
        // The sixth-width padding here (180 px per side at 1080) leaves two thirds of the width,
        // so this line wraps narrower than the first.
        mText2.setPadding(LayoutManager.screenWidth/6,0,LayoutManager.screenWidth/6,0);
        mText2.setText("Please save your before & after images to the gallery to proceed.");
        mText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.galleryWelcomeFontSize);
    }
}
