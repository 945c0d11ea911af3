package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal pager: pages sit side by side, each as wide as the view, and every scroll ends on
 * a whole page. A fling goes to the neighbouring page in its direction; a slow release goes to the
 * nearest page.
 */
public class HorizontalSnapScrollView extends HorizontalScrollView {

    public interface OnPageChangeListener {
        void onPageChange(HorizontalSnapScrollView caller, int newPageIndex);
    }

    private LinearLayout mPages;
    private OnPageChangeListener mListener;
    private int mCurrentPage = 0;
    private int mPageWidth = 0;
    private boolean mTouching = false;
    private boolean mFlung = false;

    public HorizontalSnapScrollView(Context context) {
        super(context);
        init();
    }

    public HorizontalSnapScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalSnapScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPages = new LinearLayout(getContext());
        mPages.setOrientation(LinearLayout.HORIZONTAL);
        addView(mPages, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    /** Adds a page after the last one; it is sized to the view. */
    public void addPage(View page) {
        mPages.addView(page, new LinearLayout.LayoutParams(mPageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Removes every page and goes back to the start. */
    public void removeAllPages() {
        mPages.removeAllViews();
        mCurrentPage = 0;
        scrollTo(0, 0);
    }

    /**
     * Scrolls smoothly to the page (clamped to the pages there are) and tells the listener when
     * the current page changes.
     */
    public void snapScrollTo(int page) {
        int count = mPages.getChildCount();
        if (count == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, count - 1));
        smoothScrollTo(page * mPageWidth, 0);
        if (page != mCurrentPage) {
            mCurrentPage = page;
            if (mListener != null) {
                mListener.onPageChange(this, page);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mPageWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < mPages.getChildCount(); i++) {
            mPages.getChildAt(i).getLayoutParams().width = mPageWidth;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // keeps the current page in place when the size or the pages changed
        if (!mTouching) {
            scrollTo(mCurrentPage * mPageWidth, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            mTouching = true;
        }
        boolean handled = super.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
            if (!mFlung && mPageWidth > 0) {
                snapScrollTo(Math.round(getScrollX() / (float) mPageWidth));
            }
            mFlung = false;
        }
        return handled;
    }

    @Override
    public void fling(int velocityX) {
        mFlung = true;
        if (mPageWidth <= 0) {
            return;
        }
        int page = getScrollX() / mPageWidth;
        snapScrollTo(velocityX > 0 ? page + 1 : page);
    }
}
