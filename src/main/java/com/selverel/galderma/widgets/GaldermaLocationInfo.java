/*
 * Inflates a location card with three single-line text rows and a directions button. setupText
 * fills the rows with a capitalised name, a second line as given, and a number formatted by
 * PhoneNumberUtils. The button calls launchMaps, which reads Latitude and Longitude from the JSON
 * given to the constructor. It pairs them with the start vector in a Google Maps directions URL
 * and opens that URL with an ACTION_VIEW intent.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.math.Vectord2D;
import com.selverel.utils.DialogUtils;

import org.apache.commons.lang.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GaldermaLocationInfo extends LinearLayout {
  TextView mText1;
  TextView mText2;
  TextView mText3;
  JSONObject mLocationInfo;
  Vectord2D mStartLocation;
  Button mGetDirections;
  private static final String TAG = GaldermaLocationInfo.class.getSimpleName();

  public GaldermaLocationInfo(Context context, Vectord2D start, JSONObject locationInfo) {
    super(context);
    mLocationInfo = locationInfo;
    mStartLocation = start;
    init();
  }

  private void init() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.galderma_location_info,this);
    
    // Text size is 1.5% of screen height in pixels, 28.8 px on a 1920 px tall screen; the button
    // uses 1.2%, or 23.04 px.
    float textSize = LayoutManager.screenHeight*0.015f;
    mText1 = (TextView) findViewById(R.id.location_info_1);
    mText2 = (TextView) findViewById(R.id.location_info_2);
    mText3 = (TextView) findViewById(R.id.location_info_3);
    mText1.setSingleLine(true);
    mText2.setSingleLine(true);
    mText3.setSingleLine(true);

    mText1.setTypeface(GalFont.getGothamBold());
    mText2.setTypeface(GalFont.getGothamBook());
    mText3.setTypeface(GalFont.getGothamBook());

    mGetDirections = (Button)findViewById(R.id.location_button);
    ViewUtility.setBackground(mGetDirections,getResources().getDrawable(R.drawable.white_button_gray_outline));
    mGetDirections.setTextColor(getContext().getResources().getColorStateList(R.drawable.gray_button_text));
    mGetDirections.setTypeface(GalFont.getGothamMedium());
    mGetDirections.setText("GET DIRECTIONS");

    mText1.setTextSize(TypedValue.COMPLEX_UNIT_PX ,textSize);
    mText2.setTextSize(TypedValue.COMPLEX_UNIT_PX ,textSize);
    mText3.setTextSize(TypedValue.COMPLEX_UNIT_PX ,textSize);

    mGetDirections.setTextSize(TypedValue.COMPLEX_UNIT_PX ,LayoutManager.screenHeight*0.012f);

    mGetDirections.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
              launchMaps();
          }
        });
  }
  
  public void setupText(String line1, String line2, String line3) {
    // Lowercases before capitalising each word, so "CITY SKIN CLINIC" becomes "City Skin Clinic";
    // line1 must not be null.
    mText1.setText(WordUtils.capitalize(line1.toLowerCase()));
    mText2.setText(line2);
    mText3.setText(PhoneNumberUtils.formatNumber(line3));

    Log.d(TAG,line1 + " " + line2 + " " + line3);
  }


  public void launchMaps() {
      //"http://maps.google.com/maps?saddr=startlat,startlong&daddr=destlat,destlong";
      String destination;
      try {
        // Both keys must be present and hold Double values; a missing key raises JSONException,
        // which shows a toast and returns without opening anything.
        destination =((Double)mLocationInfo.get("Latitude")).toString() + "," + ((Double)mLocationInfo.get("Longitude")).toString();
      } catch (JSONException e) {
        DialogUtils.makeToast("There was an error finding directions to this location.");
        return;
      } 

      // The start vector's x and y are written in that order, matching the latitude,longitude
      // order of the destination.
      String source = mStartLocation.x + "," + mStartLocation.y;

      String myAddress = "http://maps.google.com/maps?saddr=" + source + "&daddr=" + destination;
      Log.d(TAG, "Address: " + myAddress);
      // ACTION_VIEW on the URL lets the system pick an app that can show the route.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(myAddress));
      getContext().startActivity(intent);
  }
}
