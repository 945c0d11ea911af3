/*
 * Runs a treatment-tracking screen that shows one of five panels: welcome, new entry, history
 * list, timelapse slideshow or an empty-history notice. Panel delegates call back here, and show
 * hides every panel before revealing the requested one. A photo arrives through giveImage, waits
 * until onResume, and is then opened in a color-adjustment child fragment placed in an overlay and
 * on the back stack. Retake, accept or Back remove that fragment and restore the form, top bar and
 * padding. Editing a reminder is handed to the parent's fragment controller as a new
 * TreatmentReminder.
 */
package com.selverel.galderma.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.galderma.visualiser.data.ColorAdjustment;
import com.selverel.galderma.visualiser.faceadjust.ColorAdjustFragment;
import com.selverel.galderma.widgets.treatmentreminder.ReminderData;
import com.selverel.galderma.widgets.treatmenttracker.TreatmentTrackerDB;
import com.selverel.galderma.widgets.treatmenttracker.TreatmentTrackerNewEntry;
import com.selverel.galderma.widgets.treatmenttracker.TreatmentTrackerNoEntry;
import com.selverel.galderma.widgets.treatmenttracker.TreatmentTrackerSlideshow;
import com.selverel.galderma.widgets.treatmenttracker.TreatmentTrackerViewer;
import com.selverel.galderma.widgets.treatmenttracker.TreatmentTrackerWelcome;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.SmartTextView;

public class TreatmentTracker extends BaseFragment implements TreatmentTrackerNewEntry.CalendarEntryDelegate, TreatmentTrackerWelcome.TreatmentTrackerWelcomeDelegate, TreatmentTrackerViewer.TreatmentTrackerViewerDelegate, ColorAdjustFragment.Delegate
{

    public enum Pages {
        WELCOME, NEW_ENTRY, TIMELAPSE, SUMMARY, NO_ENTRIES;
    }
    View mView;
    ImageView mTTIcon;
    SmartTextView mTTTitle;
    RelativeLayout mTopBarContainer;
    TreatmentTrackerNewEntry mCalendarEntryView;
    TreatmentTrackerSlideshow mSlideshow;
    TreatmentTrackerNoEntry mNoEntry;
    TreatmentTrackerWelcome mWelcome;
    TreatmentTrackerViewer mViewer;
    FrameLayout mFragmentOverlay;
    /**
     * Photo waiting to be opened in the overlay; giveImage sets it and onResume consumes it and
     * resets it to null, so each photo opens once.
     */
    Bitmap hackBitmap = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FlurryTracker.logEvent(FlurryTracker.TreatmentTracker);
        mView = inflater.inflate(R.layout.layout_treatment_tracker, container, false);

        mView.setBackgroundColor(getResources().getColor(R.color.bottom_bar_gray));

        ViewUtility.setBackground(mView, "asset://gui/tou/background.png", false);

