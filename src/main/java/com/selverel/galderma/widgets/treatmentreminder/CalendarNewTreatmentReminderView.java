/*
 * Shows a hidden form for creating or editing one treatment reminder, with one labelled row per
 * ReminderFields constant. One of the two show overloads must run first: each fills the rows, sets
 * mMode and prepares mNewReminderData, which the buttons and picker callbacks then read and
 * change. Tapping Starts opens a date picker and then a time picker; tapping Ends opens only the
 * time picker, and both results are written into mNewReminderData. DONE copies the widget values
 * into that data, rejects a start that shares a calendar day with another reminder, and then adds
 * or replaces the record in TreatmentRemindersDB. The delegate is told to schedule or drop
 * notifications and to close the form.
 */
package com.selverel.galderma.widgets.treatmentreminder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.galderma.widgets.GaldermaEditText;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * The view is the listener for both picker dialogs, so every date and time result arrives here;
 * mOperatingOnStartDay tells the callbacks whether the start or the end is being set.
 */
public class CalendarNewTreatmentReminderView extends LinearLayout implements TimePickerDialog.OnTimeSetListener,DatePickerDialog.OnDateSetListener{

	public static final String TAG = CalendarNewTreatmentReminderView.class.getName();


	/**
	 * The order of the constants fixes both the order of the rows and each row's index in
	 * mEditViews, which is found through ordinal(). Only the three text fields read
	 * defaultEditText.
	 */
	public enum ReminderFields{
		EVENT_TYPE("Event Type","User Event"),
		EVENT_TITLE("Event Title","Doctor Appointment"),
		LOCATION("Location",null),
		STARTS("Starts",null),
		ENDS("Ends",null),
		REPEATS("Repeats",null),
		NOTIFICATIONS("Notification",null);
		
		
		ReminderFields(String label, String defaultEditText){
			this.label = label;
			this.defaultEditText = defaultEditText;
		}
		String label;
		String defaultEditText;
	}
	Context mContext;
	LinearLayout mScrollContainer;
	/**
	 * Holds one editor per field at that field's ordinal: GaldermaEditText for the text fields,
	 * TextView for Starts and Ends, Spinner for Repeats and Switch for Notification. The casts
	 * elsewhere depend on this mapping.
	 */
	View[] mEditViews;
	NewTreatmentReminderViewDelegate delegate;
	Button mDone,mDelete;
	ScrollView mScrollView;
	/**
	 * mNewReminderData is the working copy that the form writes into. mLastReminderData is set
	 * only by show(ReminderData), so in NEW mode it can be null or left over from an earlier edit.
	 */
	ReminderData mNewReminderData, mLastReminderData;
	TimePickerDialog mTimePickerDialog;
	DatePickerDialog mDatePickerDialog;
	boolean mOperatingOnStartDay;
	/**
	 * Reset on every tap of Starts or Ends, these flags let each tap open at most one time picker
	 * and apply at most one time result.
	 */
	boolean showedTimePicker = false;
	boolean addedTimePicker = false;

	public enum Mode{
		EDIT,
		NEW
	}
	Mode mMode;
	/**
	 * When true, DONE saves even in edit mode. It is set by show(Calendar) and by any tap on
	 * Starts or Ends, even if the picker is then cancelled.
	 */
	boolean mMadeChange = false;

	public CalendarNewTreatmentReminderView(Context context) {
		super(context);
		init(context);
	}
	public CalendarNewTreatmentReminderView(Context context, AttributeSet attrs){
		super(context,attrs);
		init(context);
	}
	public CalendarNewTreatmentReminderView(Context context, AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		init(context);
	}

	/**
	 * Builds every row once and leaves the view GONE until a show overload makes it visible.
	 */
	private void init(final Context context){
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_new_treatment_reminder, this);
		setVisibility(View.GONE);
		mScrollView = (ScrollView) findViewById(R.id.new_reminder_scroll);
		mScrollContainer = (LinearLayout) findViewById(R.id.new_reminder_scroll_container);
		mEditViews = new View[ReminderFields.values().length];

