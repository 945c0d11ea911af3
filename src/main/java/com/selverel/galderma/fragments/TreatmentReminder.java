/*
 * Hosts a treatment-reminder screen that swaps between a month calendar, an appointment list, a
 * new or edit reminder form and a single-reminder summary. All four panels come from one inflated
 * layout and are shown or hidden in place. The panels report user actions back through the three
 * delegate interfaces implemented here, and the fragment answers by toggling visibility, the
 * bottom-bar selection and mCurrentMode. A ReminderData passed through newInstance opens straight
 * into the summary panel once the view is built. Reminders become one-shot alarms aimed at a
 * broadcast receiver and keyed by the reminder's primary key, so the same key can later cancel
 * them.
 */
package com.selverel.galderma.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ReminderService;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.galderma.widgets.treatmentreminder.CalendarAppointmentView;
import com.selverel.galderma.widgets.treatmentreminder.CalendarNewTreatmentReminderView;
import com.selverel.galderma.widgets.treatmentreminder.CalendarReminderSummary;
import com.selverel.galderma.widgets.treatmentreminder.CalendarView;
import com.selverel.galderma.widgets.treatmentreminder.ReminderData;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.SmartTextView;

import java.text.SimpleDateFormat;

public class TreatmentReminder extends BaseFragment implements CalendarView.CalendarMenuDelegate,CalendarNewTreatmentReminderView.NewTreatmentReminderViewDelegate,CalendarReminderSummary.CalendarReminderSummaryDelegate
{

	/**
	 * Root of the inflated layout; setupBottomBar and every lookup in onCreateView go through it,
	 * so it must be assigned first.
	 */
	View mView;

	ImageView mTRIcon;
	SmartTextView mTRTitle;

	CalendarView mCalendarView;
	CalendarNewTreatmentReminderView mCalendarNewReminderView;
	CalendarAppointmentView mCalendarAppointmentView;
	CalendarReminderSummary mCalendarReminderSummaryView;

	TextView mReminderSummary;

	RelativeLayout mBottomBar;
	ImageView mButton1;
	ImageView mButton2;
	ImageView mButton3;

	/**
	 * Page that mCurrentMode tracks; the bottom-bar click handlers compare against it so that
	 * tapping the button of the page already showing does nothing.
	 */
	enum LayoutPages
	{
		CALENDAR,
		SUMMARY,
		NEW_REMINDER
	}

	LayoutPages mCurrentMode;
    /**
     * Reminder to open on first display: set by newInstance before the view exists, read at the
     * end of onCreateView, and cleared in onStop so a later rebuild of the view starts on the
     * plain calendar.
     */
    ReminderData mReminderData;

    public void setReminderData(ReminderData rd){mReminderData=rd;}

    /**
     * The data is kept only in a field of this instance, not in the fragment's arguments.
     */
    public static TreatmentReminder newInstance(ReminderData rd)
    {
        TreatmentReminder fragment = new TreatmentReminder();
        fragment.setReminderData(rd);
        return fragment;
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Logs an analytics event each time the view is built, not once per fragment instance.
		FlurryTracker.logEvent(FlurryTracker.TreatmentReminder);

		mView = inflater.inflate(R.layout.layout_treatment_reminders, container, false);

		// Top padding is half the shared vertical padding.
		mView.setPadding(0, LayoutManager.touGlobalYPadding / 2, 0, 0);

		ViewUtility.setBackground(mView, "asset://gui/tou/background.png", false);

		// The top bar and each panel below get the shared horizontal margin on both sides by
		// editing their layout params in place; the casts require each of these views to sit in a
		// RelativeLayout.
		View topbarContainer = mView.findViewById(R.id.tr_topbar);
		((RelativeLayout.LayoutParams)topbarContainer.getLayoutParams()).leftMargin = LayoutManager.touGlobalXPadding;
		((RelativeLayout.LayoutParams)topbarContainer.getLayoutParams()).rightMargin = LayoutManager.touGlobalXPadding;

		mTRTitle = (SmartTextView)mView.findViewById(R.id.tr_title);
		mTRTitle.setText("Set Treatment Reminders");
		mTRTitle.setTextColor(getResources().getColor(R.color.topbar_text));
		mTRTitle.setGravity(Gravity.CENTER);
		mTRTitle.setTypeface(GalFont.getGothamBold());
		mTRTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.touTitleTextSize);

