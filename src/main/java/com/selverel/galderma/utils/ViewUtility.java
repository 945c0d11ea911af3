/*
 * Static helpers for Android views: they build state-dependent drawables and text colours, apply
 * backgrounds on old and new API levels, load drawables from app assets, fade views in and out,
 * truncate text after layout and hide the soft keyboard. Most background setters build a
 * StateListDrawable from colours or asset paths and pass it to setBackground(View, Drawable),
 * which picks the right call for the API level. fadeIn and fadeOut share each view's
 * ViewPropertyAnimator and cancel each other, so the order of their steps decides the final
 * visibility and alpha.
 */
package com.selverel.galderma.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.makeup.base.common.MemoryManager;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * view helper class
 */
public class ViewUtility {
    public static final int quickAnimDuration = 100;
    static final String TAG = ViewUtility.class.getSimpleName();

    /**
     * Reads outWidth and outHeight from the options BitmapUtils.decodeBounds returns and derives
     * the aspect as width over height, for example 400 by 200 gives 2.0; a height of 0 gives a
     * float division result of Infinity or NaN rather than an exception.
     */
    public static Size getImageSize(String strAsset) {
        Size size = new Size();
        BitmapFactory.Options o = BitmapUtils.decodeBounds(strAsset);

        size.width = o.outWidth;
        size.height = o.outHeight;
        size.aspect = (float) size.width / (float) size.height;
        return size;
    }


    public static class Size {
        public int width = 0;
        public int height = 0;
        public float aspect = 0.0f;
    }

