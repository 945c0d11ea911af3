package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose position is a double value within a range (0 to 1 until setValueRange). Changes
 * are reported to the public delegate.
 */
public class SeekBarEx extends SeekBar {

    public interface OnSeekBarExChangeListener {
        void onSeekChanged(SeekBarEx seekBar, double value, boolean fromUser);

        void onStartTrackingTouch(SeekBarEx seekBar);

        void onStopTrackingTouch(SeekBarEx seekBar);
    }

    /** Steps between the two ends of the range. */
    private static final int STEPS = 1000;

    public OnSeekBarExChangeListener delegate;

    private double mMinValue = 0;
    private double mMaxValue = 1;

    public SeekBarEx(Context context) {
        super(context);
        init();
    }

    public SeekBarEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekBarEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setMax(STEPS);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (delegate != null) {
                    delegate.onSeekChanged(SeekBarEx.this, getValue(), fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (delegate != null) {
                    delegate.onStartTrackingTouch(SeekBarEx.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (delegate != null) {
                    delegate.onStopTrackingTouch(SeekBarEx.this);
                }
            }
        });
    }

    /** The values at the two ends of the bar; the thumb keeps its place. */
    public void setValueRange(double min, double max) {
        mMinValue = min;
        mMaxValue = max;
    }

    /** Moves the thumb to the value, clamped to the range. */
    public void setValue(double value) {
        double fraction = (value - mMinValue) / (mMaxValue - mMinValue);
        setProgress((int) Math.round(fraction * getMax()));
    }

    public double getValue() {
        return mMinValue + (mMaxValue - mMinValue) * getProgress() / getMax();
    }
}
