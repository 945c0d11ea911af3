package com.selverel.galderma.visualiser.video.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.selverel.libs.utils.BitmapUtils;

/**
 * Draws another Drawable centred in its bounds at the picture's own aspect ratio: fitted inside
 * the bounds, or covering them (clipped to the bounds) after fillBounds(true). Its intrinsic size
 * is the picture's unless set with setIntrinsicSize or setIntrinsicSizeByScale.
 */
public class AspectRetainDrawable extends Drawable {

	private final Drawable mDrawable;
	private int mIntrinsicWidth;
	private int mIntrinsicHeight;
	private boolean mFill = false;
	private final Rect mPictureRect = new Rect();

	public AspectRetainDrawable(Drawable drawable) {
		mDrawable = drawable;
		mIntrinsicWidth = drawable.getIntrinsicWidth();
		mIntrinsicHeight = drawable.getIntrinsicHeight();
	}

	/**
	 * Decodes an "asset://" path or a file path into a drawable whose intrinsic size is the
	 * picture's pixel size; null when the picture cannot be decoded.
	 */
	public static AspectRetainDrawable decodeFile(String path) {
		Bitmap bmp = BitmapUtils.easyDecode(path);
		if (bmp == null)
			return null;
		BitmapDrawable bd = new BitmapDrawable((Resources) null, bmp);
		bd.setTargetDensity(bmp.getDensity());
		return new AspectRetainDrawable(bd);
	}

	public void fillBounds(boolean fill) {
		mFill = fill;
		invalidateSelf();
	}

	public void setIntrinsicSize(int width, int height) {
		mIntrinsicWidth = width;
		mIntrinsicHeight = height;
	}

	/** Sets the intrinsic size to the picture's size times scale. */
	public void setIntrinsicSizeByScale(float scale) {
		mIntrinsicWidth = Math.round(mDrawable.getIntrinsicWidth() * scale);
		mIntrinsicHeight = Math.round(mDrawable.getIntrinsicHeight() * scale);
	}

	@Override
	public int getIntrinsicWidth() {
		return mIntrinsicWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mIntrinsicHeight;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int pw = mDrawable.getIntrinsicWidth();
		int ph = mDrawable.getIntrinsicHeight();
		if (pw <= 0 || ph <= 0) {
			mPictureRect.set(bounds);
		} else {
			float sx = (float) bounds.width() / pw;
			float sy = (float) bounds.height() / ph;
			float scale = mFill ? Math.max(sx, sy) : Math.min(sx, sy);
			int w = Math.round(pw * scale);
			int h = Math.round(ph * scale);
			int left = bounds.left + (bounds.width() - w) / 2;
			int top = bounds.top + (bounds.height() - h) / 2;
			mPictureRect.set(left, top, left + w, top + h);
		}
		mDrawable.setBounds(mPictureRect);
		int save = canvas.save();
		canvas.clipRect(bounds);
		mDrawable.draw(canvas);
		canvas.restoreToCount(save);
	}

	@Override
	public void setAlpha(int alpha) {
		mDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mDrawable.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
