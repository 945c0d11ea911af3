/*
 * Shows a model's face photo and lets the user age it, with a drag that picks the face side and a
 * slider that sets how much aging is applied. The ModelDef arrives through the argument Bundle.
 * onViewCreated builds an AgingVisualiser from it and wires the drag delegate, slider and buttons.
 * Every path ends in updateAging, which copies the processor's current output into the drag view.
 * The two buttons navigate through the parent fragment controller, and onResume keeps the bottom
 * navigation bar shown.
 */
package com.selverel.galderma.visualiser.aging;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.manuelpeinado.imagelayout.ImageLayout;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.drag.Clamp;
import com.selverel.galderma.visualiser.drag.DragBitmapView;
import com.selverel.galderma.visualiser.enhancer.TreatmentVisualiser;
import com.selverel.galderma.visualiser.video.camera.AspectRetainDrawable;
import com.selverel.galderma.widgets.BottomNavBar;
import com.selverel.galderma.widgets.SideMenu;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.widget.BannerImage;
import com.selverel.libs.widget.ProgressOverlay2;
import com.selverel.libs.widget.SeekBarEx;
import com.selverel.utils.DeviceInfo;

public class AgingVisualiserFragment extends BaseFragment {

    /**
     * The constant's name() is the Bundle key, so newInstance and onViewCreated stay in step
     * through this enum.
     */
    enum Params {
        modelDef,
    }

    /**
     * Fails fast on null so a missing model surfaces here and not later in onViewCreated. The
     * model is stored as Serializable and read back from the arguments, so it survives fragment
     * re-creation.
     */
    public static AgingVisualiserFragment newInstance(ModelDef modelDef) {
        if (modelDef == null) {
            throw new NullPointerException("modelDef is null");
        }

        AgingVisualiserFragment fragment = new AgingVisualiserFragment();

        Bundle args = new Bundle();
        args.putSerializable(Params.modelDef.name(), modelDef);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs an analytics event each time the view is created.
        FlurryTracker.logEvent(FlurryTracker.AgeMeSimulation);
        return inflater.inflate(R.layout.galderma_aging_visualiser, null);
    }

    /**
     * Last image produced by mProcessor. It is replaced on every updateAging call.
     */
    Bitmap mAgedBitmap;
    ModelDef mModelDef;
    AgingVisualiser mProcessor;
    FrameLayout mNextFragmentContainer;
    TreatmentVisualiser mNextFragment;

    DragBitmapView mBitmapView;

    /**
     * Confines the drag's segment count to the range DragBitmapView.LEFT to DragBitmapView.RIGHT.
     * The delegate only reprocesses when set reports true.
     */
    Clamp<Integer> mDragClamp = new Clamp<Integer>(DragBitmapView.LEFT, DragBitmapView.RIGHT);
    int mLastSegment;

    BannerImage mAgeBg;
    SeekBarEx mAgeSeekBar;

