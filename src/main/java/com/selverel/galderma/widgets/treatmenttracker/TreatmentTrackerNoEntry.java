/*
 * Builds, entirely in code, a vertical empty-state panel saying there are no entries. It has an
 * icon, two lines of text, and a button that starts a new photo entry. Children split the height
 * by layout weight around two fixed-height text views. The button click goes to the
 * TreatmentTrackerViewerDelegate's onNewPhotoEntry when a delegate is set. The panel starts
 * hidden, and show() and hide() only toggle visibility.
 */
package com.selverel.galderma.widgets.treatmenttracker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.widget.AutoResizeTextView;

public class TreatmentTrackerNoEntry extends LinearLayout{
  ImageView mIcon;
  TextView mText1;
  TextView mText2;
  AutoResizeTextView mButton;
  Context mContext;

  TreatmentTrackerViewer.TreatmentTrackerViewerDelegate delegate;

  public TreatmentTrackerNoEntry(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public TreatmentTrackerNoEntry(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public TreatmentTrackerNoEntry(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context){
    mContext = context;

    ViewUtility.setBackground(this, "asset://gui/tou/background.png", false);
    // Starts hidden until show() is called.
    setVisibility(GONE);
    setOrientation(LinearLayout.VERTICAL);
    setGravity(Gravity.CENTER_HORIZONTAL);
    // Side padding is a fifth of screen width, top a tenth of height and bottom an eighth, e.g.
    // 216, 192, 216 and 240 px on a 1080 by 1920 screen.
    setPadding(LayoutManager.screenWidth/5, LayoutManager.screenHeight/10, LayoutManager.screenWidth/5, LayoutManager.screenHeight/8);

    mIcon = new ImageView(mContext);
    ViewUtility.setBackground(mIcon, "asset://gui/treatmenttracker/noentriesicon.png", true);
    // Zero height with weight 6. The weights sum to 6+1+1+1+2=11, so the icon gets 6/11 of the
    // height left after the two text views take theirs.
    mIcon.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0 , 6));

    View filler1 = new View(mContext);
    filler1.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    mText1 = new TextView(mContext);
    mText1.setText("You have no entry in the Treatment Tracker.");
    mText1.setGravity(Gravity.CENTER);
    mText1.setTypeface(GalFont.getGothamBook());
    mText1.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    // Text size is 2% of screen height in pixels, e.g. 38.4 px at 1920 px.
    mText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (LayoutManager.screenHeight * 0.02));
    // Fixed at two lines, so the text's height stays the same whatever its length.
    mText1.setLines(2);

    View filler2 = new View(mContext);
    filler2.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    mText2 = new TextView(mContext);
    mText2.setText("Please save your treatment information to proceed.");
    mText2.setGravity(Gravity.CENTER);
    mText2.setTypeface(GalFont.getGothamBook());
    mText2.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    mText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (LayoutManager.screenHeight * 0.02));
    mText2.setLines(2);

    View filler3 = new View(mContext);
    filler3.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    mButton = new AutoResizeTextView(mContext);
    mButton.setBackgroundResource(R.drawable.white_button_gray_outline);
    mButton.setLayoutParams(new LinearLayout.LayoutParams(
        (int) (LayoutManager.screenWidth * 0.5f), 0, 2));
    mButton.setTextColor(getResources().getColorStateList(R.drawable.gray_button_text));
    mButton.setTypeface(GalFont.getGothamMedium());
    mButton.setText("NEW PHOTO ENTRY");
    mButton.setMaxTextSize(16f);
    mButton.setPadding(LayoutManager.screenWidth/20, 0, LayoutManager.screenWidth/20, 0);
    mButton.setGravity(Gravity.CENTER);

    mButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no delegate set, a click does nothing.
        if(delegate != null){
          delegate.onNewPhotoEntry();
        }
      }
    });

    // Add order sets the top-to-bottom order of the column.
    addView(mIcon);
    addView(filler1);
    addView(mText1);
    addView(filler2);
    addView(mText2);
    addView(filler3);
    addView(mButton);
  }

  public void show(){
    setVisibility(View.VISIBLE);
  }
  public void hide(){ setVisibility(View.GONE); }
  /**
   * Takes the viewer's delegate type, so one object can handle both this panel and the viewer.
   */
  public void setDelegate(TreatmentTrackerViewer.TreatmentTrackerViewerDelegate newDelegate){ delegate = newDelegate; }
}
