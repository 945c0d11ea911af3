/*
 * Keeps all reminders in one static in-memory list and mirrors it to reminder.csv in the app's
 * files directory, one row per reminder with its columns in ReminderDataFields order. readDatabase
 * must run first: it replaces the list with the file's rows, and addReminder throws until the list
 * exists. Adding, editing and deleting each rewrite the whole file from the list through
 * addReminder. Deleted reminders stay in both the list and the file, with IS_DELETED set to true.
 * A static counter grows by one for each reminder added or read.
 */
package com.selverel.galderma.widgets.treatmentreminder;

import android.util.Log;

import com.selverel.galderma.widgets.treatmentreminder.ReminderData.Recurring;
import com.selverel.galderma.widgets.treatmentreminder.ReminderData.ReminderDataFields;
import com.selverel.utils.FilePaths;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TreatmentRemindersDB {
	private final static String TAG = TreatmentRemindersDB.class.getSimpleName();
	public static List<ReminderData> reminderList; 

	/**
	 * Count of reminders added or read since the class loaded; getNextKey returns it without
	 * advancing it.
	 */
	private static int DATABASE_KEY_COUNT = 0;
	
	public static void incrementKey(){
		DATABASE_KEY_COUNT++;		
	}
	
	public static int getNextKey(){		
		return DATABASE_KEY_COUNT;
	}
	
	
	/*
	 * CSV DATABASE OPERATIONS START HERE
	 */
	public static void addReminder(ReminderData newReminderEntry){
		// Precondition: readDatabase has run and created the list.
		if(reminderList==null){
			throw new RuntimeException("init database first");
		}else{
			if(newReminderEntry != null){
				reminderList.add(newReminderEntry);			
				// A null entry adds nothing and leaves the counter unchanged, but the file is
				// still rewritten below.
				incrementKey();					
			}
		}	
		
		CSVWriter writer = null;
		try {
			// With append set to false, the file is overwritten each time with the full list,
			// deleted entries included.
			writer = new CSVWriter(new FileWriter(new File(FilePaths.getContext().getFilesDir(), "/reminder.csv"), false));

			for(ReminderData rd: TreatmentRemindersDB.reminderList){
				String[] entries = new String[ReminderDataFields.values().length];
				entries[ReminderDataFields.KEY.ordinal()] = String.valueOf(rd.getPrimaryKey());
				entries[ReminderDataFields.EVENT_TYPE.ordinal()] = rd.eventType;
				entries[ReminderDataFields.EVENT_TITLE.ordinal()] = rd.eventTitle;
				entries[ReminderDataFields.LOCATION.ordinal()] = String.valueOf(rd.location);
				entries[ReminderDataFields.STARTS.ordinal()] = String.valueOf(rd.startDateInMS);
				entries[ReminderDataFields.ENDS.ordinal()] = String.valueOf(rd.endDateInMS);
				entries[ReminderDataFields.REPEATS.ordinal()] = String.valueOf(rd.repeat);
				entries[ReminderDataFields.NOTIFICATIONS.ordinal()] = String.valueOf(rd.notification);
				entries[ReminderDataFields.IS_DELETED.ordinal()] = String.valueOf(rd.getIsDeleted());
		
				writer.writeNext(entries);
			}

			// Closing here flushes the rows on success; closeQuietly in the finally block covers
			// the path where writing throws.
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(writer);
		}
		
		return;
	}	
	
	public static void editReminder(ReminderData oldReminderEntry, ReminderData newReminderEntry){
		if(oldReminderEntry.getIsDeleted())
			Log.e(TAG, "EDIT: Bad things are happening to the database right now.");
		// Soft delete: the old entry stays in the list flagged as deleted, and the new one is
		// appended after it.
		oldReminderEntry.setIsDeleted(true);
		
		addReminder(newReminderEntry);
		return;
	}

	public static void readDatabase(){
		TreatmentRemindersDB.reminderList = new ArrayList<ReminderData>();

		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(new File(FilePaths.getContext().getFilesDir(), "/reminder.csv")));
			String [] nextLine;
			while ((nextLine = reader.readNext()) != null) {
				// Keys come from the counter in read order, not from the KEY column, which is
				// never read back.
				ReminderData ad = new ReminderData(TreatmentRemindersDB.DATABASE_KEY_COUNT, 
						nextLine[ReminderDataFields.EVENT_TYPE.ordinal()], 
						nextLine[ReminderDataFields.EVENT_TITLE.ordinal()],
						nextLine[ReminderDataFields.LOCATION.ordinal()],
						nextLine[ReminderDataFields.STARTS.ordinal()],
						nextLine[ReminderDataFields.ENDS.ordinal()],
						nextLine[ReminderDataFields.REPEATS.ordinal()],
						nextLine[ReminderDataFields.NOTIFICATIONS.ordinal()],
						nextLine[ReminderDataFields.IS_DELETED.ordinal()]);
				TreatmentRemindersDB.reminderList.add(ad);
				TreatmentRemindersDB.incrementKey();
			}
			reader.close();				
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	public static void deleteReminder(ReminderData reminderDataToDelete) {
		reminderDataToDelete.setIsDeleted(true);
		// Passing null rewrites the file with the new flag without adding anything.
		addReminder(null);
	}

	public  static class ReminderDataComparator implements Comparator<ReminderData>{
		public int compare(ReminderData rd1, ReminderData rd2){
			// Later start sorts first: with starts 100 and 200 this returns 1, so the reminder
			// starting at 200 goes ahead.
			return (rd1.startDateInMS==rd2.startDateInMS)?0:((rd1.startDateInMS>rd2.startDateInMS)?-1:1);
		}
	}
	
	
	/**
	 * Display names of every Recurring constant in enum order, filled once when the class loads.
	 */
	public static final List<String> appointmentRepeats = new ArrayList<String>();
	static{
		for(int i=0; i<Recurring.values().length; i++){
			appointmentRepeats.add(Recurring.values()[i].name);
		}
	}


}
