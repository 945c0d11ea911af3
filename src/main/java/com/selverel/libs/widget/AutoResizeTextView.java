package com.selverel.libs.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits inside the view. The size set with setTextSize
 * is where each fit starts (capped by setMaxTextSize); the text never gets smaller than a minimum
 * of 8sp. A fit runs on layout after the text or the view size changed.
 */
public class AutoResizeTextView extends TextView {

    /** Told whenever a fit changed the text size (sizes in pixels). */
    public interface OnTextResizeListener {
        void onTextResize(TextView textView, float oldSize, float newSize);
    }

    private static final float MIN_TEXT_SIZE_SP = 8;

    private OnTextResizeListener mListener;
    private float mTextSize;
    private float mMaxTextSize = 0;
    private float mMinTextSize;
    private boolean mNeedsResize = false;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        mNeedsResize = true;
    }

    public void setOnResizeListener(OnTextResizeListener listener) {
        mListener = listener;
    }

    /** The largest text size a fit may use, in pixels; 0 means no limit. */
    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        mTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || mNeedsResize) {
            resizeText();
        }
    }

    /** Finds the largest size, from the start size down, at which the text fits the view. */
    private void resizeText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        if (width <= 0 || height <= 0 || text == null || text.length() == 0) {
            return;
        }
        mNeedsResize = false;

        float size = mTextSize;
        if (mMaxTextSize > 0 && mMaxTextSize < size) {
            size = mMaxTextSize;
        }
        TextPaint paint = new TextPaint(getPaint());
        while (size > mMinTextSize && !fits(text, paint, size, width, height)) {
            size = Math.max(size - 1, mMinTextSize);
        }

        float oldSize = getTextSize();
        if (size != oldSize) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            if (mListener != null) {
                mListener.onTextResize(this, oldSize, size);
            }
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        int maxLines = getMaxLines();
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        return layout.getHeight() <= height;
    }
}
