package com.selverel.galderma.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selverel.galderma.widgets.treatmentreminder.ReminderData;
import com.selverel.galderma.widgets.treatmentreminder.TreatmentRemindersDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives the alarm TreatmentReminder.sendNotification sets one day before a reminder. The alarm
 * intent carries nothing, so this posts one notification naming every reminder, not deleted, that
 * starts within the next day.
 */
public class ReminderService extends BroadcastReceiver {
	static final String CHANNEL_ID = "treatment_reminders";
	static final int NOTIFICATION_ID = 1;
	private static final long DAY_MS = 1000L * 60 * 60 * 24;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The alarm may start the app's process afresh, before MainActivity has read the reminders.
		if (TreatmentRemindersDB.reminderList == null) {
			TreatmentRemindersDB.readDatabase();
		}
		List<ReminderData> upcoming = upcoming(System.currentTimeMillis());
		if (upcoming.isEmpty()) return;

		SimpleDateFormat format = new SimpleDateFormat("MMMM dd, yyyy hh:mm a");
		StringBuilder text = new StringBuilder();
		for (ReminderData rd : upcoming) {
			if (text.length() > 0) text.append('\n');
			text.append(rd.eventTitle).append(", ").append(format.format(rd.startDateInMS));
		}
		String title = upcoming.size() == 1 ? "Upcoming treatment reminder" : upcoming.size() + " upcoming treatment reminders";

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Treatment reminders", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(title)
				.setContentText(text.toString())
				.setStyle(new Notification.BigTextStyle().bigText(text))
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/** Reminders not deleted, starting from now to one day on; soonest first. */
	static List<ReminderData> upcoming(long now) {
		List<ReminderData> found = new ArrayList<ReminderData>();
		for (ReminderData rd : TreatmentRemindersDB.reminderList) {
			if (!rd.getIsDeleted()
					&& rd.startDateInMS >= now && rd.startDateInMS <= now + DAY_MS) {
				found.add(rd);
			}
		}
		// The comparator orders latest first.
		Collections.sort(found, Collections.reverseOrder(new TreatmentRemindersDB.ReminderDataComparator()));
		return found;
	}
}