		for(int i = 0; i < ReminderFields.values().length;i++){
			LinearLayout rowLayout = new LinearLayout(context);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);

			TextView label = new TextView(context);
			label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL  	);
			label.setText(ReminderFields.values()[i].label + ":");
			label.setTypeface(GalFont.getGothamMedium());
			label.setPadding(0,0,DeviceInfo.dpToPixels(4), 0);
			// With weights 1 and 2, the label takes one third of the row width and the editor two
			// thirds.
			LinearLayout.LayoutParams textViewllp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1f);
			rowLayout.addView(label,textViewllp);

			LinearLayout.LayoutParams editTextllp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,2f);
			
			mEditViews[i] = getEditingView(ReminderFields.values()[i]);
			rowLayout.addView(mEditViews[i],editTextllp);
			
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LayoutManager.calendarNewReminderHeight); 
			this.mScrollContainer.addView(rowLayout,rowParams);
			
			
			// A thin separator follows every row, including the last one.
			View filler = getFillerView();
			this.mScrollContainer.addView(filler);
		}
		
		LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.new_reminder_confirm_container);
		buttonContainer.getLayoutParams().height = (int) ( LayoutManager.calendarEntryButtonHeight*0.6);
		mDone = (Button) findViewById(R.id.new_reminder_done);
		mDone.setText("DONE");
		mDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean editingReminder = false;
				// In NEW mode mMadeChange is already true, so the short-circuit stops before
				// mLastReminderData is read. The repeat value is compared with the original
				// because the spinner listener writes straight into mNewReminderData; the other
				// fields are compared with what the widgets show now.
				if(mMadeChange ||
						(!mNewReminderData.repeat.equals(mLastReminderData.repeat)) ||
						(!mNewReminderData.eventType.equals( ((GaldermaEditText)mEditViews[ReminderFields.EVENT_TYPE.ordinal()]).getText().toString())) ||
						(!mNewReminderData.eventTitle.equals( ((GaldermaEditText)mEditViews[ReminderFields.EVENT_TITLE.ordinal()]).getText().toString())) ||
						(!mNewReminderData.location.equals( ((GaldermaEditText)mEditViews[ReminderFields.LOCATION.ordinal()]).getText().toString())) ||
						(!mNewReminderData.notification.equals( String.valueOf(((Switch)mEditViews[ReminderFields.NOTIFICATIONS.ordinal()]).isChecked())))
						){
					//an item was changed
					editingReminder = true;	
				}
				if(mMode == Mode.EDIT && !editingReminder){
					DialogUtils.makeToast( "No changes made.");
					if(delegate != null){
						delegate.onEntryCompleted();
					}
					return;
				}
				// The widget values are copied before validation, so a rejected DONE still leaves
				// them in mNewReminderData.
				mNewReminderData.eventType =  ((GaldermaEditText)mEditViews[ReminderFields.EVENT_TYPE.ordinal()]).getText().toString();
				mNewReminderData.eventTitle =  ((GaldermaEditText)mEditViews[ReminderFields.EVENT_TITLE.ordinal()]).getText().toString();
				mNewReminderData.location =  ((GaldermaEditText)mEditViews[ReminderFields.LOCATION.ordinal()]).getText().toString();
				mNewReminderData.notification = String.valueOf(((Switch)mEditViews[ReminderFields.NOTIFICATIONS.ordinal()]).isChecked());

				// A start of 0 counts as no date. Nothing is saved in that case, but the form is
				// still closed through onEntryCompleted below.
				if(mNewReminderData.startDateInMS != 0){
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(mNewReminderData.startDateInMS);
					// Conflicts are judged by year and DAY_OF_YEAR in the default time zone. Two
					// reminders at 09:00 and 18:00 on day-of-year 70 of the same year therefore
					// conflict.
					int newYear = c.get(Calendar.YEAR);
					int newDay = c.get(Calendar.DAY_OF_YEAR);


					//make sure that dates don't conflict
					for(ReminderData rd: TreatmentRemindersDB.reminderList){
						// This test does not depend on rd, so it either breaks on the first pass,
						// skipping the whole check when an edit keeps its original day, or it
						// never breaks.
						if(mMode == Mode.EDIT){
							//if we are editing and we are on the same day, then doesn't conflict.
							Calendar old = Calendar.getInstance();
							old.setTimeInMillis(mLastReminderData.startDateInMS);
							int oldYear = old.get(Calendar.YEAR);
							int oldDay = old.get(Calendar.DAY_OF_YEAR);
							if(oldYear == newYear && oldDay == newDay)
								break;
						}
						// Reminders marked as deleted never block a date.
						if(!rd.getIsDeleted()){
							Calendar old = Calendar.getInstance();
							old.setTimeInMillis(rd.startDateInMS);
							int oldYear = old.get(Calendar.YEAR);
							int oldDay = old.get(Calendar.DAY_OF_YEAR);

							if(oldYear == newYear && oldDay == newDay){
								//we got a conflict.
								DialogUtils.makeToast( "You already have an appointment for that date.");
								// Returning here skips onEntryCompleted, so the form stays open
								// and the user can pick another date.
								return;
							}
						}
					}

					if(mMode == Mode.NEW){
						TreatmentRemindersDB.addReminder(mNewReminderData);
						DialogUtils.makeToast( "Reminder added.");
						if(((Switch)mEditViews[ReminderFields.NOTIFICATIONS.ordinal()]).isChecked()){
							if(delegate != null){
								delegate.sendNotification(mNewReminderData);
							}
						}
					}
					else if(mMode == Mode.EDIT){
						// The notification for the new data is scheduled before the old one is
						// removed. The old one is removed even when the switch is off.
						// mNewReminderData carries the fresh key from show(ReminderData) and
						// replaces mLastReminderData in the database.
						if(((Switch)mEditViews[ReminderFields.NOTIFICATIONS.ordinal()]).isChecked()){
							if(delegate != null){
								delegate.sendNotification(mNewReminderData);
							}
						}
						if(delegate != null){
							delegate.deleteNotification(mLastReminderData);
						}

						TreatmentRemindersDB.editReminder(mLastReminderData,mNewReminderData);
						DialogUtils.makeToast( "Reminder edited.");
					}
					else
						Log.d(TAG,"No reminder edited");
				}
				else
					DialogUtils.makeToast( "Please enter a valid start date to add a reminder.");


				if(delegate != null){
					delegate.onEntryCompleted();
				}
			}
		});
		mDone.setTypeface(GalFont.getGothamMedium());
		GalButton.styleOutline(mDone);
		mDone.setTextSize(TypedValue.COMPLEX_UNIT_PX,LayoutManager.sharePageFontSize );

		mDelete = (Button) findViewById(R.id.new_reminder_delete);
		mDelete.setText("CANCEL");
		// In edit mode the button asks for confirmation: Yes deletes the record and its
		// notification and closes the form, while No leaves the form open. In NEW mode nothing has
		// been stored, so it just closes.
		mDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mMode == Mode.EDIT){
					new AlertDialog.Builder(mContext).setMessage("Are you sure you want to delete this entry?")
					.setPositiveButton("Yes",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							DialogUtils.makeToast(  "Reminder deleted");
							TreatmentRemindersDB.deleteReminder(mLastReminderData);
							if(delegate != null){
								delegate.deleteNotification(mLastReminderData);
								delegate.onEntryCompleted();
							}
						}
					})
					.setNegativeButton("No",null)
					.show();	

				}
				else if(delegate != null){
					delegate.onEntryCompleted();
				}

			}
		});
		mDelete.setTypeface(GalFont.getGothamMedium());
		mDelete.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize );		
		GalButton.styleOutline(mDelete);

		mDone.getLayoutParams().width = (int) (LayoutManager.screenWidth*0.4f);
		mDelete.getLayoutParams().width = (int) (LayoutManager.screenWidth*0.4f);


	}
	/**
	 * Every constant has a case, so a view is returned for each field.
	 */
	public View getEditingView(final ReminderFields reminder){
		View view = null;
		switch(reminder){
		case EVENT_TITLE:
		case EVENT_TYPE:
		case LOCATION:
			final GaldermaEditText editText = new GaldermaEditText(mContext);
			view = editText;
			editText.setTypeface(GalFont.getGothamMedium());
			editText.setTextColor((getResources().getColor(R.color.topbar_text)));
			editText.setText(reminder.defaultEditText);
			editText.setMaxLines(1);
			// Set the action we want on the IME button
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

			// Plain text input
			editText.setInputType(InputType.TYPE_CLASS_TEXT);

			// Returning false lets the default editor handling run after the keyboard is hidden
			// and focus is cleared.
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_DONE) {
						ViewUtility.hideKeyboard(editText, AppKeys.getContext());
						editText.clearFocus();
					}
					return false;
				}
			});
			break;
		case STARTS:
		case ENDS:
			TextView v = new TextView(mContext);
			v.setTypeface(GalFont.getGothamMedium());
			v.setGravity(Gravity.CENTER_VERTICAL);
			// Starts and Ends share one click listener, which reads this tag back to tell them
			// apart.
			v.setTag(reminder);
			v.setPadding(20, 0, 0, 0);
			v.setTextColor((getResources().getColor(R.color.topbar_text)));
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mMadeChange = true;
					mOperatingOnStartDay = v.getTag() == ReminderFields.STARTS;
					showedTimePicker = false;
					addedTimePicker = false;
					// Starts runs the date picker and then the time picker, because onDateSet
					// calls showTimePicker. Ends picks only a time, which is placed on the start
					// day.
					if(mOperatingOnStartDay)
						showDatePicker();
					else showTimePicker();
				}
			});
			view = v;
			break;
		case REPEATS:
			Spinner s = new Spinner(mContext);

			ArrayAdapter<String> adapter = 
					new ArrayAdapter<String>(mContext, R.layout.galderma_text_view, TreatmentRemindersDB.appointmentRepeats);

			adapter.setDropDownViewResource(R.layout.galderma_spinner_dropdown_item);
			s.setAdapter(adapter);
			s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The spinner position is turned into a Recurring constant by ordinal, which
					// assumes TreatmentRemindersDB.appointmentRepeats lists its entries in the
					// same order as Recurring.values().
					mNewReminderData.repeat = ReminderData.Recurring.values()[position].name;
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			view = s;
			break;
			
		case NOTIFICATIONS:
			Switch check = new Switch(mContext);
			
			// A StateListDrawable uses the first state that matches, so the checked state is
			// tested before the disabled state. The empty set catches every other case.
			StateListDrawable thumbStates = new StateListDrawable();
			thumbStates.addState(new int[] {android.R.attr.state_checked}, new ColorDrawable(getResources().getColor(R.color.color_highlight)));
			thumbStates.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(getResources().getColor(R.color.background_black)));
			thumbStates.addState(new int[] {}, new ColorDrawable(getResources().getColor(R.color.color_highlight)));
			
			check.setSwitchTypeface(GalFont.getGothamMedium());
			
			check.setThumbDrawable(thumbStates);
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Switch sw = ((Switch) v);
					boolean isChecked = sw.isChecked();	
				}
			});	
			
			view = check;
			break;
		}
		return view;
	}

	/**
	 * Resets every row for a new reminder and fills the start with the chosen day. It changes the
	 * Calendar that the caller passes in.
	 */
	public void show(final Calendar selectedDay){
		mMode = Mode.NEW;
		mNewReminderData = new ReminderData(TreatmentRemindersDB.getNextKey());
		setVisibility(View.VISIBLE);
		mDelete.setText("DELETE EVENT");
		mMadeChange = true;
		// Only the hour is set to 12; the minutes, seconds and milliseconds of selectedDay are
		// kept.
		selectedDay.set(Calendar.HOUR_OF_DAY, 12);
		mNewReminderData.startDateInMS = selectedDay.getTimeInMillis();
		SimpleDateFormat date = new SimpleDateFormat("dd MMMM yyyy hh:mm a");
		((TextView)mEditViews[ReminderFields.STARTS.ordinal()]).setText(date.format(mNewReminderData.startDateInMS));
		((Spinner)mEditViews[ReminderFields.REPEATS.ordinal()]).setSelection(0);
		
		((TextView)mEditViews[ReminderFields.LOCATION.ordinal()]).setText(ReminderFields.LOCATION.defaultEditText);
		((TextView)mEditViews[ReminderFields.EVENT_TYPE.ordinal()]).setText(ReminderFields.EVENT_TYPE.defaultEditText);
		((TextView)mEditViews[ReminderFields.EVENT_TITLE.ordinal()]).setText(ReminderFields.EVENT_TITLE.defaultEditText);
		((TextView)mEditViews[ReminderFields.ENDS.ordinal()]).setText("");
			
		((Switch)mEditViews[ReminderFields.NOTIFICATIONS.ordinal()]).setChecked(false);
	}

	/**
	 * Loads an existing reminder. The working copy gets a new key, while the original stays in
	 * mLastReminderData so DONE can compare it and replace it and DELETE can remove it.
	 */
	public void show(final ReminderData editingData){
		mLastReminderData = editingData;
		mMode = Mode.EDIT;
		setVisibility(View.VISIBLE);
		mDelete.setText("DELETE EVENT");
		mMadeChange = false;
		mNewReminderData = new ReminderData(editingData);
		mNewReminderData.setPrimaryKey(TreatmentRemindersDB.getNextKey());
		SimpleDateFormat date = new SimpleDateFormat("dd MMMM yyyy hh:mm a");
		SimpleDateFormat time = new SimpleDateFormat("hh:mm a");

		((TextView)mEditViews[ReminderFields.STARTS.ordinal()]).setText(date.format(mNewReminderData.startDateInMS));
		// An end is shown only when it falls after the start; otherwise the Ends row is left
		// blank.
		if(mNewReminderData.endDateInMS > mNewReminderData.startDateInMS)
			((TextView)mEditViews[ReminderFields.ENDS.ordinal()]).setText(time.format(mNewReminderData.endDateInMS));
		else
			((TextView)mEditViews[ReminderFields.ENDS.ordinal()]).setText("");
		((TextView)mEditViews[ReminderFields.LOCATION.ordinal()]).setText(mNewReminderData.location);
		((TextView)mEditViews[ReminderFields.EVENT_TYPE.ordinal()]).setText(mNewReminderData.eventType);
		((TextView)mEditViews[ReminderFields.EVENT_TITLE.ordinal()]).setText(mNewReminderData.eventTitle);
		
		((Spinner)mEditViews[ReminderFields.REPEATS.ordinal()]).setSelection(ReminderData.Recurring.valueOf(editingData.repeat).ordinal());
		// The notification flag is stored as the text that String.valueOf gives for a boolean when
		// DONE saves it.
		if (mNewReminderData.notification.equals("true"))
			((Switch)mEditViews[ReminderFields.NOTIFICATIONS.ordinal()]).setChecked(true);
		else
			((Switch)mEditViews[ReminderFields.NOTIFICATIONS.ordinal()]).setChecked(false);
	}
	public void hide(){
		setVisibility(View.GONE);
	}
	
	/**
	 * The month is zero-based, as in Calendar.MONTH, and the chosen date is sent to onDateSet.
	 */
	public void showDatePicker(int year, int month, int day){

		mDatePickerDialog = new DatePickerDialog(mContext,this, year, month, day);
		mDatePickerDialog.show();
	}
	/**
	 * In edit mode the picker opens on the saved start rather than the working copy, so after an
	 * earlier change it still shows the original day.
	 */
	public void showDatePicker(){
		Calendar c = Calendar.getInstance();
		if(mMode == Mode.NEW)
			c.setTimeInMillis(mNewReminderData.startDateInMS);
		else if(mMode == Mode.EDIT)
			c.setTimeInMillis(mLastReminderData.startDateInMS);

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		showDatePicker(year,month,day);
	}



	/**
	 * The showedTimePicker guard stops a second dialog from opening within the same tap.
	 */
	public void showTimePicker(){
		if(!showedTimePicker){
			showedTimePicker = true;
			Calendar c = Calendar.getInstance();
			// A new reminder keeps the current time from Calendar.getInstance. An edit starts from
			// the original start or end, depending on which row was tapped.
			if(mMode == Mode.NEW){
				// new reminders start from the current time
			}
			else if(mMode == Mode.EDIT){
				if(mOperatingOnStartDay){
					c.setTimeInMillis(mLastReminderData.startDateInMS);
				}
				else c.setTimeInMillis(mLastReminderData.endDateInMS);
			}
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// Passing false gives a 12-hour clock, which matches the hh:mm a display format.
			mTimePickerDialog = new TimePickerDialog(mContext,this, hour, minute, false);		

			mTimePickerDialog.show();
		}
	}



	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if(!addedTimePicker){
			addedTimePicker = true;
			SimpleDateFormat date = new SimpleDateFormat("dd MMMM yyyy hh:mm a");
			SimpleDateFormat time = new SimpleDateFormat("hh:mm a");
			// The offset is milliseconds since midnight: 14:30 gives 14*3600000 + 30*60000 =
			// 52,200,000. Its largest value, for 23:59, is 86,340,000, which fits in an int.
			final long timeOffsetInMS = hourOfDay*60*60*1000 + minute*60*1000;
			Log.d(TAG,"HOUR OF DAY: "+hourOfDay);
			if(mOperatingOnStartDay){
				// onDateSet has just set the start to midnight of the chosen day, so the start
				// becomes midnight plus this offset.
				mNewReminderData.startDateInMS += timeOffsetInMS;
				((TextView)mEditViews[ReminderFields.STARTS.ordinal()]).setText(date.format(mNewReminderData.startDateInMS));
			}
			else{
				// The end is placed on the start's day: that day's time with the hour and minute
				// set to zero, plus the offset. For example, a start at midnight and 14:30 gives
				// an end of midnight plus 52,200,000.
				mNewReminderData.endTimeInMS = timeOffsetInMS;
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(mNewReminderData.startDateInMS);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				mNewReminderData.endDateInMS = calendar.getTimeInMillis() +mNewReminderData.endTimeInMS; 
				((TextView)mEditViews[ReminderFields.ENDS.ordinal()]).setText(time.format(mNewReminderData.endDateInMS));
			}
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Builds midnight of the picked day in the default zone. Zeroing the seconds and
		// milliseconds keeps the later offsets and day comparisons exact.
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getDefault());
		c.set(Calendar.MILLISECOND,0);
		c.set(Calendar.SECOND,0);
		c.set(Calendar.HOUR_OF_DAY,0);
		c.set(Calendar.MINUTE,0);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, monthOfYear);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		
		long dateInMS = c.getTimeInMillis();

		// Moving the start also moves the end, keeping its stored time of day, endTimeInMS, on the
		// new day.
		if(mOperatingOnStartDay){
			mNewReminderData.startDateInMS = dateInMS;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(mNewReminderData.startDateInMS);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			mNewReminderData.endDateInMS = calendar.getTimeInMillis() +mNewReminderData.endTimeInMS; 
		}
		// Continues into the time picker; showedTimePicker was cleared by the tap that opened this
		// date picker.
		showTimePicker();
	}
	
	public void setDelegate(NewTreatmentReminderViewDelegate del){
		this.delegate = del;
	}
	/**
	 * onEntryCompleted is called whenever the form finishes: on save, on DONE with no edits, on
	 * cancel, on delete or when the start is missing. The two notification calls come only from
	 * saves and deletes.
	 */
	public interface NewTreatmentReminderViewDelegate{
		public void onEntryCompleted();
		public void deleteNotification(ReminderData data);
		public void sendNotification(ReminderData data);
	}

	/**
	 * Returns a 1dp gray line with a 5dp margin above and below it.
	 */
	public View getFillerView(){
		View v = new View(mContext);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0);
		llp.height = DeviceInfo.dpToPixels(1);
		llp.setMargins(0, DeviceInfo.dpToPixels(5), 0, DeviceInfo.dpToPixels(5));
		v.setLayoutParams(llp);
		v.setBackgroundColor(getResources().getColor(R.color.top_bar_gray));
		return v;
	}
}
