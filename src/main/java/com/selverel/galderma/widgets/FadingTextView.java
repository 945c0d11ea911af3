/*
 * Centres its text and fades it in or out on request: doFadeIn and doFadeOut start prebuilt alpha
 * animations, and each animation's end listener sets the view to VISIBLE or INVISIBLE so that the
 * final state lasts after the animation ends. Fade-in decelerates and fade-out accelerates, both
 * 250 ms unless setFadingDuration changes them.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

public class FadingTextView extends TextView {
    protected static final String TAG = "FadingTextView";

    Animation mFadeIn;
    Animation mFadeOut;

    public FadingTextView(Context context) {
        super(context);
        // This is the only constructor, so init has always built both animations before any other
        // method can use them.
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);

        mFadeIn = new AlphaAnimation(0, 1);
        mFadeIn.setInterpolator(new DecelerateInterpolator());
        mFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "FadeIn started");
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                FadingTextView.this.setVisibility(View.VISIBLE);
                Log.d(TAG, "FadeIn ended");
            }
        });
        mFadeOut = new AlphaAnimation(1, 0);
        mFadeOut.setInterpolator(new AccelerateInterpolator());
        mFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "FadeOut started");
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE keeps the view's space in the layout after it fades
                // out.
                FadingTextView.this.setVisibility(View.INVISIBLE);
                Log.d(TAG, "FadeOut ended");
            }
        });

        setFadingDuration(250);
    }

    /**
     * One duration serves both the fade-in and the fade-out.
     */
    public void setFadingDuration(long duration) {
        mFadeIn.setDuration(duration);
        mFadeOut.setDuration(duration);
    }

    public void doFadeIn() {
        startAnimation(mFadeIn);
    }
    public void doFadeOut() {
        startAnimation(mFadeOut);
    }
}
