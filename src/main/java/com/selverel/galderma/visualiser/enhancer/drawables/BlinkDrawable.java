/*
 * Wraps one source drawable and draws it with an alpha that is the product of a global alpha and a
 * blink factor in [0, 1]. The blink factor is set either directly through setBlinkAlpha or by an
 * endlessly repeating linear ObjectAnimator that writes it through BlinkAlphaProperty. The
 * animator's update listener requests the redraws. Each draw pushes the combined alpha into the
 * source and then draws it, within bounds kept in step with this drawable's own.
 */
package com.selverel.galderma.visualiser.enhancer.drawables;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.animation.LinearInterpolator;

import com.selverel.libs.drawable.BasicDrawableCallback;
import com.selverel.math.NumberUtils;

public class BlinkDrawable extends Drawable {

	/**
	 * The source is owned by this wrapper; its callback is detached when it is replaced, so the
	 * old source stops reaching this wrapper.
	 */
	Drawable mSourceDrawable;
	BasicDrawableCallback mCallback;
	ObjectAnimator mCurAnimation;
	int mGlobalAlpha = 255; // [0, 255]
	float mCurBlink = 0.0f; // [0, 1]
	
	public BlinkDrawable(Drawable drawable) {
		setDrawable(drawable);
	}
	
	public void setDrawable(Drawable drawable) {
		if (mSourceDrawable != null) {
			mSourceDrawable.setCallback(null);
		}
		// A null drawable throws NullPointerException on the setBounds call that follows.
		mSourceDrawable = drawable;
		// A new source takes the current bounds; onBoundsChange passes on later changes.
		mSourceDrawable.setBounds(getBounds());
		mCallback = new BasicDrawableCallback(this);
		mSourceDrawable.setCallback(mCallback);
	}
 	
	public void startAnimating() {
		// Animates from wherever the blink currently is up to full and back to zero. With three
		// values, each cycle lasts 1.5 seconds.
		startAnimating(mCurBlink, 1.0f, 0.0f);
	}
	
	/**
	 * Builds {first, rest...}; e.g. prepend(0.5f, 1f, 0f) gives {0.5, 1, 0}.
	 */
	public static float[] prepend(float first, float... rest) {
		float[] all = new float[rest.length + 1];
		all[0] = first;
		for (int i = 0; i < rest.length; i++) {
			all[i + 1] = rest[i];
		}
		
		return all;
	}
	
	public void startAnimating(float... vals) {
		// Only one animation runs at a time: while one exists, further calls are ignored, so call
		// stopAnimating first to change the values.
		if (mCurAnimation == null) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(this, new BlinkAlphaProperty(), vals);
			anim.setRepeatCount(ValueAnimator.INFINITE);
			anim.setInterpolator(new LinearInterpolator());
			
			// get time
			// half a second per value in vals
			long milli = Math.round(1000 * vals.length / 2.0);
			// E.g. 3 values give round(1500.0) = 1500 ms per cycle, and 13 values give 6500 ms.
			anim.setDuration(milli);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// BlinkAlphaProperty.set does not invalidate, so each animated frame is
					// redrawn only through this listener.
					invalidateSelf();
					
				}
			});
			anim.start();
			mCurAnimation = anim;
		}
	}
	
	public void stopAnimating() {
		if (mCurAnimation != null) {
			mCurAnimation.cancel();
			// Clearing the reference lets the next startAnimating build a fresh animator; the
			// blink factor stays at its last animated value.
			mCurAnimation = null;
		}
	}
	
	public static class BlinkAlphaProperty extends Property<BlinkDrawable, Float> {

		public BlinkAlphaProperty() {
			super(Float.class, "BlinkAlpha");
		}

		@Override
		public Float get(BlinkDrawable object) {
			return object.mCurBlink;
		}

		@Override
		public void set(BlinkDrawable object, Float value) {
			object.mCurBlink = value;
		}
		
	}

	private int sourceAlpha() {
		float globalPercent = mGlobalAlpha / 255.0f;
		// E.g. a global alpha of 128 and a blink of 0.5 give round(128/255 * 0.5 * 255) = 64. The
		// clamp keeps results from out-of-range blink values within [0, 255].
		return NumberUtils.clamp(Math.round(globalPercent * mCurBlink * 255), 0, 255);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// check alphas
		int curA = sourceAlpha();
		mSourceDrawable.setAlpha(curA);
		// then draw the source
		mSourceDrawable.draw(canvas);
	}
	
	public void setBlinkAlpha(float a) {
		mCurBlink = a;
		invalidateSelf();
	}
	
	public float getBlinkAlpha() {
		return mCurBlink;
	}

	@Override
	public void setAlpha(int alpha) {
		// Takes effect at the next draw, since nothing is invalidated here.
		mGlobalAlpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mSourceDrawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	
	@Override
	public void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		mSourceDrawable.setBounds(bounds);
	}

}
