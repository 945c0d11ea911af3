/*
 * Hosts the app's main screen. After a full-screen splash video ends, it shows the terms page or
 * the coach page in the tab section. From then on it puts one page fragment at a time into that
 * section, driven by the side menu, the bottom bar, the top bar and the pages' own controller
 * callbacks. Page switches here go through setTabSection, which adds the new fragment, removes the
 * shown one and usually pushes a back-stack entry named after the menu item. A back-stack listener
 * reads that name to restore the menu highlights and the bottom bar's visibility.
 */
package com.selverel.galderma;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.facebook.widget.FacebookDialog;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.data.GaldermaDir;
import com.selverel.galderma.fragments.CoachScreen;
import com.selverel.galderma.fragments.DoctorLocator;
import com.selverel.galderma.fragments.Gallery;
import com.selverel.galderma.fragments.GenderChooser;
import com.selverel.galderma.fragments.HowToUseApp;
import com.selverel.galderma.fragments.HowYourFaceAges;
import com.selverel.galderma.fragments.PrescribingInformation;
import com.selverel.galderma.fragments.PrivacyPolicy;
import com.selverel.galderma.fragments.ProductPage;
import com.selverel.galderma.fragments.ProductsForYou;
import com.selverel.galderma.fragments.Rewards;
import com.selverel.galderma.fragments.SharePage;
import com.selverel.galderma.fragments.TermsOfUse;
import com.selverel.galderma.fragments.TreatmentReminder;
import com.selverel.galderma.fragments.TreatmentTracker;
import com.selverel.galderma.fragments.WelcomeLayoutAgeMe;
import com.selverel.galderma.fragments.WelcomeLayoutTryOn;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.visualiser.aging.AgingVisualiserFragment;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.enhancer.TreatmentVisualiser;
import com.selverel.galderma.visualiser.faceadjust.FaceAdjustFragment;
import com.selverel.galderma.visualiser.video.VideoRecorder;
import com.selverel.galderma.widgets.BottomNavBar;
import com.selverel.galderma.widgets.ISIWebview;
import com.selverel.galderma.widgets.OverwritePhotoPrompt;
import com.selverel.galderma.widgets.SideMenu;
import com.selverel.galderma.widgets.SlideFromEdgeSlidingPane;
import com.selverel.galderma.widgets.TopBar;
import com.selverel.galderma.widgets.gallery.GalleryDB;
import com.selverel.galderma.widgets.treatmentreminder.TreatmentRemindersDB;
import com.selverel.galderma.widgets.treatmenttracker.TreatmentTrackerDB;
import com.selverel.libs.ShareUtils;
import com.selverel.libs.modipage.SmartDrawerLayout;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.widget.WidgetManager;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.FilePaths;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the controller and delegate interfaces that widgets and pages call back into. The
 * bottom bar, side menu and top bar are given this activity as delegate in the setup methods, so
 * page navigation is decided in one place.
 */