		mTRIcon = (ImageView)mView.findViewById(R.id.tr_icon);
		ViewUtility.setBackground(mTRIcon, "asset://gui/main_nav/icons_grey/icon_reminder_grey.png", true);
		mTRIcon.getLayoutParams().width = LayoutManager.touIconWidth;
		mTRIcon.getLayoutParams().height = LayoutManager.touIconWidth;

		mCalendarView = (CalendarView)mView.findViewById(R.id.tr_calendar);

		mCalendarAppointmentView = (CalendarAppointmentView)mView.findViewById(R.id.tr_appointments);
		((RelativeLayout.LayoutParams)mCalendarAppointmentView.getLayoutParams()).leftMargin = LayoutManager.touGlobalXPadding;
		((RelativeLayout.LayoutParams)mCalendarAppointmentView.getLayoutParams()).rightMargin = LayoutManager.touGlobalXPadding;
		// Secondary panels start hidden so only the calendar is visible at first.
		mCalendarAppointmentView.hide();

		mCalendarNewReminderView = (CalendarNewTreatmentReminderView)mView.findViewById(R.id.tr_new_reminder);
		((RelativeLayout.LayoutParams)mCalendarNewReminderView.getLayoutParams()).leftMargin = LayoutManager.touGlobalXPadding;
		((RelativeLayout.LayoutParams)mCalendarNewReminderView.getLayoutParams()).rightMargin = LayoutManager.touGlobalXPadding;
		mCalendarAppointmentView.hide();

		mCalendarReminderSummaryView = (CalendarReminderSummary) mView.findViewById(R.id.tr_reminder_summary);
		((RelativeLayout.LayoutParams)mCalendarReminderSummaryView.getLayoutParams()).leftMargin = LayoutManager.touGlobalXPadding;
		((RelativeLayout.LayoutParams)mCalendarReminderSummaryView.getLayoutParams()).rightMargin = LayoutManager.touGlobalXPadding;
		mCalendarReminderSummaryView.hide();

		mReminderSummary = (TextView)mView.findViewById(R.id.tr_event_reminder_info);
		((RelativeLayout.LayoutParams)mReminderSummary.getLayoutParams()).leftMargin = LayoutManager.touGlobalXPadding;
		((RelativeLayout.LayoutParams)mReminderSummary.getLayoutParams()).rightMargin = LayoutManager.touGlobalXPadding;
		mReminderSummary.setTypeface(GalFont.getGothamBook());
		// The info strip is half the bottom-bar height.
		mReminderSummary.getLayoutParams().height = LayoutManager.calendarBottomBarHeight / 2;
		mReminderSummary.setGravity(Gravity.CENTER_VERTICAL);
		ViewUtility.setBackground(mView.findViewById(R.id.tr_event_bottom_filler), "asset://gui/divider_dim.png", false);

		// Delegates are wired before anything is shown; the calendar feeds onUpdateDateSelected
		// and onNewEntry through this.
		mCalendarView.setDelegate(this);
		mCalendarNewReminderView.setDelegate(this);
		mCalendarReminderSummaryView.setDelegate(this);

		// Calendar is the starting page, matching button2 being preselected in setupBottomBar.
		mCalendarView.show();
		mCurrentMode = LayoutPages.CALENDAR;

		// Must run before the onEditAppointment call below, because that call hides mBottomBar,
		// which is only assigned inside setupBottomBar.
		setupBottomBar();