        mTTTitle = (SmartTextView)mView.findViewById(R.id.tt_title);
        mTTTitle.setText("Treatment Tracker");
        mTTTitle.setTextColor(getResources().getColor(R.color.topbar_text));
        mTTTitle.setGravity(Gravity.CENTER);
        mTTTitle.setTypeface(GalFont.getGothamBold());
        mTTTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.touTitleTextSize);

        mTopBarContainer = (RelativeLayout)mView.findViewById(R.id.tt_topbar);
        // The top bar uses padding for the shared horizontal inset, where the panels below use
        // normalPadding.
        mTopBarContainer.setPadding(LayoutManager.touGlobalXPadding, 0, LayoutManager.touGlobalXPadding, 0);
        mTTIcon = (ImageView)mView.findViewById(R.id.tt_icon); 
        ViewUtility.setBackground(mTTIcon, "asset://gui/main_nav/icons_grey/icon_treatment_grey.png", true);
        mTTIcon.getLayoutParams().width = LayoutManager.touIconWidth;
        mTTIcon.getLayoutParams().height = LayoutManager.touIconWidth;

        mCalendarEntryView = (TreatmentTrackerNewEntry)mView.findViewById(R.id.tt_new_calendar_entry);
        mCalendarEntryView.hide();
        mCalendarEntryView.setDelegate(this);
        // Welcome is the starting panel; all others begin hidden.
        mWelcome = (TreatmentTrackerWelcome)mView.findViewById(R.id.tt_welcome);
        mWelcome.show();
        mWelcome.setDelegate(this);

        mViewer = (TreatmentTrackerViewer)mView.findViewById(R.id.tt_viewer);
        mViewer.hide();
        mViewer.setDelegate(this);

        mSlideshow = (TreatmentTrackerSlideshow)mView.findViewById(R.id.tt_slideshow);
        mSlideshow.hide();
        mSlideshow.setDelegate(this);

        mFragmentOverlay = (FrameLayout)mView.findViewById(R.id.tt_fragment_overlay);

        mNoEntry = (TreatmentTrackerNoEntry)mView.findViewById(R.id.tt_noentry);
        mNoEntry.hide();
        mNoEntry.setDelegate(this);

        // Applies the horizontal padding only after every panel has been looked up.
        normalPadding();

        return mView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        ViewUtils.matchParent(getView());
    }

    /**
     * Hides every panel and resets padding first, so exactly one panel is visible afterwards.
     * TIMELAPSE is the only case that then drops the horizontal padding.
     */
    public void show(Pages which)
    {
        mCalendarEntryView.hide();
        mWelcome.hide();
        mViewer.hide();
        mSlideshow.hide();
        mNoEntry.hide();
        normalPadding();

        switch(which) {
            case WELCOME:
                mWelcome.show();
                break;
            case NEW_ENTRY:
                mCalendarEntryView.show();
                break;
            case SUMMARY:
                mViewer.show();
                break;
            case NO_ENTRIES:
                mNoEntry.show();
                break;
            case TIMELAPSE:
                mSlideshow.show();
                zeroPadding();
                break;
        }
    }

    @Override
    public void onEntryCancel()
    {
        // Cancelling and saving both return to the welcome panel.
        show(Pages.WELCOME);
    }

    @Override
    public void onEntrySave()
    {
        show(Pages.WELCOME);
    }

    @Override
    public void onGetPhoto()
    {
        // The gallery and camera are started by a parent that implements PhotoGetter; the chosen
        // photo comes back later through giveImage.
        WidgetController.PhotoGetter photoGetter = FragmentUtils.getParent(this, WidgetController.PhotoGetter.class);
        photoGetter.startGalleryWithCamera();
    }

    @Override
    public void onNewEntry()
    {
        show(Pages.NEW_ENTRY);
    }

    @Override
    public void onShowHistory()
    {
        // The history list needs at least one stored entry; with zero entries the notice panel is
        // shown instead.
        if(TreatmentTrackerDB.getNumEntries() > 0) {
            show(Pages.SUMMARY);
        } else {
            show(Pages.NO_ENTRIES);
        }
    }

    /**
     * Only stores the bitmap; the overlay opens on the next onResume. A second call before then
     * replaces the first photo.
     */
    public void giveImage(Bitmap bmp)
    {
        hackBitmap = bmp;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A photo handed over via giveImage is opened in the color adjustment overlay
        if (hackBitmap != null)
        {
            ColorAdjustFragment fragment = ColorAdjustFragment.newInstance(hackBitmap);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.tt_fragment_overlay, fragment);
            // On the back stack; Back closes the overlay through onBackPressed.
            transaction.addToBackStack(null);
            transaction.commit();
            // Padding, the entry form and the title and icon are cleared so only the overlay
            // shows.
            zeroPadding();
            mCalendarEntryView.hide();
            hideTopBar();
            mFragmentOverlay.setVisibility(View.VISIBLE);
           
            // Cleared so a later resume does not open the same photo again.
            hackBitmap = null;
        }
    }

    @Override
    public void onSwitchSummaryView(boolean showTimelapse)
    {
        // True picks the timelapse slideshow, false the history list.
        if(showTimelapse) {
            show(Pages.TIMELAPSE);
        } else {
            show(Pages.SUMMARY);
        }
    }

    @Override
    public void onNewPhotoEntry()
    {
        onNewEntry();
    }

    /**
     * Discards the photo. The form returns through setVisibility rather than show, so the other
     * panels keep their state. onBackPressed also uses this path.
     */
    @Override
    public void onRetakePressed(ColorAdjustFragment fragment)
    {
        removeFragment(fragment);

        mFragmentOverlay.setVisibility(View.GONE);
        mCalendarEntryView.setVisibility(View.VISIBLE);
        showTopBar();
        normalPadding();
    }

    @Override
    public void onAcceptPressed(ColorAdjustFragment fragment, Bitmap bitmap, ColorAdjustment adjustment)
    {
        removeFragment(fragment);
        mCalendarEntryView.setVisibility(View.VISIBLE);
        showTopBar();

        // The adjusted bitmap, not the original, is passed to the form.
        mCalendarEntryView.giveImage(bitmap);

        mFragmentOverlay.setVisibility(View.GONE);
        normalPadding();
    }

    private void normalPadding()
    {
        mCalendarEntryView.setPadding(LayoutManager.touGlobalXPadding, 0, LayoutManager.touGlobalXPadding, 0);
        mWelcome.setPadding(LayoutManager.touGlobalXPadding, 0, LayoutManager.touGlobalXPadding, 0);
        mViewer.setPadding(LayoutManager.touGlobalXPadding, 0, LayoutManager.touGlobalXPadding, 0);
    }

    private void zeroPadding()
    {
        mCalendarEntryView.setPadding(0, 0, 0, 0);
        mWelcome.setPadding(0, 0, 0, 0);
        mViewer.setPadding(0, 0, 0, 0);
    }

    /**
     * Removes the overlay fragment and pops the back-stack entry that onResume added with it.
     */
    private void removeFragment(ColorAdjustFragment fragment)
    {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
        fragmentManager.popBackStack();
    }

    /**
     * INVISIBLE keeps the title and icon's space in the layout, unlike GONE.
     */
    private void hideTopBar()
    {
        mTTTitle.setVisibility(View.INVISIBLE);
        mTTIcon.setVisibility(View.INVISIBLE);
    }

    private void showTopBar()
    {
        mTTTitle.setVisibility(View.VISIBLE);
        mTTIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onBackPressed()
    {
        // Back closes the color adjustment overlay as RETAKE does, so the form, top bar and
        // padding come back with it.
        ColorAdjustFragment overlay = (ColorAdjustFragment) getChildFragmentManager().findFragmentById(R.id.tt_fragment_overlay);
        if (overlay != null) {
            onRetakePressed(overlay);
            return true;
        }
        // Without an overlay, Back is left to the base fragment.
        return super.onBackPressed();
    }
    /**
     * Opens a new TreatmentReminder on the given reminder, so it starts on that reminder's
     * summary; the parent must implement FragmentController.
     */
    @Override
    public void onEditTreatmentReminder(ReminderData rd)
    {
        TreatmentReminder fragment = TreatmentReminder.newInstance(rd);
        WidgetController.FragmentController fragmentController = FragmentUtils.getParent(this, WidgetController.FragmentController.class);
        fragmentController.openTreatmentReminderFragment(fragment);
    }
}
