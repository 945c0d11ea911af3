/*
 * Builds a scrolling list of the treatment reminders held in TreatmentRemindersDB.reminderList,
 * grouped under month headers. init creates the fixed frame once: a ScrollView that fills this
 * layout and a vertical container inside it. Each call to show clears that container and refills
 * it from the current list, one header row per run of reminders in the same month and year,
 * followed by one row per reminder. Every header and every reminder row is followed by a thin
 * divider from getFillerView. hide and show only switch the visibility between GONE and VISIBLE.
 */
package com.selverel.galderma.widgets.treatmentreminder;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalFont;
import com.selverel.utils.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CalendarAppointmentView extends LinearLayout
{
	/**
	 * Vertical container inside mScrollView that holds the month headers, reminder rows and
	 * dividers; show rebuilds its contents on every call.
	 */
	LinearLayout mScrollChildrenContainer;
	ScrollView mScrollView;
	
	Context mContext;
	
	public CalendarAppointmentView(Context context)
	{
		super(context);
		init(context);
	}
	
	public CalendarAppointmentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public CalendarAppointmentView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context)
	{
		mContext = context;
		mScrollView = new ScrollView(mContext);
		LayoutParams scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mScrollView, scrollParams);
		mScrollView.setBackgroundColor(getResources().getColor(R.color.background_clear));
		
		mScrollChildrenContainer = new LinearLayout(mContext);
		mScrollChildrenContainer.setOrientation(LinearLayout.VERTICAL);
		mScrollView.addView(mScrollChildrenContainer, scrollParams);
		
		setBackgroundColor(Color.WHITE);
		setOrientation(LinearLayout.VERTICAL);
		// Top padding is appointmentListTopPadding and bottom padding is
		// calendarEntryButtonHeight, both read from LayoutManager when the view is built.
		setPadding(0, LayoutManager.appointmentListTopPadding, 0, LayoutManager.calendarEntryButtonHeight);
	}
	
	public void hide()
	{
		setVisibility(View.GONE);
	}
	
	public void show()
	{
		// Clearing first stops repeated calls to show from stacking duplicate rows.
		mScrollChildrenContainer.removeAllViews();
		List<ReminderData> listToDisplay = TreatmentRemindersDB.reminderList;
		// Sorts the shared list in place, so the new order is also seen by any other code holding
		// TreatmentRemindersDB.reminderList. Month grouping depends on this: a header is added
		// whenever the month differs from the previous shown row, so reminders of one month that
		// are not adjacent would get two headers.
		Collections.sort(listToDisplay, new TreatmentRemindersDB.ReminderDataComparator());
		String currentMonth = null;
		// The formatters use the device's default locale and time zone, so the day and the month
		// name follow those settings.
		SimpleDateFormat dayExtracter = new SimpleDateFormat("dd");
		SimpleDateFormat monthExtracter = new SimpleDateFormat("MMMM");
		SimpleDateFormat monthOfYearExtracter = new SimpleDateFormat("MMMM yyyy");
		for (int i = 0; i < listToDisplay.size(); i++)
		{
			// Deleted reminders add no row and leave currentMonth unchanged, so the next shown
			// reminder still compares against the last shown one.
			if (listToDisplay.get(i).getIsDeleted())
			{
				continue;
			}
			
			Date date = new Date(listToDisplay.get(i).startDateInMS);
			LinearLayout.LayoutParams llp = 
					new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// Weights 1 and 5 give the day column one sixth of the row width and the title column
			// five sixths.
			LinearLayout.LayoutParams leftTextParams =
					new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			LinearLayout.LayoutParams rightTextParams = 
					new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5);

			// Including the year means the same month in two different years, one right after the
			// other, still gets a separate header. The header itself shows only the upper-cased
			// month name.
			String nextMonth = monthOfYearExtracter.format(date);
			// start a new month header whenever the month changes
			if (!nextMonth.equals(currentMonth))
			{
				LinearLayout monthContainer = new LinearLayout(mContext);
				monthContainer.setOrientation(LinearLayout.HORIZONTAL);
				
				TextView monthTitle = new TextView(mContext);
				monthTitle.setTypeface(GalFont.getGothamBold());
				monthTitle.setText(monthExtracter.format(date).toUpperCase());
				monthTitle.setGravity(Gravity.LEFT);
				monthTitle.setTextColor(getResources().getColor(R.color.topbar_text));
				TextView filler = new TextView(mContext);
				filler.setBackgroundColor(getResources().getColor(R.color.background_clear));
				LinearLayout.LayoutParams monthTitleParams =
						new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				monthTitleParams.leftMargin = DeviceInfo.dpToPixels(3);
				monthContainer.addView(monthTitle, monthTitleParams);			

				mScrollChildrenContainer.addView(monthContainer, llp);
				mScrollChildrenContainer.addView(getFillerView());
			}
			currentMonth = nextMonth;
			LinearLayout textContainer = new LinearLayout(mContext);
			textContainer.setOrientation(LinearLayout.HORIZONTAL);
			
			TextView leftText = new TextView(mContext);
			leftText.setTypeface(GalFont.getGothamBook());
			leftText.setText(dayExtracter.format(date));
			leftText.setGravity(Gravity.CENTER);
			leftText.setTextColor(getResources().getColor(R.color.topbar_text));
			
			TextView rightText = new TextView(mContext);
			rightText.setTypeface(GalFont.getGothamBook());
			rightText.setText(listToDisplay.get(i).eventTitle);
			rightText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			rightText.setTextColor(getResources().getColor(R.color.topbar_text));
			
			textContainer.addView(leftText, leftTextParams);
			textContainer.addView(rightText, rightTextParams);
			
			mScrollChildrenContainer.addView(textContainer, llp);
			mScrollChildrenContainer.addView(getFillerView());
		}
		
		// Made visible only after the rows are rebuilt. hide uses GONE, so a hidden list takes no
		// layout space.
		setVisibility(View.VISIBLE);
	}

	/**
	 * Returns a new 1dp-high gray line with 5dp margins above and below. A new instance is needed
	 * on each call because a View can be attached to only one parent.
	 */
	public View getFillerView()
	{
		View fillerView = new View(mContext);
		LinearLayout.LayoutParams llp = 
				new LayoutParams(LayoutParams.FILL_PARENT, 0);
		llp.height = DeviceInfo.dpToPixels(1);
		llp.setMargins(0, DeviceInfo.dpToPixels(5), 0, DeviceInfo.dpToPixels(5));
		fillerView.setLayoutParams(llp);
		fillerView.setBackgroundColor(getResources().getColor(R.color.top_bar_gray));
		
		return fillerView;
	}
	
	
}
