/*
 * Shows the non-deleted treatment tracker photos as a horizontally snapping slideshow, with a
 * labelled seek bar below that stays in step with it. show() sorts the shared
 * TreatmentTrackerDB.trackerList, decodes each entry's image into a page and records the entry in
 * mDisplayedTrackerData, so page index i and list index i name the same entry. Moving the seek bar
 * snaps the slideshow to that page, and a page change writes its index and date back to the seek
 * bar. The two buttons only forward to the delegate and do nothing while none is set.
 */
package com.selverel.galderma.widgets.treatmenttracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.widgets.LabelledSeekBar;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.widget.HorizontalSnapScrollView;
import com.selverel.makeup.base.common.MemoryManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreatmentTrackerSlideshow extends RelativeLayout implements HorizontalSnapScrollView.OnPageChangeListener, LabelledSeekBar.OnSeekBarChangeListener{
	
	Context mContext;
	
	LabelledSeekBar mSeekBar;
	HorizontalSnapScrollView mSlideshow;
	TextView mTopText;
	
	Button mViewList;
	Button mNewPhoto;
	/**
	 * Set through setDelegate and may stay null, so every use is null-checked.
	 */
	TreatmentTrackerViewer.TreatmentTrackerViewerDelegate delegate;
	
	// Needs to be a local copy of just tracker data that have images
	ArrayList<TrackerData> mDisplayedTrackerData;
	
	public TreatmentTrackerSlideshow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public TreatmentTrackerSlideshow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public TreatmentTrackerSlideshow(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		
		LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.layout_treatment_tracker_slideshow , this);
		

		
		// ================BOTTOM BAR====================
		// Change height of the seek bar
		mSeekBar = (LabelledSeekBar) findViewById(R.id.treatment_tracker_slideshow_seekbar);
		// Insets the bar by 10% of screen width on each side, e.g. 108 px on a 1080 px wide
		// screen.
		mSeekBar.setPadding((int)(LayoutManager.screenWidth*0.10), 0, (int)(LayoutManager.screenWidth*0.10), 0);
		// This class listens to both the seek bar and the slideshow, which forms the two-way link
		// between them.
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.getLayoutParams().height = LayoutManager.treatmentTrackerSliderBarHeight;
		
		// Change height of overlay background
		View mBackground = findViewById(R.id.treatment_tracker_slideshow_background);
		// ARGB with alpha 0x77, a translucent black strip behind the bar that covers half the
		// bar's height.
		mBackground.setBackgroundColor(0x77000000);
		mBackground.getLayoutParams().height = LayoutManager.treatmentTrackerSliderBarHeight/2;
		

		
		// ===============TOP BAR==========================
		mSlideshow = (HorizontalSnapScrollView) findViewById(R.id.treatment_tracker_slideshow_image);
		mSlideshow.setOnPageChangeListener(this);
		
		mTopText = (TextView) findViewById(R.id.treatment_tracker_slideshow_toptext);
		mTopText.getLayoutParams().height = (int)(LayoutManager.calendarEntryButtonHeight*0.7);
		mTopText.setTextColor(Color.WHITE);
		mTopText.setTypeface(GalFont.getGothamBook());
		mTopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treamentTrackerTextSize);
		mTopText.setText("Drag the controller to see your treatment history.");
		
		
		
		// ================VIEW MODE=======================/
		LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.treatment_tracker_slideshow_button_container);
		buttonContainer.getLayoutParams().height = (int)(0.9*LayoutManager.calendarEntryButtonHeight);
		buttonContainer.setPadding((int)(LayoutManager.screenWidth*0.1), (int)(LayoutManager.calendarEntryButtonHeight*0.1), (int)(LayoutManager.screenWidth*0.1), (int)(LayoutManager.calendarEntryButtonHeight*0.1));
		
		mViewList = (Button) findViewById(R.id.treatment_tracker_slideshow_view_timelapse);
		mViewList.setText("LIST VIEW");
		mViewList.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treamentTrackerTextSize);
		mViewList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(delegate != null) {
					// Passing false asks the delegate to leave the timelapse view; the summary
					// viewer passes true to enter it.
					delegate.onSwitchSummaryView(false);
				}
			}
		});
		mViewList.setTypeface(GalFont.getGothamMedium());
		GalButton.styleOutline(mViewList);
		
		mNewPhoto = (Button) findViewById(R.id.treatment_tracker_slideshow_new_photo_entry);
		mNewPhoto.setText("NEW ENTRY");
		mNewPhoto.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treamentTrackerTextSize);
		mNewPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(delegate != null) {
					delegate.onNewPhotoEntry();
				}
			}
		});		
		mNewPhoto.setTypeface(GalFont.getGothamMedium());
		GalButton.styleOutline(mNewPhoto);
	}
	
	public void setDelegate(TreatmentTrackerViewer.TreatmentTrackerViewerDelegate d) {
		this.delegate = d;
	}

	public void show() {
		// Get the list of tracker data and sort them by most recent
		List<TrackerData> trackerListToDisplay = TreatmentTrackerDB.trackerList;
		// Sorts the shared list in place, so the order also changes for the summary viewer, which
		// sorts the same list with the opposite flag on its own show().
		Collections.sort(trackerListToDisplay, new TreatmentTrackerDB.TrackerDataComparator(false));
		
		// Rebuilt on every show(); onPageChange reads it, so show() has to run before page changes
		// are handled.
		mDisplayedTrackerData = new ArrayList<TrackerData>();
		
		// Empty the slideshow
		mSlideshow.removeAllPages();
		
		// For each tracker data, add it to the view if it is not deleted
		for(TrackerData td: trackerListToDisplay) {
			if(!td.getIsDeleted()) {
				try {
					// Load the tracker image into the slideshow
					ImageView v = new ImageView(mContext);
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					v.setLayoutParams(llp);
					v.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					// Joins the path by plain concatenation, so internalFileName must start with a
					// separator to land inside the files directory.
					File f = new File(mContext.getFilesDir() + td.internalFileName);
					Bitmap bmp = BitmapUtils.decode(f, Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
					v.setImageBitmap(bmp);
					
					// The page and the recorded entry are added together, after a successful
					// decode, which keeps page and list indices aligned.
					mSlideshow.addPage(v);
					
					// Also store a local copy of this tracker data
					mDisplayedTrackerData.add(td);
					
				} catch (IOException e) {
					// A failed load skips the entry entirely, so there is no page and no list slot
					// for it.
					e.printStackTrace();
				}
				
			}
		}
		if(mDisplayedTrackerData.size() > 0) {
			// The seek bar's range is the page index range, e.g. three photos give a max of 2.
			mSeekBar.setMax(mDisplayedTrackerData.size() - 1);
		} else {
			// With no photos, the max stays at 0 instead of becoming -1.
			mSeekBar.setMax(0);
		}
		
		setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}
	
	@Override
	public void onPageChange(HorizontalSnapScrollView caller, int newPageIndex) {
		// Ignores page indices that have no matching entry, such as any index while the list is
		// empty.
		if(newPageIndex >= 0 && newPageIndex <= mDisplayedTrackerData.size() - 1) {
			@SuppressLint("SimpleDateFormat") SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy");
			mSeekBar.setProgressValue(newPageIndex);
			// Labels the bar with the entry's date as month/day/year.
			mSeekBar.setText("" + dateformat.format(mDisplayedTrackerData.get(newPageIndex).dateInMS));	
		}
	}

	@Override
	public void onProgressChanged(LabelledSeekBar view, int progress,
			boolean fromUser) {
		// Progress is used directly as the page index; this works because the max was set to the
		// last page index.
		mSlideshow.snapScrollTo(progress);
	}

	@Override
	public void onStartTrackingTouch(LabelledSeekBar view, int progress) {
		
	}

	@Override
	public void onStopTrackingTouch(LabelledSeekBar view, int progress) {
	}
	
}
