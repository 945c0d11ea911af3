/*
 * Builds, entirely in code, a card that shows one saved reminder. The card has a scrolling column
 * of label and value rows, one per ReminderFields constant and each followed by a thin gray
 * divider. Below the rows sit an EDIT EVENT button and a DELETE EVENT button. init creates the
 * rows and keeps each value TextView in mReminderFields by enum ordinal; show later fills those
 * views from a ReminderData and remembers it so the edit button can hand it back. Both buttons
 * only report through the delegate given to setDelegate, and the view itself changes no data.
 */
package com.selverel.galderma.widgets.treatmentreminder;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.widgets.treatmentreminder.CalendarNewTreatmentReminderView.ReminderFields;
import com.selverel.libs.widget.AutoResizeTextView;
import com.selverel.libs.widget.AutoResizeTextView.OnTextResizeListener;
import com.selverel.utils.DeviceInfo;

import java.text.SimpleDateFormat;

public class CalendarReminderSummary extends LinearLayout{
	Context mContext;
	ScrollView mScrollView;
	LinearLayout mScrollChildrenContainer;	
	CalendarReminderSummaryDelegate delegate;
	
	/**
	 * Value views indexed by ReminderFields ordinal, so show reaches each row directly; the length
	 * equals the number of constants.
	 */
	TextView[] mReminderFields;
		
	AutoResizeTextView mEdit, mDone;
	/**
	 * Set by show and passed to onEdit; it is null until show is first called.
	 */
	ReminderData mCurrentReminderData; 
	
	/**
	 * Receives the two button actions: onEdit for EDIT EVENT and onClose for DELETE EVENT.
	 */
	public interface CalendarReminderSummaryDelegate{
		public void onClose();
		public void onEdit(ReminderData data);
	}	
	
	public CalendarReminderSummary(Context context) {
		super(context);
		init(context);
	}
	
	public CalendarReminderSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public CalendarReminderSummary(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * All three constructors end here, so the child views exist whether the card is inflated from
	 * XML or created in code.
	 */
	private void init(Context context){	
		mContext = context;	
		this.setOrientation(LinearLayout.VERTICAL);
		
		// The same params object, full width and content height, serves both the scroll view and
		// its content column below.
		LayoutParams scrollViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mScrollView = new ScrollView(mContext);
		addView(mScrollView, scrollViewParams);
		
		mScrollChildrenContainer = new LinearLayout(mContext);
		mScrollChildrenContainer.setOrientation(LinearLayout.VERTICAL);
		mScrollChildrenContainer.setBackgroundColor(Color.WHITE);
		mScrollChildrenContainer.setPadding(0, LayoutManager.appointmentListTopPadding, 0, 0);
		
		mReminderFields = new TextView[ReminderFields.values().length];
	
		mScrollView.addView(mScrollChildrenContainer, scrollViewParams);
		

		SimpleDateFormat fullDate = new SimpleDateFormat("dd");
			
		SimpleDateFormat shortMonth = new SimpleDateFormat("MMMM");
	
		// One row per ReminderFields constant in enum order, so the on-screen row order follows
		// the enum.
		for(int i=0; i<ReminderFields.values().length; i++){	
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutManager.calendarReminderSummaryHeight);			
			// Weights 3 and 6 give the label one third of the row width and the value two thirds.
			LinearLayout.LayoutParams leftTextParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 3);
			LinearLayout.LayoutParams rightTextParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 6);							
			
			LinearLayout textContainer = new LinearLayout(mContext);
			textContainer.setOrientation(LinearLayout.HORIZONTAL);
			TextView leftText = new TextView(mContext);				
			leftText.setTypeface(GalFont.getGothamBook());
			// Labels are fixed here; only the right-hand values change later, in show.
			leftText.setText(ReminderFields.values()[i].label + ":");
			leftText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			leftText.setLines(1);			
							
			TextView rightText = new TextView(mContext);
			rightText.setPadding(LayoutManager.calendarReminderLabelLeftPadding, 0, 0, 0);
			rightText.setTypeface(GalFont.getGothamBold());
			rightText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			rightText.setLines(1);		
			
			// Only the value view is kept; slot i matches the ordinal of the constant this row was
			// built for.
			mReminderFields[i] =  rightText;
			
