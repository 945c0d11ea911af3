/*
 * Builds a one-time coaching overlay and sends the user onward when they tap it. `onCreateView`
 * does the setup. It decodes two full-colour images from assets and sizes the main button from
 * screen dimensions. It registers a layout listener that keeps a filler view in proportion to its
 * container. It gives four hit areas, each one third of the screen wide, their targets: Try On, My
 * Gallery or the welcome page. Navigation, bottom-bar state and side-menu highlighting are all
 * handed to controller interfaces found up the fragment's parent chain. The dividers are hidden
 * while resumed and restored on pause. The layout listener added here has to be removed again in
 * `onDestroyView`.
 */
package com.selverel.galderma.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.galderma.widgets.BottomNavBar;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.makeup.base.common.MemoryManager;

public class CoachScreen extends BaseFragment {

    /**
     * Kept after `onCreateView` returns so that the layout listener and `onDestroyView` can still
     * find child views by id.
     */
    View mView;
    /**
     * Holds the exact listener instance that was added, because `onDestroyView` can only
     * unregister it by passing that same object back.
     */
    ViewTreeObserver.OnGlobalLayoutListener mFillerListener;

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        mView = inflater.inflate(R.layout.layout_coach, container, false);

        ViewUtility.setBackground(
            (RelativeLayout)mView.findViewById(R.id.coach_container),
            "asset://gui/tou/background.png",
            false
        );

        ImageView coachBackground1 = (ImageView)mView.findViewById(R.id.coach_background_1);
        coachBackground1.setImageBitmap(BitmapUtils.easyDecode(
            "asset://gui/coach_1.png",
            Bitmap.Config.ARGB_8888,
            false,
            MemoryManager.getPixelCountForPhoto()
        ));

        ImageView coachBackground2 = (ImageView)mView.findViewById(R.id.coach_background_2);
        coachBackground2.setImageBitmap(BitmapUtils.easyDecode(
            "asset://gui/coach_2.png",
            Bitmap.Config.ARGB_8888,
            false,
            MemoryManager.getPixelCountForPhoto()
        ));

        // Declared final so the anonymous layout listener below can capture it.
        final RelativeLayout coachContainer2 = (RelativeLayout)mView.findViewById(R.id.coach_container_2);

