package com.selverel.libs.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.selverel.libs.utils.BitmapUtils;

/**
 * Draws a bitmap decoded from a path ("asset://...", "file://..." or a file path), stretched to
 * the bounds. The bitmap is decoded when first needed and again if it has been recycled.
 * <p>
 * Each of the default, disabled, pressed and selected states has its own Paint, so callers can
 * tint a state through its color filter. The state paints are used only after setHasState(true);
 * until then the default paint draws in every state.
 */
public class ReloadableBitmapDrawable extends Drawable {

	/**
	 * Largest number of pixels the bitmap is decoded with; 0 or less decodes at full size.
	 */
	public int maxPixelCount = 0;

	private final String mPath;
	private Bitmap mBitmap;

	private Paint mDefaultPaint = newPaint();
	private Paint mDisablePaint = newPaint();
	private Paint mPressPaint = newPaint();
	private Paint mSelectPaint = newPaint();
	private Paint mCurrentPaint = mDefaultPaint;

	private boolean mHasState = false;
	/** Intrinsic width forced by forceWidth, or -1 for the bitmap's own size. */
	private int mForcedWidth = -1;

	public ReloadableBitmapDrawable(String path) {
		mPath = path;
	}

	private static Paint newPaint() {
		return new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * The decoded bitmap, decoding it first if it is not loaded or was recycled.
	 */
	private Bitmap bitmap() {
		if (mBitmap == null || mBitmap.isRecycled()) {
			if (maxPixelCount > 0) {
				mBitmap = BitmapUtils.easyDecode(mPath, Bitmap.Config.ARGB_8888, false, maxPixelCount);
			} else {
				mBitmap = BitmapUtils.easyDecode(mPath);
			}
		}
		return mBitmap;
	}

	/**
	 * A new drawable of the same path, with copies of this one's paints and the same settings.
	 * It shares the bitmap already decoded.
	 */
	public ReloadableBitmapDrawable duplicate() {
		ReloadableBitmapDrawable copy = new ReloadableBitmapDrawable(mPath);
		copy.maxPixelCount = maxPixelCount;
		copy.mBitmap = mBitmap;
		copy.mDefaultPaint = new Paint(mDefaultPaint);
		copy.mDisablePaint = new Paint(mDisablePaint);
		copy.mPressPaint = new Paint(mPressPaint);
		copy.mSelectPaint = new Paint(mSelectPaint);
		copy.mCurrentPaint = copy.mDefaultPaint;
		copy.mHasState = mHasState;
		copy.mForcedWidth = mForcedWidth;
		return copy;
	}

	/**
	 * Sets the intrinsic width in pixels; the intrinsic height follows the bitmap's aspect ratio.
	 */
	public void forceWidth(int width) {
		mForcedWidth = width;
		invalidateSelf();
	}

	public Paint getDefaultPaint() {
		return mDefaultPaint;
	}

	public Paint getDisablePaint() {
		return mDisablePaint;
	}

	public Paint getPressPaint() {
		return mPressPaint;
	}

	public Paint getSelectPaint() {
		return mSelectPaint;
	}

	/**
	 * Turns the per-state paints on or off.
	 */
	public void setHasState(boolean hasState) {
		mHasState = hasState;
		// An empty state set means no view has given this drawable its state yet.
		int[] state = getState();
		if (!hasState || state.length > 0) {
			onStateChange(state);
		}
	}

	@Override
	public boolean isStateful() {
		return mHasState;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		Paint paint = mDefaultPaint;
		if (mHasState) {
			boolean enabled = false, pressed = false, selected = false;
			for (int s : state) {
				if (s == android.R.attr.state_enabled) enabled = true;
				else if (s == android.R.attr.state_pressed) pressed = true;
				else if (s == android.R.attr.state_selected) selected = true;
			}
			if (!enabled) paint = mDisablePaint;
			else if (pressed) paint = mPressPaint;
			else if (selected) paint = mSelectPaint;
		}
		if (paint == mCurrentPaint) {
			return false;
		}
		mCurrentPaint = paint;
		invalidateSelf();
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bmp = bitmap();
		if (bmp == null) {
			return;
		}
		canvas.drawBitmap(bmp, null, getBounds(), mCurrentPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		if (mForcedWidth >= 0) {
			return mForcedWidth;
		}
		Bitmap bmp = bitmap();
		return bmp == null ? -1 : bmp.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		Bitmap bmp = bitmap();
		if (bmp == null) {
			return -1;
		}
		if (mForcedWidth >= 0) {
			return Math.round(mForcedWidth * bmp.getHeight() / (float) bmp.getWidth());
		}
		return bmp.getHeight();
	}

	/**
	 * Applies to the paints of every state.
	 */
	@Override
	public void setAlpha(int alpha) {
		mDefaultPaint.setAlpha(alpha);
		mDisablePaint.setAlpha(alpha);
		mPressPaint.setAlpha(alpha);
		mSelectPaint.setAlpha(alpha);
		invalidateSelf();
	}

	/**
	 * Applies to the default paint; the state paints keep their own filters.
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
		mDefaultPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
