/*
 * Runs a treatment try-on screen. It shows either the user's model photo with treatment effects
 * applied or a fixed before/after pair of stock model photos, depending on the model-page flag in
 * the arguments. populatePortrait reads the argument bundle, builds the TreatmentProcessor and
 * records the product name, so every other method depends on it having run; onCreateView always
 * builds portrait first. Level picks change the processor's effect values and redraw the views.
 * Horizontal drags, clamped to segments, switch between the front, left and right face sides, and
 * view matrices are mirrored so the before and after images pan together. It also drives the
 * parent's top bar, bottom bar, ISI web view and orientation lock, and can save the current
 * before/after pair to the gallery on a background thread.
 */
package com.selverel.galderma.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.data.GaldermaDir;
import com.selverel.galderma.fragments.ProductsForYou.ProductList;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.drag.Clamp;
import com.selverel.galderma.visualiser.drag.DragBitmapView;
import com.selverel.galderma.visualiser.enhancer.ProductScales;
import com.selverel.galderma.visualiser.enhancer.processor.TreatmentEffects;
import com.selverel.galderma.visualiser.enhancer.processor.TreatmentProcessor;
import com.selverel.galderma.widgets.BeforeAfterSliderView;
import com.selverel.galderma.widgets.BottomNavBar;
import com.selverel.galderma.widgets.ISIWebview;
import com.selverel.galderma.widgets.LandscapeProductPageView;
import com.selverel.galderma.widgets.NoMaleSamplePrompt;
import com.selverel.galderma.widgets.ProductPageView;
import com.selverel.galderma.widgets.ScrollZoomView;
import com.selverel.galderma.widgets.SideMenu;
import com.selverel.galderma.widgets.gallery.GalleryDB;
import com.selverel.galderma.widgets.gallery.GalleryData;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.ProgressOverlay2;
import com.selverel.makeup.base.common.MemoryManager;
import com.selverel.utils.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * The fragment is the delegate for every child view and prompt it creates, so all their callbacks
 * arrive here, where the shared processor, model and orientation state live.
 */