    /**
     * Truncation waits for the first global layout, because line counts and line ends only exist
     * once the TextView has been measured and laid out.
     */
    public static void setTextViewEllipsize(final TextView tv, final int max) {

        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // ------- Code to be executed once the layout is done
                // Remove Listener first
                ViewUtility.removeOnGlobalLayoutListener(tv, this);

                if (tv.getLineCount() > max) {
                    Log.d("", "Line[" + tv.getLineCount() + "]" + tv.getText());
                    // Lines are numbered from 0, so line max - 1 is the last one kept.
                    int lineEndIndex = tv.getLayout().getLineEnd(max - 1);
                    String text = tv.getText().subSequence(0, lineEndIndex - 3)
                            + "...";
                    tv.setText(text);
                    Log.d("", "NewText:" + text);
                }
            }
        });

    }

    @SuppressLint("NewApi")
    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below API 16 only the older removeGlobalOnLayoutListener exists; NewApi is suppressed
        // because the newer name appears in the other branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public static ImageView getImageButton(Context context, String inAsset, int disableColor, int pressColor, int selectColor) {
        ImageView b = new ImageView(context);
        setupImageButton(b, inAsset, disableColor, pressColor, selectColor);
        return b;
    }

    /**
     * The colour arguments are colour resource ids, with 0 meaning no tint for that state; see
     * getButtonDrawable.
     */
    public static void setupImageButton(ImageView b, String strAsset, int disableColor, int pressColor, int selectColor) {
        ReloadableBitmapDrawable dr = getButtonDrawable(b.getContext(), strAsset, disableColor, pressColor, selectColor);

        b.setImageDrawable(dr);

    }

    /**
     * Same drawable as setupImageButton, but applied as the view's background instead of its
     * image.
     */
    public static void setupButton(View b, String strAsset, int disableColor, int pressColor, int selectColor) {
        ReloadableBitmapDrawable dr = getButtonDrawable(b.getContext(), strAsset, disableColor, pressColor, selectColor);

        setBackground(b, dr);

    }


    /**
     * @param selected  drawable
     * @param unselected drawable
     * @return selector - programmatically created StateListDrawable
     */
    public static StateListDrawable getCheckedStateDrawable(Drawable selected, Drawable unselected) {
        StateListDrawable checkDrawable = new StateListDrawable();

        // occurs when selected
        checkDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
        // occurs when not selected
        checkDrawable.addState(new int[]{-android.R.attr.state_selected}, unselected);
        // default case
        checkDrawable.addState(new int[]{}, unselected);
        return checkDrawable;
    }

    /**
     * Each non-zero colour resource id becomes a SRC_IN colour filter on that state's paint, which
     * tints the bitmap's drawn pixels with the colour while keeping the bitmap's alpha.
     * setHasState is only called when at least one tint was set, so with all three ids 0 the
     * drawable is left without per-state paints.
     */
    public static ReloadableBitmapDrawable getButtonDrawable(Context c, String strAsset, int disableColor, int pressColor, int selectColor) {
        // setup bg
        ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(strAsset);
        // maxPixelCount is set to the small-icon value from MemoryManager.
        dr.maxPixelCount = MemoryManager.getPixelCountForSmallIcon();
        boolean hasState = false;
        if (disableColor != 0) {
            dr.getDisablePaint().setColorFilter(new PorterDuffColorFilter(c.getResources().getColor(disableColor), PorterDuff.Mode.SRC_IN));
            hasState = true;
        }
        if (pressColor != 0) {
            dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(c.getResources().getColor(pressColor), PorterDuff.Mode.SRC_IN));
            hasState = true;
        }
        if (selectColor != 0) {
            dr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(c.getResources().getColor(selectColor), PorterDuff.Mode.SRC_IN));
            hasState = true;
        }
        if (hasState) dr.setHasState(true);
        return dr;
    }

    /**
     * The view is made clickable so it can enter the pressed state. Entries are added pressed,
     * then selected, then default, so a view that is both pressed and selected shows the press
     * colour. Any id of 0 is skipped; if defaultColor is 0 there is no fallback entry and the
     * background is empty in the plain state.
     */
    public static void setBackground(View b, int defaultColor, int pressColor, int selectColor) {
        b.setClickable(true);
        StateListDrawable states = new StateListDrawable();

        if (pressColor != 0) {
            ColorDrawable drPress = new ColorDrawable(b.getContext().getResources().getColor(pressColor));
            states.addState(new int[]{android.R.attr.state_pressed}, drPress);
        }

        if (selectColor != 0) {
            ColorDrawable drSelect = new ColorDrawable(b.getContext().getResources().getColor(selectColor));
            states.addState(new int[]{android.R.attr.state_selected}, drSelect);
        }
        if (defaultColor != 0) {
            ColorDrawable drDef = new ColorDrawable(b.getContext().getResources().getColor(defaultColor));
            states.addState(new int[]{}, drDef);
        }

        setBackground(b, states);

    }


    //default get, press get, select get, focused get
    public static void setBackground(View v, String defaultAsset, String pressAsset, String selectAsset, String focusAsset) {
        StateListDrawable states = new StateListDrawable();
        if (selectAsset != null) {
            Drawable drCh = getDrawableFromAsset(v.getContext(), selectAsset);
            if (drCh != null) states.addState(new int[]{android.R.attr.state_checked}, drCh);
        }

        if (pressAsset != null) {
            Drawable drP = getDrawableFromAsset(v.getContext(), pressAsset);
            if (drP != null) states.addState(new int[]{android.R.attr.state_pressed}, drP);
        }
        if (selectAsset != null) {
            Drawable drS = getDrawableFromAsset(v.getContext(), selectAsset);
            if (drS != null) states.addState(new int[]{android.R.attr.state_selected}, drS);
        }

        if (focusAsset != null) {
            Drawable drF = getDrawableFromAsset(v.getContext(), focusAsset);
            if (drF != null) states.addState(new int[]{android.R.attr.state_focused}, drF);
        }
        if (defaultAsset != null) {
            Drawable drDf = getDrawableFromAsset(v.getContext(), defaultAsset);
            if (drDf != null) states.addState(new int[]{}, drDf);
        }

        setBackground(v, states);
    }

    /**
     * Builds the same list as the asset-based setBackground, with the same order and skipping
     * rules, but returns it instead of applying it to a view.
     */
    public static StateListDrawable getStateDrawable(Context c, String defaultAsset, String pressAsset, String selectAsset, String focusAsset) {
        StateListDrawable states = new StateListDrawable();
        if (selectAsset != null) {
            Drawable drCh = getDrawableFromAsset(c, selectAsset);
            if (drCh != null) states.addState(new int[]{android.R.attr.state_checked}, drCh);
        }

        if (pressAsset != null) {
            Drawable drP = getDrawableFromAsset(c, pressAsset);
            if (drP != null) states.addState(new int[]{android.R.attr.state_pressed}, drP);
        }
        if (selectAsset != null) {
            Drawable drS = getDrawableFromAsset(c, selectAsset);
            if (drS != null) states.addState(new int[]{android.R.attr.state_selected}, drS);
        }

        if (focusAsset != null) {
            Drawable drF = getDrawableFromAsset(c, focusAsset);
            if (drF != null) states.addState(new int[]{android.R.attr.state_focused}, drF);
        }
        if (defaultAsset != null) {
            Drawable drDf = getDrawableFromAsset(c, defaultAsset);
            if (drDf != null) states.addState(new int[]{}, drDf);
        }
        return states;
    }

    /**
     * With keepAspect the asset is wrapped in a ReloadableBitmapDrawable whose maxPixelCount is
     * the large-icon value; otherwise it is decoded through getDrawableFromAsset, and a failed
     * load only logs, leaving the existing background unchanged.
     */
    public static void setBackground(View v, String strAsset, boolean keepAspect) {
        Drawable dr;
        if (keepAspect == true) {
            ReloadableBitmapDrawable bgDr = new ReloadableBitmapDrawable(strAsset);
            bgDr.maxPixelCount = MemoryManager.getPixelCountForLargeIcon();
            setBackground(v, bgDr);
        } else {
            dr = getDrawableFromAsset(v.getContext(), strAsset);
            if (dr != null) {
                setBackground(v, dr);
            } else {
                Log.e(TAG, "setBackground: failed to create drawable");
            }
        }
    }

    @SuppressLint("NewApi")
    public static void setBackground(View v, Drawable dr) {
        // setBackground was added in API 16; older versions only have setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(dr);
        } else {
            v.setBackgroundDrawable(dr);
        }
    }


    /**
     * Returns null when the asset cannot be opened; the IOException is printed rather than thrown.
     * strAsset must not be null, since startsWith is called on it.
     */
    public static Drawable getDrawableFromAsset(Context c, String strAsset) {
        Drawable dr = null;
        InputStream stream = null;
        try {
            if (strAsset.startsWith("asset://")) {
                strAsset = strAsset.substring("asset://".length());
            }
            stream = c.getAssets().open(strAsset);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (stream != null) {
            // The stream is closed right after decoding whether or not decoding produced a
            // drawable.
            dr = Drawable.createFromStream(stream, null);
            IOUtils.closeQuietly(stream);
        } else {
            Log.e(TAG, "getDrawableFromAsset: failed to get drawable");
        }
        return dr;
    }

    /**
     * Both fades start at once with the same duration, so the two views swap over the same
     * interval.
     */
    public static void crossFade(View in, View out) {
        int duration = quickAnimDuration;
        fadeIn(in, duration);
        fadeOut(out, duration);
    }

    public static void fadeIn(View in) {
        fadeIn(in, quickAnimDuration);
    }

    public static void fadeOut(View out) {
        fadeOut(out, quickAnimDuration);
    }

    public static void fadeIn(final View in, int duration) {
        if (in != null) {
            // Cancelling first fires the earlier listener; a running fadeOut sets the view GONE in
            // its cancel handler, which the setVisibility below then overrides.
            in.animate().cancel();//in case a fadeOut is in progress
            // An already visible and fully opaque view is left alone, which avoids a flash to
            // alpha 0.
            if (in.getVisibility() == View.VISIBLE && in.getAlpha() >= 1.0f)
                return;

            in.setAlpha(0.0f);

            in.setVisibility(View.VISIBLE);
            in.animate().alpha(1.0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    // If this fade-in is interrupted, alpha snaps to 1, so a following fadeOut
                    // starts from fully opaque.
                    in.setAlpha(1.0f);
                }
            });
        }
    }

    public static void fadeOut(final View out, int duration) {
        // Views that are not VISIBLE are not faded, so calling this on a hidden or GONE view does
        // nothing.
        if (out == null || out.getVisibility() != View.VISIBLE) return;

        out.animate().cancel();//in case a fadeIn is in progress
        // After the cancel, a view already at alpha 0 is not animated and keeps its current
        // visibility.
        if (out.getAlpha() <= 0.0f)
            return;

        out.animate().alpha(0.0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view ends GONE both when the fade completes and when it is cancelled, so it
                // never stays visible at a partial alpha.
                out.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                out.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The colours are used directly as colour values, not resource ids. ColorStateList takes the
     * first matching state set, so pressed wins over selected and WILD_CARD, which matches every
     * state, must stay last.
     */
    public static void setTextColors(SmartTextView t, int defaultColor, int pressColor, int selectColor) {
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_selected},
                StateSet.WILD_CARD
        };

        int[] colors = new int[]{pressColor, selectColor, defaultColor};
        t.setTextColor(new ColorStateList(states, colors));
    }

    /**
     * Helper method for hiding keyboard.
     * Usually use via custom views
     *
     * @param view
     * @param context
     */
    public static void hideKeyboard(View view, Context context) {
        // The keyboard is hidden for the window that the given view is attached to; the context is
        // only used to look up the input method service.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
