package com.selverel.galderma.controller;

import com.selverel.galderma.MainActivity;
import com.selverel.galderma.fragments.ProductsForYou;
import com.selverel.galderma.fragments.TreatmentReminder;
import com.selverel.galderma.widgets.BottomNavBar;
import com.selverel.galderma.widgets.ISIWebview;
import com.selverel.galderma.widgets.SideMenu;

/**
 * The controls that the host activity offers to its fragments. Fragments reach them with
 * FragmentUtils.getParent(fragment, WidgetController.X.class).
 */
public interface WidgetController {

    interface BottomNavBarController {
        void hideBottomNavBar();

        void showBottomNavBar();

        /** Shows the bar for a product; null shows it without a product. */
        void showBottomNavBar(ProductsForYou.ProductList product);

        void highlightBottomNavBar(BottomNavBar.BottomNavMenu which);

        void showDividers(boolean shouldShow);
    }

    interface TopBarController {
        void hideISILogo();

        void showISILogo(ProductsForYou.ProductList product, ISIWebview maxHeightWebView);

        void hideTopBar();

        void showTopBar();

        void setTopBarTransparent(boolean isTransparent);

        void setTopBarButtonsEnabled(boolean isEnabled);
    }

    interface FragmentController {
        void openFragment(SideMenu.NavMenu which);

        void openFragment(MainActivity.AuxillaryFragments which);

        void openFragment(BottomNavBar.BottomNavMenu which);

        void openProductForYouFragment(ProductsForYou.ProductList which);

        void openTreatmentReminderFragment(TreatmentReminder which);

        void openWelcomeFragment();

        /** The bottom-bar item the user is in, whose flow a capture follows. */
        BottomNavBar.BottomNavMenu getActiveBottomMenuItem();
    }

    interface VideoController {
        enum Controls {
            INIT,
            HIDE,
            INSTRUCTIONS,
            INTRO
        }

        void controlVideo(Controls which);
    }

    interface SideMenuController {
        void close();

        /** Highlights one menu item; null highlights none. */
        void highlight(SideMenu.NavMenu which);
    }

    interface PhotoGetter {
        void startCamera();

        void startGalleryWithCamera();
    }

    interface FacebookShare {
        void share();
    }
}
