/*
 * Loads a Drawable from a path. Paths ending in ".svg", in any case, use SVG decoding, and all
 * others use bitmap decoding. A failed decode throws RuntimeException instead of returning null.
 */
package com.selverel.galderma.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.svg.SVGUtils;
import com.selverel.utils.AppKeys;

import java.io.File;
import java.util.Locale;

public class DrawableLoader {
	public static Drawable decode(File f) {
		return decode("file://"+f);
	}

	public static Drawable decode(String assetPath) {
		Drawable d = null;
		if(assetPath.toLowerCase(Locale.US).endsWith(".svg")) {
			d = SVGUtils.easyDecode(assetPath);
			if(d == null) {
				throw new RuntimeException("could not load: "+assetPath);
			}
		} else {
			Bitmap bm = BitmapUtils.easyDecode(assetPath);
			if(bm == null) {
				throw new RuntimeException("could not load: "+assetPath);
			}
			// Passing the app resources lets the drawable use the display density.
			d  = new BitmapDrawable(AppKeys.getContext().getResources(), bm);
		}
		return d;
	}

}