        // The filler height depends on the container's measured height, which exists only after
        // layout. So it is set in a global layout listener that runs again on every layout pass
        // until onDestroyView removes it.
        coachContainer2
            .getViewTreeObserver()
            .addOnGlobalLayoutListener(mFillerListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout()
            {
                // The filler is looked up again on every pass. For example, a 980 px container
                // gives a 90 px filler and a 500 px one gives 45000 / 980 = 45 px, because integer
                // division truncates. Multiplying before dividing keeps that precision.
                View coachButtonFiller = mView.findViewById(R.id.coach_button_filler);

                // filler height scales with the container (90 of 980 units)
                int fillerHeight = coachContainer2.getHeight() * 90 / 980;

                // A changed height asks for a new layout; an unchanged one does not, so the
                // pass that follows does not ask again.
                if (coachButtonFiller.getLayoutParams().height != fillerHeight) {
                    coachButtonFiller.getLayoutParams().height = fillerHeight;
                    coachButtonFiller.requestLayout();
                }
            }
        });

        LinearLayout coachButton = (LinearLayout)mView.findViewById(R.id.coach_button);
        // Integer division, so a 1920 px screen height gives a 174 px button.
        coachButton.getLayoutParams().height = LayoutManager.screenHeight / 11;
        GalButton.styleShadow(coachButton);

        TextView coachText1 = (TextView)mView.findViewById(R.id.coach_text1);
        coachText1.setText("GOT IT!");
        coachText1.setTypeface(GalFont.getGothamBold());
        // Duplicating the parent's state lets the colour state list follow the button's pressed
        // state even though only the `LinearLayout` receives the click.
        coachText1.setDuplicateParentStateEnabled(true);
        coachText1.setTextColor(getResources().getColorStateList(R.drawable.welcome_button_text));

        TextView coachText2 = (TextView)mView.findViewById(R.id.coach_text2);
        coachText2.setText("LET'S GET STARTED!");
        coachText2.setTypeface(GalFont.getGothamBook());
        coachText2.setDuplicateParentStateEnabled(true);
        coachText2.setTextColor(getResources().getColorStateList(R.drawable.welcome_button_text));
        coachText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.welcomeLayoutTextSize * 0.8f);

        // Both labels end up at the same size, 0.8 of `welcomeLayoutTextSize`, given in raw
        // pixels.
        coachText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.welcomeLayoutTextSize * 0.8f);

        // Tapping anywhere on the button leads to the welcome page, the same path as
        // `openWelcomePage`.
        coachButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openWelcomePage();
            }
        });

        View coachButton1 = mView.findViewById(R.id.coach_button_1);
        View coachButton2 = mView.findViewById(R.id.coach_button_2);
        View coachButton3 = mView.findViewById(R.id.coach_button_3);
        View coachButton4 = mView.findViewById(R.id.coach_button_4);

        // Each hit area is a third of the screen width, for example 360 px on a 1080 px screen.
        coachButton1.getLayoutParams().width = LayoutManager.screenWidth / 3;
        coachButton2.getLayoutParams().width = LayoutManager.screenWidth / 3;
        coachButton3.getLayoutParams().width = LayoutManager.screenWidth / 3;
        coachButton4.getLayoutParams().width = LayoutManager.screenWidth / 3;

        coachButton1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Navigation goes through the `FragmentController` found among this fragment's
                // parents, not through this fragment.
                FragmentUtils.getParent(
                    CoachScreen.this,
                    WidgetController.FragmentController.class
                ).openFragment(BottomNavBar.BottomNavMenu.TRY_ON);
            }
        });

        coachButton2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Buttons 2 and 4 both lead to the welcome fragment, like the main coach button.
                FragmentUtils.getParent(
                        CoachScreen.this,
                        WidgetController.FragmentController.class
                ).openWelcomeFragment();
            }
        });

        coachButton3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentUtils.getParent(
                    CoachScreen.this,
                    WidgetController.FragmentController.class
                ).openFragment(BottomNavBar.BottomNavMenu.MY_GALLERY);
            }
        });

        coachButton4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentUtils.getParent(
                        CoachScreen.this,
                        WidgetController.FragmentController.class
                ).openWelcomeFragment();
            }
        });


        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Called after super and paired with the registration in `onCreateView`. Without it the
        // listener would stay attached to the container's tree observer after the view is torn
        // down.
        ViewUtility.removeOnGlobalLayoutListener(mView.findViewById(R.id.coach_container_2), mFillerListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        ViewUtils.matchParent(getView());

        // Passing null clears the side-menu highlight each time the screen starts.
        FragmentUtils.getParent(
            this,
            WidgetController.SideMenuController.class
        ).highlight(null);
    }

    /**
     * Asks the parent `FragmentController` to show the welcome fragment.
     */
    public void openWelcomePage()
    {
        FragmentUtils.getParent(
            this,
            WidgetController.FragmentController.class
        ).openWelcomeFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bottom bar is changed only when this fragment is added and not hidden.
        if (this.isVisible()) {
            FragmentUtils.getParent(
                this,
                WidgetController.BottomNavBarController.class
            ).highlightBottomNavBar(null);

            // Dividers are hidden only while this screen is resumed.
            FragmentUtils.getParent(
                this,
                WidgetController.BottomNavBarController.class
            ).showDividers(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dividers are restored on every pause, even when `onResume` skipped hiding them.
        FragmentUtils.getParent(
            this,
            WidgetController.BottomNavBarController.class
        ).showDividers(true);
    }
}