    /**
     * Needs onViewCreated to have run first, since it reads mProcessor and writes to mBitmapView.
     * It is called from the drag callbacks and also from the runnable the slider starts through
     * ThreadUtils.async.
     */
    public void updateAging() {
        mAgedBitmap = mProcessor.getAgedBitmap();
        mBitmapView.changeBitmap(mAgedBitmap);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBitmapView = ((DragBitmapView) view.findViewById(R.id.ageDisplay));
        // getArguments is only filled when the fragment was built through newInstance.
        mModelDef = (ModelDef) getArguments().getSerializable(Params.modelDef.name());

        mProcessor = new AgingVisualiser(mModelDef);
        mNextFragmentContainer = (FrameLayout) view.findViewById(R.id.agingVisualiserNextFragment);
        // The first frame is the front side with the model's color adjustment applied. That bitmap
        // is computed on first use and then cached by the side.
        mBitmapView.setBitmap(mModelDef.mFrontSide.colorAdjustedBitmap());
        mBitmapView.setMoveEnabled(false);

        // switch the processed side when the clamped drag reaches the center or either limit
        mBitmapView.setDelegate(new DragBitmapView.Delegate() {
            @Override
            public void didDrag(int totalSegments) {
                if (mDragClamp.set(totalSegments)) {
                    Log.d("AgingVisualiser", "didDrag: " + mDragClamp.get());
                    // Segment 0 selects the front side, and values at or past either limit select
                    // the left or right side. A value strictly between 0 and a limit keeps the
                    // previous side but still refreshes the image.
                    int segment = mDragClamp.get();
                    if (segment == 0) {
                        mProcessor.setSide(mModelDef.mFrontSide);
                    } else if (segment <= DragBitmapView.LEFT) {
                        mProcessor.setSide(mModelDef.mLeftSide);
                    } else if (segment >= DragBitmapView.RIGHT) {
                        mProcessor.setSide(mModelDef.mRightSide);
                    }
                    updateAging();
                }
            }

            @Override
            public void didFinishDrag() {
                // Refreshes even when the clamp did not change, so the view ends on the
                // processor's latest output.
                updateAging();
            }
        });

        Button enhanceYourLook = (Button) view.findViewById(R.id.enhanceYourLookBtn);
        enhanceYourLook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nearest parent implementing FragmentController performs the navigation.
                FragmentUtils.getParent(AgingVisualiserFragment.this,
                                        WidgetController.FragmentController.class)
                             .openFragment(MainActivity.AuxillaryFragments.TREATMENT_VISUALISER);
            }
        });

        Button learnAboutAging = (Button) view.findViewById(R.id.learnAboutAgingBtn);
        learnAboutAging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.getParent(AgingVisualiserFragment.this,
                                        WidgetController.FragmentController.class)
                             .openFragment(SideMenu.NavMenu.AGES);
            }
        });

        GalButton.styleOutline(enhanceYourLook);
        GalButton.styleOutline(learnAboutAging);

        mAgeBg = (BannerImage) view.findViewById(R.id.ageBg);
        mAgeSeekBar = ((SeekBarEx) view.findViewById(R.id.ageSeekbar));
        String path = "asset://gui/aging/sliderThumb.png";
        AspectRetainDrawable thumb = AspectRetainDrawable.decodeFile(path);
        // The thumb is scaled by screen density relative to 320. A density of 480 gives a scale of
        // 1.5, and 160 gives 0.5.
        thumb.setIntrinsicSizeByScale(DeviceInfo.screenDensity() / 320.0f);
        // Removing the background and progress drawables leaves only the thumb visible on the
        // slider.
        mAgeSeekBar.setBackgroundDrawable(null);
        mAgeSeekBar.setProgressDrawable(null);
        mAgeSeekBar.setThumb(thumb);
        mAgeSeekBar.setThumbOffset(0);
        // Slider values run from 0 to 20. The value is passed to setAgeAmount when the user
        // releases the thumb.
        mAgeSeekBar.setValueRange(0.0, 20.0);
        mAgeSeekBar.setPadding(0, 0, 0, 0);

        // auto layout for slider
        {

            // This invisible view fills the slider area inside the ImageLayout. Whenever its size
            // changes, the thumb is decoded again and sized to exactly that width and height. This
            // replaces the density-based thumb set above.
            final View helper = new View(getActivity()) {
                @Override
                public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
                    ThreadUtils.asyncMain(new Runnable() {
                        @Override
                        public void run() {
                            String path = "asset://gui/aging/sliderThumb.png";

                            AspectRetainDrawable thumb = AspectRetainDrawable.decodeFile(path);
                            // The new thumb takes the helper's w and h captured at resize time,
                            // and its bounds are then set to that same size.
                            thumb.setIntrinsicSize(w, h);
                            thumb.fillBounds(true);
                            thumb.setBounds(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());
                            mAgeSeekBar.setThumb(thumb);
                            mAgeSeekBar.setThumbOffset(0);
                        }
                    });
                }
            };

            // use gotham medium for the label and buttons
            {
                TextView popupText = ((TextView) view.findViewById(R.id.dragToSimulateAging));
                Typeface gothamMedium = GalFont.getGothamMedium();
                popupText.setTypeface(gothamMedium);
                enhanceYourLook.setTypeface(gothamMedium);
                learnAboutAging.setTypeface(gothamMedium);
            }

            // The helper's position is given in the container's own layout coordinates, spanning 0
            // to 240 across and 0 to 101 down.
            ImageLayout.LayoutParams params = new ImageLayout.LayoutParams();
            {
                params.left = 0;
                params.right = 240;
                params.top = 0;
                params.bottom = 101;
            }
            helper.setLayoutParams(params);
            ((ImageLayout)(view.findViewById(R.id.sliderContainer))).addView(helper, 0);
        }

        // Only the release of the thumb triggers work; the start-touch and value-change callbacks
        // do nothing.
        mAgeSeekBar.delegate = new SeekBarEx.OnSeekBarExChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBarEx seekBarEx) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBarEx seekBar) {
                // The aging work is wrapped by the fragment's progress overlay and run through
                // ThreadUtils.async. The slider value is read when the runnable runs, not when the
                // touch ends.
                ProgressOverlay2 ol = ProgressOverlay2.inView(AgingVisualiserFragment.this);
                final Runnable r = ol.addProcessingObject(new Runnable() {
                    @Override
                    public void run() {
                        mProcessor.setAgeAmount(seekBar.getValue());
                        updateAging();
                    }
                });
                ThreadUtils.async(r);
            }

            @Override
            public void onSeekChanged(SeekBarEx seekBarEx, double newValue,
                                      boolean fromUser) {
            }
        };
    }

    /**
     * Forwards the tag only when a next fragment is set; otherwise the press is ignored.
     */
    public void onISIPressed(Object tag) {
        if(mNextFragment != null) {
            mNextFragment.onISIPressed(tag);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bar is shown on every resume, but AGE_ME is highlighted only while this fragment is
        // visible.
        FragmentUtils.getParent(AgingVisualiserFragment.this,
                                WidgetController.BottomNavBarController.class).showBottomNavBar();

        if (isVisible()) {
            FragmentUtils.getParent(AgingVisualiserFragment.this,
                                    WidgetController.BottomNavBarController.class)
                         .highlightBottomNavBar(BottomNavBar.BottomNavMenu.AGE_ME);
        }
    }

}
