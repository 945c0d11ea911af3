/*
 * Shows a retail store's name and postal address in a fixed-height card and opens a maps app with
 * directions to it. Data comes in through setFromRow or the CSV map path. Each builds an Address,
 * fills the shared Info and then calls update to refresh the text views. The directions button and
 * launchMaps read the same Info, so one of the setters must run first.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selverel.galderma.R;
import com.selverel.galderma.data.csv.RetailStoreData;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.lorealsmh.StyleMyHairSpecifics;
import com.selverel.math.Vectord2D;
import com.selverel.utils.DeviceInfo;

import java.util.Map;

public class LocationInfo extends FrameLayout
{
	/**
	 * Backing data for the card; toString joins the postal block and the phone with a blank line,
	 * e.g. "1 Main St\n12345 Springfield\n\n" followed by the phone.
	 */
	class Info 
	{
		Address address;
		String phone;
		String storeName;
		@Override
		public String toString()
		{
			return address.postalString() + "\n\n" + phone;
		}
	}
	
	/**
	 * position holds latitude in x and longitude in y, as parseLocation builds it.
	 */
	class Address
	{
		public String city, address1, zipCode;
		public Vectord2D position = new Vectord2D();
		
		public Address()
		{
		}

		public Address(String city, String address1, String zipCode, Vectord2D position)
		{
			this.city = city;
			this.address1 = address1;
			this.zipCode = zipCode;
			this.position = position;
		}

		public String postalString()
		{
			return address1 + "\n" + zipCode + " " + city;
		}
	}
	
	TextView mTitleText, mAddressText, mMapLabel;
	
	Info mInfo = new Info();

	public LocationInfo(Context context)
	{
		super(context);
		init();
	}

	public LocationInfo(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public LocationInfo(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// Inflated without a parent, so addView supplies FrameLayout params, which the cast below
		// relies on.
		View v = ViewUtils.layoutInflater(getContext()).inflate(R.layout.lsmh_widget_location_info, null);
		addView(v);
		LayoutParams params = (LayoutParams)v.getLayoutParams();
		// Height 145 dp, full width, with right and bottom margins converted from dp to pixels.
		params.height = DeviceInfo.dpToPixels(145);
		params.width = LayoutParams.MATCH_PARENT;
		params.rightMargin = DeviceInfo.dpToPixels(46);
		params.bottomMargin = DeviceInfo.dpToPixels(20);
		
		mTitleText = (TextView)findViewById(R.id.title);
		mAddressText = (TextView)findViewById(R.id.address);
		mMapLabel = (TextView)findViewById(R.id.mapLabel);
		
		StyleMyHairSpecifics.styleTextView(mTitleText, true, true);
		StyleMyHairSpecifics.styleTextView(mAddressText, false, true);
		StyleMyHairSpecifics.styleTextView(mMapLabel, false, false);
		
		// Stays empty until setMapLabel is called.
		mMapLabel.setText("");

    	findViewById(R.id.directionsBtn).setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				launchMaps();
			}
		});
	}
	
	/**
	 * mInfo.address must already be set, because Info.toString dereferences it.
	 */
	private void update()
	{
		mTitleText.setText(mInfo.storeName);
		mAddressText.setText(mInfo.toString());
	}
	
	public void launchMaps()
	{
		// The destination is "latitude,longitude" in decimal form, sent as the directions target
		// of a web maps query; ACTION_VIEW lets the system choose a handler. It throws if no store
		// has been set yet.
		String dest = mInfo.address.position.x + "," + mInfo.address.position.y;
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr="+dest));		
		getContext().startActivity(intent);
	}
	
	/**
	 * A missing column yields null and malformed text makes parseDouble throw; the result keeps
	 * latitude first and longitude second.
	 */
	public Vectord2D parseLocation(Map<RetailStoreData.Columns, String>map)
	{
		String lat = map.get(RetailStoreData.Columns.Store_Latitude);
		String lon = map.get(RetailStoreData.Columns.Store_Longitude);
		return new Vectord2D(Double.parseDouble(lat),Double.parseDouble(lon));
	}
	
	/**
	 * Follows the same steps as setFromRow, but reads each field from the CSV columns and parses
	 * the coordinates from text.
	 */
	private void setFromCsv(Map<RetailStoreData.Columns, String> map)
	{
		Address address = new Address (
				map.get(RetailStoreData.Columns.Store_City),
				map.get(RetailStoreData.Columns.Store_Address1),
				map.get(RetailStoreData.Columns.Store_Zip_Code),
				parseLocation(map)
				);
		mInfo.address = address;		
		mInfo.phone = map.get(RetailStoreData.Columns.Store_Phone);
		mInfo.storeName = map.get(RetailStoreData.Columns.Store_Name);
		
		update();
	}
	
	public void setFromRow(RetailStoreData.RowItem row)
	{
		Address address = new Address(
                        row.storeCity,
                        row.storeAddress1,
                        row.storeZipCode,
                        row.location
        );
		mInfo.address = address;
		mInfo.phone = row.storePhone;
		mInfo.storeName = row.storeName;
		
		update();
	}
	
	public void setMapLabel(String text)
	{
		mMapLabel.setText(text);
	}
}
