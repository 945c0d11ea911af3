package com.selverel.libs.helper;

import android.graphics.Matrix;
import android.view.View;

import com.selverel.galderma.widgets.ScrollZoomView;

import java.util.ArrayList;

/**
 * Keeps the view matrices of the ScrollZoomViews added to it equal: when one view's matrix
 * changes, the others are given the same matrix.
 */
public class SynchMatrixListener implements ScrollZoomView.OnMatrixChangedListener {

	private final ArrayList<ScrollZoomView> mViews = new ArrayList<ScrollZoomView>();
	/** Set while the matrix is passed on, so the changes this causes are not passed on again. */
	private boolean mSynching = false;

	/**
	 * Adds a view; it must be a ScrollZoomView. This becomes its matrix listener.
	 */
	public void add(View view) {
		ScrollZoomView szv = (ScrollZoomView) view;
		mViews.add(szv);
		szv.setOnMatrixChangedListener(this);
	}

	@Override
	public void onMatrixChanged(ScrollZoomView src, Matrix newMat) {
		if (mSynching) {
			return;
		}
		mSynching = true;
		try {
			for (ScrollZoomView v : mViews) {
				if (v != src) {
					v.setInnerTransformMatrix(newMat);
				}
			}
		} finally {
			mSynching = false;
		}
	}
}
