/*
 * A vertical control that stacks a thumb-only SeekBar over a bitmap track, with a fading label
 * below that follows the thumb while the user drags. init builds every child in code.
 * onSizeChanged derives the label text size and the side padding from measured sizes. The SeekBar
 * callbacks move and fade the label, then forward each event to an optional listener with this
 * wrapper as the source.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.selverel.galderma.R;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.utils.DeviceInfo;

/**
 * Acts as the framework listener of its own SeekBar, so it can place the label before passing
 * events on to its own listener interface.
 */
public class LabelledSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = LabelledSeekBar.class.getSimpleName();

    SeekBar mSeekBar;
    FadingTextView mProgressLabel;
    LinearLayout mProgressLabelContainer;
    FrameLayout mContainer;
    OnSeekBarChangeListener listener;
    View mBackground;

    // Drawing details
    int mSeekbarPadding;
    int mThumbPadding;

    /**
     * setProgressPercent, setProgressValue and getPercentProgress read this field, while setMax
     * changes only the inner SeekBar; for example getPercentProgress(50) returns 0.25.
     */
    int mMaxProgress = 200;

    /**
     * Set only by moveProgressLabelTo, so it holds the last value the label was moved to, not
     * values given through setProgressPercent or setProgressValue.
     */
    public int seekBarValue = 0;
    public boolean normalRange = true;

    float mTextSize;
    boolean mTextSizeSpecified;

    /**
     * Mirrors the framework listener, but passes this wrapper, and for the tracking events the
     * current progress, instead of the SeekBar.
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(LabelledSeekBar seekBar, int progress, boolean fromUser);
        void onStartTrackingTouch(LabelledSeekBar seekBar, int progress);
        void onStopTrackingTouch(LabelledSeekBar seekBar, int progress);
    }
    
    public LabelledSeekBar (Context context, AttributeSet attrs){
        super(context, attrs);
        // getId returns NO_ID when the XML gives no id, and getResourceName then throws, so this
        // constructor needs an id in the layout.
        int layoutResourceId = getId();
        String resourceName = getResources().getResourceName(layoutResourceId);
        init(context, resourceName);
    }
    
    public LabelledSeekBar (Context context, String strId) {
        super(context);
        // -1 marks that no size was requested; onSizeChanged sets mTextSize from the bar height
        // without reading mTextSizeSpecified.
        mTextSize = -1;
        mTextSizeSpecified = false;
        init(context, strId);
    }

    public LabelledSeekBar (Context context, String strId, float desiredTextSize) {
        super(context);
        mTextSize = desiredTextSize;
        mTextSizeSpecified = true;
        init(context, strId);
    }
    
    private void init (final Context context, String strId) {

        // Orient it correctly
        setOrientation(LinearLayout.VERTICAL);
        
        // Do not clip
        setClipChildren(false);

        // Setup a frame container that will hold the seekbar and its background
        mContainer = new FrameLayout(context);
        // Zero height with weight 5 makes this frame and the label container, which has the same
        // weight, split the height evenly.
        mContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,  0, 5.0f));
        mContainer.setClipChildren(false);
        
        // Create seekbar
        mSeekBar = new SeekBar(context);

        mSeekBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSeekBar.setMax(mMaxProgress);
        mSeekBar.setOnSeekBarChangeListener(this);

        // Set the thumb; its width is used as the horizontal padding of the bar.
        mSeekBar.setThumb(new ReloadableBitmapDrawable("asset://gui/treatmenttracker/thumbDrawable.png"));
        // Read after setThumb so the width comes from the thumb bitmap; half of it is used on each
        // side so the thumb centre can reach both ends without clipping.
        mThumbPadding = mSeekBar.getThumb().getIntrinsicWidth();

        // Prepare seekbar background
        View seekBarBackground = new View (context);

        // Just add a simple view to serve as the background.
        ViewUtility.setBackground(seekBarBackground, "asset://gui/treatmenttracker/sliderBarBackground.png", false);
        FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // These margins match the SeekBar padding set below, so the track image spans exactly the
        // distance the thumb centre travels.
        backgroundLayoutParams.setMargins(mThumbPadding/2, 0, mThumbPadding/2, 0);
        mContainer.addView(seekBarBackground, backgroundLayoutParams);

        mSeekBar.setPadding(mThumbPadding/2, 0, mThumbPadding/2, 0);
        // With no progress drawable, only the thumb is drawn over the background view.
        mSeekBar.setProgressDrawable(null);

        // Keep the parent view from intercepting touches while the seekbar is dragged.
        mSeekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // On down and move, ancestors such as a scrolling parent are asked not to take the
                // gesture; returning false still lets the SeekBar handle the event.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    mSeekBar.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        mContainer.addView(mSeekBar);

        // Create the label shown below the seekbar. this will display the appropriate text for the seekbar.
        mProgressLabel = new FadingTextView(context);
        mProgressLabel.setTextColor(getResources().getColor(R.color.text_white));
        mProgressLabel.setGravity(Gravity.CENTER_VERTICAL);
        mProgressLabel.setPadding(DeviceInfo.dpToPixels(6), mProgressLabel.getPaddingTop() + DeviceInfo.dpToPixels(2), DeviceInfo.dpToPixels(6), mProgressLabel.getPaddingBottom());
        // Hidden until a drag starts; onStartTrackingTouch places it and fades it in.
        mProgressLabel.setVisibility(View.INVISIBLE);
        mProgressLabel.setLines(1);

        mProgressLabelContainer = new LinearLayout(context);
        mProgressLabelContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 5.0f));
        mProgressLabelContainer.addView(mProgressLabel);

        // Add the container frame to this linear frame
        addView(mContainer);
        addView(mProgressLabelContainer);
    }

    public int getMaxProgress () { return mMaxProgress;}
    public float getPercentProgress(int forProgress) { return (float)forProgress/(float)mMaxProgress; }

    @Override
    protected void onSizeChanged (int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        Log.d(TAG, "onSizeChanged" + w + " " + h + " " + old_w + " " + old_h);
        // The text is 20% of the bar height, so a 60 px bar gives 12 px text; the side padding is
        // a sixteenth of the width, so 320 px gives 20 px on each side.
        mTextSize = mSeekBar.getMeasuredHeight() * 0.2f;
        setupProgressTextView(mTextSize);
        mSeekbarPadding = getMeasuredWidth() / 16;
        mContainer.setPadding(mSeekbarPadding, 0, mSeekbarPadding, 0);
    }

    public void setOnSeekBarChangeListener (OnSeekBarChangeListener l) {
        listener = l;
    }

    public void setProgressPercent (float percent) {
        if ( percent < 0 )
            percent = 0;
        else if ( percent > 1 )
            percent = 1;
        // The cast truncates: 0.5 gives 100 and 0.333 gives 66 out of 200.
        int progress = (int)(mMaxProgress * percent);
        mSeekBar.setProgress(progress);
    }

    public void setProgressValue (int val) {
        if ( val < 0 )
            val = 0;
        else if ( val > mMaxProgress )
            val = mMaxProgress;
        mSeekBar.setProgress(val);
    }

    public void setTextSize (float size) {
        mProgressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        mTextSize = size;
        mTextSizeSpecified = true;
    }

    private void setupProgressTextView (float textSize) {
        // Scale the text appropriately
        mProgressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        
        // Setup the progress textview layout params to fit this textfield
        Paint paint = mProgressLabel.getPaint();
        paint.measureText("100%");
        
        mProgressLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        ViewUtility.setBackground(mProgressLabel, "asset://gui/treatmenttracker/dateOverlay.png", false);
        mProgressLabel.setTextColor(getResources().getColor(R.color.topbar_text));
    }

    /**
     * Centres the label under the thumb. With a 300 px bar, a 40 px thumb, value 100 of 200 and a
     * 60 px label: usable width 260, position 130, left 100, which is within bounds; adding 20
     * gives 120, so the container padding becomes padding plus 120.
     */
    private void moveProgressLabelTo (int value){

        // Actual bar drawing dimensions with margins (in pixels)
        int usableWidth = mSeekBar.getMeasuredWidth() - mThumbPadding;

        // Shift the label to the new progress value location
        int labelWidth = mProgressLabel.getMeasuredWidth();
        double scale = (double)value/(double)mSeekBar.getMax();
        int positionInUsableWidth = (int)(usableWidth*scale);
        int labelLeft = positionInUsableWidth - labelWidth/2;

        // Bound it correctly
        if (labelLeft < -mSeekbarPadding) {
            labelLeft = -mSeekbarPadding;
        }
        else if (labelLeft+labelWidth > usableWidth+mSeekbarPadding) {
            labelLeft = usableWidth+mSeekbarPadding - labelWidth;
        }
        labelLeft += mThumbPadding/2;

        seekBarValue = value;
        mProgressLabelContainer.setPadding(mSeekbarPadding + labelLeft, 0, 0, 0);
        mProgressLabelContainer.invalidate();

        mProgressLabel.requestLayout();
    }
    
    @Override
    public void onProgressChanged (SeekBar v, int value, boolean fromUser) {
        // Only user drags move the label; programmatic changes still reach the listener.
        if (fromUser) {
            moveProgressLabelTo(value);
        }

        if (listener != null)
            listener.onProgressChanged(this, value, fromUser);
    }
    
    @Override
    public void onStartTrackingTouch (SeekBar v) {
        // The label is placed from the current progress before it fades in, because a touch that
        // does not change the value fires no onProgressChanged.
        final int value = mSeekBar.getProgress();
        moveProgressLabelTo(value);
        mProgressLabel.doFadeIn();

        if (listener != null)
            listener.onStartTrackingTouch(this, value);
    }

    @Override
    public void onStopTrackingTouch (SeekBar v) {
        // The label fades out, and the listener still receives the final progress.
        mProgressLabel.doFadeOut();
        final int value = mSeekBar.getProgress();
        
        if (listener != null)
            listener.onStopTrackingTouch(this, value);
    }

    /**
     * Changes only the SeekBar range; mMaxProgress and the clamping in the progress setters are
     * left as they were.
     */
    public void setMax (int m) { mSeekBar.setMax(m); }

    /**
     * The label text is set by the caller, for example from a listener callback; the bar does not
     * set it itself.
     */
    public void setText (String s) { mProgressLabel.setText(s); }
}
