/*
 * Builds the treatment summary screen, which lists upcoming appointments from
 * TreatmentRemindersDB.reminderList and past photo entries from TreatmentTrackerDB.trackerList.
 * The view starts hidden, and show() clears and rebuilds both lists from the current database
 * lists on every call. Each row is made by a helper that stores its data object in the row icon's
 * tag. The edit icon hands the reminder to the delegate. The delete icon asks for confirmation,
 * deletes through TreatmentTrackerDB and calls show() again to rebuild.
 * TreatmentTrackerViewerDelegate is also the callback type used by the slideshow, so one delegate
 * can serve both views.
 */
package com.selverel.galderma.widgets.treatmenttracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.galderma.widgets.treatmentreminder.ReminderData;
import com.selverel.galderma.widgets.treatmentreminder.TreatmentRemindersDB;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class TreatmentTrackerViewer extends LinearLayout{

	Context mContext;
	
	RelativeLayout mFutureTitleContainer;
	ImageView mFutureTitleIcon;
	TextView mFutureTitleText;
	
	LinearLayout mFutureAppointmentsContainer;
	
	TextView mTrackerTitleText;
	LinearLayout mTreatmentsContainer;
	
	LinearLayout mFutureTreatments;
	LinearLayout mPastTreatments;
	
	Button mViewTimelapse;
	Button mNewPhoto;
	
	/**
	 * May be null; each callback checks it before use.
	 */
	TreatmentTrackerViewerDelegate delegate;
	
	/**
	 * Receives the screen's user actions. onSwitchSummaryView gets true when the timelapse view is
	 * requested and false when the list view is requested.
	 */
	public interface TreatmentTrackerViewerDelegate {
		public void onEditTreatmentReminder(ReminderData reminder);
		
		public void onSwitchSummaryView(boolean isTimelapseView);
		public void onNewPhotoEntry();
	}
	
	public TreatmentTrackerViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public TreatmentTrackerViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public TreatmentTrackerViewer(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		// Stays hidden until show() fills the lists.
		setVisibility(View.GONE);
		mContext = context;
		
		LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.layout_treatment_tracker_summary , this);
		
		mFutureTreatments = (LinearLayout) findViewById(R.id.treatment_tracker_summary_upcoming);
		// Horizontal padding is 1/20 of screen width, e.g. 54 px on a 1080 px screen; the bottom
		// gets 1/40 of the height.
		mFutureTreatments.setPadding(LayoutManager.screenWidth/20, 0, LayoutManager.screenWidth/20, LayoutManager.screenHeight/40);
		
		mPastTreatments = (LinearLayout) findViewById(R.id.treatment_tracker_summary_past);
		mPastTreatments.setPadding(LayoutManager.screenWidth/20, LayoutManager.screenHeight/40, LayoutManager.screenWidth/20, LayoutManager.screenHeight/20);
		
		
		// Find the container for the title section
		mFutureTitleContainer = (RelativeLayout) findViewById(R.id.treatment_tracker_summary_upcoming_title_container);
		mFutureTitleContainer.getLayoutParams().height = LayoutManager.treatmentTrackerSummaryHeight;
		// Find the icon and set its asset
		mFutureTitleIcon = (ImageView) findViewById(R.id.treatment_tracker_summary_upcoming_title_icon);
		ViewUtility.setupImageButton(mFutureTitleIcon, "asset://gui/treatmenttracker/icon_upcomingappts.png", R.color.background_white, R.color.background_white, R.color.background_white);
		// The image-button helper is used only for the asset and colours; the icon itself is kept
		// non-clickable.
		mFutureTitleIcon.setClickable(false);
		// Set title text (Upcoming Appointments)
		mFutureTitleText = (TextView) findViewById(R.id.treatment_tracker_summary_upcoming_title_text);
		mFutureTitleText.setText("Upcoming Appointments");
		mFutureTitleText.setTextColor(Color.WHITE);
		mFutureTitleText.setTypeface(GalFont.getGothamMedium());
		// This setTextSize overload uses sp units, while the buttons below pass pixel sizes
		// explicitly.
		mFutureTitleText.setTextSize(LayoutManager.treatmentTrackerSummaryTextSize);
		
		// Find the container for the list of appointments
		mFutureAppointmentsContainer = (LinearLayout) findViewById(R.id.treatment_tracker_summary_upcoming_container);
		// Get the scroll view and restrict its height
		ScrollView s = (ScrollView) findViewById(R.id.treatment_tracker_summary_scroll_view);
		// Caps the appointment list at 15% of screen height, e.g. 288 px on a 1920 px screen;
		// longer lists scroll.
		s.getLayoutParams().height = (int)(LayoutManager.screenHeight*0.15f);
		s.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		mTrackerTitleText = (TextView) findViewById(R.id.treatment_tracker_summary_tracker_title_text);
		mTrackerTitleText.setText("Treatment History");
		mTrackerTitleText.setTypeface(GalFont.getGothamMedium());
		mTrackerTitleText.setTextSize(LayoutManager.treatmentTrackerSummaryTextSize);
		
		mTreatmentsContainer = (LinearLayout) findViewById(R.id.treatment_tracker_summary_tracker_container);
		
		LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.treatment_tracker_summary_button_container);
		buttonContainer.getLayoutParams().height = (int)(1.1*LayoutManager.calendarEntryButtonHeight);
		buttonContainer.setPadding(0, (int)(LayoutManager.calendarEntryButtonHeight*0.2), 0, (int)(LayoutManager.calendarEntryButtonHeight*0.2));
		
		mViewTimelapse = (Button) findViewById(R.id.treatment_tracker_summary_view_timelapse);
		mViewTimelapse.setText("VIEW TIMELAPSE");
		// Button text is 70% of the shared tracker text size, given in pixels.
		mViewTimelapse.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treamentTrackerTextSize*0.7f);
		mViewTimelapse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(delegate != null) {
					delegate.onSwitchSummaryView(true);
				}
			}
		});
		mViewTimelapse.setTypeface(GalFont.getGothamMedium());
		GalButton.styleShadow(mViewTimelapse);
		
		mNewPhoto = (Button) findViewById(R.id.treatment_tracker_summary_new_photo_entry);
		mNewPhoto.setText("NEW PHOTO ENTRY");
		mNewPhoto.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treamentTrackerTextSize*0.7f);
		mNewPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(delegate != null) {
					delegate.onNewPhotoEntry();
				}
			}
		});		
		mNewPhoto.setTypeface(GalFont.getGothamMedium());
		GalButton.styleShadow(mNewPhoto);
	}
	
	public void hide() {
		setVisibility(GONE);
	}
	
	public void show() {
		// Clearing first makes repeated calls, including the one after a delete, rebuild the rows
		// instead of appending duplicates.
		mFutureAppointmentsContainer.removeAllViews();
		mTreatmentsContainer.removeAllViews();
		
		List<TrackerData> trackerListToDisplay = TreatmentTrackerDB.trackerList;
		List<ReminderData> reminderListToDisplay = TreatmentRemindersDB.reminderList;
		
		// Both sorts run in place on the shared database lists; the slideshow sorts the same
		// tracker list with the opposite flag.
		Collections.sort(reminderListToDisplay, new TreatmentRemindersDB.ReminderDataComparator());
		Collections.sort(trackerListToDisplay, new TreatmentTrackerDB.TrackerDataComparator(true));
		long currentTime = Calendar.getInstance().getTimeInMillis();
		
		// The upcoming section is hidden by default and shown again only if at least one reminder
		// qualifies below.
		mFutureTreatments.setVisibility(GONE);
		
		// A single params object is reused for every appointment row, which gives each row the
		// summary height.
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutManager.treatmentTrackerSummaryHeight);

		
		for(ReminderData rd : reminderListToDisplay) {
			// Uses a strict comparison, so a reminder that starts exactly now is not treated as
			// upcoming.
			if(!rd.getIsDeleted() && rd.startDateInMS > currentTime ) {
				mFutureTreatments.setVisibility(VISIBLE);
				View appointmentSummary = getAppointmentSummary(rd);
				mFutureAppointmentsContainer.addView(appointmentSummary, containerParams);
				

				View filler = new View(mContext);
				ViewUtility.setBackground(filler, "asset://gui/divider_dim.png", false);
				// This divider is a fixed 5 px high, unlike the 1 dp dividers in the history list.
				LinearLayout.LayoutParams fillerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 5);
				mFutureAppointmentsContainer.addView(filler, fillerParams);				
			}
		}
		
		// Add a spacer
		View largeFiller = new View(mContext);
		// A spacer of 1.3 times the row height, e.g. 130 px for 100 px rows, added even when there
		// are no appointments.
		LinearLayout.LayoutParams largeFillerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (LayoutManager.treatmentTrackerSummaryHeight*1.3));
		mFutureAppointmentsContainer.addView(largeFiller, largeFillerParams);
		
		// Add a divider at the top of the treatment history
		View smallFiller = new View(mContext);
		ViewUtility.setBackground(smallFiller, "asset://gui/divider_dim.png", false);
		LinearLayout.LayoutParams smallFillerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DeviceInfo.dpToPixels(1)); 
		mTreatmentsContainer.addView(smallFiller, smallFillerParams);
		
		
		LinearLayout.LayoutParams treatmentContainerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		for(TrackerData td : trackerListToDisplay) {
			if(!td.getIsDeleted()) {
				// Each history row is followed by its own 1 dp divider, and rows wrap their
				// content so two-line titles fit.
				mTreatmentsContainer.addView(getTreatmentHistorySummary(td), treatmentContainerParams);

				View filler = new View(mContext);
				ViewUtility.setBackground(filler, "asset://gui/divider_dim.png", false);
				LinearLayout.LayoutParams fillerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DeviceInfo.dpToPixels(1));
				mTreatmentsContainer.addView(filler, fillerParams);
			}
		}
		
		setVisibility(VISIBLE);
	}
	
	private View getAppointmentSummary(final ReminderData rd) {
		// Formats dates in the default locale as month/day/year.
		@SuppressLint("SimpleDateFormat") SimpleDateFormat dateExtracter = new SimpleDateFormat ("MM/dd/yyyy");
		
		LinearLayout container = new LinearLayout(mContext);
		container.setOrientation(LinearLayout.HORIZONTAL);
		
		container.setPadding(0, 0, LayoutManager.screenWidth/20, 0);
		TextView date = new TextView(mContext);
		TextView title = new TextView(mContext);
		date.setPadding(LayoutManager.screenWidth/50, 0, LayoutManager.screenWidth/50, 0);
		date.setGravity(Gravity.CENTER_VERTICAL);
		title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		date.setTextSize(LayoutManager.treatmentTrackerSummaryTextSize*0.8f);
		title.setTextSize(LayoutManager.treatmentTrackerSummaryTextSize*0.8f);
		
		
	
		ImageView editBox = new ImageView(mContext);
		ViewUtility.setupImageButton(editBox, "asset://gui/treatmenttracker/icon_edit.png", R.color.background_gray, R.color.color_highlight_gray, 0);
		// The reminder goes in the tag, and the listener reads it back from the clicked view.
		editBox.setTag(rd);
		editBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(delegate != null) {
					delegate.onEditTreatmentReminder((ReminderData) v.getTag());
				}
			}
		});
		
		
		LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		dateParams.rightMargin = DeviceInfo.dpToPixels(6);
		// Width 0 with weight 6 makes the title take all leftover width, since the date and icon
		// have no weight.
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 6);
		// The icon is a fixed tenth of the screen width.
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LayoutManager.screenWidth/10, LayoutParams.MATCH_PARENT);
		container.addView(date, dateParams);
		container.addView(title, titleParams);
		container.addView(editBox, iconParams);
		date.setTypeface(GalFont.getGothamMedium());
		title.setTypeface(GalFont.getGothamBook());
		title.setTextColor(getResources().getColor(R.color.background_gray));
		// SimpleDateFormat.format accepts the millisecond value as a Number.
		date.setText(dateExtracter.format(rd.startDateInMS));
		title.setText(rd.eventTitle);
		return container;
	}
	
	private View getTreatmentHistorySummary(TrackerData td) {
		
		SimpleDateFormat dateExtracter = new SimpleDateFormat ("MM/dd/yyyy");
		
		LinearLayout container = new LinearLayout(mContext);
		
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setPadding(0, DeviceInfo.dpToPixels(5), 0, DeviceInfo.dpToPixels(4));
		
		TextView date = new TextView(mContext);
		TextView title = new TextView(mContext);
		date.setGravity(Gravity.CENTER_VERTICAL);
		title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		date.setTextSize(LayoutManager.treatmentTrackerSummaryTextSize*0.8f);
		title.setTextSize(LayoutManager.treatmentTrackerSummaryTextSize*0.8f);
		date.setMaxLines(1);
		
		ImageView deleteBox = new ImageView(mContext);
		ViewUtility.setupImageButton(deleteBox, "asset://gui/treatmenttracker/icon_delete.png", R.color.background_gray, R.color.color_highlight_gray, 0);
		// The left padding separates the delete icon from the title text.
		deleteBox.setPadding(LayoutManager.screenWidth/40, 0, 0, 0);
		deleteBox.setTag(td);
		deleteBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// Deletion happens only after a confirmation; "No" has no listener and just closes
				// the dialog.
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
						.setMessage("Are you sure you want to delete this entry?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	// Reads the entry from the tag set on this row's icon.
				            	TrackerData toDelete = (TrackerData) v.getTag();
				            	TreatmentTrackerDB.deleteTracker(toDelete);
				            	DialogUtils.makeToast("Tracker data deleted.");
				            	// Rebuilds both lists from the database, which brings the screen
				            	// up to date after the deletion.
				            	show();
				            }
				        })
				        .setNegativeButton("No", null)
				        ;
				       dialog.show();
			}
		});
		
		LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		dateParams.rightMargin = DeviceInfo.dpToPixels(6);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 6);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LayoutManager.screenWidth/10, LayoutParams.MATCH_PARENT);
		container.addView(date, dateParams);
		container.addView(title, titleParams);
		container.addView(deleteBox, iconParams);
		
		date.setTypeface(GalFont.getGothamMedium());
		title.setTypeface(GalFont.getGothamBook());
		title.setTextColor(getResources().getColor(R.color.background_gray));
		
		date.setText(dateExtracter.format(td.dateInMS));
		// The product can be null or the literal text "null", and either way only the area is
		// shown; otherwise the title has two lines, e.g. the area, then the product.
		if(td.product != null && !td.product.equals("null")) {
			title.setText(td.areaTreated + "\n" + td.product);
		}
		else {
			title.setText(td.areaTreated);
		}
	
		return container;
	}

	public void setDelegate(TreatmentTrackerViewerDelegate d) {
		this.delegate = d;
	}
}
