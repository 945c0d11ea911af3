/*
 * Lazily loads and caches three typefaces from the app assets, each on its first request through
 * AppKeys' asset manager. When creation returns null, it logs an error and uses Typeface.DEFAULT.
 * The static fields share one cache across the process.
 */
package com.selverel.galderma.utils;

import android.graphics.Typeface;
import android.util.Log;

import com.selverel.utils.AppKeys;

public class GalFont {
	
	
	private static Typeface mGothamBold = null;
	private static Typeface mGothamBook = null;
	private static Typeface mGothamMedium = null;
	
	private static final String TAG = GalFont.class.getSimpleName();
	
	public static Typeface getGothamBold() {
		if(mGothamBold == null) {
			String fontPath = "galderma_fonts/Gotham-Bold.otf";
			Typeface tmp = Typeface.createFromAsset(AppKeys.getAssetManager(), fontPath);
			if(tmp == null) {
				Log.e(TAG, "Could not load " + fontPath);
				// The fallback is cached like a real font, so a failed load is not retried.
				tmp = Typeface.DEFAULT;
			}
			mGothamBold = tmp;
		}
		return mGothamBold;
	}
	
	public static Typeface getGothamBook() {
		if(mGothamBook == null) {
			String fontPath = "galderma_fonts/Gotham-Book.otf";
			Typeface tmp = Typeface.createFromAsset(AppKeys.getAssetManager(), fontPath);
			if(tmp == null) {
				Log.e(TAG, "Could not load " + fontPath);
				tmp = Typeface.DEFAULT;
			}
			mGothamBook = tmp;
		}
		return mGothamBook;
	}
	
	public static Typeface getGothamMedium() {
		if(mGothamMedium == null) {
			String fontPath = "galderma_fonts/Gotham-Medium.otf";
			Typeface tmp = Typeface.createFromAsset(AppKeys.getAssetManager(), fontPath);
			if(tmp == null) {
				Log.e(TAG, "Could not load " + fontPath);
				tmp = Typeface.DEFAULT;
			}
			mGothamMedium = tmp;
		}
		return mGothamMedium;
	}
	
	
}
