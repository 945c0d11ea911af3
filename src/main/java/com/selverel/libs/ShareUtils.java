package com.selverel.libs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.selverel.utils.AppKeys;

/**
 * Sharing through other apps.
 */
public class ShareUtils {

	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	/**
	 * @return whether the Facebook app is installed
	 */
	public static boolean supportFacebook() {
		try {
			AppKeys.getContext().getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens an email app with the subject and text filled in.
	 *
	 * @throws ActivityNotFoundException when no app can send email
	 */
	public static void shareEmail(Activity activity, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(intent);
	}

	/**
	 * Sends text, and the image at imageUri if it is not null, to the app with the given package.
	 *
	 * @return false when that app is not installed or cannot take the share
	 */
	public static boolean shareWithApplication(Activity activity, String packageName, Uri imageUri, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(packageName);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (imageUri != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		} else {
			intent.setType("text/plain");
		}
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}
}
