package com.selverel.libs.drawable;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * A Drawable.Callback that passes the invalidate and schedule requests of a child drawable on to
 * its owner: a parent Drawable or a View.
 */
public class BasicDrawableCallback implements Drawable.Callback {

	private final Drawable mDrawable;
	private final View mView;

	public BasicDrawableCallback(Drawable owner) {
		mDrawable = owner;
		mView = null;
	}

	public BasicDrawableCallback(View owner) {
		mDrawable = null;
		mView = owner;
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		if (mDrawable != null) {
			mDrawable.invalidateSelf();
		} else {
			mView.invalidate();
		}
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		if (mDrawable != null) {
			mDrawable.scheduleSelf(what, when);
		} else {
			mView.postDelayed(what, when - SystemClock.uptimeMillis());
		}
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		if (mDrawable != null) {
			mDrawable.unscheduleSelf(what);
		} else {
			mView.removeCallbacks(what);
		}
	}
}
