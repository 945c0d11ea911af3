/*
 * Computes the pixel sizes used by the app's layouts and publishes them as public static fields
 * that views read directly. Screen width, height and pixels-per-centimetre come from DeviceInfo,
 * so DeviceInfo must be able to report them when this class is first used. Most sizes are plain
 * percentages of one screen dimension. Bar, menu and tracker sizes also go through
 * NumberUtils.clamp with centimetre bounds, which keeps them usable on very small or very large
 * screens.
 */
package com.selverel.galderma;

import com.selverel.math.NumberUtils;
import com.selverel.utils.DeviceInfo;

/**
 * Code to dynamically change layout sizes.
 * Change layout parameters here and view is changed everywhere.
 */
public class LayoutManager {

    public static int welcomeLayoutButtonHeight;
    public static int welcomeLayoutButtonMargin;
    public static int welcomeLayoutButtonWidth;
    public static int welcomeLayoutTextSize;
    public static int screenHeight;
    public static int screenWidth;
    public static int mainTopButtonWidth;
    public static int mainTopButtonPadding;
    public static int mainTopLogoWidth;
    public static int mainTopBarMenuHeight;
    public static int navMenuWidth;
    public static int navMenuHeight;
    public static int navMenuIconWidth;
    public static int navMenuXPadding;
    public static int navMenuIconYPadding;
    public static int mainBottomBarButtonWidth;
    public static int mainBottomBarMenuHeight;
    public static int mainBottomBarMenuHorizontalPadding;
    public static int mainBottomBarMenuYPadding;
    public static int mainBottomBarMenuXPadding;
    public static int mainBottomBarText;
    public static int appointmentListTopPadding;
    public static int touGlobalXPadding;
    public static int touGlobalYPadding;
    public static int touTitleTextSize;
    public static int touIconWidth;

    // ***Perfect UI Start ***
    public static int pfuLogoWidth;
    public static int pfuLogoProductDescriptionWidth;
    public static int pfuCloseWidth;
    public static int pfuLogoArrowWidth;
    public static int pfuISIWidth;
    public static int pfuLeftMargin;
    public static int pfuISIAcceptWidth;
    public static int pfuISIAcceptHeight;
    // ***Perfect UI End ***

    public static int calendarTitleHeight;
    public static int calendarArrowWidth;
    public static int calendarBottomBarHeight;
    public static int calendarBottomIconWidth;
    public static int calendarDaysHeight;
    public static int calendarAppointmentHeight;
    public static int calendarNewReminderHeight;
    public static int calendarNewReminderFillerHeight;
    public static int calendarEntryAppointmentHeight;
    public static int calendarEntryButtonHeight;
    public static int calendarEntryFillerHeight;

    public static int calendarReminderSummaryHeight;
    public static int calendarReminderLabelLeftPadding;

    public static int treamentTrackerTextSize;

    public static int treatmentTrackerSummaryHeight;

    public static int treatmentTrackerSummaryTextSize;
    public static int treatmentTrackerSliderBarHeight;

    public static int sharePageFontSize;
    public static int treatmentOpportunityFontSize;
    public static int productButtonFontSize;
    
    public static int galleryWelcomeFontSize;


    static {
        // Runs once, the first time the class is used. Because init is private and has no other
        // caller, the values are never recomputed, for example after a change of screen size.
        init();
    }

