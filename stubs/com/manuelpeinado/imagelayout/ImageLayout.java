// Stand-in for the ImageLayout library (com.manuelpeinado.imagelayout, not served by any registry): a
// ViewGroup whose children are placed on rectangles given in the pixels of its background image, scaled
// to the view as the background is.
package com.manuelpeinado.imagelayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The image space is imageWidth x imageHeight (XML attributes of those names in the app's namespace,
 * integers, or setImageSize); without them it is the intrinsic size of the background drawable, and
 * with neither, image pixels are view pixels. The image space is stretched over the view like the
 * background. A side of the view that its parent leaves open follows the image's aspect ratio.
 */
public class ImageLayout extends ViewGroup {
    private int mImageWidth;
    private int mImageHeight;
    private float mScaleX = 1f;
    private float mScaleY = 1f;

    public ImageLayout(Context context) {
        super(context);
    }

    public ImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageWidth = readInt(context, attrs, "imageWidth");
        mImageHeight = readInt(context, attrs, "imageHeight");
    }

    /** Sets the image space in image pixels. */
    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        requestLayout();
    }

    private int imageWidth() {
        if (mImageWidth > 0 && mImageHeight > 0) return mImageWidth;
        Drawable background = getBackground();
        return background != null ? background.getIntrinsicWidth() : -1;
    }

    private int imageHeight() {
        if (mImageWidth > 0 && mImageHeight > 0) return mImageHeight;
        Drawable background = getBackground();
        return background != null ? background.getIntrinsicHeight() : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int imageWidth = imageWidth();
        int imageHeight = imageHeight();
        if (imageWidth > 0 && imageHeight > 0) {
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                height = limit(Math.round(width * (float) imageHeight / imageWidth), heightMeasureSpec);
            } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
                width = limit(Math.round(height * (float) imageWidth / imageHeight), widthMeasureSpec);
            } else if (widthMode != MeasureSpec.EXACTLY) {
                width = limit(imageWidth, widthMeasureSpec);
                height = limit(imageHeight, heightMeasureSpec);
            }
            mScaleX = width / (float) imageWidth;
            mScaleY = height / (float) imageHeight;
        } else {
            mScaleX = 1f;
            mScaleY = 1f;
        }
        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidthSpec = lp.right > lp.left
                    ? MeasureSpec.makeMeasureSpec(Math.round((lp.right - lp.left) * mScaleX), MeasureSpec.EXACTLY)
                    : getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, lp.width);
            int childHeightSpec = lp.bottom > lp.top
                    ? MeasureSpec.makeMeasureSpec(Math.round((lp.bottom - lp.top) * mScaleY), MeasureSpec.EXACTLY)
                    : getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, lp.height);
            child.measure(childWidthSpec, childHeightSpec);
        }
    }

    private static int limit(int size, int measureSpec) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.AT_MOST
                ? Math.min(size, MeasureSpec.getSize(measureSpec)) : size;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = Math.round(lp.left * mScaleX);
            int top = Math.round(lp.top * mScaleY);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /** An integer attribute of the app's own package, looked up by name; 0 when absent or undeclared. */
    private static int readInt(Context context, AttributeSet attrs, String name) {
        int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        if (attrs == null || id == 0) return 0;
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {id});
        int value = a.getInt(0, 0);
        a.recycle();
        return value;
    }

    /**
     * A child's rectangle in image pixels. A side whose far edge is not past its near edge (all 0 by
     * default, as for children from XML) takes the child's layout_width / layout_height instead.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int left;
        public int top;
        public int right;
        public int bottom;

        public LayoutParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) source;
                left = lp.left;
                top = lp.top;
                right = lp.right;
                bottom = lp.bottom;
            }
        }
    }
}