public class MainActivity extends SignalActivity implements
        TopBar.TopBarDelegate,
        SideMenu.SideMenuSelection,
        WidgetController.BottomNavBarController,
        BottomNavBar.BottomBarSelection,
        WidgetController.TopBarController,
        NewPhotoManager.Delegate,
        WidgetController.PhotoGetter,
        SlidingPaneLayout.PanelSlideListener,
        WidgetController.FragmentController,
        WidgetController.VideoController,
        WidgetController.SideMenuController,
        OverwritePhotoPrompt.OnPromptChosen,
        WidgetController.FacebookShare {
	private static final String TAG = MainActivity.class.getSimpleName();
	JNIHelper mJniHelper;
	TopBar mTopBar;
	BottomNavBar mBottomNavBar;
	ImageView mISILogo;
	SmartDrawerLayout mModiPageDrawer;
	NewPhotoManager mNewPhotoManager;
	SlideFromEdgeSlidingPane mSlidingPaneLayout;
	RelativeLayout mNonSlidingContainer;
	SideMenu mSideMenu;
	// fragments:
	CoachScreen mCoachScreen;
	/**
	 * Kept so onBottomBarISISelected can forward ISI presses to the product page; set only by
	 * openProductPageFragment.
	 */
	ProductPage mProductPage;
	TreatmentTracker mTreatmentTracker;
	DoctorLocator mDoctorLocator;
	Gallery mGallery;
	HowToUseApp mHowToUse;
	HowYourFaceAges mHowYourFaceAges;
	PrescribingInformation mPrescribingInformation;
	PrivacyPolicy mPrivacyPolicy;
	ProductsForYou mProductsForYou;
	Rewards mRewards;
	TermsOfUse mTermsOfUse;
    /**
     * The frame that holds every page fragment; its id is the container id used to find, add and
     * remove tab fragments.
     */
    FrameLayout mTabSection;
    /**
     * Null until the first controlVideo INIT, which creates it over the non-sliding container and
     * replaces any earlier one.
     */
    VideoRecorder.VideoContainer mVideoContainer;
    GenderChooser mGenderChooser;

    /**
     * Pages outside the side and bottom menus; VIDEO_RECORDER, GENDER_CHOOSER, SHARE and
     * TREATMENT_OPPORTUNITY also serve as back-stack entry names that the back-stack listener
     * compares against.
     */
    public static enum AuxillaryFragments {
        COACH,
        VIDEO_RECORDER,
        TREATMENT_OPPORTUNITY,
        GENDER_CHOOSER,
        SHARE, TREATMENT_VISUALISER
    }

    /**
     * The enum's simple name is the SharedPreferences file name and the constants' names are the
     * keys; only VIEWED_TERMS_OF_SERVICE is read in this class.
     */
    public static enum SaveActivityParams {
        VIEWED_TERMS_OF_SERVICE, ACCEPTED_DYSPORT
    }

    /**
     * Latest welcome pages created by the openers and overwritePhotoYes; each call replaces the
     * stored instance.
     */
    WelcomeLayoutAgeMe mWelcomeAgeMeLayout;
    WelcomeLayoutTryOn mWelcomeTryOnLayout;

    //video recorder:
    VideoRecorder mVideoRecorder;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Orientation is locked before the window flags and layout are set up.
        forcePortrait();

		//make fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout must be inflated before init, because every setup step looks up views in it.
		setContentView(R.layout.activity_main);
		init();
	}

    @Override
    protected void onStart() {
        super.onStart();
        // The splash video starts on each onStart, and its completion or failure opens the first
        // page, so the first page is chosen again every time the activity returns to the
        // foreground.
        playVideo();

    }

	/**
	 * Setup order matters: setupTopBar must run before setupSlidingPane, which hands the top bar
	 * this activity as its sliding-pane delegate, and mTabSection is looked up before any page can
	 * be added to it.
	 */
	void init() {
		mJniHelper = JNIHelper.init(this);
		setupFragmentManager();
        setupTopBar();
		setupBottomNavBar();
		mTabSection = (FrameLayout) WidgetManager.findViewById(this, R.id.tabSection);
		setupNewPhotoManager();
        setupSlidingPane();

		// load the databases before any page reads them, and copy the bundled model images
		TreatmentTrackerDB.readDatabase();
		TreatmentRemindersDB.readDatabase();
		GalleryDB.readDatabase();
		// The model-image copy is handed to ThreadUtils.async instead of running inline, so init
		// returns without waiting for the copy to finish.
		ThreadUtils.async(
                new Runnable() {
                    @Override
                    public void run() {
                        FilePaths.copyAssetDirToDir("asset://gui/modelimage", GaldermaDir.mainDir("models"));
                    }
                });
	}

    /**
     * Runs when the splash video completes or fails to start. Until the terms flag is stored, it
     * shows TermsOfUse.newInstance(true) without a back-stack entry, hides the bottom bar and
     * disables the top-bar buttons. Once the flag is stored it opens the coach page.
     */
    private void openFirstFragment()
    {
        mSlidingPaneLayout.setVisibility(View.VISIBLE);
        SharedPreferences sharedPref = this.getSharedPreferences(SaveActivityParams.class.getSimpleName(), MODE_PRIVATE);
        // A missing key reads as false, so a first run lands on the terms page.
        boolean viewedTerms = sharedPref.getBoolean(SaveActivityParams.VIEWED_TERMS_OF_SERVICE.name(), false);
        if (!viewedTerms) {
            setTabSection(mTermsOfUse = TermsOfUse.newInstance(true), false);
            hideBottomNavBar();
            mTopBar.disableButtons();
        } else {
            openFragment(AuxillaryFragments.COACH);
        }
    }

	/**
	 * The listener runs after every push and pop and restores the menus from the name of the top
	 * entry. A pop does not go through openFragment, so this is the only place the highlights
	 * follow Back.
	 */
	void setupFragmentManager() {
		getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // An empty stack means the base page is shown; the coach and the first
                        // terms page are added without an entry, so the bottom bar is shown again
                        // here.
                        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            mBottomNavBar.show(null);
                        } else {
                            String tag = getSupportFragmentManager()
                                    .getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1)
                                    .getName();
                            // Entries pushed with a null name, such as the product page and the
                            // visualisers reused in openFragment, leave the highlights and the bar
                            // as they are.
                            if (tag == null) {
                                return;
                            }
                            Log.d(TAG, "onBackStackChanged: " + tag);
                            mSideMenu.updateHighlighted(tag);
                            mBottomNavBar.setHighlighted(tag);
                            // Only the video recorder entry hides the bottom bar. Every other
                            // listed name shows it. TREATMENT_OPPORTUNITY and names not listed
                            // here, such as PRODUCTS, TUTORIAL, TOU and PRIVACY, leave the bar in
                            // its current state.
                            if (tag.equals(MainActivity.AuxillaryFragments.VIDEO_RECORDER.name())) {
                                hideBottomNavBar();
                            } else if (tag.equals(BottomNavBar.BottomNavMenu.UPLOAD_IMAGE.name())) {
                                mBottomNavBar.show(null);
                            } else if (tag.equals(BottomNavBar.BottomNavMenu.AGE_ME.name())) {
                                mBottomNavBar.show(null);
                            } else if (tag.equals(BottomNavBar.BottomNavMenu.TRY_ON.name())) {
                                mBottomNavBar.show(null);
                            } else if (tag.equals(BottomNavBar.BottomNavMenu.MY_GALLERY.name())) {
                                mBottomNavBar.show(null);
                            } else if (tag.equals(SideMenu.NavMenu.AGES.name())) {
                                mBottomNavBar.show(null);
                            } else if (tag.equals(SideMenu.NavMenu.DISCOUNTS.name())) {
                                mBottomNavBar.show(null);
                            } else if (tag.equals(SideMenu.NavMenu.DOCTOR_LOCATOR.name())) {
                                mBottomNavBar.show(null);
                            } else if (tag.equals(SideMenu.NavMenu.PRESCRIBING_INFO.name())) {
                                mBottomNavBar.show(null);
                            } else if (tag.equals(SideMenu.NavMenu.TREATMENT_REMINDERS.name())) {
                                mBottomNavBar.show(null);
                            } else if (tag.equals(SideMenu.NavMenu.TREATMENT_TRACKER.name())) {
                                mBottomNavBar.show(null);
                            } else if (tag.equals(MainActivity.AuxillaryFragments.GENDER_CHOOSER.name())) {
                                mBottomNavBar.show(null);
                            } else if (tag.equals(AuxillaryFragments.SHARE.name())) {
                                mBottomNavBar.show(null);
                            } else if (tag.equals(AuxillaryFragments.TREATMENT_OPPORTUNITY.name())) {
                                // do nothing
                            }
                        }
                    }
                });

	}

    /**
     * Sizes the splash video to cover the whole screen while keeping its 1080x1920 aspect. It then
     * starts the raw splash resource and opens the first page when playback ends.
     */
    private void playVideo() {
        final VideoView videoView = (VideoView) findViewById(R.id.sa_video_view);

        float videoWidth = 1080;
        float videoHeight = 1920;
        float screenWidth = LayoutManager.screenWidth;
        float screenHeight = LayoutManager.screenHeight;

        float w = screenWidth / videoWidth;
        float h = screenHeight / videoHeight;

        // Taking the larger axis ratio fills both dimensions, and one of them overflows. On a
        // 720x1280 screen both ratios are 0.667, giving 720x1280. On a 1080x1800 screen w = 1.0
        // and h = 0.9375, so ratio is 1.0 and the view stays 1080x1920, 120 pixels taller than the
        // screen.
        float ratio = Math.max(w, h);

        videoView.getLayoutParams().width = (int) (videoWidth * ratio);
        videoView.getLayoutParams().height = (int) (videoHeight * ratio);

        Log.d("SplashActivity", "ratio: " + ratio);

        // If setting up or starting the video throws, the first page opens at once instead of
        // waiting for a completion that will not come.
        try {
            // An android.resource URI built from the package name and the raw resource id.
            String path = "android.resource://" + AppKeys.getContext().getPackageName() + "/" + R.raw.splash_screen;
            videoView.setVideoURI(Uri.parse(path));
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // The video view is removed from layout before the first page opens, so it no
                    // longer covers it.
                    videoView.setVisibility(View.GONE);
                    openFirstFragment();
                }
            });
            videoView.start();
        } catch (Exception ex) {
            openFirstFragment();
        }

        // VideoView draws on its own surface; placing that surface on top keeps the splash above
        // the rest of the window while it plays.
        videoView.setZOrderOnTop(true);
    }

	void setupTopBar() {
		mTopBar = (TopBar) findViewById(R.id.top_bar);
	}

	void setupBottomNavBar() {
        mBottomNavBar = (BottomNavBar) findViewById(R.id.bottom_nav_bar);
        mISILogo = (ImageView) findViewById(R.id.bottom_nav_bar_isi_logo);
        // The ISI logo view is looked up separately and handed to the bar before the bar is shown
        // with no product.
        mBottomNavBar.setImageButton(mISILogo);
		mBottomNavBar.setDelegate(this);
        mBottomNavBar.show(null);
	}

    void setupNewPhotoManager() {
        // This activity is passed for both constructor arguments and, as a
        // NewPhotoManager.Delegate, receives onBitmapSelected and onBadPhotoSelected. The manager
        // is also registered with the activity's signals through getSignals().registerAll.
        mNewPhotoManager = new NewPhotoManager(this, this);
        getSignals().registerAll(mNewPhotoManager);
    }

	void setupSlidingPane()
	{
        mSlidingPaneLayout = (SlideFromEdgeSlidingPane) findViewById(R.id.sliding_pane_layout);
        mSlidingPaneLayout.setSliderFadeColor(getResources().getColor(R.color.fade_out_black_overlay));
        mSlidingPaneLayout.setParallaxDistance(100);
        mSlidingPaneLayout.setStartDraggingX(1);
        // The top bar's menu button is added to both no-intercept lists, so the pane does not take
        // its touches as a drag whether the pane is open or closed.
        mSlidingPaneLayout.getNoInterceptWhenOpened().add(findViewById(R.id.top_bar_menu_button));
        mSlidingPaneLayout.getNoInterceptWhenClosed().add(findViewById(R.id.top_bar_menu_button));
        mSlidingPaneLayout.setPanelSlideListener(this);

		RelativeLayout sideMenuContainer = (RelativeLayout) findViewById(R.id.sliding_content_container);
        // The side menu container gets LayoutManager.navMenuWidth and full height. In a
        // SlidingPaneLayout, that width sets how far the content slides when the pane opens.
        sideMenuContainer.setLayoutParams(new SlidingPaneLayout.LayoutParams(LayoutManager.navMenuWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        mSlidingPaneLayout.fixGaldermaIssue();

		mSideMenu = (SideMenu) findViewById(R.id.sliding_side_menu);
        mSideMenu.setDelegate(this);
        mNonSlidingContainer = (RelativeLayout) findViewById(R.id.non_sliding_content_container);
        // Requires mTopBar, which is why setupTopBar runs earlier in init.
        mTopBar.setSlidingPaneDelegate(this);
	}


    /**
     * Collects the fragments whose container id is the tab section, skipping null slots in the
     * manager's list. It returns null rather than an empty list when none match, which
     * clearTabSection treats as nothing to remove.
     */
    private List<Fragment> getTabSectionFragments() {
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        if (frags != null && frags.size() > 0) {
            frags = new ArrayList<Fragment>();
            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag != null && frag.getId() == mTabSection.getId()) {
                    frags.add(frag);
                }
            }
            if (frags.size() == 0) {
                frags = null;
            }
        } else {
            frags = null;
        }
        return frags;
    }

    /**
     * Queues a remove for each listed fragment on the given transaction, beginning a new one if it
     * is null. With a null or empty list it returns null and queues nothing.
     */
    private FragmentTransaction clearTabSection(FragmentTransaction transaction, List<Fragment> toRemove) {
        getSupportFragmentManager().getFragments();
        if (toRemove != null && toRemove.size() > 0) {
            if (transaction ==null) {
                transaction = getSupportFragmentManager().beginTransaction();
            }
            for (Fragment frag : toRemove) {
                Log.d(TAG, "removing fragment " + frag.getClass().getSimpleName());
                transaction.remove(frag);
            }
        } else {
            transaction = null;
        }
        return transaction;
    }

    /**
     * Queues removal of the fragments held by the tab section, except those of the same class as the given one.
     * @param ignore the fragment whose class should not be removed
     * @return the transaction, or null if nothing was removed
     */
    private FragmentTransaction clearTabSection(FragmentTransaction transaction, Fragment ignore) {
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        if (frags != null && frags.size() > 0) {
            List<Fragment> toRemove = new ArrayList<Fragment>();
            for (Fragment frag : frags) {
                // A tab fragment of the same class as ignore is kept, so the page being added is
                // not removed in the same transaction.
                if (frag != null && frag.getId() == mTabSection.getId() && !ignore.getClass().equals(frag.getClass())) {
                    toRemove.add(frag);
                }
            }
            // Returns before any transaction is begun when nothing matches.
            if (toRemove.size() == 0) {
                return null;
            }
            if (transaction ==null) {
                transaction = getSupportFragmentManager().beginTransaction();
            }
            for (Fragment frag : toRemove) {
                Log.d(TAG, "removing fragment " + frag.getClass().getSimpleName());
                transaction.remove(frag);
            }
        } else {
            transaction = null;
        }
        return transaction;
    }
    /**
     * findFragmentById returns the most recently added fragment in the container, so after a
     * commit has run this is the page just added; it is null before the first page.
     */
    public Fragment curTabFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.tabSection);
    }

    public boolean setTabSection(Fragment fragment, boolean addToBackStack) {
        // Defaults to no back-stack name.
        return setTabSection(fragment, addToBackStack, null);
    }

    public boolean setTabSection(Fragment fragment, boolean addToBackStack, String backStackTag) {
        // Defaults to animated transitions.
        return setTabSection(fragment, addToBackStack, backStackTag, true);
    }

    /**
     * Sets the tab section to store the given fragment.  If the current fragment is of the same class, this will
     * do nothing.
     * @return true if a fragment transaction was conducted and false if they were the same.
     */
    public boolean setTabSection(Fragment f, boolean addToBackStack, String backStackTag, boolean animate)
    {
        List<Fragment> toRemove = null;
        Fragment curTabFragment = curTabFragment();
        // Only the class is compared, so asking for the page already shown is a no-op that returns
        // false even when the new instance has different arguments. For example, TermsOfUse from
        // the side menu while the first terms page is shown.
        if (curTabFragment != null && f.getClass().equals(curTabFragment.getClass())) {
            return false;
        } else {
            toRemove = getTabSectionFragments();
        }
        // When the container has a current fragment, only that one is removed; the full scan from
        // getTabSectionFragments is used only when findFragmentById finds nothing.
        curTabFragment = curTabFragment();
        if (curTabFragment != null) {
            toRemove = new ArrayList<Fragment>();
            toRemove.add(curTabFragment);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            // The first pair animates this change and the second pair runs when the back stack
            // pops it.
            transaction.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
        }
        // The new page is added and the old one removed in the same transaction. When it is on the
        // back stack, popping the entry reverses both steps and restores the previous page.
        transaction.add(mTabSection.getId(), f);
        if (addToBackStack)
            transaction.addToBackStack(backStackTag);
        // The return value is not needed because the removals are queued on this same transaction.
        clearTabSection(transaction, toRemove);
        // commit only schedules the transaction, so until it runs, curTabFragment can still return
        // the previous page.
        transaction.commit();
        return true;
    }

	@Override
	public void toggleSlidingPane() {
			if (mSlidingPaneLayout.isOpen()) {
				mSlidingPaneLayout.closePane();
			} else {
				mSlidingPaneLayout.openPane();
			}
	}

	@Override
	public void showShareMenu() {
        mSharePage = new SharePage();
        // Pushed under the SHARE name, which the back-stack listener answers by showing the bottom
        // bar.
        setTabSection(mSharePage, true, AuxillaryFragments.SHARE.name());
	}

	@Override
	public void onSideMenuItemSelected(View view) {
        // Each side-menu item view carries its NavMenu constant as its tag.
        openFragment((SideMenu.NavMenu) view.getTag());
	}

	@Override
	public void openFragment(SideMenu.NavMenu which) {
        mSlidingPaneLayout.closePane();

        mTopBar.showShare();
        mBottomNavBar.show(null);

        boolean fragmentDisplayedChanged = false;
        switch (which) {
            case AGES:
                fragmentDisplayedChanged = setTabSection(mHowYourFaceAges = new HowYourFaceAges(), true, which.name(), false);
                break;
            case PRODUCTS:
                fragmentDisplayedChanged = setTabSection(mProductsForYou = new ProductsForYou(), true, which.name(), false);
                break;
            case TREATMENT_TRACKER:
                fragmentDisplayedChanged = setTabSection(mTreatmentTracker = new TreatmentTracker(), true, which.name());
                break;
            case TREATMENT_REMINDERS:
                fragmentDisplayedChanged = setTabSection(mTreatmentReminder = new TreatmentReminder(), true, which.name());
                break;
            case DISCOUNTS:
                fragmentDisplayedChanged = setTabSection(mRewards = new Rewards(), true, which.name(), false);
                break;
            case DOCTOR_LOCATOR:
                fragmentDisplayedChanged = setTabSection(mDoctorLocator = new DoctorLocator(), true, which.name());
                break;
            case TUTORIAL:
                fragmentDisplayedChanged = setTabSection(mHowToUse = new HowToUseApp(), true, which.name(), false);
                break;
            case PRESCRIBING_INFO:
                fragmentDisplayedChanged = setTabSection(mPrescribingInformation = new PrescribingInformation(), true, which.name(), false);
                break;
            case TOU:
                fragmentDisplayedChanged = setTabSection(mTermsOfUse = TermsOfUse.newInstance(false), true, which.name());
                break;
            case PRIVACY:
                fragmentDisplayedChanged = setTabSection(mPrivacyPolicy = new PrivacyPolicy(), true, which.name());
                break;

        }
        // Only when a new page was committed is the ISI logo cleared and, for TOU and PRIVACY, the
        // bottom bar hidden. Reopening the page already shown keeps the bar from the earlier show
        // call.
        if (fragmentDisplayedChanged) {
            mBottomNavBar.show(null);
            mTopBar.showISILogo(null, null);
            switch (which) {
                case TOU:
                    mBottomNavBar.hide();
                    break;
                case PRIVACY:
                    mBottomNavBar.hide();
                    break;
            }
        }
	}

    @Override
    public void hideBottomNavBar() {
        mBottomNavBar.hide();
    }

    @Override
    public void showBottomNavBar() {
        showBottomNavBar(null);
    }

    @Override
    public void showBottomNavBar(ProductsForYou.ProductList product) {
        // The product is passed to the bar as is; null, as from showBottomNavBar(), shows it with
        // no product.
        mBottomNavBar.show(product);
    }

    @Override
	public void onBottomBarSelected(View view) {
        // Each bottom-bar item view carries its BottomNavMenu constant as its tag.
        BottomNavBar.BottomNavMenu which = (BottomNavBar.BottomNavMenu) view.getTag();
		openFragment(which);
	}

    @Override
	public void hideISILogo() {
		// Hiding is done by showing the logo with no product and no web view.
		mTopBar.showISILogo(null, null);
	}

    @Override
	public void showISILogo(ProductsForYou.ProductList product, ISIWebview maxHeightWebView) {
		mTopBar.showISILogo(product, maxHeightWebView);
    }

	@Override
	public void startCamera() {
	}

	@Override
	public void startGalleryWithCamera() {
		mNewPhotoManager.startGalleryWithCamera();
	}

	@Override
	public void onPanelClosed(View panel) {
		// Keeps the top bar's menu icon selection in step with the pane, whether it was opened by
		// a drag or by toggleSlidingPane.
		mTopBar.setNavIconSelected(false);
	}

	@Override
	public void onPanelOpened(View panel) {
		mTopBar.setNavIconSelected(true);
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset) {
	}

	@Override
	public void onBadPhotoSelected(NewPhotoManager caller) {
		// do nothing
	}

    @Override
    public void onBitmapSelected(NewPhotoManager caller, Bitmap bmp) {
        // The photo goes to the treatment tracker that is shown, the page that asked for it.
        ((TreatmentTracker) curTabFragment()).giveImage(bmp);
    }

    @Override
    public void onBitmapSelected(String filePath, Bitmap bmp) {
        ((TreatmentTracker) curTabFragment()).giveImage(bmp);
    }

    @Override
	public void onBackPressed() {
		boolean back = BaseFragment.doBackPressed(getSupportFragmentManager());
		mSlidingPaneLayout.closePane();
		if (!back)
			super.onBackPressed();
	}

    @Override
    public void onBottomBarISISelected(Object tag) {
        Log.d(TAG, "bottomISIBarPressed: " + curTabFragment().getClass().getName());

        if (curTabFragment() instanceof ProductPage) {
            if (mProductPage != null) {
                mProductPage.onISIPressed(tag);
            }
        } else if (curTabFragment() instanceof GenderChooser) {
            ((GenderChooser) curTabFragment()).onISIPressed(tag);
        } else if (curTabFragment() instanceof ProductsForYou) {
            ((ProductsForYou) curTabFragment()).onISIPressed(tag);
        } else if (curTabFragment() instanceof TreatmentVisualiser) {
            ((TreatmentVisualiser) curTabFragment()).onISIPressed(tag);
        } else if (curTabFragment() instanceof AgingVisualiserFragment) {
            ((AgingVisualiserFragment) curTabFragment()).onISIPressed(tag);
        }
    }

    /**
     * COACH is added without a back-stack entry, so it becomes a base that Back cannot pop.
     * VIDEO_RECORDER records a new face model only when none is available. Otherwise it reuses the
     * current model in the aging or treatment visualiser, chosen by the highlighted bottom item,
     * and does nothing if neither AGE_ME nor TRY_ON is highlighted.
     */
    @Override
    public void openFragment(AuxillaryFragments which)
    {
        switch (which) {
            case COACH:
                // Re-enables the top-bar buttons that openFirstFragment disables while the terms
                // page is shown.
                mTopBar.enableButtons();
                setTabSection(mCoachScreen = new CoachScreen(), false, null);
                mBottomNavBar.show(null);
                mTopBar.showShare();
                break;
            case VIDEO_RECORDER:
                if(!ModelDef.isCurrentModelAvailable()) {
                    Log.d(TAG, "Making new model");
                    setTabSection(mVideoRecorder = new VideoRecorder(), true, which.name());
                } else {
                    Log.d(TAG, "Reusing old model");
                    if (mBottomNavBar.getHighlighted() == BottomNavBar.BottomNavMenu.AGE_ME) {
                        AgingVisualiserFragment aging = AgingVisualiserFragment.newInstance(ModelDef.currentModel());
                        // Pushed with no back-stack name, so the listener leaves the highlights
                        // unchanged for this entry.
                        setTabSection(aging, true);
                    } else if (mBottomNavBar.getHighlighted() == BottomNavBar.BottomNavMenu.TRY_ON) {
                        TreatmentVisualiser treatmentVisualiser = TreatmentVisualiser.newInstance(ModelDef.currentModel());
                        setTabSection(treatmentVisualiser, true);
                    }
                }
                break;
            case GENDER_CHOOSER:
                setTabSection(mGenderChooser = new GenderChooser(), true, which.name());
                break;
            case TREATMENT_VISUALISER:
                if(!ModelDef.isCurrentModelAvailable()) {
                    Log.d(TAG, "Making new model");
                    // With no model, the recorder is pushed under the VIDEO_RECORDER name, so the
                    // back-stack listener hides the bottom bar just as it does for a direct
                    // recorder request.
                    setTabSection(mVideoRecorder = new VideoRecorder(), true, AuxillaryFragments.VIDEO_RECORDER.name());
                } else {
                    TreatmentVisualiser treatmentVisualiser = TreatmentVisualiser.newInstance(ModelDef.currentModel());
                    setTabSection(treatmentVisualiser, true);
                }
                break;
        }
    }

    /**
     * UPLOAD_IMAGE does not set the highlight up front. It sets it only after choosing a welcome
     * page, and not at all when the overwrite prompt is used. All items clear the side-menu
     * highlight and close the pane.
     */
    @Override
    public void openFragment(BottomNavBar.BottomNavMenu which)
    {
        if (which != BottomNavBar.BottomNavMenu.UPLOAD_IMAGE) {
            mBottomNavBar.setHighlighted(which);
            mBottomNavBar.show(null);
        }
        mSideMenu.resetHighlighted();
        mSlidingPaneLayout.closePane();
        switch (which) {
            case UPLOAD_IMAGE:
                boolean hasPhoto = ModelDef.isCurrentModelAvailable();
                FlurryTracker.logEvent(FlurryTracker.UploadImage);
                // With a model present, the overwrite prompt takes over, and overwritePhotoYes or
                // overwritePhotoCancel carries on from it.
                if (hasPhoto) {
                    OverwritePhotoPrompt opp = new OverwritePhotoPrompt(this);
                    opp.setDelegate(this);
                    break;
                }
                // A welcome page already shown is kept. Otherwise the age-me welcome page replaces
                // the current page without a back-stack entry.
                if (!(curTabFragment() instanceof WelcomeLayoutTryOn) && !(curTabFragment() instanceof WelcomeLayoutAgeMe)) {
                    setTabSection(mWelcomeAgeMeLayout = WelcomeLayoutAgeMe.newInstance(true), false, BottomNavBar.BottomNavMenu.AGE_ME.name());
                }
                highlightBottomNavBar(BottomNavBar.BottomNavMenu.UPLOAD_IMAGE);
                break;
            case AGE_ME:
                setTabSection(mWelcomeAgeMeLayout = WelcomeLayoutAgeMe.newInstance(true),true, which.name());
                break;
            case TRY_ON:
                setTabSection(mWelcomeTryOnLayout = WelcomeLayoutTryOn.newInstance(false), true, which.name());
                break;
            case MY_GALLERY:
                setTabSection(mGallery = new Gallery(), true, which.name());
                break;
            default:
                // Reached for any BottomNavMenu constant not listed above.
                DialogUtils.makeToast("Invalid selection.");
        }

    }

    @Override
    public void openProductForYouFragment(ProductsForYou.ProductList which) {
        // Uses the PRODUCTS back-stack name of the side-menu entry and no animation, matching the
        // side menu's own PRODUCTS path.
        setTabSection(mProductsForYou = ProductsForYou.newInstance(which), true, SideMenu.NavMenu.PRODUCTS.name(), false);
    }
    TreatmentReminder mTreatmentReminder;

    /**
     * Replaced with a new page each time showShareMenu runs.
     */
    SharePage mSharePage;

    @Override
    public void openTreatmentReminderFragment(TreatmentReminder which) {
        mTreatmentReminder = which;
        setTabSection(which, true, SideMenu.NavMenu.TREATMENT_REMINDERS.name(), false);
    }

    @Override
    public void openWelcomeFragment() {
        // Pushed under AGE_ME, so the back-stack listener highlights that bottom item whenever
        // this entry is on top.
        setTabSection(mWelcomeAgeMeLayout = WelcomeLayoutAgeMe.newInstance(true, true), true, BottomNavBar.BottomNavMenu.AGE_ME.name());
    }

    @Override
    public BottomNavBar.BottomNavMenu getActiveBottomMenuItem() {
        return mBottomNavBar.getHighlighted();
    }

    /**
     * INIT destroys any existing container before building a new one over the non-sliding
     * container, so only one is alive at a time. HIDE tolerates a missing container, while
     * INSTRUCTIONS and INTRO require INIT to have run first.
     */
    @Override
    public void controlVideo(WidgetController.VideoController.Controls which) {
        switch (which) {
            case INIT:
                if (mVideoContainer != null) {
                    mVideoContainer.destroy();
                    mVideoContainer = null;
                }
                mVideoContainer = new VideoRecorder.VideoContainer(mNonSlidingContainer);
                break;
            case HIDE:
                if (mVideoContainer != null) {
                    mVideoContainer.hide();
                }
                break;
            case INSTRUCTIONS:
                mVideoContainer.loadInstructions();
                break;
            case INTRO:
                mVideoContainer.loadIntro();
                break;
        }
    }

    @Override
    public void hideTopBar() {
        mTopBar.hide();
    }

    @Override
    public void showTopBar() {
        mTopBar.show();
    }

    public void openProductPageFragment(ProductPage nextFragment)
    {
        mProductPage = nextFragment;
        setTabSection(mProductPage, true, null, false);
    }

    @Override
    public void close() {
        mSlidingPaneLayout.closePane();
    }

    /**
     * Rebuilds the tab section's layout params. The section always sits above the bottom bar, and
     * sits below the top bar only when the top bar is opaque, so a transparent top bar overlays
     * the page. The top bar is brought to front so it draws over the page in that case.
     */
    @Override
    public void setTopBarTransparent(boolean isTransparent) {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ABOVE, R.id.bottom_nav_bar);
        mTopBar.setTransparent(isTransparent);
        mTopBar.bringToFront();
        mSlidingPaneLayout.requestLayout();
        if (!isTransparent) {
            rlp.addRule(RelativeLayout.BELOW, R.id.top_bar);
        }
        mTabSection.setLayoutParams(rlp);
    }

    @Override
    public void setTopBarButtonsEnabled(boolean isEnabled) {
        if (isEnabled) {
            mTopBar.enableButtons();
        } else {
            mTopBar.disableButtons();
        }
    }

    @Override
    public void highlight(SideMenu.NavMenu which) {
        // Null clears the side-menu highlight; otherwise the constant's name is matched, as with
        // back-stack tags.
        if (which == null) {
            mSideMenu.resetHighlighted();
        } else {
            mSideMenu.updateHighlighted(which.name());
        }
    }

    @Override
    public void highlightBottomNavBar(BottomNavBar.BottomNavMenu which) {
        mBottomNavBar.setHighlighted(which);
    }

    @Override
    public void overwritePhotoYes() {
        ModelDef.startOverWithNewFile();
        if (curTabFragment() instanceof WelcomeLayoutTryOn) {
            setTabSection(mWelcomeTryOnLayout = WelcomeLayoutTryOn.newInstance(false), false);
            FaceAdjustFragment.whereToGoAfterSave = BottomNavBar.BottomNavMenu.TRY_ON;
        } else if (curTabFragment() instanceof WelcomeLayoutAgeMe) {
            setTabSection(mWelcomeAgeMeLayout = WelcomeLayoutAgeMe.newInstance(true), false);
            FaceAdjustFragment.whereToGoAfterSave = BottomNavBar.BottomNavMenu.AGE_ME;
        } else {
            setTabSection(mWelcomeAgeMeLayout = WelcomeLayoutAgeMe.newInstance(true), false);
            FaceAdjustFragment.whereToGoAfterSave = BottomNavBar.BottomNavMenu.AGE_ME;
        }
        mBottomNavBar.show(null);
        // UPLOAD_IMAGE is highlighted last, after the bottom bar is shown again.
        highlightBottomNavBar(BottomNavBar.BottomNavMenu.UPLOAD_IMAGE);
    }

    @Override
    public void overwritePhotoCancel() {

    }

    @Override
    public void share() {
        try {
            if (ShareUtils.supportFacebook()) {
                FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(this);
                builder.setLink("https://play.google.com/store?hl=en");
                builder.setPicture("http://link.example/img");
                FacebookDialog shareDialog = builder.build();
                shareDialog.present();
            } else {
                DialogUtils.makeToast("This option requires the Facebook app.");
            }
        } catch (Exception e) {
            DialogUtils.makeToast("This option requires the Facebook app.");
        }
    }

    @Override
    public void showDividers(boolean shouldShow) {
        // Passes through to the bottom bar.
        mBottomNavBar.showDividers(shouldShow); }
}
