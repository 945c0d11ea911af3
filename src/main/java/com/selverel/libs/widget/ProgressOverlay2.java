package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress overlay over a fragment's view: a dimmed cover with a progress view and an optional
 * line of text. It shows while at least one processing object is open and hides when the last one
 * is done. It is the last child of the fragment's root view, which must be a ViewGroup whose
 * children stack (FrameLayout, RelativeLayout).
 */
public class ProgressOverlay2 extends FrameLayout {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final LinearLayout mContent;
    private final TextView mText;
    private View mProgressView;
    private int mProcessing = 0;

    private ProgressOverlay2(Context context) {
        super(context);
        setBackgroundColor(0x99000000);
        // swallows touches so the screen below cannot be used while it shows
        setClickable(true);
        setVisibility(View.GONE);

        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mProgressView = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        mContent.addView(mProgressView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setGravity(Gravity.CENTER);
        mText.setVisibility(View.GONE);
        mContent.addView(mText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The overlay of the fragment's view: the one made before, or a new hidden one added on top of
     * the root view's children. Call on the main thread once the fragment has its view.
     */
    public static ProgressOverlay2 inView(Fragment fragment) {
        ViewGroup root = (ViewGroup) fragment.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ProgressOverlay2) {
                return (ProgressOverlay2) root.getChildAt(i);
            }
        }
        ProgressOverlay2 overlay = new ProgressOverlay2(root.getContext());
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }

    /** Puts the view in place of the current progress view. */
    public void setProgressView(View view) {
        mContent.removeView(mProgressView);
        mProgressView = view;
        mContent.addView(view, 0);
    }

    public void setText(int resId) {
        setText(getResources().getString(resId));
    }

    /** Shows the text under the progress view. May be called from any thread. */
    public void setText(final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mText.setText(text);
                mText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Opens a processing object: the overlay shows from now on. The returned Runnable runs the
     * given one (if not null) on the thread that runs it, then closes the processing object on the
     * main thread; the overlay hides when no object is left open. Run the returned Runnable once.
     */
    public Runnable addProcessingObject(final Runnable work) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mProcessing++;
                updateVisibility();
            }
        });
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (work != null) {
                        work.run();
                    }
                } finally {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            mProcessing--;
                            updateVisibility();
                        }
                    });
                }
            }
        };
    }

    private void updateVisibility() {
        setVisibility(mProcessing > 0 ? View.VISIBLE : View.GONE);
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }
}
