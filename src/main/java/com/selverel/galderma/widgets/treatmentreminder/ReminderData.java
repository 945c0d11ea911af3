/*
 * Holds one reminder as TreatmentRemindersDB and the calendar views use it: public text fields,
 * start and end times in epoch milliseconds, and a private key and soft-delete flag.
 */
package com.selverel.galderma.widgets.treatmentreminder;

public class ReminderData {
	/**
	 * Column order of a saved CSV row; TreatmentRemindersDB reads and writes each field at its
	 * constant's ordinal, so reordering these shifts every column.
	 */
	public enum ReminderDataFields{
		KEY,
		EVENT_TYPE,
		EVENT_TITLE,
		LOCATION,
		STARTS,
		ENDS,
		REPEATS,
		NOTIFICATIONS,
		IS_DELETED
	}
	
	public enum Recurring {
		NEVER ("NEVER"),
		WEEKLY ("WEEKLY"), 
		BIWEEKLY ("BIWEEKLY"),
		MONTHLY ("MONTHLY");
		
		/**
		 * Equals the constant's own name; TreatmentRemindersDB lists these as the repeat choices.
		 */
		public String name;
		private Recurring(String s) {
			name = s;
		}
	}
	
	public long startDateInMS, endDateInMS, endTimeInMS;
	
	public String eventType;
	public String eventTitle;
	public String location;
	public String repeat = Recurring.NEVER.name;
	public String notification;

	private int primaryKey;
	private boolean isDeleted = false;

	public ReminderData(int key, String event_type, String event_title,
			String location, String start, String end, String repeat,
			String notification, String isDeleted) {
		primaryKey = key;
		// Strips one leading and one trailing double quote before parsing, so a quoted 123 and a
		// bare 123 both give 123; other text throws NumberFormatException.
		startDateInMS = Long.parseLong(start.replaceAll("^\"|\"$", ""));
		endDateInMS = Long.parseLong(end.replaceAll("^\"|\"$", ""));
		// Only "true", in any letter case, sets the flag; null or any other text gives false.
		this.isDeleted = Boolean.parseBoolean(isDeleted);
		
		this.eventType = event_type;
		this.eventTitle = event_title;
		this.location = location;
		this.repeat = repeat;
		this.notification = notification;
	}

	/**
	 * Copies every field except primaryKey, which stays 0 until setPrimaryKey is called.
	 */
	public ReminderData(ReminderData rd) {
		startDateInMS = rd.startDateInMS; 
		endDateInMS = rd.endDateInMS;
		endTimeInMS = rd.endTimeInMS;
		isDeleted = rd.isDeleted;
		
		this.eventType = rd.eventType;
		this.eventTitle = rd.eventTitle;
		this.location = rd.location;
		this.repeat = rd.repeat;
		this.notification = rd.notification;
	}
	
	/**
	 * Other fields keep their defaults: times 0, repeat set to NEVER, strings null, not deleted.
	 */
	public ReminderData(int key) {
		primaryKey = key;
	}

	public void setIsDeleted(boolean b){
		isDeleted = b;
	}

	public boolean getIsDeleted() {
		return isDeleted;	
	}


	public int getPrimaryKey() {
		return primaryKey;
	}
	
	public void setPrimaryKey(int k) {
		primaryKey = k;
	}
}
