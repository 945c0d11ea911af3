package com.selverel.libs.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * View helpers.
 */
public class ViewUtils {

    /** Sets the view's layout width and height to MATCH_PARENT. */
    public static void matchParent(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        view.setLayoutParams(lp);
    }

    /** Removes the view from its parent, if it has one. */
    public static void removeFromSuperView(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup)
            ((ViewGroup) parent).removeView(view);
    }

    /** Makes the view consume every touch that reaches it, so none falls through to views behind. */
    public static void setAlwaysConsumeTouch(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /** Focuses the view and opens the soft keyboard for it. */
    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static LayoutInflater layoutInflater(Context context) {
        return LayoutInflater.from(context);
    }

    /** The children of group in order, for use in a for-each loop. */
    public static Iterable<View> childIterable(final ViewGroup group) {
        return new Iterable<View>() {
            @Override
            public Iterator<View> iterator() {
                return new Iterator<View>() {
                    int mIndex = 0;

                    @Override
                    public boolean hasNext() {
                        return mIndex < group.getChildCount();
                    }

                    @Override
                    public View next() {
                        if (!hasNext())
                            throw new NoSuchElementException();
                        return group.getChildAt(mIndex++);
                    }

                    @Override
                    public void remove() {
                        group.removeViewAt(--mIndex);
                    }
                };
            }
        };
    }
}
