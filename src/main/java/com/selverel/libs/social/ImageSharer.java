package com.selverel.libs.social;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Image sharing under an application name: the delegate provides the bitmap(s) to share.
 */
public class ImageSharer {

	public interface Delegate {
		Bitmap getShareBitmap(ImageSharer caller);

		ArrayList<Bitmap> getShareBitmaps(ImageSharer caller);
	}

	private final String mAppName;
	private final Activity mActivity;
	private final Delegate mDelegate;

	public ImageSharer(String appName, Activity activity, Delegate delegate) {
		mAppName = appName;
		mActivity = activity;
		mDelegate = delegate;
	}
}
