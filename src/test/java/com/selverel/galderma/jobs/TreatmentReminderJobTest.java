/*
 * Robolectric tests that drive the treatment reminder page by tapping the calendar, the new-event
 * form, its date and time dialogs, the summary and the list, and then check the toasts, the shown
 * texts, the rows in reminder.csv and the alarms in the shadow AlarmManager. Before each test,
 * open() resets shared state, launches the app and opens the page from the side menu. The helpers
 * find views by position: a calendar cell by the day's distance from day 1 of the shown month, and
 * a form or summary value by the ordinal of its ReminderFields entry. Stored rows are read back
 * from the CSV, so each check sees what was written to disk.
 */
package com.selverel.galderma.jobs;

import static com.selverel.galderma.widgets.treatmentreminder.CalendarNewTreatmentReminderView.ReminderFields.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opencsv.CSVReader;
import com.selverel.galderma.AppLauncher;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.ReminderService;
import com.selverel.galderma.widgets.SideMenu;
import com.selverel.galderma.widgets.treatmentreminder.CalendarNewTreatmentReminderView.ReminderFields;
import com.selverel.galderma.widgets.treatmentreminder.ReminderData;
import com.selverel.galderma.widgets.treatmentreminder.TreatmentRemindersDB;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** Job 17: treatment reminders, opened from MainActivity's side menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class TreatmentReminderJobTest {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000). It is the lead of each alarm before its
     * event, and cell() divides by it to count days.
     */
    static final long DAY = 86400000L;
    Activity activity;
    View page;
    ShadowAlarmManager alarms;

    @Before
    public void open() throws Exception {
        // Committed before the launch, so the launch finds the terms-of-service flag already set.
        RuntimeEnvironment.getApplication().getSharedPreferences("SaveActivityParams", Context.MODE_PRIVATE).edit()
                .putBoolean("VIEWED_TERMS_OF_SERVICE", true).commit();
        // Cleared so no reminders left in this static field by an earlier test carry over. add()
        // later appends to it, so the launch must set it again.
        TreatmentRemindersDB.reminderList = null;
        activity = AppLauncher.launch();
        // The side menu entry is found by its NavMenu tag, not by its text.
        click(activity.getWindow().getDecorView().findViewWithTag(SideMenu.NavMenu.TREATMENT_REMINDERS));
        // The root of the page. Every later lookup by id or text searches from it.
        page = activity.findViewById(R.id.tr_calendar).getRootView();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void newEventIsStoredMarkedListedAndAlarmed() throws Exception {
        // Three days ahead at 10:30, so the alarm one DAY earlier is still in the future.
        Calendar start = day(3, 10, 30);
        newEvent(start, null, "Laser session", true);
        assertEquals("Reminder added.", ShadowToast.getTextOfLatestToast());
        // Columns used here: 2 is the title, 4 the start in milliseconds, 7 the flag the
        // NOTIFICATIONS tap sets, and 8 the deleted flag.
        String[] row = rows().get(0);
        assertEquals("Laser session", row[2]);
        assertEquals(String.valueOf(start.getTimeInMillis()), row[4]);
        assertEquals("true", row[7]);
        assertEquals("false", row[8]);
        // The info line joins the long date, the title and the 12-hour time with single spaces.
        assertEquals(format("MMMM dd, yyyy", start) + " Laser session " + format("hh:mm a", start), text(R.id.tr_event_reminder_info));

        // another day of the same month selected: the event's day shows its mark (a blank day has none)
        Calendar other = (Calendar) start.clone();
        other.add(Calendar.DATE, 1);
        // Keeps both days in the shown month. If start is the month's last day, for example the
        // 31st, the next day is the 1st of the next month, so two days are taken back to reach the
        // 30th.
        if (other.get(Calendar.MONTH) != start.get(Calendar.MONTH)) other.add(Calendar.DATE, -2);
        click(cell(other));
        assertEquals("NO EVENT", text(R.id.tr_event_reminder_info));
        // A marked day shows a ReloadableBitmapDrawable as its background.
        assertTrue(cell(start).getBackground() instanceof ReloadableBitmapDrawable);

        // button3 switches from the calendar to the appointment list.
        click(R.id.button3);
        String list = AppLauncher.visibleTexts(page.findViewById(R.id.tr_appointments)).toString();
        // List entries read as upper-case month name, day and title, joined by ", ".
        assertTrue(list, list.contains(format("MMMM", start).toUpperCase() + ", " + format("dd", start) + ", Laser session"));

        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        // Trigger is start minus one DAY. A 10:30 event three days ahead rings at 10:30 two days
        // ahead.
        assertEquals(start.getTimeInMillis() - DAY, set.get(0).triggerAtTime);
        // The alarm's PendingIntent is aimed at ReminderService.
        assertEquals(ReminderService.class.getName(), shadowOf(set.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firedAlarmPostsNotificationNamingTheEvent() throws Exception {
        // Twelve hours ahead falls inside the one-day window the service reports, so firing the
        // alarm names this event.
        Calendar start = soon();
        newEvent(start, null, "Peel", true);
        fire();
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        // The notification text starts with the title, then a comma and a space.
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Peel, "));
    }

    @Test
    public void editMarksOldRowDeletedStoresNewAndMovesAlarm() throws Exception {
        Calendar start = day(3, 10, 30);
        // An end time of 17:30 is given so the edited row can be checked to keep it.
        newEvent(start, day(3, 17, 30), "Laser session", true);
        click(cell(start));
        click(byText("EDIT EVENT"));
        ((TextView) field(EVENT_TITLE)).setText("Filler");
        Calendar moved = day(3, 16, 45);
        // Only the title and the start change. Column 5 of the new row must still hold the 17:30
        // end.
        pickStart(moved);
        click(R.id.new_reminder_done);

        assertEquals("Reminder edited.", ShadowToast.getTextOfLatestToast());
        List<String[]> rows = rows();
        // An edit appends a new row instead of rewriting the old one. The old row stays first,
        // flagged deleted, and the new row follows.
        assertEquals(2, rows.size());
        assertEquals("Laser session", rows.get(0)[2]);
        assertEquals("true", rows.get(0)[8]);
        assertEquals("Filler", rows.get(1)[2]);
        assertEquals(String.valueOf(moved.getTimeInMillis()), rows.get(1)[4]);
        assertEquals(String.valueOf(day(3, 17, 30).getTimeInMillis()), rows.get(1)[5]);
        assertEquals("false", rows.get(1)[8]);
        assertEquals(format("MMMM dd, yyyy", moved) + " Filler " + format("hh:mm a", moved), text(R.id.tr_event_reminder_info));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        // One alarm remains, so the old alarm was replaced and not added to.
        assertEquals(1, set.size());
        assertEquals(moved.getTimeInMillis() - DAY, set.get(0).triggerAtTime);
    }

    @Test
    public void deleteAfterConfirmLeavesCalendarListAndAlarm() throws Exception {
        Calendar start = soon();
        newEvent(start, null, "Peel", true);
        click(cell(start));
        click(byText("EDIT EVENT"));
        click(R.id.new_reminder_delete);
        // The negative button declines the delete, so the row keeps its deleted flag at false.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("false", rows().get(0)[8]);
        click(R.id.new_reminder_delete);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals("Reminder deleted", ShadowToast.getTextOfLatestToast());
        // A delete keeps the row in the file and only sets its flag to true.
        assertEquals("true", rows().get(0)[8]);
        assertEquals("NO EVENT", text(R.id.tr_event_reminder_info));
        click(cell(start));
        // The deleted event's day no longer opens a summary.
        assertEquals(View.GONE, page.findViewById(R.id.tr_reminder_summary).getVisibility());
        click(R.id.button3);
        assertFalse(AppLauncher.visibleTexts(page.findViewById(R.id.tr_appointments)).contains("Peel"));
        // its alarm is cancelled with it
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void formChecksAnswerAsTheCodeSays() throws Exception {
        Calendar start = day(3, 10, 30);
        newEvent(start, null, "Laser session", false);
        // Without the NOTIFICATIONS tap, no alarm is scheduled.
        assertEquals(0, alarms.getScheduledAlarms().size());

        // a second event on the same day is refused and the form stays open
        click(R.id.button1);
        click(R.id.new_reminder_done);
        assertEquals("You already have an appointment for that date.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tr_new_reminder).getVisibility());
        // cancel stores nothing
        click(R.id.new_reminder_delete);
        assertEquals(View.GONE, page.findViewById(R.id.tr_new_reminder).getVisibility());
        // Only the first event was stored. The refused event and the cancelled form added no row.
        assertEquals(1, rows().size());

        // an edit with nothing changed stores nothing
        click(cell(start));
        click(byText("EDIT EVENT"));
        click(R.id.new_reminder_done);
        assertEquals("No changes made.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows().size());
        // The untouched edit did not flag the original row.
        assertEquals("false", rows().get(0)[8]);

        // the form makes no check on a start date before today
        click(R.id.button1);
        // Yesterday at 09:00.
        pickStart(day(-1, 9, 0));
        click(R.id.new_reminder_done);
        assertEquals("Reminder added.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows().size());
    }

    @Test
    public void serviceNamesNotDeletedEventsStartingWithinADay() throws Exception {
        // These reminders go straight into the in-memory list that the service reads, without
        // using the form or the CSV.
        long now = System.currentTimeMillis();
        add("Past", now - 60000, false);
        add("Soon", now + 3600000, false);
        add("Deleted", now + 7200000, true);
        add("Later", now + DAY + 3600000, false);
        // Called directly, as the alarm's broadcast would call it.
        new ReminderService().onReceive(activity, new Intent(activity, ReminderService.class));
        String text = notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Only "Soon" is named: "Past" has already started, "Deleted" is flagged, and "Later" is
        // more than a day away. The missing newline shows that one event is listed.
        assertTrue(text, text.startsWith("Soon, ") && !text.contains("\n"));
    }

    @Test
    public void summaryShowsEachEventsOwnEndTime() throws Exception {
        // second is the day after first, or the day before when first is the month's last day, so
        // that both days are in the same shown month.
        Calendar first = day(3, 10, 30), second = (Calendar) first.clone();
        second.add(Calendar.DATE, 1);
        if (second.get(Calendar.MONTH) != first.get(Calendar.MONTH)) second.add(Calendar.DATE, -2);
        newEvent(first, day(3, 17, 30), "Laser session", false);
        newEvent(second, null, "Peel", false);
        click(cell(first));
        // The first event's summary shows its own 17:30 end.
        assertEquals(format("hh:mm a", day(3, 17, 30)), summary(ENDS));
        click(byText("DELETE EVENT")); // the summary's second button closes it
        click(cell(second));
        assertEquals("Peel", summary(EVENT_TITLE));
        // Peel has no end, so ENDS is empty rather than showing the end of the summary shown
        // before.
        assertEquals("", summary(ENDS));
    }

    /** An arrow from a first-row or last-row day keeps the date when that cell is grey in the new month. */
    @Test
    public void arrowsFromEdgeRowsKeepTheDate() throws Exception {
        // The loop stops on a month whose day 1 column is left of the next month's day 1 column.
        // In the next month's grid that cell lies in the first row before day 1. After the arrow,
        // the form is expected to offer day 1 of the new month at noon.
        Calendar m = shown();
        while (weekday(m, 0) >= weekday(m, 1)) m = arrow(R.id.calendar_right_arrow);
        click(cell(m));
        m = arrow(R.id.calendar_right_arrow);
        assertEquals(format("dd MMMM yyyy", m) + " 12:00 PM", startOfNewEvent());

        // a month of 29 days or more after one that ends in row 4: its last day's cell is grey there
        Calendar before = (Calendar) m.clone();
        before.add(Calendar.MONTH, -1);
        // The loop runs until m has at least 29 days and the month before it ends within the first
        // five rows. In that case weekday plus days stays below 35, because indices 0–34 cover
        // rows 0–4.
        while (m.getActualMaximum(Calendar.DATE) < 29 || weekday(before, 0) + before.getActualMaximum(Calendar.DATE) >= 35) {
            before = m;
            m = arrow(R.id.calendar_right_arrow);
        }
        // Selects m's last day, which is in the last row of m's grid.
        m.set(Calendar.DATE, m.getActualMaximum(Calendar.DATE));
        click(cell(m));
        arrow(R.id.calendar_left_arrow);
        // Calendar clamps the day when it moves back a month, so 31 March becomes 28 or 29
        // February. That clamped date is the one the form must offer.
        m.add(Calendar.MONTH, -1);
        assertEquals(format("dd MMMM yyyy", m) + " 12:00 PM", startOfNewEvent());
    }

    // --- helpers: the user's taps and the host's part

    /** Day 1 of the month the calendar shows. */
    Calendar shown() throws Exception {
        Calendar first = Calendar.getInstance();
        // The month header parses as "MMMM yyyy", which gives day 1 at midnight.
        first.setTime(new SimpleDateFormat("MMMM yyyy").parse(text(R.id.calendar_month)));
        return first;
    }

    Calendar arrow(int id) throws Exception {
        click(id);
        return shown();
    }

    /** Column of day 1 of the month that is months after m's. */
    static int weekday(Calendar m, int months) {
        Calendar c = (Calendar) m.clone();
        c.set(Calendar.DATE, 1);
        c.add(Calendar.MONTH, months);
        // DAY_OF_WEEK is 1 for Sunday, so this gives a column from 0 to 6 with Sunday first, the
        // same numbering cell() uses.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** The start the "+" form offers (the selected day), read and the form cancelled. */
    String startOfNewEvent() {
        click(R.id.button1);
        // Read before the cancel hides the form.
        String start = ((TextView) field(STARTS)).getText().toString();
        click(R.id.new_reminder_delete);
        return start;
    }

    String summary(ReminderFields f) {
        // The summary's value rows sit two levels inside its first child.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.tr_reminder_summary)).getChildAt(0)).getChildAt(0);
        // Each field's row is every second child, at twice its ordinal, and its value is the row's
        // second child.
        return ((TextView) ((ViewGroup) rows.getChildAt(2 * f.ordinal())).getChildAt(1)).getText().toString();
    }

    /**
     * Seconds and milliseconds are zeroed so the millisecond values compare exactly with those in
     * the stored rows.
     */
    static Calendar day(int fromToday, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Twelve hours from now, to the minute: within the next day. */
    static Calendar soon() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Selects the start's day in the calendar, opens the form, fills it in and presses DONE. */
    void newEvent(Calendar start, Calendar end, String title, boolean notify) throws Exception {
        click(cell(start));
        click(R.id.button1);
        ((TextView) field(EVENT_TITLE)).setText(title);
        ((TextView) field(LOCATION)).setText("Clinic");
        pickStart(start);
        if (end != null) {
            // ENDS opens only a time picker, so pickTime answers it directly.
            click(field(ENDS));
            pickTime(end);
        }
        // Tapped only when notify is set, otherwise the flag keeps the form's default.
        if (notify) click(field(NOTIFICATIONS));
        click(R.id.new_reminder_done);
    }

    /** STARTS opens a date picker, then a time picker: the host's dialogs answer. */
    void pickStart(Calendar c) {
        click(field(STARTS));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based like Calendar.MONTH, so the value is passed on
        // unchanged.
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Confirming the date opens the time dialog, which pickTime then takes as the latest
        // dialog.
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        pickTime(c);
    }

    void pickTime(Calendar c) {
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        click(time.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    void fire() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first, so notifications() then returns only what the fired alarm posts.
        nm.cancelAll();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // Runs the work the receiver posted to the main looper before the notifications are read.
        ShadowLooper.idleMainLooper();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static void add(String title, long start, boolean deleted) {
        // Start and end are stored as millisecond strings.
        TreatmentRemindersDB.reminderList.add(new ReminderData(0, "User Event", title, "",
                String.valueOf(start), "0", "NEVER", "false", String.valueOf(deleted)));
    }

    /** The day's cell in the month the calendar shows (grey cells of the months around it too). */
    TextView cell(Calendar day) throws Exception {
        Calendar first = shown();
        Calendar d = day(0, 0, 0);
        // Copies the day's instant, then zeroes hour and minute so the difference from day 1 is a
        // whole number of days.
        d.setTimeInMillis(day.getTimeInMillis());
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        // The index is the column of day 1 plus the day difference, rounded so that a
        // daylight-saving hour does not cut a day short. Example: day 1 in column 3 and the 10th
        // gives 3 + 9 = 12, which is row 1, column 5.
        int i = first.get(Calendar.DAY_OF_WEEK) - 1 + (int) Math.round((d.getTimeInMillis() - first.getTimeInMillis()) / (double) DAY);
        return (TextView) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.calendar_days)).getChildAt(i / 7)).getChildAt(i % 7);
    }

    View field(ReminderFields f) {
        ViewGroup rows = page.findViewById(R.id.new_reminder_scroll_container);
        // Form rows follow the same pattern: twice the ordinal, with the control as child 1.
        return ((ViewGroup) rows.getChildAt(2 * f.ordinal())).getChildAt(1);
    }

    View byText(String s) {
        return byText(page, s);
    }

    static View byText(View v, String s) {
        // Depth-first search of shown views only, so hidden views with the same text are skipped.
        if (v instanceof TextView && v.isShown() && s.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), s);
                if (found != null) return found;
            }
        return null;
    }

    String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static String format(String pattern, Calendar c) {
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    void click(int id) {
        click(page.findViewById(id));
    }

    static void click(View v) {
        v.performClick();
        // Idling lets dialogs, toasts and posted work settle before the next check.
        ShadowLooper.idleMainLooper();
    }

    List<String[]> rows() throws Exception {
        // Reads every stored row of reminder.csv in the app's files directory, including the rows
        // flagged deleted.
        try (CSVReader reader = new CSVReader(new FileReader(new File(activity.getFilesDir(), "reminder.csv")))) {
            return reader.readAll();
        }
    }
}
