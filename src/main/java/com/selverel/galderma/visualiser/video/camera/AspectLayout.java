/*
 * onMeasure takes the layout's own size from its measure specs, then gives every visible child an
 * exact size worked out by childSize. onLayout places each child at that measured size, centred,
 * so a child sized to cover the layout gets negative offsets and reaches past the edges. childSize
 * casts every child's params to AspectLayout.LayoutParams. The generate and check overrides make
 * that cast hold, because the ViewGroup replaces params of any other type with this one.
 */
package com.selverel.galderma.visualiser.video.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.galderma.visualiser.video.camera.aspect.AspectInfo;
import com.selverel.galderma.visualiser.video.camera.aspect.HasAspect;

/**
 * Lays each child out centred at its aspect ratio: fitted inside the layout, or covering it (and
 * clipped) when its LayoutParams.fill is set. A child whose params have no aspect takes it from
 * HasAspect if it implements that, and otherwise fills the whole layout.
 */
public class AspectLayout extends ViewGroup {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** A value of zero or less in either field means no aspect. */
		public double aspectWidth = -1;
		public double aspectHeight = 1;
		/** Cover the layout instead of fitting inside it. */
		public boolean fill = false;

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		/**
		 * Only the width and height are taken from the source; aspect and fill start at their
		 * defaults.
		 */
		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	public AspectLayout(Context context) {
		super(context);
	}

	public AspectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize returns the spec's size for both AT_MOST and EXACTLY, so the layout takes
		// all the room it is offered.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		int[] size = new int[2];
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			childSize(child, width, height, size);
			child.measure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
		}
	}

	private void childSize(View child, int width, int height, int[] out) {
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		double aw = lp.aspectWidth;
		double ah = lp.aspectHeight;
		// An aspect set in the params wins. HasAspect is asked only when either value is zero or
		// less, and only an AspectInfo that isSet replaces them.
		if (!(aw > 0 && ah > 0) && child instanceof HasAspect) {
			AspectInfo info = ((HasAspect) child).aspectInfo();
			if (info.isSet()) {
				aw = info.width;
				ah = info.height;
			}
		}
		// With no aspect, or with a layout of zero width or height, the child simply gets the
		// layout's full size.
		if (aw > 0 && ah > 0 && width > 0 && height > 0) {
			// Example: a 1080x1920 layout and a 4:3 aspect give width/aw = 270 and height/ah =
			// 640. Fitting uses 270, which gives 1080x810. Filling uses 640, which gives
			// 2560x1920.
			double scale = lp.fill ? Math.max(width / aw, height / ah) : Math.min(width / aw, height / ah);
			out[0] = (int) Math.round(aw * scale);
			out[1] = (int) Math.round(ah * scale);
		} else {
			out[0] = width;
			out[1] = height;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			// The 2560-wide covering child from childSize gets left = (1080 - 2560) / 2 = -740.
			// Its overflow is clipped by the ViewGroup's default clipChildren.
			int left = (width - cw) / 2;
			int top = (height - ch) / 2;
			child.layout(left, top, left + cw, top + ch);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
}
