package com.selverel.libs.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.selverel.libs.RequestCodes;

/**
 * Picks a photo through the Facebook app.
 */
public class FacebookHelper {

	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	/** Request code of the photo pick that getPicture starts. */
	public static int REQUEST_PHOTO_PICKER = RequestCodes.nextCode(FacebookHelper.class, 1);

	/**
	 * Asks the Facebook app for a photo; the activity gets the result with REQUEST_PHOTO_PICKER,
	 * the photo's location as the result intent's data.
	 *
	 * @throws UnsupportedOperationException when the Facebook app is missing or cannot pick photos
	 */
	public static void getPicture(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setPackage(FACEBOOK_PACKAGE);
		intent.setType("image/*");
		try {
			activity.startActivityForResult(intent, REQUEST_PHOTO_PICKER);
		} catch (ActivityNotFoundException e) {
			throw new UnsupportedOperationException("The Facebook app cannot pick a photo.", e);
		}
	}
}
