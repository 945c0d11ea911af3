package com.selverel.libs.utils.events;

import android.view.MotionEvent;

import com.selverel.math.Vector2D;

/**
 * Move/scale/rotate gesture detector. Every gesture is measured from its start: onUpdated gets
 * the movement of the pointers' centre, the ratio of their spread and the change of their angle
 * since then, plus the centre at the start (the point to scale and rotate about). A change in the
 * number of pointers starts a new gesture, so onStarted is called again.
 */
public class TouchMSRGesture {

	public interface OnStartedListener {
		void onStarted(TouchMSRGesture src);
	}

	public interface OnUpdatedListener {
		/**
		 * @param move         movement of the pointers' centre since the start, in event coordinates
		 * @param scale        spread of the pointers now divided by their spread at the start (1 for
		 *                     one pointer)
		 * @param rot          change of the angle of the first two pointers since the start, in
		 *                     degrees (0 for one pointer)
		 * @param scale_center centre of the pointers at the start
		 */
		void onUpdated(TouchMSRGesture src, Vector2D move, double scale, double rot, Vector2D scale_center);
	}

	private OnStartedListener mStartedListener;
	private OnUpdatedListener mUpdatedListener;
	private boolean mResetable = false;

	private boolean mActive = false;
	private int mStartCount;
	private float mStartX, mStartY;
	private double mStartSpread, mStartAngle;

	private Vector2D mMove = new Vector2D();
	private Vector2D mCenter = new Vector2D();
	private final Vector2D mPoint = new Vector2D();

	public void setOnStartedListener(OnStartedListener listener) {
		mStartedListener = listener;
	}

	public void setOnUpdatedListener(OnUpdatedListener listener) {
		mUpdatedListener = listener;
	}

	/**
	 * With true, the same two vectors are handed to every onUpdated call (listeners must not keep
	 * them); otherwise each call gets new ones.
	 */
	public void setResetable(boolean resetable) {
		mResetable = resetable;
	}

	/**
	 * @return true: the detector wants the rest of the gesture's events
	 */
	public boolean onTouchEvent(TouchEvent event) {
		int action = event.getLastAction();
		int count = event.getPointerCount();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_POINTER_UP || count == 0) {
			// A lifted pointer ends this gesture; the remaining pointers start a new one with
			// their next event.
			mActive = false;
			return true;
		}

		if (!mActive || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
				|| count != mStartCount) {
			start(event, count);
			return true;
		}

		float cx = 0, cy = 0;
		for (int i = 0; i < count; i++) {
			event.getPoint(i, mPoint);
			cx += mPoint.x;
			cy += mPoint.y;
		}
		cx /= count;
		cy /= count;

		double scale = 1.0, rot = 0.0;
		if (count > 1) {
			double spread = spread(event, count, cx, cy);
			if (mStartSpread > 0) {
				scale = spread / mStartSpread;
			}
			rot = Math.toDegrees(angle(event) - mStartAngle);
		}

		if (!mResetable) {
			mMove = new Vector2D();
			mCenter = new Vector2D();
		}
		mMove.x = cx - mStartX;
		mMove.y = cy - mStartY;
		mCenter.x = mStartX;
		mCenter.y = mStartY;

		if (mUpdatedListener != null) {
			mUpdatedListener.onUpdated(this, mMove, scale, rot, mCenter);
		}
		return true;
	}

	private void start(TouchEvent event, int count) {
		float cx = 0, cy = 0;
		for (int i = 0; i < count; i++) {
			event.getPoint(i, mPoint);
			cx += mPoint.x;
			cy += mPoint.y;
		}
		mStartX = cx / count;
		mStartY = cy / count;
		mStartCount = count;
		mStartSpread = count > 1 ? spread(event, count, mStartX, mStartY) : 0;
		mStartAngle = count > 1 ? angle(event) : 0;
		mActive = true;
		if (mStartedListener != null) {
			mStartedListener.onStarted(this);
		}
	}

	/** Mean distance of the pointers from (cx, cy). */
	private double spread(TouchEvent event, int count, float cx, float cy) {
		double sum = 0;
		for (int i = 0; i < count; i++) {
			event.getPoint(i, mPoint);
			sum += Math.hypot(mPoint.x - cx, mPoint.y - cy);
		}
		return sum / count;
	}

	/** Angle of the line from the first pointer to the second, in radians. */
	private double angle(TouchEvent event) {
		event.getPoint(0, mPoint);
		float x0 = mPoint.x, y0 = mPoint.y;
		event.getPoint(1, mPoint);
		return Math.atan2(mPoint.y - y0, mPoint.x - x0);
	}
}
