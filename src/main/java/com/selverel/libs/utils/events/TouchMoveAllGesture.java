package com.selverel.libs.utils.events;

import android.view.MotionEvent;

import com.selverel.math.Vector2D;

/**
 * Drag detector: follows the centre of all pointers and reports its displacement since the drag
 * started. Pointers added or lifted during a drag do not make the displacement jump.
 */
public class TouchMoveAllGesture {

	public interface OnStartedListener {
		void onStarted(TouchMoveAllGesture gesture);
	}

	public interface OnUpdatedListener {
		void onUpdated(TouchMoveAllGesture gesture, Vector2D displacement);
	}

	private OnStartedListener mStartedListener;
	private OnUpdatedListener mUpdatedListener;

	private boolean mStarted = false;
	private int mCount;
	private float mStartX, mStartY;
	private final Vector2D mDisplacement = new Vector2D();
	private final Vector2D mPoint = new Vector2D();

	public void setOnStartedListener(OnStartedListener listener) {
		mStartedListener = listener;
	}

	public void setOnUpdatedListener(OnUpdatedListener listener) {
		mUpdatedListener = listener;
	}

	/**
	 * Ends the current drag; the next event starts a new one.
	 */
	public void cancel() {
		mStarted = false;
	}

	public void onTouchEvent(TouchEvent event) {
		int action = event.getLastAction();
		int count = event.getPointerCount();
		if (count == 0) {
			return;
		}

		float cx = 0, cy = 0;
		for (int i = 0; i < count; i++) {
			event.getPoint(i, mPoint);
			cx += mPoint.x;
			cy += mPoint.y;
		}
		cx /= count;
		cy /= count;

		if (!mStarted || action == MotionEvent.ACTION_DOWN) {
			mStarted = true;
			mCount = count;
			mStartX = cx;
			mStartY = cy;
			mDisplacement.x = 0;
			mDisplacement.y = 0;
			if (mStartedListener != null) {
				mStartedListener.onStarted(this);
			}
		} else if (count != mCount) {
			// The centre jumps when the pointer count changes: move the start along with it.
			mCount = count;
			mStartX = cx - mDisplacement.x;
			mStartY = cy - mDisplacement.y;
		}

		if (action == MotionEvent.ACTION_MOVE) {
			mDisplacement.x = cx - mStartX;
			mDisplacement.y = cy - mStartY;
			if (mUpdatedListener != null) {
				mUpdatedListener.onUpdated(this, mDisplacement);
			}
		}

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mStarted = false;
		}
	}
}
