/*
 * Shows the user's gallery. Each time the view is created it reads `GalleryDB.galleryList` once
 * and builds one `GalleryItem` per entry inside a vertical container in the scroll view. If the
 * list is empty it shows the welcome view instead. Entries added later appear only when the view
 * is rebuilt. Every item uses this fragment as its click listener. A click opens a `ProductPage`
 * for the item's product and effect through `MainActivity`, but only while a current model is
 * available.
 */
package com.selverel.galderma.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.widgets.ProductPageView;
import com.selverel.galderma.widgets.gallery.GalleryDB;
import com.selverel.galderma.widgets.gallery.GalleryItem;
import com.selverel.galderma.widgets.gallery.GalleryWelcome;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.SmartTextView;

// Fragment to load user's gallery - a topbar at the top and a gallery of
// pictures.  These gallery pictures have product info and can be clicked on.

public class Gallery extends BaseFragment implements View.OnClickListener
{
    View mView;

    SmartTextView mGalleryTitle;
    ImageView mGalleryIcon;

    /**
     * Shown in place of the scroll view when the gallery list is empty.
     */
    GalleryWelcome mGalleryWelcome;
    ScrollView mScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Logged each time the view is created.
        FlurryTracker.logEvent(FlurryTracker.MyGallery);

        mView = inflater.inflate(R.layout.fragment_gallery, container, false);

        ViewUtility.setBackground(
            mView,
            "asset://gui/tou/background.png",
            false
        );

        mGalleryTitle = (SmartTextView)mView.findViewById(R.id.gallery_title);
        mGalleryTitle.setText("My Gallery");
        mGalleryTitle.setTextColor(getResources().getColor(R.color.topbar_text));
        mGalleryTitle.setGravity(Gravity.CENTER);
        mGalleryTitle.setTypeface(GalFont.getGothamBold());
        mGalleryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.touTitleTextSize);

        mGalleryIcon = (ImageView)mView.findViewById(R.id.gallery_icon);

        ViewUtility.setBackground(
            mGalleryIcon,
            "asset://gui/icons/Person.png",
            false
        );

        mGalleryIcon.getLayoutParams().width  = LayoutManager.touIconWidth;
        mGalleryIcon.getLayoutParams().height = LayoutManager.touIconWidth;

        ViewUtility.setBackground(
            mView.findViewById(R.id.gallery_topbar_divider),
            "asset://gui/divider_dim.png",
            false
        );

        RelativeLayout galleryTopBarContainer = (RelativeLayout)mView.findViewById(R.id.gallery_topbar);

        // Top and bottom padding are each half of `touGlobalYPadding`.
        galleryTopBarContainer.setPadding(
            LayoutManager.touGlobalXPadding,
            LayoutManager.touGlobalYPadding / 2,
            LayoutManager.touGlobalXPadding,
            LayoutManager.touGlobalYPadding / 2
        );

        mGalleryWelcome = (GalleryWelcome)mView.findViewById(R.id.gallery_welcome);
        mScrollView = (ScrollView)mView.findViewById(R.id.gallery_scroll);

        // Clears any children from the inflated layout, because a `ScrollView` accepts only one
        // direct child and `addView` would throw otherwise.
        mScrollView.removeAllViews();

        LinearLayout scrollContentsContainer = new LinearLayout(getActivity());
        scrollContentsContainer.removeAllViews();
        scrollContentsContainer.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mScrollView.addView(scrollContentsContainer, flp);

        // One params object, full width and content height, is shared by every item.
        LinearLayout.LayoutParams scrollElementsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // An empty list shows the welcome view and hides the scroll view; a non-empty list does
        // the reverse.
        if (GalleryDB.galleryList.size() > 0)
        {
            mGalleryWelcome.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);

            // Items appear in list order, with index 0 at the top.
            for (int i = 0; i < GalleryDB.galleryList.size(); ++i)
            {
                GalleryItem galleryItem = new GalleryItem(getActivity());
                galleryItem.setup(GalleryDB.galleryList.get(i));

                scrollContentsContainer.addView(galleryItem, scrollElementsParams);

                // All items share this fragment as listener, so every click is handled by
                // `onClick`.
                galleryItem.setOnClickListener(this);
            }
        }
        else
        {
            mGalleryWelcome.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
        }

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        ViewUtils.matchParent(getView());
    }

    @Override
    public void onClick(View view)
    {
        // Only `GalleryItem` views register this listener, so the cast holds.
        GalleryItem galleryItem = (GalleryItem)view;

        // With no current model available, the click does nothing.
        if(ModelDef.isCurrentModelAvailable()){
            ModelDef currentModel = ModelDef.currentModel();
            // Marks the shared current model as saved to the gallery before the product page
            // opens.
            currentModel.mIsSavedToGallery = true;

            // The product is mapped by enum constant name, so the item's product name must match a
            // `ProductPageView.Product` constant or `valueOf` throws `IllegalArgumentException`.
            // The current model is passed, not one taken from the item.
            ProductPage nextFragment = ProductPage.newInstance(
                ProductPageView.Product.valueOf(galleryItem.getProduct().name()),
                galleryItem.getEffect(),
                currentModel,
                false);

            // `MainActivity` is found up the parent chain and opens the page.
            MainActivity activity = FragmentUtils.getParent(this, MainActivity.class);
            activity.openProductPageFragment(nextFragment);
        }
    }
}