public class ProductPage extends BaseFragment implements
        ProductPageView.ProductPageViewDelegate,
        ISIWebview.ISIViewDelegate,
        DragBitmapView.Delegate,
        LandscapeProductPageView.Delegate,
        ScrollZoomView.OnMatrixChangedListener,
        NoMaleSamplePrompt.NMSPromptChosen {
    private static final String TAG = ProductPage.class.getSimpleName();

    // the sliders
    ProductPageView mProductView;
    /**
     * Landscape bottom bar; it is only assigned once populateLandscape has run after a rotation.
     */
    LandscapeProductPageView mLandscapeProductView;

    /**
     * Portrait drag surface; in model-page mode it is set to GONE, otherwise it is made fully
     * transparent but still receives touches for didDrag and didFinishDrag.
     */
    DragBitmapView mDragBitmapView;
    /**
     * Portrait slider that compares the unprocessed side image with the processed one.
     */
    BeforeAfterSliderView mBeforeAfterView;

    /**
     * Landscape after-view; onMatrixChanged keeps its matrix equal to the before-view's.
     */
    DragBitmapView mAfterDragBitmapView;
    DragBitmapView mBeforeDragBitmapView;

    // the webview
    ISIWebview mWebView;
    FrameLayout mNextFragmentContainer;
    /**
     * Constant name of the product shown on this page. It is passed to both
     * ProductPageView.Product.valueOf and ProductList.valueOf, so the two enums must share the
     * name, or valueOf throws IllegalArgumentException.
     */
    String mProductDisplayingName;

    /**
     * Read from the arguments in populatePortrait. When true, no processor is built, rotation is
     * ignored in onConfigurationChanged and free rotation is not enabled in onStart.
     */
    boolean mIsModelPage;
    ModelDef mModelDef;
    TreatmentProcessor mProcessor;


    /**
     * Takes the model-page flag from the model definition itself, so modelDef must not be null
     * here.
     */
    public static ProductPage newInstance(ProductPageView.Product prod, TreatmentEffects.Effect effect, ModelDef modelDef) {
        return newInstance(prod, effect, modelDef, modelDef.mIsModel);
    }

    /**
     * Stores the enum arguments by constant name and the model as a Serializable; populatePortrait
     * reads them back with the same Params keys.
     */
    public static ProductPage newInstance(ProductPageView.Product prod, TreatmentEffects.Effect effect, ModelDef modelDef, boolean isModelPage) {
        ProductPage fragment = new ProductPage();
        Bundle args = new Bundle();
        args.putString(Params.product.name(), prod.name());
        args.putSerializable(Params.modelDef.name(), modelDef);
        args.putString(Params.effect.name(), effect.name());
        args.putBoolean(Params.isModelPage.name(), isModelPage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bundle keys; each key is the constant's name() string.
     */
    private enum Params {
        product,
        modelDef,
        effect,
        isModelPage
    }

    boolean isInitialized = false;
    /**
     * Set to true in onCreateView and updated on each configuration change. Most callbacks use it
     * to choose between the portrait view set and the landscape view set.
     */
    boolean isVertical;

    /**
     * Rebuilds the whole view tree inside the same root container for the new orientation instead
     * of recreating the fragment, so the processor, model and last processed image are kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (!mIsModelPage) {
            isVertical = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
            Log.d(TAG, "onConfigurationChanged orientation: " + newConfig.orientation + " isVertical: " + isVertical);

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewGroup container = (ViewGroup) getView();
            // Clears the old views without an immediate layout pass; requestLayout is called once
            // the new views have been inflated.
            container.removeAllViewsInLayout();

            // close the side menu
            FragmentUtils.getParent(this, WidgetController.SideMenuController.class).close();

            // populate in a new way depending on the orientation
            if (isVertical) {
                // Portrait brings back the bottom bar for this product and the top bar; landscape
                // hides both so the two images can fill the screen.
                FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar(ProductList.valueOf(mProductDisplayingName));
                FragmentUtils.getParent(this, WidgetController.TopBarController.class).showTopBar();
                populatePortrait(inflater, container);
                container.requestLayout();
            } else {
                FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).hideBottomNavBar();
                FragmentUtils.getParent(this, WidgetController.TopBarController.class).hideTopBar();
                populateLandscape(inflater, container);
                container.requestLayout();
            }

            // wait a moment, then refit the views after rotation
            ThreadUtils.async(new Runnable() {
                public void run() {
                    ThreadUtils.sleep(300);
                    ThreadUtils.asyncMain(new Runnable() {
                        public void run() {
                            if (isVertical) {
                                mBeforeAfterView.fitContents();
                                mDragBitmapView.fitContents();
                            } else {
                                mBeforeDragBitmapView.fitContents();
                                mAfterDragBitmapView.fitContents();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare FrameLayout root lets onConfigurationChanged empty it and inflate a different
        // layout into it.
        FrameLayout fl = new FrameLayout(getActivity());

        isVertical = true;
        populatePortrait(inflater, fl);

        return fl;
    }

    /**
     * Depends on state from an earlier portrait build: mProcessor, mProcessedImage and mModelDef.
     * The before-view gets the current side's unprocessed bitmap and the after-view gets the last
     * processed image.
     */
    private void populateLandscape(LayoutInflater inflater, ViewGroup container) {
        FlurryTracker.logEvent(FlurryTracker.LandscapeTryOn);
        // With a non-null root, inflate attaches the layout and returns the root itself, so the
        // background colour is set on the container.
        View inflated = inflater.inflate(R.layout.fragment_product_page, container);
        inflated.setBackgroundColor(getResources().getColor(R.color.top_bar_gray));

        // find the product view, and set it up
        mLandscapeProductView = (LandscapeProductPageView) inflated.findViewById(R.id.land_product_page_bottom_bar);
        ProductList product = ProductList.valueOf(mProductDisplayingName);
        mLandscapeProductView.show(product);
        mLandscapeProductView.setDelegate(this);

        // create the webview
        mWebView = (ISIWebview) inflated.findViewById(R.id.product_page_isi);
        // The ISI web view stays hidden until onISIPressed or onISIClicked shows it.
        mWebView.setVisibility(View.GONE);
        mWebView.setDelegate(this);


        // set up the drag views
        mBeforeDragBitmapView = (DragBitmapView) inflated.findViewById(R.id.land_product_page_before);
        mBeforeDragBitmapView.setDelegate(this);
        mBeforeDragBitmapView.setOnMatrixChangedListener(this);
        mBeforeDragBitmapView.setBitmap(mProcessor.getColorAdjustedBitmap());

        mAfterDragBitmapView = (DragBitmapView) inflated.findViewById(R.id.land_product_page_after);
        mAfterDragBitmapView.setDelegate(this);
        mAfterDragBitmapView.setOnMatrixChangedListener(this);
        mAfterDragBitmapView.setBitmap(mProcessedImage);

        // A pair that is already saved keeps the gallery button disabled after rotation.
        if (mModelDef.mIsSavedToGallery) {
            mLandscapeProductView.setGalleryButtonEnabled(false);
        }
    }

    /**
     * Arguments are read again on every portrait build. In non-model mode a new TreatmentProcessor
     * is created and mProcessedImage is reset to the unprocessed front image.
     */
    private void populatePortrait(LayoutInflater inflater, ViewGroup container) {
        FlurryTracker.logEvent(FlurryTracker.TryOnSimulation);
        View inflated = inflater.inflate(R.layout.fragment_product_page, container);
        inflated.setBackgroundColor(getResources().getColor(R.color.top_bar_gray));

        // find the top product view, and set it up
        mProductView = (ProductPageView) inflated.findViewById(R.id.product_page_overlay);
        mProductView.setDelegate(this);
        Bundle args = getArguments();
        // The product name and the model-page flag must be set before the branches below and
        // before onResume, which reads mProductDisplayingName.
        mIsModelPage = args.getBoolean(Params.isModelPage.name());
        ProductPageView.Product product = ProductPageView.Product.valueOf(args.getString(Params.product.name()));
        mProductDisplayingName = product.name();

        mProductView.show(product);


        // set up the drag views
        mDragBitmapView = (DragBitmapView) inflated.findViewById(R.id.product_drag_bitmap_view);
        mDragBitmapView.setDelegate(this);
        mDragBitmapView.setOnMatrixChangedListener(this);

        mBeforeAfterView = (BeforeAfterSliderView) inflated.findViewById(R.id.product_before_after);
        mBeforeAfterView.setDividerWidth(DeviceInfo.dpToPixels(2));
        mBeforeAfterView.setText("", "");
        mBeforeAfterView.setColor(Color.WHITE);
        mBeforeAfterView.setXClamp(0.9f, 0.1f);

        mModelDef = (ModelDef) args.getSerializable(Params.modelDef.name());

        mProductView.setIsModelPage(mIsModelPage);
        if (!mIsModelPage) {
            mEffect = TreatmentEffects.Effect.valueOf(args.getString(Params.effect.name()));
            mProcessor = new TreatmentProcessor(mModelDef);
            mProcessor.setSide(mModelDef.mFrontSide);

            mProcessedImage = mProcessor.getColorAdjustedBitmap();
            // Both halves start as the same unprocessed front image, so the slider shows no
            // difference until an effect is applied.
            mBeforeAfterView.setImageBitmaps(
                    mModelDef.mFrontSide.colorAdjustedBitmap(),
                    mModelDef.mFrontSide.colorAdjustedBitmap());

            mDragBitmapView.setBitmap(mModelDef.mFrontSide.colorAdjustedBitmap());
            // Alpha 0 hides the view but keeps it touchable, unlike GONE, so drags still reach
            // didDrag.
            mDragBitmapView.setAlpha(0.f); // hide this

            // fit to full screen
            float minZoom = Math.max((float) LayoutManager.screenWidth / mProcessedImage.getWidth(),
                    (float) LayoutManager.screenHeight / mProcessedImage.getHeight());
            Log.d(TAG, "minZoom: " + minZoom);
            mDragBitmapView.setMinZoom(minZoom);
            mBeforeAfterView.setMinZoom(minZoom);
            // Auto-fit is turned off here so the zoom is not reset; the model-page branch uses
            // AUTO_FIT_FILL instead.
            mBeforeAfterView.autoFitMethod = ScrollZoomView.AUTO_FIT_NONE;

            // Re-arms the one-time upward shift in onMatrixChanged for the newly built views.
            translatedUp = false;
        } else {
            // Model-page mode shows stock photos only; the drag surface is removed because there
            // are no sides to switch between.
            setupBeforeAfterViewModel(product, mModelDef.mIsMaleModel);
            mDragBitmapView.setVisibility(View.GONE);
        }

        // create the webview
        mWebView = (ISIWebview) inflated.findViewById(R.id.product_page_isi);
        mWebView.setVisibility(View.GONE);
        mWebView.setDelegate(this);
        // move it down so it's not hidden by the the top bar
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        params.topMargin = LayoutManager.mainTopBarMenuHeight;

        mNextFragmentContainer = (FrameLayout) inflated.findViewById(R.id.product_page_next_fragment_container);

        // force the isi logo to show
        FragmentUtils.getParent(this, WidgetController.TopBarController.class).showISILogo(null, null);
        FragmentUtils.getParent(this, WidgetController.TopBarController.class).setTopBarTransparent(true);

        isInitialized = true;
        if (mModelDef.mIsSavedToGallery) {
            mProductView.setGalleryButtonEnabled(false);
        }
        if (!mIsModelPage){
        mProductView.initializeLevelTo1();
        }
    }

    /**
     * Unlocks rotation only on the non-model page, since model pages do not rebuild on rotation.
     * getActivity can be null once the fragment is detached.
     */
    @Override
    public void onStart() {
        super.onStart();
        ViewUtils.matchParent(getView());
        Activity activity = getActivity();
        if (!mIsModelPage && activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * Puts the parent's bars back in their default state and locks the activity to portrait again
     * as the page leaves the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar(null);
        FragmentUtils.getParent(this, WidgetController.TopBarController.class).showTopBar();
        FragmentUtils.getParent(this, WidgetController.TopBarController.class).setTopBarTransparent(false);
        FragmentUtils.getParent(this, WidgetController.TopBarController.class).hideISILogo();

        mWebView.setVisibility(View.GONE);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * For the one product whose warning flag lives in ISIWebview, the ISI sheet opens on resume
     * until that flag is set. Otherwise the product's bottom bar is restored. Both paths act only
     * while the fragment is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ProductList.valueOf(mProductDisplayingName) == ProductList.DYSPORT && !ISIWebview.showedDysportWarning) {
            if (isVisible()) {
                FragmentUtils.getParent(this, WidgetController.TopBarController.class).setTopBarTransparent(true);
                onISIPressed(ProductList.valueOf(mProductDisplayingName));
            }
        } else {
            if (isVisible()) {
                FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar(ProductList.valueOf(mProductDisplayingName));
                FragmentUtils.getParent(this, WidgetController.TopBarController.class).setTopBarTransparent(true);
            }
        }
    }

    @Override
    public void showISIBottomBar(ProductList product) {
        FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar(product);
    }

    /**
     * Only portrait restores the bars, because landscape keeps them hidden; tag must be a
     * ProductList or the cast throws.
     */
    @Override
    public void onISIAccept(Object tag) {
        Log.d(TAG, "onISIAccept " + isVertical);
        if (isVertical) {
            FragmentUtils.getParent(this, WidgetController.TopBarController.class).hideISILogo();
            FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar((ProductList) tag);
            FragmentUtils.getParent(this, WidgetController.TopBarController.class).setTopBarTransparent(true);
        }
    }

    /**
     * The sheet always shows this page's product, while the caller's tag goes to the top-bar logo.
     * The boolean passed to show is true in landscape and false in portrait.
     */
    public void onISIPressed(Object tag) {
        ProductList which = (ProductList) tag;
        if (isVertical) {
            mWebView.show(ProductList.valueOf(mProductDisplayingName), false);
        } else {
            mWebView.show(ProductList.valueOf(mProductDisplayingName), true);
        }
        FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).hideBottomNavBar();
        FragmentUtils.getParent(this, WidgetController.TopBarController.class).showISILogo(which, mWebView);


    }


    /**
     * A null intent is ignored instead of being started.
     */
    @Override
    public void onOpenIntent(Intent intent) {
        if (intent != null) {
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onOpenDoctorLocator() {

        FragmentUtils.getParent(this, WidgetController.FragmentController.class).openFragment(SideMenu.NavMenu.DOCTOR_LOCATOR);
    }

    @Override
    public void onOpenProductForYou(ProductList which) {
        FragmentUtils.getParent(this, WidgetController.FragmentController.class).openProductForYouFragment(which);
    }

    /**
     * Restores this product's bottom bar and re-enables sensor rotation before the base class
     * handles the back press.
     */
    @Override
    public boolean onBackPressed() {

        FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar(ProductList.valueOf(mProductDisplayingName));
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        FragmentUtils.getParent(this, WidgetController.TopBarController.class).hideISILogo();
        super.onDestroy();
    }

    /**
     * Picks a stock before/after pair by product and gender, decoding each file from the main data
     * directory as ARGB_8888, capped at MemoryManager's photo pixel count. The first two cases
     * share one male pair. The other three show the no-male prompt for male models and then still
     * load the female pair. On IOException the trace is printed and the slider's bitmaps are left
     * as they were.
     */
    public void setupBeforeAfterViewModel(ProductPageView.Product which, boolean maleModel) {
        try {
            Bitmap beforeBitmap = null;
            Bitmap afterBitmap = null;
            switch (which) {
                case PERLANE:
                    if (maleModel) {
                        beforeBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-perlane-dysport-model-before-male.jpg"),
                                Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                        afterBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-perlane-dysport-model-after-male.jpg"),
                                Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                    } else {
                        beforeBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-perlane-model-before-female.jpg"),
                                Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                        afterBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-perlane-model-after-female.jpg"),
                                Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                    }
                    break;
                case DYSPORT:
                    if (maleModel) {
                        beforeBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-perlane-dysport-model-before-male.jpg"),
                                Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                        afterBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-perlane-dysport-model-after-male.jpg"),
                                Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                    } else {
                        beforeBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-dysport-model-before-female.jpg"),
                                Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                        afterBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-dysport-model-after-female.jpg"),
                                Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                    }
                    break;
                case RESTYLANE:
                    if (maleModel) {
                        noMalePhotosPrompt();
                    }
                    beforeBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-restylane-model-before-female.jpg"),
                            Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                    afterBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-restylane-model-after-female.jpg"),
                            Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                    break;
                case SCULPTRA:
                    if (maleModel) {
                        noMalePhotosPrompt();
                    }
                    beforeBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-sculptra-model-before-female.jpg"),
                            Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                    afterBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-sculptra-model-after-female.jpg"),
                            Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                    break;
                case SILK:
                    if (maleModel) {
                        noMalePhotosPrompt();
                    }
                    beforeBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-silk-model-before-female.jpg"),
                            Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                    afterBitmap = BitmapUtils.decode(GaldermaDir.mainDir("models/ga-silk-model-after-female.jpg"),
                            Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
                    break;
            }

            // Model photos use fill auto-fit and are fitted right away, unlike the zoom set
            // manually for the processed photo.
            mBeforeAfterView.setImageBitmaps(beforeBitmap, afterBitmap);
            mBeforeAfterView.autoFitMethod = ScrollZoomView.AUTO_FIT_FILL;
            mBeforeAfterView.fitContents();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asserts the UI thread, because the prompt is built with the activity and given this fragment
     * as its delegate.
     */
    private void noMalePhotosPrompt() {
        ThreadUtils.assertOnUIThread();
        NoMaleSamplePrompt prompt = new NoMaleSamplePrompt(getActivity());
        prompt.setDelegate(this);
    }

    /**
     * Effect location from the arguments, set only on the non-model page; it decides which
     * processor field onLevelSelected writes.
     */
    TreatmentEffects.Effect mEffect;
    /**
     * Latest processed result. The landscape after-view and onSaveToGallery reuse it, and it also
     * sets the height used by the upward shift.
     */
    Bitmap mProcessedImage;

    /**
     * Converts the level into a scale value through ProductScales for the current effect and
     * writes it into the processor's effect set. The slider is then rebuilt with the unprocessed
     * side on the left and a fresh applyEffects result on the right, and that result is also
     * stored in mProcessedImage. An effect not listed in the switch changes no value but is still
     * re-rendered.
     */
    @Override
    public void onLevelSelected(ProductPageView.Product which, int level) {
        switch (mEffect) {
            case frownLines:
                this.mProcessor.mEffects.frownLines = ProductScales.getScaleValueFrownLines(which, level);
                Log.d(TAG, "Doing " + which + " level: " + level + " location: " + mEffect + " " + ProductScales.getScaleValueFrownLines(which, level));
                break;
            case lips:
                this.mProcessor.mEffects.lips = ProductScales.getScaleValueLips(which, level);
                Log.d(TAG, "Doing " + which + " level: " + level + " location: " + mEffect + " " + ProductScales.getScaleValueLips(which, level));
                break;
            case philtrum:
                this.mProcessor.mEffects.philtrum = ProductScales.getScaleValuePhiltrum(which, level);
                Log.d(TAG, "Doing " + which + " level: " + level + " location: " + mEffect + " " + ProductScales.getScaleValuePhiltrum(which, level));
                break;
            case smileLines:
                this.mProcessor.mEffects.smileLines = ProductScales.getScaleValueSmileLines(which, level);
                Log.d(TAG, "Doing " + which + " level: " + level + " location: " + mEffect + " " + ProductScales.getScaleValueSmileLines(which, level));
                break;
        }

        mBeforeAfterView.setImageBitmaps(
                mProcessor.getColorAdjustedBitmap(), mProcessedImage = mProcessor.applyEffects(), false);
    }

    /**
     * Built with bounds -4 and 4. didDrag treats 0 as the front side, -4 or less as the left side
     * and 4 or more as the right side; values from 1 to 3 either way keep the current side.
     */
    Clamp<Integer> mDragClamp = new Clamp<>(-4, 4);

    /**
     * Snaps the drag view(s) to the clamped segment and re-renders the effects on whichever side
     * didDrag last chose. For example, a drag ending at 2 after passing 4 keeps the right side and
     * re-processes it.
     */
    @Override
    public void didFinishDrag() {
        Log.d(TAG, "didFinishDrag");

        if (isVertical) {
            mDragBitmapView.setSegment(mDragClamp.get());
            mBeforeAfterView.setImageBitmaps(mProcessor.getColorAdjustedBitmap(), mProcessedImage = mProcessor.applyEffects(), false);
        } else {
            mBeforeDragBitmapView.setSegment(mDragClamp.get());
            mAfterDragBitmapView.setSegment(mDragClamp.get());
            mAfterDragBitmapView.changeBitmap(mProcessedImage = mProcessor.applyEffects());
        }
    }


    /**
     * Acts only when set returns true. It swaps the displayed bitmaps to the chosen side,
     * unprocessed in both halves, and points the processor at that side; effects are re-applied
     * only in didFinishDrag. For example, segment -4 shows the left side and 0 the front.
     */
    @Override
    public void didDrag(int pixelsDragged) {
        if (mDragClamp.set(pixelsDragged)) {
            int segment = mDragClamp.get();
            if (isVertical) {
                if (segment == 0) {
                    mBeforeAfterView.setImageBitmaps(mModelDef.mFrontSide.colorAdjustedBitmap(), mModelDef.mFrontSide.colorAdjustedBitmap(), false);
                    mProcessor.setSide(mModelDef.mFrontSide);
                } else if (segment <= -4) {
                    mBeforeAfterView.setImageBitmaps(mModelDef.mLeftSide.colorAdjustedBitmap(), mModelDef.mLeftSide.colorAdjustedBitmap(), false);
                    mProcessor.setSide(mModelDef.mLeftSide);
                } else if (segment >= 4) {
                    mBeforeAfterView.setImageBitmaps(mModelDef.mRightSide.colorAdjustedBitmap(), mModelDef.mRightSide.colorAdjustedBitmap(), false);
                    mProcessor.setSide(mModelDef.mRightSide);
                }
            } else {
                if (segment == 0) {
                    mBeforeDragBitmapView.changeBitmap(mModelDef.mFrontSide.colorAdjustedBitmap());
                    mAfterDragBitmapView.changeBitmap(mModelDef.mFrontSide.colorAdjustedBitmap());
                    mProcessor.setSide(mModelDef.mFrontSide);
                } else if (segment <= -4) {
                    mBeforeDragBitmapView.changeBitmap(mModelDef.mLeftSide.colorAdjustedBitmap());
                    mAfterDragBitmapView.changeBitmap(mModelDef.mLeftSide.colorAdjustedBitmap());
                    mProcessor.setSide(mModelDef.mLeftSide);
                } else if (segment >= 4) {
                    mBeforeDragBitmapView.changeBitmap(mModelDef.mRightSide.colorAdjustedBitmap());
                    mAfterDragBitmapView.changeBitmap(mModelDef.mRightSide.colorAdjustedBitmap());
                    mProcessor.setSide(mModelDef.mRightSide);
                }
            }
        }
    }

    /**
     * Runs under a progress overlay on a background thread. The before file gets the current
     * side's unprocessed bitmap and the after file the last processed image. Then it adds a
     * gallery entry with a millisecond timestamp, the product and effect names and both absolute
     * paths.
     */
    @Override
    public void onSaveToGallery(final ProductPageView.Product selectedProd) {
        ProgressOverlay2 progressOverlay = ProgressOverlay2.inView(this);
        progressOverlay.setText(R.string.savingImage);
        ThreadUtils.async(progressOverlay.addProcessingObject(new Runnable() {
            public void run() {
                // The flag is set before any file is written, so a view rebuilt by rotation during
                // the save already shows the gallery button disabled.
                mModelDef.mIsSavedToGallery = true;

                // save the before and after images
                int key = GalleryDB.getNextKey();

                File before = GalleryDB.getBeforeImageFile(key);
                File after = GalleryDB.getAfterImageFile(key);

                if (isVertical) {
                    BitmapUtils.saveBitmap(mProcessor.getColorAdjustedBitmap(), before);
                    BitmapUtils.saveBitmap(mProcessedImage, after);
                } else {
                    BitmapUtils.saveBitmap(mProcessor.getColorAdjustedBitmap(), before);
                    BitmapUtils.saveBitmap(mProcessedImage, after);
                }

                GalleryData galleryData = new GalleryData(GalleryDB.getNextKey(),
                        String.valueOf(Calendar.getInstance().getTimeInMillis()),
                        selectedProd.name(),
                        before.getAbsolutePath(),
                        after.getAbsolutePath(),
                        mEffect.name(),
                        String.valueOf(false));
                GalleryDB.addEntry(galleryData);

                // disable the gallery button
                ThreadUtils.asyncMain(new Runnable() {
                    public void run() {
                        if (isVertical) {
                            mProductView.setGalleryButtonEnabled(false);
                        } else {
                            mLandscapeProductView.setGalleryButtonEnabled(false);
                        }
                    }
                });
            }
        }));
    }

    /**
     * Same display rule as onISIPressed, but without touching the bars.
     */
    @Override
    public void onISIClicked() {
        if (isVertical) {
            mWebView.show(ProductList.valueOf(mProductDisplayingName), false);
        } else {
            mWebView.show(ProductList.valueOf(mProductDisplayingName), true);
        }
    }

    /**
     * Closing the prompt needs no action here.
     */
    @Override
    public void close() {

    }

    /**
     * The prompt's upload choice asks the parent to open the AGE_ME bottom-bar destination.
     */
    @Override
    public void upload() {
        FragmentUtils.getParent(this, WidgetController.FragmentController.class).openFragment(BottomNavBar.BottomNavMenu.AGE_ME);
    }

    /**
     * Landscape mirrors the matrix from one drag view to the other so both images pan and zoom
     * together. In portrait, the first change is copied, shifted up by a tenth of the processed
     * image's height (for example -200 px for a 2000 px image) and applied back to its source;
     * later changes are forwarded so the slider follows the hidden drag view.
     */
    @Override
    public void onMatrixChanged(ScrollZoomView who, Matrix matrix) {

        if (!isVertical) {
            if (who == mBeforeDragBitmapView) {
                mAfterDragBitmapView.setInnerTransformMatrix(matrix);
            } else if (who == mAfterDragBitmapView) {
                mBeforeDragBitmapView.setInnerTransformMatrix(matrix);
            }
        } else {
            if (!translatedUp) {
                // shift the first matrix up by a tenth of the image height
                translatedUp = true;
                Matrix copy = new Matrix(matrix);
                copy.postTranslate(0, -0.1f * mProcessedImage.getHeight());
                who.setInnerTransformMatrix(copy);
            } else {
                mBeforeAfterView.setInnerTransformMatrix(matrix);
            }
        }
    }

    /**
     * Cleared in each non-model portrait build, so the upward shift happens once per build.
     */
    boolean translatedUp = false;
}
