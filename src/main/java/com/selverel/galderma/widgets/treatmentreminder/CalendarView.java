package com.selverel.galderma.widgets.treatmentreminder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.math.NumberUtils;
import com.selverel.utils.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CalendarView extends RelativeLayout {
	
	private final String TAG = CalendarView.class.getSimpleName();

	// Member views
	TableLayout mTableLayout;
	LinearLayout mWeeks;
	TextView[][] mDays;
	TextView mYear, mMonth;

	// Left and right arrow for changing month
	ImageView mLeftArrow;
	ImageView mRightArrow;
	
	// Calendar instances for manipulating and keeping track of date
	Calendar mCalendar;			// Current month to be displayed
	Calendar mSelectedDay;		// Day that has been selected by the user
	Calendar mToday;
	
	// An instance of the delegate interface that we can call methods against
	CalendarMenuDelegate delegate;
	
	// Offset of the current month to now
	private int mMonthOffset = 0;
	
	// Some parameters for use in determining weeks/days of the week
	private final String[] DAYS = new String[]{"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};
	
	// Column of the first day of the next month shown in the calendar
	int mNextMonthDayIndex;
	int mLastMonthDayIndex;		// Column of the first day of this month
	int mNextMonthWeekIndex;	// Row of the first day of this month
	
	// Keep track of which day we've marked so that we can set that if
	// we happen to go to a different month and come back
	int mSelectedDayIndex;
	int mSelectedWeekIndex;
	
	// Some enums and Lists for use in determining information about each day
	public enum CalendarMarker {
		
		PAST_EVENT("asset://gui/calendar/3_Touch_Circle-Past.png"), // Happened in past
		FUTURE_EVENT("asset://gui/calendar/future_dot.png"),		// In the future
		SELECTED("asset://gui/calendar/22_Touch_Circle.png"),		// The date selected
		BLANK(null),												// No events on this date
		PAST_MONTH(null),											// If month before calendar's month
		FUTURE_MONTH(null),											// After this month in calendar
		TODAY("asset://gui/calendar/22_Touch_Circle_2.png"),		// This day is today
		TODAY_AND_EVENT(null);										// Today and we have an event on this day

		String assetPath;
		
		CalendarMarker(String path) {
			assetPath = path;
		}
	}
	CalendarMarker[][] mDaysMarker;			// For determing what is being marked on a day
	CalendarMarker[][] mLastDaysMarker;		// Determine if we need to force update of mDaysMarker

	// Index of the last week row and number of week rows
	private final int WEEK_LAST_INDEX = 5, NUM_WEEKS = 6;
	
	// Reloadable bitmap drawable so that we can load one instance and then
	// use copies of that instance
	ReloadableBitmapDrawable mSelectedDrawable;
	ReloadableBitmapDrawable mPastDrawable;
	ReloadableBitmapDrawable mFutureDrawable;
	ReloadableBitmapDrawable mTodayDrawable;
	
	// Constructors
	public CalendarView(Context context) {
		super(context);
		init(context);
	}
	
	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		// Time to load up the layout
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.calendar, this);
		setBackgroundColor(getResources().getColor(R.color.background_clear));
		
		mCalendar = Calendar.getInstance();
		mSelectedDay = Calendar.getInstance();
		mToday = Calendar.getInstance();
				
		// Set up time/date area
		ViewUtility.setBackground
				(findViewById(R.id.calendar_title_container), 
				"asset://gui/calendar/dark_band.png", false);
		mYear = (TextView) findViewById(R.id.calendar_year);
		mYear.setTypeface(GalFont.getGothamBold());
		mYear.setGravity(Gravity.CENTER);
		mYear.setTextColor(getResources().getColor(R.color.background_white));
		mYear.getLayoutParams().height = LayoutManager.calendarTitleHeight;
		mYear.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.calendarTitleHeight/2);
		
		mMonth = (TextView) findViewById(R.id.calendar_month);
		mMonth.setTypeface(GalFont.getGothamMedium());
		mMonth.setGravity(Gravity.CENTER);
		mMonth.setTextColor(getResources().getColor(R.color.background_white));
		mMonth.getLayoutParams().height = LayoutManager.calendarTitleHeight;
		mMonth.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.calendarTitleHeight/3);
		
		mMonth.setText(getMonthName(mCalendar));
		mYear.setText(""+getYear(mCalendar));
		
		// Set up arrows
		setupArrows();
		
		// Day of week titles
		mWeeks = (LinearLayout) findViewById(R.id.calendar_weeks);
		mWeeks.setBackgroundColor(getResources().getColor(R.color.color_highlight_light));
		for (int i=0 ; i<7 ; i++) {
			TextView t = new TextView(context);
			t.setText(DAYS[i]);
			t.setTypeface(GalFont.getGothamMedium());
			t.setTextColor(getContext().getResources().getColor(R.color.background_white));
			t.setGravity(Gravity.CENTER);
			t.setBackgroundColor(getResources().getColor(R.color.background_clear));
			// Zero width with weight 1 splits the row equally among the seven titles.
			LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams
					(0, LayoutParams.MATCH_PARENT, 1f);
			mWeeks.addView(t, rowParam);
		}
		mWeeks.getLayoutParams().height = LayoutManager.calendarTitleHeight/2;
		
		// Set up days
		mTableLayout = (TableLayout) findViewById(R.id.calendar_days);
		mTableLayout.setOrientation(TableLayout.VERTICAL);
		mDays = new TextView[NUM_WEEKS][7];
		for (int i=0 ; i<NUM_WEEKS ; i++) {
			TableLayout.LayoutParams tableParams = 
					new TableLayout.LayoutParams
							(TableLayout.LayoutParams.MATCH_PARENT, 
							 TableLayout.LayoutParams.MATCH_PARENT, 
							 1f);
			TableRow tableRow = new TableRow(context);
			
			for (int j=0 ; j<7 ; j++) {
				TextView t = new TextView(context);
				mDays[i][j] = t;
				// Placeholder text. updateDays overwrites every cell before any parse, and each
				// parse needs a plain number here.
				t.setText(""+i+j);
				t.setTypeface(GalFont.getGothamBold());
				t.setBackgroundColor(getResources().getColor(R.color.background_clear));
				t.setTextColor(getContext().getResources().getColor(R.color.background_gray_faint));
				t.setGravity(Gravity.CENTER);
				// Row and column, read back by the click listener.
				t.setTag(new Integer[]{i,j});
				t.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Read the row and column of the pressed day
						Integer[] newCalendarIndices = (Integer[]) v.getTag();
						
						mSelectedWeekIndex = newCalendarIndices[0];
						mSelectedDayIndex = newCalendarIndices[1];
						
						// We clicked on a day from the previous month
						if (mSelectedWeekIndex == 0 && mSelectedDayIndex < mLastMonthDayIndex) {
							// The grey cell shows the previous month's day number. The grid steps
							// back one month and the selection moves to that date, e.g. with March
							// 10 selected, tapping grey 27 gives February 27. Its row and column
							// are then taken from February's own layout.
							int pressedDayNumber = Integer.parseInt((String) ((TextView) v).getText());
							// Decrement our offset
							mMonthOffset--;
							mSelectedDay.add(Calendar.MONTH, -1);
							mSelectedDay.set(Calendar.DAY_OF_MONTH, pressedDayNumber);
							mSelectedDayIndex = mSelectedDay.get(Calendar.DAY_OF_WEEK) - 1;
							mSelectedWeekIndex = mSelectedDay.get(Calendar.WEEK_OF_MONTH) - 1;
						}
						else if (mSelectedWeekIndex >= mNextMonthWeekIndex) {
							boolean goToNextMonth = false;
							if (mSelectedWeekIndex == WEEK_LAST_INDEX) {
								if (mSelectedDayIndex >= mNextMonthDayIndex || mNextMonthWeekIndex == NUM_WEEKS-2) {
									goToNextMonth = true;
								}
								
								if (mNextMonthWeekIndex < mSelectedWeekIndex) {
									goToNextMonth = true;
								}
							}
							else if (mSelectedWeekIndex == NUM_WEEKS-2) {
								if (mSelectedDayIndex >= mNextMonthDayIndex) {
									goToNextMonth = true;
								}
							}
							
							if (goToNextMonth) {
								int pressedDayNumber = Integer.parseInt((String) ((TextView) v).getText());
								// Separates grey next-month numbers from this month's days in the
								// bottom rows. At most 14 next-month cells are shown (a 28-day
								// month starting on Sunday leaves 42 - 28 = 14), while a
								// current-month cell in row 4 or 5 is at least day 29, so 20 lies
								// between them.
								if (pressedDayNumber < 20) {
									mMonthOffset++;
									mSelectedDay.add(Calendar.MONTH, 1);
									mSelectedDay.set(Calendar.DAY_OF_MONTH, pressedDayNumber);
									mSelectedDayIndex = mSelectedDay.get(Calendar.DAY_OF_WEEK) - 1;
									mSelectedWeekIndex = mSelectedDay.get(Calendar.WEEK_OF_MONTH) - 1;
								}
							}
						}
						
						// Update the UI and call delegate
						updateDays(mCalendar, true);
						// Must run after updateDays. It parses the text updateDays just wrote into
						// the cell, and doMarking would otherwise overwrite its SELECTED mark.
						updateSelectedDay(mSelectedDay);
					}
				});
				TableRow.LayoutParams rowParam = new TableRow.LayoutParams();
				rowParam.height = LayoutParams.MATCH_PARENT;
				rowParam.width = LayoutParams.MATCH_PARENT;
				rowParam.weight = 1f;
				int margin = DeviceInfo.dpToPixels(6);
				rowParam.setMargins(margin, margin, margin, margin);
				tableRow.addView(t, rowParam);
			}
			
			mTableLayout.addView(tableRow, tableParams);
		}
		
		// Preload the bitmaps we're going to be reusing and setup size
		mSelectedDrawable = new ReloadableBitmapDrawable("asset://gui/calendar/22_Touch_Circle.png");
		mPastDrawable = new ReloadableBitmapDrawable("asset://gui/calendar/3_Touch_Circle-Past.png");
		mFutureDrawable = new ReloadableBitmapDrawable("asset://gui/calendar/future_dot.png");
		mTodayDrawable = new ReloadableBitmapDrawable("asset://gui/calendar/22_Touch_Circle_2.png");
		
		mFutureDrawable.forceWidth(5);
		mPastDrawable.forceWidth(5);
		mTodayDrawable.forceWidth(5);
		mSelectedDrawable.forceWidth(5);
		
		// Select the day by marking it today and drawing it selected
		mSelectedDayIndex = (mSelectedDay.get(Calendar.DAY_OF_WEEK)-1);
		// Today is the initial selection. WEEK_OF_MONTH - 1 matches the grid row only while the
		// calendar's week starts on Sunday and a one-day first week counts as week 1, which is how
		// the grid is laid out.
		mSelectedWeekIndex = (mSelectedDay.get(Calendar.WEEK_OF_MONTH)-1);
		// updateDays has to come first, because updateSelectedDay indexes mLastDaysMarker, which
		// stays null until doMarking has run once.
		updateDays(mCalendar, false);
		updateSelectedDay(mSelectedDay);
	}
	
	private void setupArrows() {
		mLeftArrow = (ImageView) findViewById(R.id.calendar_left_arrow);
		mRightArrow = (ImageView) findViewById(R.id.calendar_right_arrow);
		
		mLeftArrow.getLayoutParams().width = LayoutManager.calendarArrowWidth;
		mLeftArrow.getLayoutParams().height = LayoutManager.calendarArrowWidth;
		
		mRightArrow.getLayoutParams().width = LayoutManager.calendarArrowWidth;
		mRightArrow.getLayoutParams().height = LayoutManager.calendarArrowWidth;
		
		// A fifth of the arrow size on each side, e.g. 50 px arrows get 10 px of padding, leaving
		// a 30 px image.
		int arrowWidthPadding = LayoutManager.calendarArrowWidth/5;
		mLeftArrow.setPadding(arrowWidthPadding, arrowWidthPadding, 
							  arrowWidthPadding, arrowWidthPadding);
		mRightArrow.setPadding(arrowWidthPadding, arrowWidthPadding, 
				  			   arrowWidthPadding, arrowWidthPadding);
		
		ViewUtility.setupImageButton(mLeftArrow, 
				"asset://gui/calendar/arrow_left.png",
				R.color.background_white, R.color.background_dark_gray, R.color.background_white);
		ViewUtility.setupImageButton(mRightArrow, 
				"asset://gui/calendar/arrow_right.png",
				R.color.background_white, R.color.background_dark_gray, R.color.background_white);
		
		// ReloadableBitmapDrawable gives you a Paint instance so you can
		// set the arrow color that way
		((ReloadableBitmapDrawable) mLeftArrow.getDrawable()).getDefaultPaint().
				setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.background_white),
				PorterDuff.Mode.SRC_IN));
		((ReloadableBitmapDrawable) mRightArrow.getDrawable()).getDefaultPaint().
				setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.background_white),
				PorterDuff.Mode.SRC_IN));
		
		mLeftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMonthOffset--;
				// Adding a month clamps to the shorter month, e.g. March 31 becomes February 28 in
				// a non-leap year.
				mSelectedDay.add(Calendar.MONTH, -1);
				// Row 0 of the new month may hold previous-month cells and rows 4 and 5 next-month
				// cells, so the position is recomputed from the date. Any other row keeps its row
				// and column, and updateSelectedDay then takes the day number shown in that cell of
				// the new grid.
				if (mSelectedWeekIndex == 0 || mSelectedWeekIndex >= NUM_WEEKS-2) {
					mSelectedDayIndex = (mSelectedDay.get(Calendar.DAY_OF_WEEK)-1);
					mSelectedWeekIndex = (mSelectedDay.get(Calendar.WEEK_OF_MONTH)-1);
				}
				Log.d(TAG, "LeftArrow: " + mSelectedWeekIndex + " " + mSelectedDayIndex);
				updateDays(mCalendar, false);
				updateSelectedDay(mSelectedDay);
			}
		});
		
		mRightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMonthOffset++;
				mSelectedDay.add(Calendar.MONTH, 1);
				SimpleDateFormat date = new SimpleDateFormat("dd MMMM yyyy");
				Log.d(TAG, "Selected day after adding 1 month: " + date.format(mSelectedDay.getTime()));
				// Rows 4 and 5 of the new month may hold next-month cells and row 0 previous-month
				// cells, so the position is recomputed from the date. Rows 1 to 3 keep their grid
				// position.
				if (mSelectedWeekIndex == 0 || mSelectedWeekIndex >= NUM_WEEKS-2) {
					mSelectedDayIndex = (mSelectedDay.get(Calendar.DAY_OF_WEEK)-1);
					mSelectedWeekIndex = (mSelectedDay.get(Calendar.WEEK_OF_MONTH)-1);
				}
				Log.d(TAG, "dayIndex: " + mSelectedDayIndex + " weekIndex: " + mSelectedWeekIndex);
				updateDays(mCalendar, false);
				updateSelectedDay(mSelectedDay);
			}
		});
	}
	
	/**
	 * Moves c itself to midnight on day 1 of its month, and callers rely on that side effect.
	 */
	private int getIndexOfFirstDayOfMonth(Calendar c) {
		// Set c to be the first day of the month
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		c.set(Calendar.DAY_OF_MONTH, 1);
		
		// 1 is Sunday and 7 is Saturday. The caller subtracts 1 to get the column, e.g. Wednesday
		// 4 gives column 3.
		return c.get(Calendar.DAY_OF_WEEK);
	}
	
	/**
	 * Moves c itself one month forward and returns that month's length. A day past the end of the
	 * shorter month is clamped, e.g. January 31 goes to February 28 or 29.
	 */
	private int getDaysInNextMonth(Calendar c) {
		// Move c to the next month
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		c.add(Calendar.MONTH, 1);
		
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Moves c itself one month back, with the same clamping as the next-month helper.
	 */
	private int getDaysInLastMonth(Calendar c) {
		// Move c to the previous month
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		c.add(Calendar.MONTH, -1);
		
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	// Get month from 0-11
	private int getMonthNumber(Calendar c) {
		return c.get(Calendar.MONTH);
	}
	
	private int getYear(Calendar c) {
		return c.get(Calendar.YEAR);
	}
	
	private String getMonthName(Calendar c) {
		SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
		return month_date.format(c.getTime());
	}
	
	// Change _only_ the selected day to the color and index input
	private void updateSelectedDay(Calendar c) {
		// Clear out time info of input c
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		
		// Indices of the selected day
		int[] indices = new int[]{mSelectedWeekIndex, mSelectedDayIndex};
		
		// Set the day
		int selectedDayOfMonth = Integer.parseInt(
				(String) mDays[mSelectedWeekIndex][mSelectedDayIndex].getText());
		c.set(Calendar.DAY_OF_MONTH, selectedDayOfMonth);
		
		// Set the day mark to selected
		int textViewWidth = (mDays[mSelectedWeekIndex][mSelectedDayIndex].getWidth());
		int textViewHeight = (mDays[mSelectedWeekIndex][mSelectedDayIndex].getHeight());
		
		// Set the color
		if (mLastDaysMarker[mSelectedWeekIndex][mSelectedDayIndex] != CalendarMarker.SELECTED) {

			// Sized to the smaller cell side and kept within 5 to 10. Before layout the cell
			// reports 0 and gets 5; a 48 x 40 cell gets 10.
			mSelectedDrawable.forceWidth
				(NumberUtils.clamp(Math.min(textViewWidth, textViewHeight), 5, 10));
			ViewUtility.setBackground(mDays[mSelectedWeekIndex][mSelectedDayIndex], mSelectedDrawable);
			mDays[mSelectedWeekIndex][mSelectedDayIndex].invalidate();
			mDays[mSelectedWeekIndex][mSelectedDayIndex].setTextColor(getResources().getColor(R.color.background_white));
			// The instance just assigned now belongs to this cell, so a new one is loaded for the
			// next selection instead of sharing it.
			mSelectedDrawable = new ReloadableBitmapDrawable("asset://gui/calendar/22_Touch_Circle.png");
			
			// Make sure we don't overwrite this day after updating the calendar
			mLastDaysMarker[mSelectedWeekIndex][mSelectedDayIndex] = CalendarMarker.SELECTED;
		}
		
		SimpleDateFormat date = new SimpleDateFormat("dd MMMM yyyy");
		Log.d(TAG, "Selected day: " + date.format(c.getTime()));
	}
	
	/**
	 * Rebuilds all 42 cells for the displayed month: previous-month cells, this month's days, then
	 * next-month cells, each with a marker. doMarking then repaints the cells that changed. When
	 * wasOnClick is true, a reminder under the selected cell is also sent to onEditAppointment.
	 */
	public void updateDays(Calendar c, boolean wasOnClick) {
		// Instance of the calendar we are actually displaying
		Calendar instance = Calendar.getInstance();
		// The displayed month is today's month moved by mMonthOffset. A clamped day, e.g. January
		// 31 plus one giving February 28, does not matter, since instance is moved to day 1 next.
		instance.add(Calendar.MONTH, mMonthOffset);
		
		// Clear out the list of what we're drawing on each date
		mDaysMarker = new CalendarMarker[NUM_WEEKS][7];
		
		// Clear out old info about whether an appointment was selected
		if (delegate != null) {
			// Reset to no appointment first. The loop below reports the reminder under the
			// selected cell, if any.
			delegate.onUpdateDateSelected(null);
		}
		
		// Change month
		mMonth.setText(getMonthName(instance) + " " + getYear(instance));
		mYear.setText(""+getYear(instance));
		
		// Get first day of month and number of days in the month
		// Calendar instance is moved to the first day of its month
		// Subtract one since our array is zero-based
		int currMonthFirstDayIndex = getIndexOfFirstDayOfMonth(instance) - 1;
		// Relies on getIndexOfFirstDayOfMonth having already moved instance to day 1 with its time
		// cleared.
		int numDaysInMonth = instance.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		// Day of the month we're at, initially
		int numDaysCounter = 0; // For this month
		int numDaysNextMonthCounter = 0; // For the next month
		
		// Get the next month
		getDaysInNextMonth((Calendar) instance.clone());
		// Passed a clone so instance stays on day 1 of the displayed month. Starting from day 1,
		// the month step cannot clamp. The length feeds the grey leading numbers.
		int numDaysInLastMonth = getDaysInLastMonth((Calendar) instance.clone());
		
		// Iterate through the calendar
		List<ReminderData> treatmentReminders = TreatmentRemindersDB.reminderList;
		int currMonthStartWeek = 0;
		for (int i = 0 ; i < NUM_WEEKS ; i++) {
			for (int j = 0 ; j < 7 ; j++) {
				
				// Get the TextView that represents this day
				TextView t = mDays[i][j];
				t.setTextColor(getResources().getColor(R.color.background_black));
				
				// Everything is blank by default
				mDaysMarker[i][j] = CalendarMarker.BLANK;
				
				// Do stuff differently depending on whether we have days of
				// current month remaining in the calendar
				if (i >= currMonthStartWeek) {
					if (!(i == currMonthStartWeek && j < currMonthFirstDayIndex)){
						if (numDaysCounter < numDaysInMonth) {
							
							if (numDaysCounter == 0) {
								// Column and row of day 1, read by the click handler to spot
								// previous-month cells in row 0.
								mNextMonthWeekIndex = i;
								mLastMonthDayIndex = j;
							}
							
							// Set the TextView to the number and paint it black
							t.setText(String.valueOf(numDaysCounter + 1));
							t.setTextColor(getResources().getColor(R.color.background_black));
							
							numDaysCounter += 1;
							
							/* See if this is the current day, no matter
							 * what we mark it as
							 */
							if (numDaysCounter == mToday.get(Calendar.DAY_OF_MONTH)
									&& getMonthNumber(mToday) == getMonthNumber(instance)
									&& getYear(mToday) == getYear(instance)) {
		 							// Set before the reminder loop, which turns it into
		 							// TODAY_AND_EVENT when a reminder falls on today.
		 							mDaysMarker[i][j] = CalendarMarker.TODAY;
									t.setTextColor(getResources().getColor(R.color.background_white));
							}
							
							// See if an event occurs on this day
							for (int k = 0 ; k < treatmentReminders.size() ; k++) {
								
								// Don't use it if it is deleted
								if (treatmentReminders.get(k).getIsDeleted()) {
									continue;
								}
								
								Calendar reminderDay = Calendar.getInstance();
								// A reminder marks only the single day its start time falls on,
								// read in the device's default time zone.
								reminderDay.setTimeInMillis(treatmentReminders.get(k).startDateInMS);
								
								int reminderMonthNumber = getMonthNumber(reminderDay);
								int reminderDayNumber = reminderDay.get(Calendar.DAY_OF_MONTH);
								int reminderYearNumber = reminderDay.get(Calendar.YEAR);
								
								int selectedMonthNumber = getMonthNumber(instance);
								int todayMonthNumber = getMonthNumber(mToday);
								int todayDayNumber = mToday.get(Calendar.DAY_OF_MONTH);
								int selectedYearNumber = getYear(instance);
								int todayYearNumber = getYear(mToday);
																
								// If current month's year matches and its month matches, then possibly draw it
								if (reminderYearNumber == getYear(instance) && 
									reminderMonthNumber == selectedMonthNumber &&
									reminderDayNumber == numDaysCounter) {
									
									/* Quick logic to mark this day as future, today,
									 * or past depending on relationship between
									 * days/months/years of what we're in vs what
									 * today is vs what the reminder is.
									 */
									if (selectedYearNumber < todayYearNumber
											|| (selectedYearNumber == todayYearNumber
											&& selectedMonthNumber < todayMonthNumber)) { // Past month
		 								mDaysMarker[i][j] = CalendarMarker.PAST_EVENT;
									}
									else if (selectedYearNumber == todayYearNumber
											&& selectedMonthNumber == todayMonthNumber) { // Same month as today's date
										if (reminderDayNumber < todayDayNumber) {     	// Today isn't later than our day
		 									mDaysMarker[i][j] = CalendarMarker.PAST_EVENT;
										}
										else if (reminderDayNumber == todayDayNumber) {   // We're not in the past so is it today?
											if (mDaysMarker[i][j] == CalendarMarker.TODAY) {
		 										mDaysMarker[i][j] = CalendarMarker.TODAY_AND_EVENT;
											}
		 									else {
		 										mDaysMarker[i][j] = CalendarMarker.FUTURE_EVENT;
		 									}
		 								}
										else if (reminderMonthNumber == selectedMonthNumber){ // Reminder occurs after today in this month
											mDaysMarker[i][j] = CalendarMarker.FUTURE_EVENT;
										}
									}
									else if (reminderMonthNumber == selectedMonthNumber) { // Future date
										mDaysMarker[i][j] = CalendarMarker.FUTURE_EVENT;
									}
									
				                    /*
				                     * Tell the delegate if we changed the selected date
				                     */
									if (j == mSelectedDayIndex 
										&& i == mSelectedWeekIndex) {
										// Called once per matching reminder, in list order. With
										// several reminders on the selected day, the last one is
										// the final onUpdateDateSelected.
										if (delegate != null) {
				                            delegate.onUpdateDateSelected(treatmentReminders.get(k));
				                            // We clicked on this date, to let's edit
				                            if (wasOnClick)
				                            	delegate.onEditAppointment(treatmentReminders.get(k));
										}
									}
								} // end if for current month complete
							} 
						}
						else {
							// Remember the column of the first day of the next month
							if (numDaysNextMonthCounter == 0) {
								// Column of the next month's day 1. A month fills at most 37 cells
								// (31 days starting on Saturday), so at least 5 next-month cells
								// exist and this is always set.
								mNextMonthDayIndex = j;
							}
							
							mDaysMarker[i][j] = CalendarMarker.FUTURE_MONTH;
							t.setText(String.valueOf(numDaysNextMonthCounter + 1));
							t.setTextColor(getResources().getColor(R.color.background_gray_faint));
							numDaysNextMonthCounter += 1;
						}
					}
					else { // Before the first day of this month this calendar month
						if (currMonthStartWeek == 1) {	// The past month's last day is not Saturday
							t.setText(String.valueOf((numDaysInLastMonth - currMonthFirstDayIndex + j + 1) + (i-1)*7)); 
						}
						else { // Past month's last day is a Saturday
							// A month starting on Wednesday (index 3) after a 31-day month shows
							// 31 - 3 + 0 + 1 = 29, then 30 and 31, in columns 0 to 2.
							t.setText(String.valueOf(numDaysInLastMonth - currMonthFirstDayIndex + j + 1));	
						}
						t.setTextColor(getResources().getColor(R.color.background_gray_faint));
						mDaysMarker[i][j] = CalendarMarker.PAST_MONTH;
					}
				}
				else {
					if (currMonthStartWeek == 1) {	// The past month's last day is not Saturday
						t.setText(String.valueOf((numDaysInLastMonth-currMonthFirstDayIndex + j + 1) + (i-1)*7)); 
					}
					else { // Past month's last day is a Saturday
						t.setText(String.valueOf(numDaysInLastMonth - currMonthFirstDayIndex + j + 1));	
					}
					t.setTextColor(getResources().getColor(R.color.background_gray_faint));
					mDaysMarker[i][j] = CalendarMarker.PAST_MONTH;
				}
			}
		}
		
		doMarking();
	}

	
    /** 
     * Change the color and size of all the status markers for each day of the month
     */
    private void doMarking() {
        for (int i = 0; i < NUM_WEEKS ; i++) {
            for (int j = 0; j < 7 ; j++) {
            	// Quick get current TextView
            	TextView t = mDays[i][j];
            	// Only cells whose marker changed since the last pass are repainted. On the first
            	// pass mLastDaysMarker is null and every cell is painted.
            	if (mLastDaysMarker == null || mLastDaysMarker[i][j] != mDaysMarker[i][j]) {
	                
	                // Never null here, because updateDays gives every cell at least BLANK. A null
	                // would throw in the switch.
	                switch (mDaysMarker[i][j]) {
	                	case PAST_EVENT:
	                		t.setTextColor(getResources().getColor(R.color.background_black));
	                		
		                    ViewUtility.setBackground(t, mPastDrawable);
		                    // The drawable just set is now this cell's background. The field moves
		                    // on to duplicate() so the next past-event cell gets its own instance.
		                    mPastDrawable = mPastDrawable.duplicate();
		                    mPastDrawable.forceWidth(5);
		                    break;
		                case FUTURE_EVENT:
		                	t.setTextColor(getResources().getColor(R.color.background_black));
		                    
		                	ViewUtility.setBackground(t, mFutureDrawable);
		                    mFutureDrawable = mFutureDrawable.duplicate();
		                    mFutureDrawable.forceWidth(5);
	                        break;
		                case BLANK:
		                	t.setTextColor(getResources().getColor(R.color.background_black));
		                    t.setBackgroundColor(getResources().getColor(R.color.background_clear));
		                    break;
	                    case PAST_MONTH:
	                    case FUTURE_MONTH:
		                    t.setTextColor(getResources().getColor(R.color.background_gray_faint));
		                    t.setBackgroundColor(getResources().getColor(R.color.background_clear));
	                        break;
	                    case TODAY:
		                    t.setTextColor(getResources().getColor(R.color.background_white));
		                    ViewUtility.setBackground(t, mTodayDrawable);
		                    mTodayDrawable = mTodayDrawable.duplicate();
		                    mTodayDrawable.forceWidth(5);
		                    break;
	                    case TODAY_AND_EVENT:
		                    t.setTextColor(getResources().getColor(R.color.background_white));
	            			// Today's circle is drawn under the event dot. Both instances now
	            			// belong to this layer, so both fields are replaced.
	            			ViewUtility.setBackground(t, new LayerDrawable(new Drawable[]{mTodayDrawable, mFutureDrawable}));
	            			mFutureDrawable = mFutureDrawable.duplicate();
		                    mFutureDrawable.forceWidth(5);
	            			mTodayDrawable = mTodayDrawable.duplicate();
		                    mTodayDrawable.forceWidth(5);
	            			break;
	                    default:
	                        break;
	                }
            	}
            }
        }
        
        // After this, mLastDaysMarker and mDaysMarker reference the same array, so the SELECTED
        // that updateSelectedDay writes lands in both. The next updateDays allocates a fresh
        // mDaysMarker, so that cell compares as changed and is repainted without the selection.
        mLastDaysMarker = mDaysMarker;
    }
    
    /*
	 * Set the delegate for this calendar so that we can call methods
	 * against it
	 * */
	public void setDelegate(CalendarMenuDelegate d) {
		delegate = d;
	}
    
    /*
     * This interface defines required callback methods
     */
    
    public interface CalendarMenuDelegate {
    	
    	/**
         * The user selected a different day to examine.
         * @param reminder The reminderday the user selected. null if no appointment there.
         */
    	void onUpdateDateSelected(ReminderData reminder);

        /**
         * Open this appointment for viewing.
         */
        void onEditAppointment(ReminderData reminder);
        
    	/**
         * Create a new reminder
         */
        void onNewEntry();
    }

    /**
     * Hide this calendar view
     */
    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Show this calendar view and update the day and calendar display
     */
    public void show() {
        // Same order as in init: updateDays first, so updateSelectedDay reads current cell text
        // and finds mLastDaysMarker set.
        updateDays(mCalendar, false);
        updateSelectedDay(mSelectedDay);
        setVisibility(View.VISIBLE);
    }
    
    public Calendar getSelectedDay() {
    	// Returns a copy so callers cannot move the selection.
    	return (Calendar) mSelectedDay.clone();
    }
}
