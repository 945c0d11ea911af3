package com.selverel.libs.utils.events;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.selverel.math.Vector2D;

/**
 * The pointer positions and action of the latest touch event, optionally mapped through a
 * matrix. It is fed either a MotionEvent or another TouchEvent (whose mapped positions it then
 * maps again through its own matrix).
 */
public class TouchEvent {

	private int mPointerCount = 0;
	private int mLastAction = -1;
	private boolean mCanceled = false;
	private boolean mResetable = false;

	/** x0, y0, x1, y1, ... of the pointers, after mapping. */
	private float[] mPoints = new float[0];

	private Matrix mMatrix = null;
	/** Scale factor of mMatrix (1 without a matrix). */
	private double mMatrixScale = 1.0;
	/** Scale of all the mappings the current positions went through. */
	private double mTotalScale = 1.0;

	/**
	 * With true, one point buffer is kept and reused from event to event; otherwise each event
	 * gets a new buffer.
	 */
	public void setResetable(boolean resetable) {
		mResetable = resetable;
	}

	/**
	 * Sets the matrix the positions of later events are mapped through (copied; null for none).
	 */
	public void setMatrix(Matrix matrix) {
		if (matrix == null) {
			mMatrix = null;
			mMatrixScale = 1.0;
			return;
		}
		if (mMatrix == null) {
			mMatrix = new Matrix();
		}
		mMatrix.set(matrix);
		float[] v = new float[9];
		mMatrix.getValues(v);
		mMatrixScale = Math.sqrt(Math.abs(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y]
				- v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y]));
	}

	public void onTouchEvent(MotionEvent event) {
		int count = event.getPointerCount();
		setAction(event.getActionMasked(), count);
		for (int i = 0; i < count; i++) {
			mPoints[2 * i] = event.getX(i);
			mPoints[2 * i + 1] = event.getY(i);
		}
		mapPoints();
		mTotalScale = mMatrixScale;
	}

	public void onTouchEvent(TouchEvent src) {
		int count = src.mPointerCount;
		setAction(src.mLastAction, count);
		System.arraycopy(src.mPoints, 0, mPoints, 0, 2 * count);
		mapPoints();
		mTotalScale = src.mTotalScale * mMatrixScale;
	}

	private void setAction(int action, int count) {
		mLastAction = action;
		// A new gesture clears a cancel.
		if (action == MotionEvent.ACTION_DOWN) {
			mCanceled = false;
		}
		mPointerCount = count;
		if (!mResetable || mPoints.length < 2 * count) {
			mPoints = new float[2 * count];
		}
	}

	private void mapPoints() {
		if (mMatrix != null && mPointerCount > 0) {
			mMatrix.mapPoints(mPoints, 0, mPoints, 0, mPointerCount);
		}
	}

	/**
	 * Marks the current gesture canceled until the next ACTION_DOWN.
	 */
	public void cancel() {
		mCanceled = true;
	}

	public boolean getCanceled() {
		return mCanceled;
	}

	/**
	 * The masked action of the latest event (MotionEvent.ACTION_DOWN, ACTION_MOVE, ...), or -1
	 * before the first event.
	 */
	public int getLastAction() {
		return mLastAction;
	}

	public int getPointerCount() {
		return mPointerCount;
	}

	/**
	 * Scale factor of the mappings the positions went through: a distance between mapped points
	 * divided by it is the distance on the screen.
	 */
	public double getTotalScale() {
		return mTotalScale;
	}

	public double getX(int index) {
		return mPoints[2 * index];
	}

	/**
	 * Copies the mapped position of the pointer at index into out.
	 */
	public void getPoint(int index, Vector2D out) {
		out.x = mPoints[2 * index];
		out.y = mPoints[2 * index + 1];
	}
}