			textContainer.addView(leftText, leftTextParams);
			textContainer.addView(rightText, rightTextParams);		
			mScrollChildrenContainer.addView(textContainer, llp);
			// A divider follows every row, including the last one.
			mScrollChildrenContainer.addView(getFillerView());			
		}
		// The buttons are added to this outer layout after the scroll view, so they sit below the
		// scrolling rows.
		setupButtons();			
	}
	
	private void setupButtons(){
		LinearLayout buttonContainer = new LinearLayout(mContext); 		
		// Example: with a button height of 100 px the button row is 60 px tall and sits 40 px
		// below the list.
		LinearLayout.LayoutParams buttonContainerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (0.6*LayoutManager.calendarEntryButtonHeight));
		buttonContainerParams.setMargins(0, (int) (0.4*LayoutManager.calendarEntryButtonHeight), 0, 0);
		buttonContainer.setOrientation(LinearLayout.HORIZONTAL);		
		

		// Weights 1, 4, 2, 4, 1 sum to 12, so each button takes a third of the width, with a sixth
		// between them and a twelfth at each side.
		LayoutParams buttonParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 4);
		LayoutParams sideFiller = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		LayoutParams centerFiller = new LayoutParams(0, LayoutParams.MATCH_PARENT, 2);
		
		View fill = new View(mContext);
		buttonContainer.addView(fill, sideFiller);		

		mEdit = new AutoResizeTextView(mContext);
		mEdit.setTypeface(GalFont.getGothamMedium());
		mEdit.setText("EDIT EVENT");
		mEdit.setPadding(DeviceInfo.dpToPixels(9), mEdit.getPaddingTop(), DeviceInfo.dpToPixels(9), mEdit.getPaddingBottom());
		mEdit.setGravity(Gravity.CENTER);
		mEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no delegate set, the tap does nothing.
				if(delegate!= null){
					delegate.onEdit(mCurrentReminderData);
				}	
			}

		});		

		mEdit.setTextColor(this.getResources().getColorStateList(R.drawable.gray_button_text));
		GalButton.styleOutline(mEdit);
		buttonContainer.addView(mEdit, buttonParams);
		
		fill = new View(mContext);
		buttonContainer.addView(fill, centerFiller);
			
		mDone = new AutoResizeTextView(mContext);
		mDone.setTypeface(GalFont.getGothamMedium());
		
		mDone.setText("DELETE EVENT");

		mDone.setPadding(DeviceInfo.dpToPixels(9), mDone.getPaddingTop(), DeviceInfo.dpToPixels(9), mDone.getPaddingBottom());
		mDone.setGravity(Gravity.CENTER);
		// Keeps both labels the same size whenever the delete label auto-resizes. If the new size
		// is smaller than the edit size, both become 80% of the new size; for example, edit 40 px
		// and new 30 px gives both 24 px. Otherwise edit shrinks by a fifth and delete copies it;
		// for example, edit 40 px and new 50 px gives both 32 px.
		mDone.setOnResizeListener(new OnTextResizeListener() {
			
			@Override
			public void onTextResize(TextView textView, float oldSize, float newSize) {
				if(newSize < mEdit.getTextSize()){
					mEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize*0.8f);
					mDone.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize*0.8f);
				}else{
					mEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEdit.getTextSize()*0.8f);
					mDone.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEdit.getTextSize());
				}				
			}
		});		
		// Despite its label, this button only calls onClose; any removal is left to the delegate.
		mDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(delegate!= null){
					delegate.onClose();
				}					
			}
		});	
		
		mDone.setTextColor(this.getResources().getColorStateList(R.drawable.gray_button_text));		
		GalButton.styleOutline(mDone);
		buttonContainer.addView(mDone, buttonParams);
		
		fill = new View(mContext);
		buttonContainer.addView(fill, sideFiller);
		
		// Starts the edit label at the delete label's size, so both begin equal before any resize
		// callback.
		mEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDone.getTextSize());
		
		addView(buttonContainer, buttonContainerParams);
	}
	
	/**
	 * Makes a 1 dp gray divider with 5 dp above and below; each call returns a new view, because a
	 * view can have only one parent.
	 */
	public View getFillerView(){
			View v = new View(mContext);

			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0);		
			llp.height = DeviceInfo.dpToPixels(1);
			llp.setMargins(0, DeviceInfo.dpToPixels(5), 0, DeviceInfo.dpToPixels(5));
			v.setLayoutParams(llp);		
			v.setBackgroundColor(this.getResources().getColor(R.color.top_bar_gray));
			
			return v;
	}
	
	/**
	 * Stores rd for the edit button, makes the card visible, and overwrites every value row. It
	 * reads rd.notification without a null check.
	 */
	public void show(ReminderData rd) {
		mCurrentReminderData = rd;
		this.setVisibility(VISIBLE);
	
		mReminderFields[ReminderFields.EVENT_TYPE.ordinal()].setText(rd.eventType);
		mReminderFields[ReminderFields.EVENT_TITLE.ordinal()].setText(rd.eventTitle);
		mReminderFields[ReminderFields.LOCATION.ordinal()].setText(rd.location);
		
		// The start shows day, full month name, year and 12-hour time, while the end shows only
		// its 12-hour time.
		SimpleDateFormat sfd = new SimpleDateFormat("dd MMMM yyyy hh:mm a");
		SimpleDateFormat ed = new SimpleDateFormat("hh:mm a");
		mReminderFields[ReminderFields.STARTS.ordinal()].setText(sfd.format(rd.startDateInMS));
		
		// TreatmentRemindersDB saves a null repeat through String.valueOf as the text "null", so
		// that text is shown as blank.
		if("null".equals(rd.repeat)){
			mReminderFields[ReminderFields.REPEATS.ordinal()].setText("");	
		}else{
			mReminderFields[ReminderFields.REPEATS.ordinal()].setText(rd.repeat);
		} 
		
		// Any value other than exactly "true" shows OFF.
		if(rd.notification.equals("true")){
			mReminderFields[ReminderFields.NOTIFICATIONS.ordinal()].setText("ON");
		}else{
			mReminderFields[ReminderFields.NOTIFICATIONS.ordinal()].setText("OFF");
		}

		// When the end is not after the start, ENDS is left blank.
		if(rd.endDateInMS > rd.startDateInMS)
			mReminderFields[ReminderFields.ENDS.ordinal()].setText(ed.format(rd.endDateInMS));	
		else
			mReminderFields[ReminderFields.ENDS.ordinal()].setText("");
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden card takes no layout space; the shown texts remain
	 * until the next show.
	 */
	public void hide(){
		this.setVisibility(GONE);
	}
	
	public void setDelegate(CalendarReminderSummaryDelegate d){
		delegate = d;
	}


}