        // A reminder handed in through newInstance skips the calendar and opens its summary.
        if(mReminderData!=null) {
            onEditAppointment(mReminderData);
        }
		return mView;  
	}

    @Override
    public void onStop()
    {
        super.onStop();
        mReminderData=null;
    }
	/**
	 * Builds the three-icon bottom bar. Padding is a quarter of the icon width on each side, so an
	 * 80px icon gets 20px padding and a 40px drawing area. Each cast assumes setupImageButton
	 * installs a ReloadableBitmapDrawable; the SRC_IN filter tints only the opaque pixels of the
	 * icon.
	 */
	private void setupBottomBar()
	{
		//Setup buttons
		mBottomBar = (RelativeLayout)mView.findViewById(R.id.calendar_bottom_bar);
		ViewUtility.setBackground(mBottomBar, "asset://gui/calendar/dark_band.png", false);

		int buttonPadding = LayoutManager.calendarBottomIconWidth / 4;

		mButton1 = (ImageView)mView.findViewById(R.id.button1);
		ViewUtility.setupImageButton(mButton1, "asset://gui/calendar/icon_calendar_newentry.png", 0, R.color.background_white, R.color.background_white);
		mButton1.getLayoutParams().height = LayoutManager.calendarBottomIconWidth;
		mButton1.getLayoutParams().width = LayoutManager.calendarBottomIconWidth;
		mButton1.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		((ReloadableBitmapDrawable)mButton1.getDrawable()).getDefaultPaint().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.calendar_bottom_button_default), PorterDuff.Mode.SRC_IN));
		mButton2 = (ImageView)mView.findViewById(R.id.button2);
		// Marks the calendar button as the current page from the start.
		mButton2.setSelected(true);    
		ViewUtility.setupImageButton(mButton2, "asset://gui/calendar/icon_calendar_gridview.png", 0, R.color.background_white, R.color.background_white);
		mButton2.getLayoutParams().height = LayoutManager.calendarBottomIconWidth;
		mButton2.getLayoutParams().width = LayoutManager.calendarBottomIconWidth;
		mButton2.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		((ReloadableBitmapDrawable)mButton2.getDrawable()).getDefaultPaint().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.calendar_bottom_button_default), PorterDuff.Mode.SRC_IN));
		mButton3 = (ImageView)mView.findViewById(R.id.button3);
		ViewUtility.setupImageButton(mButton3, "asset://gui/calendar/icon_calendar_listview.png", 0, R.color.background_white, R.color.background_white);
		mButton3.getLayoutParams().height = LayoutManager.calendarBottomIconWidth;
		mButton3.getLayoutParams().width = LayoutManager.calendarBottomIconWidth;
		mButton3.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		((ReloadableBitmapDrawable)mButton3.getDrawable()).getDefaultPaint().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.calendar_bottom_button_default), PorterDuff.Mode.SRC_IN));

		mButton1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{  
				// Each handler opens its page only if that page is not already current.
				if(mCurrentMode != LayoutPages.NEW_REMINDER)
					onNewEntry();
			}
		});
		mButton2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{  
				if(mCurrentMode != LayoutPages.CALENDAR)
					onViewCalendar();
			}
		});
		mButton3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(mCurrentMode != LayoutPages.SUMMARY)
					onViewAppointments();
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Done in onStart because getView only returns the layout once onCreateView has returned
		// it.
		ViewUtils.matchParent(getView());
	}

	/**
	 * Opens the form on the calendar's selected day. The bottom bar and info strip are hidden and
	 * come back only through onViewCalendar or onViewAppointments; the buttons' selection states
	 * are left as they were.
	 */
	@Override
	public void onNewEntry()
	{
		mCurrentMode = LayoutPages.NEW_REMINDER;

		mCalendarView.hide();
		mCalendarAppointmentView.hide();
		mBottomBar.setVisibility(View.GONE);
		mReminderSummary.setVisibility(View.GONE);
		mCalendarNewReminderView.show(mCalendarView.getSelectedDay());
	}

	/**
	 * The info strip is hidden here; only the calendar page shows it.
	 */
	public void onViewAppointments()
	{
		mCurrentMode = LayoutPages.SUMMARY;

		mCalendarView.hide();
		mCalendarNewReminderView.hide();
		mCalendarAppointmentView.show();
		mBottomBar.setVisibility(View.VISIBLE); 
		mReminderSummary.setVisibility(View.GONE);

		mButton1.setSelected(false);
		mButton2.setSelected(false);
		mButton3.setSelected(true);
	}

	/**
	 * The only page method that restores the info strip.
	 */
	public void onViewCalendar()
	{
		mCurrentMode = LayoutPages.CALENDAR;

		mCalendarView.show();
		mCalendarNewReminderView.hide();
		mCalendarAppointmentView.hide();
		mReminderSummary.setVisibility(View.VISIBLE);
		mBottomBar.setVisibility(View.VISIBLE); 

		mButton1.setSelected(false);
		mButton2.setSelected(true);
		mButton3.setSelected(false);
	}

	/**
	 * A finished form always returns to the calendar.
	 */
	@Override
	public void onEntryCompleted()
	{
		onViewCalendar();
	}

	/**
	 * Fills the info strip for the day chosen on the calendar; null means that day has no event.
	 * Otherwise the text is the full month name, two-digit day and four-digit year, then the
	 * title, then 12-hour time with AM/PM, formatted in the default locale and time zone with
	 * formatters built per call.
	 */
	@Override
	public void onUpdateDateSelected(ReminderData reminderData)
	{
		if(reminderData == null)
			mReminderSummary.setText("NO EVENT");
		else
		{    
			SimpleDateFormat dateYear = new SimpleDateFormat("MMMM dd, yyyy");
			SimpleDateFormat time = new SimpleDateFormat("hh:mm a");
			mReminderSummary.setText(dateYear.format(reminderData.startDateInMS) + " " + reminderData.eventTitle + " " + time.format(reminderData.startDateInMS));
		}
	}

	/**
	 * Shows one reminder's summary and hides the other panels and the bottom bar. mCurrentMode is
	 * not changed here, so it still names the page shown before.
	 */
	@Override
	public void onEditAppointment(ReminderData reminderData)
	{
		mCalendarView.hide();
		mCalendarAppointmentView.hide();
		mBottomBar.setVisibility(View.GONE);
		mReminderSummary.setVisibility(View.GONE);
		mCalendarReminderSummaryView.show(reminderData);
	}
	/**
	 * Replaces the summary with the form loaded from the same reminder.
	 */
	@Override
	public void onEdit(ReminderData reminderData)
	{
		mCalendarReminderSummaryView.hide();
		mCalendarNewReminderView.show(reminderData);
	}

	/**
	 * The calendar is restored first; the summary panel must then be hidden here because
	 * onViewCalendar does not touch it.
	 */
	@Override
	public void onClose()
	{
		onViewCalendar();
		mCalendarReminderSummaryView.hide();
	}

	/* Notifications Code */
	@Override
	public void sendNotification(ReminderData rd)
	{
		// Setup Alarm manager, firing one day before the reminder starts
		Intent alarmIntent = new Intent(getActivity(), ReminderService.class);
		// The primary key is the request code, which keeps each reminder's PendingIntent distinct
		// since the intents are otherwise identical; with FLAG_UPDATE_CURRENT the same key reuses
		// its PendingIntent, so scheduling again replaces that reminder's earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), rd.getPrimaryKey(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);
		// 1000*60*60*24 is 86,400,000 ms, one day, and fits in an int. RTC uses wall-clock time
		// without waking the device; if the start is less than a day away, the trigger time is
		// already past and the alarm fires at once.
		alarmManager.set( AlarmManager.RTC, rd.startDateInMS - 1000*60*60*24, pendingIntent);
	}

	@Override
	public void deleteNotification(ReminderData rd)
	{
		// Rebuilds the same intent and request code as sendNotification so the PendingIntent
		// matches and cancel removes that reminder's alarm.
		Intent alarmIntent = new Intent(getActivity(), ReminderService.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), rd.getPrimaryKey(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
    /* End of Notifications Code*/

}
