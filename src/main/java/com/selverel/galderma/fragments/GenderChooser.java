/*
 * Lets the user pick male or female and then starts the treatment visualiser for a stock model. A
 * `MaleFemaleView` reports the choice through the delegate callback. The callback builds a new
 * `ModelDef`, loads face points for its front, left and right sides and gives it a fresh
 * `ColorAdjustment`. It then adds a `TreatmentVisualiser` into this fragment's container through
 * the fragment manager, on the back stack. `onISIPressed` forwards to that visualiser, so it needs
 * a gender to have been chosen first.
 */
package com.selverel.galderma.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.visualiser.data.ColorAdjustment;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.enhancer.TreatmentVisualiser;
import com.selverel.galderma.widgets.BottomNavBar;
import com.selverel.galderma.widgets.MaleFemaleView;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ViewUtils;

public class GenderChooser
    extends BaseFragment
    implements MaleFemaleView.MaleFemaleDelegate
{
    View mView;
    FrameLayout mNextFragmentContainer;
    /**
     * Null until `onGenderSelected` runs. It is replaced by a new instance on each selection.
     */
    TreatmentVisualiser mTreatmentVisualizer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FlurryTracker.logEvent(FlurryTracker.ModelGenderSelection);

        mView = inflater.inflate(R.layout.fragment_gender_chooser, container, false);

        MaleFemaleView mfv = (MaleFemaleView)mView.findViewById(R.id.malefemaleview);
        // The view calls back into `onGenderSelected` when the user picks.
        mfv.setDelegate(this);

        mNextFragmentContainer = (FrameLayout)mView.findViewById(R.id.male_female_next_fragment);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        ViewUtils.matchParent(getView());
    }

    @Override
    public void onResume() {
        super.onResume();

        // highlight the try_on button if the user is still here...

        if (this.isVisible()) {
            // Runs only while this fragment is added and not hidden.
            FragmentUtils.getParent(
                this, WidgetController.BottomNavBarController.class
            ).highlightBottomNavBar(BottomNavBar.BottomNavMenu.TRY_ON);
        }
    }

    // starts model process - opens the treatment visualiser for a stock model
    @Override
    public void onGenderSelected(boolean isMale)
    {
        ModelDef model = new ModelDef(true, isMale);
        // Face points are loaded for all three sides before the visualiser receives the model.
        model.mFrontSide.loadFacePoints();
        model.mLeftSide.loadFacePoints();
        model.mRightSide.loadFacePoints();
        model.mColorAdjustment = new ColorAdjustment();

        // set up the next fragment...
        mTreatmentVisualizer = TreatmentVisualiser.newInstance(model);

        // The container is shown before the commit adds the visualiser into it.
        mNextFragmentContainer.setVisibility(View.VISIBLE);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.male_female_next_fragment, mTreatmentVisualizer);
        // Because the transaction is on the back stack, Back pops the visualiser off again.
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * Passes the tag unchanged to the most recently created visualiser.
     */
    public void onISIPressed(Object tag) {
        mTreatmentVisualizer.onISIPressed(tag);
    }
}
