/*
 * Exercises MainActivity's start-up and navigation: the terms page on first launch, the coach
 * screen afterwards, the side menu, the bottom bar and Back. Clicks go through a helper that first
 * asserts the view is shown and enabled, then advances the main looper while drawing the window so
 * animations have finished before anything is checked. assertHighlights pins the current tab
 * fragment's class and requires that only the expected side-menu and bottom-bar rows are selected.
 * A shadow that makes VideoView reject its URI checks that start-up carries on without the splash.
 */
package com.selverel.galderma.jobs;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.selverel.galderma.AppLauncher;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.*;
import com.selverel.galderma.widgets.BottomNavBar.BottomNavMenu;
import com.selverel.galderma.widgets.SideMenu.NavMenu;
import com.selverel.galderma.widgets.SlideFromEdgeSlidingPane;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Start-up (terms, coach screen) and the side menu, bottom bar and Back, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartAndNavigationTest {

    static void click(View v) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // here, as does a hidden or disabled view.
        assertTrue(v.isShown() && v.isEnabled() && v.performClick());
        frames(v.getRootView());
    }

    /** The host's part: display frames over most of a second, so slides and page animations run to their end. */
    static void frames(View root) {
        // The bitmap takes the root's laid-out size; Bitmap.createBitmap throws when either side
        // is zero, so the window must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Four steps of 200 ms advance 800 ms in all, drawing after each so animations driven by
        // drawing move on.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    static void back(MainActivity a) {
        a.onBackPressed();
        frames(a.getWindow().getDecorView());
    }

    static MainActivity launchAccepted() throws Exception {
        // commit() stores the flag synchronously, so the launch below skips the terms page and
        // opens the coach screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("SaveActivityParams", Context.MODE_PRIVATE).edit()
                .putBoolean("VIEWED_TERMS_OF_SERVICE", true).commit();
        return (MainActivity) AppLauncher.launch();
    }

    static View row(MainActivity a, int container, Object tag) {
        // Rows are tagged with their enum constant, so the constant itself is the lookup key.
        return ((ViewGroup) a.findViewById(container)).findViewWithTag(tag);
    }

    @Test
    public void acceptTermsOnFirstLaunchThenCoachScreenOnNextLaunch() throws Exception {
        // Without the stored flag the terms page comes first, with the menu button disabled and
        // the bottom bar gone.
        MainActivity a = (MainActivity) AppLauncher.launch();
        assertTrue(a.curTabFragment() instanceof TermsOfUse);
        assertFalse(a.findViewById(R.id.top_bar_menu_button).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.bottom_nav_bar).getVisibility());

        click(a.findViewById(R.id.tou_button));
        assertTrue(a.getSharedPreferences("SaveActivityParams", Context.MODE_PRIVATE).getBoolean("VIEWED_TERMS_OF_SERVICE", false));
        assertTrue(a.curTabFragment() instanceof CoachScreen);
        assertTrue(a.findViewById(R.id.top_bar_menu_button).isEnabled());
        assertTrue(a.findViewById(R.id.top_bar_share_button).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_nav_bar).getVisibility());
        AppLauncher.screenshot(a, "coach");

        // A second launch reads the flag stored by accepting and opens the coach screen directly.
        MainActivity again = (MainActivity) AppLauncher.launch();
        assertTrue(again.curTabFragment() instanceof CoachScreen);
        assertTrue(again.findViewById(R.id.top_bar_menu_button).isEnabled());
    }

    @Test
    public void coachScreenButtonsOpenWelcomeTryOnAndGallery() throws Exception {
        MainActivity a = launchAccepted();
        // Parallel arrays: the button at index i must open the page class at the same index, and
        // Back must return to the coach screen each time.
        int[] buttons = {R.id.coach_button, R.id.coach_button_1, R.id.coach_button_2, R.id.coach_button_3, R.id.coach_button_4};
        Class<?>[] pages = {WelcomeLayoutAgeMe.class, WelcomeLayoutTryOn.class, WelcomeLayoutAgeMe.class, Gallery.class, WelcomeLayoutAgeMe.class};
        for (int i = 0; i < buttons.length; i++) {
            click(a.findViewById(buttons[i]));
            assertEquals(pages[i], a.curTabFragment().getClass());
            back(a);
            assertTrue(a.curTabFragment() instanceof CoachScreen);
        }
    }

    @Test
    public void sideMenuAndBottomBarOpenAndHighlightPagesAndBackFollows() throws Exception {
        MainActivity a = launchAccepted();
        SlideFromEdgeSlidingPane pane = (SlideFromEdgeSlidingPane) a.findViewById(R.id.sliding_pane_layout);
        View menu = a.findViewById(R.id.top_bar_menu_button);
        click(menu);
        assertTrue(pane.isOpen() && menu.isSelected());
        click(menu);
        assertFalse(pane.isOpen() || menu.isSelected());

        // Indexed by NavMenu ordinal, so this list must follow the enum's declaration order with
        // one class per constant.
        Class<?>[] pages = {HowYourFaceAges.class, ProductsForYou.class, TreatmentTracker.class, TreatmentReminder.class,
                Rewards.class, DoctorLocator.class, HowToUseApp.class, PrescribingInformation.class, TermsOfUse.class, PrivacyPolicy.class};
        for (NavMenu item : NavMenu.values()) {
            click(menu);
            click(row(a, R.id.sliding_side_menu, item));
            assertFalse(pane.isOpen());
            assertHighlights(a, pages[item.ordinal()], item, null);
            if (item == NavMenu.TOU || item == NavMenu.PRIVACY) {
                // These pages hide the bottom bar until their close icon pops them.
                assertFalse(a.findViewById(R.id.bottom_nav_bar).isShown());
                click(a.findViewById(item == NavMenu.TOU ? R.id.tou_close : R.id.pp_close));
                // Closing returns to PrescribingInformation, the last page left before these two
                // in enum order, and its row is highlighted again.
                assertHighlights(a, PrescribingInformation.class, NavMenu.PRESCRIBING_INFO, null);
            }
        }
        // Indexed by BottomNavMenu ordinal; the first two items open the same welcome class.
        Class<?>[] tabs = {WelcomeLayoutAgeMe.class, WelcomeLayoutAgeMe.class, WelcomeLayoutTryOn.class, Gallery.class};
        for (BottomNavMenu item : BottomNavMenu.values()) {
            click(row(a, R.id.bottom_nav_bar, item));
            assertHighlights(a, tabs[item.ordinal()], null, item);
        }
        // Back pops MY_GALLERY, TRY_ON, PRESCRIBING_INFO in turn; UPLOAD_IMAGE put its welcome page in without an entry.
        back(a);
        assertHighlights(a, WelcomeLayoutTryOn.class, null, BottomNavMenu.TRY_ON);
        back(a);
        assertHighlights(a, WelcomeLayoutAgeMe.class, NavMenu.PRESCRIBING_INFO, null);
        back(a);
        assertHighlights(a, HowToUseApp.class, NavMenu.TUTORIAL, null);
    }

    /** The host's media player cannot take the splash video. */
    @Implements(VideoView.class)
    public static class BrokenVideoView extends ShadowVideoView {
        @Implementation
        protected void setVideoURI(Uri uri) {
            // Throwing from setVideoURI makes the splash fail as soon as the video is given its
            // source.
            throw new IllegalStateException("no media player");
        }
    }

    @Test
    @Config(shadows = BrokenVideoView.class)
    public void splashThatCannotBeSetUpGoesStraightToTheFirstPage() throws Exception {
        MainActivity a = (MainActivity) AppLauncher.launch();
        // The main pane is visible and the terms page open even though the splash could not be set
        // up.
        assertEquals(View.VISIBLE, a.findViewById(R.id.sliding_pane_layout).getVisibility());
        assertTrue(a.curTabFragment() instanceof TermsOfUse);
    }

    static void assertHighlights(MainActivity a, Class<?> page, NavMenu side, BottomNavMenu bottom) {
        // Checks the exact class, then every row: only the given item is selected and null means
        // none in that group; the item name is the failure message.
        assertEquals(page, a.curTabFragment().getClass());
        for (NavMenu item : NavMenu.values()) {
            assertEquals(item.name(), item == side, row(a, R.id.sliding_side_menu, item).isSelected());
        }
        for (BottomNavMenu item : BottomNavMenu.values()) {
            assertEquals(item.name(), item == bottom, row(a, R.id.bottom_nav_bar, item).isSelected());
        }
    }

    @Test
    public void coachScreenLeftBehindNoLongerFollowsLayoutPasses() throws Exception {
        MainActivity a = launchAccepted();
        View filler = a.findViewById(R.id.coach_button_filler);
        // While the coach screen is current, the filler has a positive height.
        assertTrue(filler.getLayoutParams().height > 0);
        click(a.findViewById(R.id.coach_button));
        assertTrue(a.curTabFragment() instanceof WelcomeLayoutAgeMe);
        // A listener still registered would reset the height on this global layout; the height
        // staying 0 shows the left coach screen no longer reacts.
        filler.getLayoutParams().height = 0;
        a.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, filler.getLayoutParams().height);
    }
}
