/*
 * A form, hidden by default, for creating one tracker entry. It has a date field that opens a
 * calendar dialog, two choosers for area and product, a photo slot, and cancel and save buttons.
 * show() resets the form and creates a fresh TrackerData keyed by TreatmentTrackerDB.getNextKey().
 * The choosers, the calendar and giveImage all write into that object, so show() must run before
 * any of their callbacks. Photo requests, cancel and save go to the CalendarEntryDelegate. Save
 * requires an image, stores the entry through TreatmentTrackerDB.addAppointment, and only then
 * calls onEntrySave.
 */
package com.selverel.galderma.widgets.treatmenttracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.galderma.widgets.GaldermaChooser;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TreatmentTrackerNewEntry extends RelativeLayout {
  LinearLayout mEntry1;
  LinearLayout mEntry2;
  LinearLayout mEntry3;
  TextView mEntryLabel1;
  TextView mEntryLabel2;
  TextView mEntryLabel3;
  TextView mEntryDate;
  GaldermaChooser mSpinner2;
  GaldermaChooser mSpinner3;
  ScrollView mScrollView;
  Button mCancel;
  Button mAccept;
  /**
   * Gates saving. Only giveImage sets it, and show() clears it.
   */
  boolean mHaveImage;
  TextView mTopText;
  TextView mTopSubText;

  /**
   * onGetPhoto asks the host for a picture, and giveImage is the method that takes a bitmap back.
   */
  public interface CalendarEntryDelegate{
    public void onEntrySave();
    public void onEntryCancel();
    public void onGetPhoto();
  }

  CalendarEntryDelegate delegate;
  ImageView mImage;
  RelativeLayout mImageUpload;
  Context mContext;

  /**
   * Null until show() creates it; every input callback writes into this object.
   */
  private TrackerData mAppointmentData;

  public TreatmentTrackerNewEntry(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public TreatmentTrackerNewEntry(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public TreatmentTrackerNewEntry(Context context) {
    super(context);
    init(context);
  }

  private void init(final Context context){
    // Starts hidden; show() makes it visible.
    setVisibility(GONE);
    mContext = context;

    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Attaches the inflated children to this layout, so the findViewById calls below search them.
    layoutInflater.inflate(R.layout.layout_treatment_tracker_entry, this);

    mScrollView = (ScrollView) findViewById(R.id.calendar_entry_scroll);

    mTopText = (TextView) findViewById(R.id.calendar_entry_toptext);
    mTopText.setTypeface(GalFont.getGothamMedium());
    mTopText.setText("Create a New Treatment Entry");

    mTopSubText = (TextView) findViewById(R.id.calendar_entry_topsubtext);
    mTopSubText.setTypeface(GalFont.getGothamBook());
    mTopSubText.setText("Upload your photo & enter treatment information.");

    findViewById(R.id.calendar_entry_divider);

    mEntry1 = (LinearLayout) findViewById(R.id.calendar_entry_appointment1);
    mEntryLabel1 = (TextView) findViewById(R.id.calendar_entry_label1);
    mEntryLabel1.setText("DATE:");
    mEntryLabel1.setTypeface(GalFont.getGothamMedium());

    ImageView icon1 = (ImageView) findViewById(R.id.calendar_entry_spinner1_icon);
    ReloadableBitmapDrawable dr1 = new ReloadableBitmapDrawable("asset://gui/treatmenttracker/entry/textarea_date_icon.png");
    // Icons are one twentieth of screen width, e.g. 54 px on a 1080 px wide screen.
    dr1.forceWidth(LayoutManager.screenWidth / 20);
    ViewUtility.setBackground(icon1 , dr1);

    ImageView icon2 = (ImageView) findViewById(R.id.calendar_entry_spinner2_icon);
    ReloadableBitmapDrawable dr2 = new ReloadableBitmapDrawable("asset://gui/treatmenttracker/entry/textarea_productsused_icon.png");
    dr2.forceWidth(LayoutManager.screenWidth / 20);
    ViewUtility.setBackground(icon2 , dr2);

    ImageView icon3 = (ImageView) findViewById(R.id.calendar_entry_spinner3_icon);
    // Uses the same asset as the second icon.
    ReloadableBitmapDrawable dr3 = new ReloadableBitmapDrawable("asset://gui/treatmenttracker/entry/textarea_productsused_icon.png");
    dr3.forceWidth(LayoutManager.screenWidth / 20);
    ViewUtility.setBackground(icon3 , dr3);

    mEntryDate = (TextView) findViewById(R.id.calendar_entry_spinner1);
    mEntryDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize);
    ViewUtility.setBackground(mEntryDate, getResources().getDrawable(R.drawable.white_button_gray_outline_unpressed));
    mEntryDate.setGravity(Gravity.CENTER_VERTICAL);
    mEntryDate.setTypeface(GalFont.getGothamBook());
    mEntryDate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showCalendar();
      }
    });

    mEntry2 = (LinearLayout) findViewById(R.id.calendar_entry_appointment2);
    mEntryLabel2 = (TextView) findViewById(R.id.calendar_entry_label2);
    mEntryLabel2.setText("AREA TREATED:");
    mEntryLabel2.setTypeface(GalFont.getGothamMedium());

    mEntry3 = (LinearLayout) findViewById(R.id.calendar_entry_appointment3);
    mEntryLabel3 = (TextView) findViewById(R.id.calendar_entry_label3);
    mEntryLabel3.setText("PRODUCT USED / PROCEDURE:");
    mEntryLabel3.setTypeface(GalFont.getGothamMedium());

    mSpinner2 = (GaldermaChooser) findViewById(R.id.calendar_entry_spinner2);
    // The choices come from TreatmentTrackerDB's static lists, which are built from the enums'
    // display strings.
    mSpinner2.setArrayList(TreatmentTrackerDB.areaTreated);
    ViewUtility.setBackground(mSpinner2, getResources().getDrawable(R.drawable.white_button_gray_outline_unpressed));
    mSpinner2.setDelegate(new GaldermaChooser.Delegate() {
      public void onItemSelected(GaldermaChooser instance, String s) {
        // Stores the chosen display string as is, including the "Select" string if that is picked.
        mAppointmentData.areaTreated = s;
      }
    });

    mSpinner3 = (GaldermaChooser) findViewById(R.id.calendar_entry_spinner3);
    mSpinner3.setArrayList(TreatmentTrackerDB.productUsed);
    ViewUtility.setBackground(mSpinner3  , getResources().getDrawable(R.drawable.white_button_gray_outline_unpressed));
    mSpinner3.setDelegate(new GaldermaChooser.Delegate() {
      public void onItemSelected(GaldermaChooser instance, String s) {
        mAppointmentData.product = s;
      }
    });

    LinearLayout confirm =(LinearLayout) findViewById(R.id.calendar_entry_confirm);
    confirm.getLayoutParams().height = LayoutManager.calendarEntryButtonHeight;
    // Top and bottom padding are each 20% of the button row height.
    confirm.setPadding(0, (int) (0.2 * LayoutManager.calendarEntryButtonHeight), 0, (int) (0.2 * LayoutManager.calendarEntryButtonHeight));

    // Shared height for the three input fields: 6% of screen height, e.g. 1920 px gives 115 px
    // after truncation.
    int entryHeight = (int) (LayoutManager.screenHeight * 0.06f);

    mSpinner3.getLayoutParams().height = entryHeight;
    mSpinner2.getLayoutParams().height = entryHeight;
    mEntryDate.getLayoutParams().height = entryHeight;

    mCancel = (Button) findViewById(R.id.calendar_entry_cancel);
    mCancel.setText("CANCEL");
    mCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(delegate != null){
          delegate.onEntryCancel();
        }
      }
    });
    mCancel.setTypeface(GalFont.getGothamMedium());
    GalButton.styleOutlineWithDisable(mCancel);

    mAccept = (Button) findViewById(R.id.calendar_entry_accept);
    mAccept.setText("SAVE");
    mAccept.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without an image, only a toast appears. With an image but no delegate, nothing is stored
        // and no toast appears.
        if(!mHaveImage){
          DialogUtils.makeToast("Please upload an image from gallery before saving. ");
        } else if (delegate != null) {
          DialogUtils.makeToast("Treatment added.");
          // Saves before notifying the delegate, so onEntrySave runs after the list and file
          // already hold the entry. This throws if readDatabase has not run.
          TreatmentTrackerDB.addAppointment(mAppointmentData);
          delegate.onEntrySave();
        }
      }
    });
    mAccept.setTypeface(GalFont.getGothamMedium());
    GalButton.styleOutlineWithDisable(mAccept);

    ViewUtility.setBackground(findViewById(R.id.calendar_entry_photo_upload_button),
        "asset://gui/treatmenttracker/entry/button_add.png", true);

    mImage = (ImageView) findViewById(R.id.calendar_entry_photo_upload);

    ViewUtility.setBackground(mImage,
        "asset://gui/treatmenttracker/entry/image_shadow.png",true);

    mImageUpload = (RelativeLayout) findViewById(R.id.calendar_entry_photo_upload_container);
    // The photo slot is a square 30% of screen width on each side.
    mImageUpload.getLayoutParams().width = (int) (LayoutManager.screenWidth * 0.3f);
    mImageUpload.getLayoutParams().height = (int) (LayoutManager.screenWidth * 0.3f);
    mImageUpload.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(delegate != null){
          delegate.onGetPhoto();
        }
      }
    });

    TextView mRequiredText = (TextView) findViewById(R.id.calendar_entry_required_text);
    mRequiredText.setTypeface(GalFont.getGothamMedium());
    mRequiredText.setText("REQUIRED");
    // 8 dp converted to pixels, since the size unit here is pixels.
    mRequiredText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceInfo.dpToPixels(8));

    requestLayout();

  }

  public void setDelegate(TreatmentTrackerNewEntry.CalendarEntryDelegate newDelegate) { delegate = newDelegate; }

  public void show(){
    // The key is only read here. addAppointment advances the counter on save, so a cancelled form
    // leaves the same key for the next show().
    mAppointmentData = new TrackerData(TreatmentTrackerDB.getNextKey());

    // The leading space is part of the pattern. This uses a four-digit year, while the calendar
    // callback uses two.
    SimpleDateFormat date = new SimpleDateFormat(" MM/dd/yyyy");
    mEntryDate.setText("" + date.format(Calendar.getInstance().getTimeInMillis()));

    ViewUtility.setBackground(mImage,
        "asset://gui/treatmenttracker/entry/image_shadow.png",true);
    // Clears the previous photo so a reopened form shows only the shadow background.
    mImage.setImageBitmap(null);

    mSpinner2.setSelection(0);
    mSpinner3.setSelection(0);
    // Save stays disabled until giveImage enables it.
    mAccept.setEnabled(false);
    mHaveImage = false;
    // The entry's date defaults to the current moment, matching the text shown above.
    mAppointmentData.dateInMS = Calendar.getInstance().getTimeInMillis();
    setVisibility(View.VISIBLE);
  }

  public void hide(){
    setVisibility(View.GONE);
    // Resets the scroll so the next show() starts at the top.
    mScrollView.fullScroll(View.FOCUS_UP);
  }

  private void showCalendar(){
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    LinearLayout calendar_container = (LinearLayout) inflater.inflate(R.layout.layout_date_chooser, null, false);

    CalendarView cv = (CalendarView) calendar_container.getChildAt(0);
    // The dialog always opens on today, not on a date already picked.
    cv.setDate(Calendar.getInstance().getTimeInMillis());
    cv.getLayoutParams().width = (int) (LayoutManager.screenWidth * 0.6);
    cv.getLayoutParams().height =(int) (LayoutManager.screenHeight * 0.4);
    cv.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
      public void onSelectedDayChange(CalendarView calendarView, int year, int month, int day) {
        SimpleDateFormat date = new SimpleDateFormat(" MM/dd/yy");
        Calendar picked = Calendar.getInstance();
        // CalendarView months are zero-based, as Calendar.set expects. The hour and minutes stay
        // those of the current time.
        picked.set(year, month, day);
        mAppointmentData.dateInMS = picked.getTimeInMillis();
        // Field text and dateInMS update on every day change, not when the dialog closes.
        mEntryDate.setText(date.format(picked.getTimeInMillis()));
      }
    });

    new AlertDialog.Builder(getContext())
        .setView(calendar_container)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          // The OK button only dismisses; the date is already stored by the change listener.
          public void onClick(DialogInterface dialog, int whichButton) {}
        }).show();
  }

  public void giveImage(Bitmap bmp){
    mHaveImage = true;
    mImage.setImageBitmap(bmp);

    // Built from the key assigned in show(), e.g. key 4 gives "/treatment_tracker4.png" under the
    // files directory.
    String internalFileName = mAppointmentData.buildInternalFileName();

    File file = new File(mContext.getFilesDir().getAbsolutePath() + internalFileName);
    mAppointmentData.internalFileName = internalFileName;
    // The bitmap is written to disk at once, before the user presses save.
    BitmapUtils.saveBitmap(bmp, file);

    mAccept.setEnabled(true);
  }
}
