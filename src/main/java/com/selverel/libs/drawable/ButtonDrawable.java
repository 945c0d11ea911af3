/*
 * Fills its bounds with an oval of translucent black, switching to translucent white while the
 * view's state includes pressed; onStateChange swaps the colour and redraws, and setAlpha and
 * setColorFilter act on the one Paint used for both.
 */
package com.selverel.libs.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background of a round overlay button: a translucent dark disc, light while pressed.
 */
public class ButtonDrawable extends Drawable {

	private static final int NORMAL_COLOR = 0x80000000;
	private static final int PRESSED_COLOR = 0x80ffffff;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private boolean mPressed;

	public ButtonDrawable() {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(NORMAL_COLOR);
	}

	@Override
	public void draw(Canvas canvas) {
		mRect.set(getBounds());
		canvas.drawOval(mRect, mPaint);
	}

	@Override
	public boolean isStateful() {
		// Returning true is what makes the host view pass its state to onStateChange.
		return true;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		boolean pressed = false;
		for (int s : state) {
			if (s == android.R.attr.state_pressed) {
				pressed = true;
			}
		}
		if (pressed == mPressed) {
			return false;
		}
		mPressed = pressed;
		// setColor also replaces the alpha with the colour's 0x80, so the alpha from setAlpha is
		// restored: after setAlpha(255), pressing draws opaque white.
		int alpha = mPaint.getAlpha();
		mPaint.setColor(pressed ? PRESSED_COLOR : NORMAL_COLOR);
		mPaint.setAlpha(alpha);
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
