/*
 * Measures an image view so that the side the layout leaves free follows the drawable's aspect
 * ratio. When exactly one side is EXACTLY, the other side is computed from the intrinsic size over
 * the padded content area and capped by any AT_MOST limit. Every other case is left to ImageView's
 * own measuring.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that keeps the image's aspect ratio: when one side is fixed by the layout and the
 * other is not, the free side is sized from the image.
 */
public class BannerImage extends ImageView {

    public BannerImage(Context context) {
        super(context);
    }

    public BannerImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        int iw = d == null ? -1 : d.getIntrinsicWidth();
        int ih = d == null ? -1 : d.getIntrinsicHeight();
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        // Falls back when there is no drawable, when its intrinsic size is unknown or zero, or
        // when both or neither side is EXACTLY, since then there is no single free side.
        if (iw <= 0 || ih <= 0 || (wMode == MeasureSpec.EXACTLY) == (hMode == MeasureSpec.EXACTLY)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int padW = getPaddingLeft() + getPaddingRight();
        int padH = getPaddingTop() + getPaddingBottom();
        int width, height;
        if (wMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            // Scales the content width (padding excluded) by height over width, then adds the
            // vertical padding back. For example, a 400x200 image in a 300px exact width with no
            // padding gives a height of 150px.
            height = Math.round((width - padW) * ih / (float) iw) + padH;
            if (hMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = Math.round((height - padH) * iw / (float) ih) + padW;
            if (wMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
            }
        }
        setMeasuredDimension(width, height);
    }
}
