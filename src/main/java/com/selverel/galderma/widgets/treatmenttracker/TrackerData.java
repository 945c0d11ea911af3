/*
 * Holds one treatment-tracker entry: its key, its date in epoch milliseconds, the product and area
 * strings, a deleted flag and the internal path of its photo. The ordinals of
 * AppointmentDataFields fix the column order of each stored CSV row. The Products and AreaTreated
 * enums carry the display strings that become the choices offered in the entry form.
 */
package com.selverel.galderma.widgets.treatmenttracker;

import android.util.Log;

public class TrackerData {
  /**
   * Path prefix for photo files. buildInternalFileName appends the key and ".png", and the
   * six-argument constructor checks that a loaded name contains it.
   */
  public static final String INTERNAL_POST = "/treatment_tracker";
  public static final String TAG = TrackerData.class.getSimpleName();

  public long dateInMS;
  public String product;
  public String areaTreated;
  public String internalFileName;

  private int primaryKey;
  private boolean isDeleted;

  /**
   * Ordinals double as CSV column indexes: KEY is column 0 and FILE_PATH is column 5. Reordering
   * these constants changes how existing rows are read.
   */
  public static enum AppointmentDataFields{
    KEY,
    DATE,
    AREA_TREATED,
    PRODUCT_USED,
    IS_DELETED,
    FILE_PATH
  }


  public void setIsDeleted(boolean isDeleted) {
    this.isDeleted = isDeleted;
  }

  public boolean getIsDeleted(){
    return isDeleted;
  }

  public int getPrimaryKey(){
    return primaryKey;
  }
  public void setPrimaryKey(int pk){
    primaryKey = pk;
  }

  /**
   * Only the key and the deleted flag are set here. dateInMS stays 0 and the string fields stay
   * null until the caller fills them in.
   */
  public TrackerData(int pk){
    primaryKey = pk;
    isDeleted = false;
  }

  /**
   * date must be epoch milliseconds and throws if not numeric. isDeleted is false unless it reads
   * "true" in any case. A name without the prefix is only logged, not rejected, and a null
   * fileName throws.
   */
  public TrackerData(int pk, String date, String product, String areaTreated, String isDeleted, String fileName){
    // The name is lowercased before the check, so "/Treatment_Tracker3.png" also passes.
    if(!fileName.toLowerCase().contains(TrackerData.INTERNAL_POST)){
      Log.e(TAG, "Generate Treatment Tracker filenames using buildInternalFileName()");
    }

    primaryKey = pk;
    dateInMS = Long.parseLong(date);
    this.product = product;
    this.areaTreated = areaTreated;
    this.isDeleted = Boolean.parseBoolean(isDeleted);

    internalFileName = fileName;
  }

  /**
   * Example: key 3 gives "/treatment_tracker3.png". The leading slash lets callers append the
   * result straight onto a directory path.
   */
  public String buildInternalFileName(){
    return INTERNAL_POST+primaryKey+".png";
  }

  public static enum Products{
    SELECT          ("Select"),
    SILK            ("Restylane Silk"),
    RESTYLANE       ("Restylane"),
    PERLANE         ("Perlane"),
    SCULPTRA        ("Sculptra Aesthetic (injectable poly-L-lactic acid)"),
    DYSPORT         ("Dysport (abobotulinumtoxinA) 300 units for injection"),
    OTHER           ("Other");

    /**
     * Display string. TreatmentTrackerDB copies these in declaration order, so SELECT's string is
     * always at index 0 of the choice list.
     */
    public String name;
    Products(String name){
      this.name = name;
    }
  }

  public static enum AreaTreated{
    SELECT          ("Select"),
    LIPS            ("Lips"),
    SMILE           ("Smile lines"),
    BETWEEN_NM      ("Area between nose & mouth"),
    FROWN_LINES     ("Frown lines"),
    CHIN            ("Chin"),
    OTHER           ("Other");

    public String name;
    AreaTreated(String name){
      this.name = name;
    }
  }
}
