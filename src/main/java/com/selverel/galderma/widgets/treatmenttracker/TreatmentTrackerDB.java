/*
 * Keeps an in-memory list of tracker entries and mirrors it to treatmenttracker.csv in the app's
 * files directory. readDatabase must run first, because it creates the list. addAppointment then
 * appends an entry and rewrites the whole file, and deleteTracker flags an entry and reuses the
 * same rewrite. A static counter supplies keys: loaded rows and added entries each take the
 * current count and then advance it. The static string lists feed the entry form's choosers.
 */
package com.selverel.galderma.widgets.treatmenttracker;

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

public class TreatmentTrackerDB {
  private static final String TAG = TreatmentTrackerDB.class.getSimpleName();
  /**
   * getNextKey returns this count without advancing it. The count only moves when incrementKey
   * runs, that is, after a row is loaded or an entry is added.
   */
  private static int DATABASE_KEY_COUNT = 0;
  public static List<TrackerData> trackerList;

  public static final List<String> areaTreated = new ArrayList<String>();
  public static final List<String> productUsed = new ArrayList<String>();
  
  static{
    // The lists follow enum declaration order, so index 0 of each holds the "Select" string.
    for(int i = 0; i < TrackerData.AreaTreated.values().length; i++){
      areaTreated.add(TrackerData.AreaTreated.values()[i].name);
    }

    for(int i = 0; i < TrackerData.Products.values().length; i++){
      productUsed.add(TrackerData.Products.values()[i].name);
    }
  }

  public static void incrementKey(){ DATABASE_KEY_COUNT++; }
  public static int getNextKey(){ return DATABASE_KEY_COUNT; }

  public static void addAppointment(TrackerData newTrackerData){
    // Throws unless readDatabase has run. A null argument adds nothing but still rewrites the
    // file, which is how deleteTracker persists a flag change.
    if(trackerList == null) throw new RuntimeException("init database first");
    if(newTrackerData != null){
      trackerList.add(newTrackerData);
      incrementKey();
    }

    CSVWriter writer = null;
    try {
      // append is false, so the file is truncated and every entry is rewritten, deleted ones
      // included.
      writer = new CSVWriter(new FileWriter(new File(FilePaths.getContext().getFilesDir(), "/treatmenttracker.csv"), false));

      for(TrackerData td : trackerList) {
          // Each value is placed at its field's ordinal, giving rows ordered key, date, area,
          // product, deleted, path. Example: key 2 yields "2", dateInMS, area, product, "false",
          // path.
          String[] entries = new String[TrackerData.AppointmentDataFields.values().length];
          entries[TrackerData.AppointmentDataFields.KEY.ordinal()] = String.valueOf(td.getPrimaryKey());
          entries[TrackerData.AppointmentDataFields.PRODUCT_USED.ordinal()] = td.product;
          entries[TrackerData.AppointmentDataFields.AREA_TREATED.ordinal()] = td.areaTreated;
          entries[TrackerData.AppointmentDataFields.DATE.ordinal()] = String.valueOf(td.dateInMS);
          entries[TrackerData.AppointmentDataFields.IS_DELETED.ordinal()] = String.valueOf(td.getIsDeleted());
          entries[TrackerData.AppointmentDataFields.FILE_PATH.ordinal()] = td.internalFileName;

          writer.writeNext(entries);
      }
      writer.close();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Runs even when writing throws, so the writer is closed on failure too. After the explicit
      // close above, this second close is quiet.
      IOUtils.closeQuietly(writer);
    }
  }

  public static void readDatabase(){
    // The list is replaced before opening the file. On a first run with no file, the result is an
    // empty list and only a printed stack trace.
    trackerList = new ArrayList<TrackerData>();
    String [] nextLine;
    CSVReader reader = null;
    try {
      reader = new CSVReader(new FileReader(new File(FilePaths.getContext().getFilesDir(), "/treatmenttracker.csv")));
      while ((nextLine = reader.readNext()) != null) {

        // The KEY column is not read; each row takes the running counter instead. A row with fewer
        // than six columns, or a non-numeric date, throws out of this method uncaught.
        TrackerData trackerData = new TrackerData(DATABASE_KEY_COUNT,
            nextLine[TrackerData.AppointmentDataFields.DATE.ordinal()],
            nextLine[TrackerData.AppointmentDataFields.PRODUCT_USED.ordinal()],
            nextLine[TrackerData.AppointmentDataFields.AREA_TREATED.ordinal()],
            nextLine[TrackerData.AppointmentDataFields.IS_DELETED.ordinal()],
            nextLine[TrackerData.AppointmentDataFields.FILE_PATH.ordinal()]);

        trackerList.add(trackerData);
        incrementKey();
      }
      reader.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      IOUtils.closeQuietly(reader);
    }
  }

  /**
   * The entry stays in the list and in the file with its flag set. getNumEntries and any caller
   * checking getIsDeleted skip it.
   */
  public static void deleteTracker(TrackerData t){
    t.setIsDeleted(true);
    addAppointment(null);
  }

  public static int getNumEntries(){
    int n = 0;
    for(TrackerData td : trackerList){
      if(!td.getIsDeleted()){
        n++;
      }
    }

    return n;
  }

  /**
   * With latestFirst true, a later dateInMS sorts first. Example: left 2000 and right 1000 returns
   * -1, so left comes first; false negates this. Equal dates return 0.
   */
  public static class TrackerDataComparator implements Comparator<TrackerData>{
    int factor = 1;
    public TrackerDataComparator(boolean latestFirst){
      if(latestFirst){
        factor = 1;
      } else {
        factor = -1;
      }
    }
    public int compare(TrackerData left, TrackerData right) {
      if(left.dateInMS == right.dateInMS){
        return 0;
      } else if(left.dateInMS > right.dateInMS){
        {
          return -1 * factor;
        }
      } else {
        return 1 * factor;
      }
    }
  }
}