    private static void init() {
        screenWidth = DeviceInfo.getScreenWidth();
        screenHeight = DeviceInfo.getScreenHeight();

		/*
		 * WelcomeLayout:
		 * REQUIREMENTS:
		 * --led width should be 90 percent of screenWidth
		 * --led heights should be 15 percent of screenWidth
		 * --welcome layout button vertical distance = (screen height * .10)
		 */

        welcomeLayoutButtonWidth = (int)(screenWidth * .90);
        // Both button width and height come from screen width, so the button stays at a 6:1 ratio.
        // On a 1080x1920 screen: width 972, height 162, margin 192.
        welcomeLayoutButtonHeight = (int)(screenWidth * .15);
        welcomeLayoutButtonMargin = (int)(screenHeight *.10);
        // Text is 30% of the button height, so 162 gives 48.
        welcomeLayoutTextSize = (int)(welcomeLayoutButtonHeight * .3);


		/*
		 * TOP AND BOTTOM BARS REQUIREMENTS:
		 * --buttonWidth = 7 percent screenWidth, between .6 cm and 3 cm
		 * --logoWidth = 50 percent of screenWidth
         * --buttonPadding = 20 percent of buttonWidth
		 */

        double pixelsPerCm = DeviceInfo.ppc();

        // Centimetre bounds are converted to pixels with pixelsPerCm and passed as the second and
        // third arguments, larger bound first. Example with width 1080 and 100 px/cm: the 7% rule
        // gives 75.6, which lies between 60 and 300, so the button is 75 px and its padding is 15.
        mainTopButtonWidth = (int)NumberUtils.clamp(screenWidth * .07, 3 * pixelsPerCm, .6 * pixelsPerCm);
        mainTopButtonPadding = (int)(mainTopButtonWidth * .2);
        // With the same numbers, 50% of width is 540 px, above the 4.5 cm bound of 450 px.
        mainTopLogoWidth = (int)NumberUtils.clamp(screenWidth * .5, 4.5 * pixelsPerCm, 1 * pixelsPerCm);
		// The lower bound is the top button plus padding on both sides, so the bar can hold the
		// button. In the example that is 75 + 2*15 = 105 px.
		mainTopBarMenuHeight = (int)NumberUtils.clamp(screenHeight * .07, 4 * pixelsPerCm, mainTopButtonWidth + mainTopButtonPadding * 2);

		// The nav icon width and horizontal padding below derive from this width. A width of 1080
		// gives 864, then an icon of 172 and padding of 21.
		navMenuWidth = (int)(screenWidth * .80f);
		// Sets the menu row height between 0.6 cm and 2.5 cm. The icon's vertical padding is 20%
		// of this value.
		navMenuHeight = (int)NumberUtils.clamp(screenHeight * .07, 2.5 * pixelsPerCm, .6 * pixelsPerCm);
		navMenuIconWidth = (int)(navMenuWidth * .2);
		navMenuXPadding = (int)(navMenuWidth * .025);
		navMenuIconYPadding = (int)(navMenuHeight * .2);

        // The bottom bar's horizontal and vertical paddings and its text size scale from this
        // clamped width and height rather than from the screen directly.
        mainBottomBarButtonWidth = (int)NumberUtils.clamp(screenWidth * .3, 4 * pixelsPerCm, 2 * pixelsPerCm);
        mainBottomBarMenuHeight = (int)NumberUtils.clamp(screenHeight * .08, 2 * pixelsPerCm, .75 * pixelsPerCm);
        mainBottomBarMenuHorizontalPadding = (int)(screenWidth * .1);
        mainBottomBarMenuYPadding = (int)(mainBottomBarMenuHeight * .11);
        mainBottomBarMenuXPadding = (int)(mainBottomBarButtonWidth * .1);
        // Text size is 7% of the bottom button width, so a 300 px button gives 21.
        mainBottomBarText = (int)(mainBottomBarButtonWidth * .07);

        appointmentListTopPadding = (int)(screenHeight * .02);

        sharePageFontSize = (int)(screenHeight * .02);
        treatmentOpportunityFontSize = (int)(screenHeight *.03);
        
        galleryWelcomeFontSize = (int)(screenHeight *.03);

        touGlobalXPadding = (int)(screenWidth * .05);
        touGlobalYPadding = (int)(screenHeight * .05);
        touTitleTextSize = (int)(screenWidth * .05);
        touIconWidth = (int)(screenWidth * .09);

        // ***Perfect UI Start ***
        pfuLogoWidth = (int)(screenWidth * .2);
        pfuLogoProductDescriptionWidth = (int)(screenWidth * .3);
        pfuCloseWidth = (int)(screenWidth * .1);
        pfuLogoArrowWidth = (int)(screenWidth * .1);
        pfuISIWidth = (int)(screenWidth * .2);
        pfuLeftMargin = (int)(screenWidth * .03);
        pfuISIAcceptWidth = (int)(screenWidth * .8);
        // This is the only Perfect UI size taken from screen height; the others are fractions of
        // width.
        pfuISIAcceptHeight = (int)(screenHeight * .15);
        // ***Perfect UI End ***

        calendarTitleHeight = (int)(screenHeight * .075);
        calendarArrowWidth = (int)(screenWidth * .15);
        calendarBottomBarHeight = (int)(screenHeight * .15);
        // The icon width is taken from screen height, two thirds of the bottom bar height above
        // it.
        calendarBottomIconWidth = (int)(screenHeight * .1);

        calendarEntryAppointmentHeight = (int)(screenHeight * .15);
        calendarEntryFillerHeight = (int)(screenHeight * .10);
        calendarEntryButtonHeight = (int)(screenHeight * .1);

        calendarAppointmentHeight = (int)(screenHeight * .10);

        calendarNewReminderHeight = (int)(screenHeight * .07);
        calendarNewReminderFillerHeight = (int)(screenHeight * .05);

        calendarReminderSummaryHeight = (int)(screenHeight *.03);
        calendarReminderLabelLeftPadding = (int)(screenWidth * .03);

        treamentTrackerTextSize = (int)(screenHeight *.02);

        treatmentTrackerSummaryHeight = (int)NumberUtils.clamp(screenHeight * .06, 2.5 * pixelsPerCm, 1 * pixelsPerCm);
        // A fixed 5 sp converted to pixels, independent of screen size.
        treatmentTrackerSummaryTextSize = (int)DeviceInfo.spToPixels(5);
        // The slider bar height is kept between 1.5 cm and 2.5 cm. At 1920 px height and 100
        // px/cm, the 11% rule gives 211 px, within 150..250.
        treatmentTrackerSliderBarHeight = (int)NumberUtils.clamp(screenHeight * .11, 2.5 * pixelsPerCm, 1.5 * pixelsPerCm);

        // At 1920 px height this gives 25.
        productButtonFontSize =  (int)(screenHeight *.0134);
    }
}
