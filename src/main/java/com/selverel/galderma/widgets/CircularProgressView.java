/*
 * Draws a circular stroke arc whose sweep follows an animated progress value.
 * setProgress(ProgressEvent) copies the new target into mProgress, cancels any running animation
 * and starts an ObjectAnimator from the value shown now to the target. The animator writes
 * mDisplayProgress through DisplayProgressProperty, whose setter requests a redraw. onSizeChanged
 * fits the arc's square into the view, and onDraw turns mDisplayProgress into a sweep angle on
 * each frame.
 */
package com.selverel.galderma.widgets;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.selverel.galderma.visualiser.faceadjust.ProgressEvent;
import com.selverel.utils.DeviceInfo;

public class CircularProgressView extends View {

    ProgressEvent  mProgress = new ProgressEvent(0,1);
    double         mDisplayProgress = 0;

    ObjectAnimator mAnimator;

    int mWidth = (int) DeviceInfo.dpToPixels(5);
    int mColor = 0xff2196f3;

    Paint mPaint = new Paint();
    RectF mOval = new RectF();

    double mStartAngle = -90;

    static TimeInterpolator mInterpolator = new DecelerateInterpolator();

    public CircularProgressView(Context context) {
        super(context);
    }
    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CircularProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initCircularProgressView() {
        
    }

    public void setProgress(ProgressEvent progress) {
        mProgress.set(progress);

        if(mAnimator != null)
            mAnimator.cancel();

        // When done() returns 0, the animation and its duration start from zero instead of from
        // the value currently shown.
        if(mProgress.done() == 0)
            mDisplayProgress = 0;

        mAnimator = ObjectAnimator.ofFloat(this, DisplayProgressProperty.instance(), new float[]{(float)mDisplayProgress,(float)mProgress.progress()});
        mAnimator.setInterpolator(mInterpolator);
        // Duration is half a second per full unit of change: 0.2 to 0.6 gives diff 0.2 and 200 ms,
        // 0 to 1 gives 500 ms, and no change gives 0 ms.
        double diff = Math.abs(mProgress.progress()-mDisplayProgress)*.5;
        long duration = Math.round(1000.0*diff);
        mAnimator.setDuration(duration);
        mAnimator.start();
    }
    /**
     * Stores the target with a total of 1 but starts no animation and requests no redraw, so the
     * arc keeps showing the old mDisplayProgress.
     */
    public void setProgress(double progress) {
        mProgress.set(new ProgressEvent(progress,1));
    }
    public double progress() { return mProgress.progress(); }

    /**
     * Lets ObjectAnimator read and write mDisplayProgress through one shared instance; set() calls
     * postInvalidate so each animated step reaches onDraw.
     */
    static class DisplayProgressProperty extends Property<CircularProgressView,Float> {
        private static DisplayProgressProperty mInstance = new DisplayProgressProperty();
        public static DisplayProgressProperty instance() { return mInstance; }
        public DisplayProgressProperty() { super(Float.class,"DisplayProgress"); }

        @Override
        public Float get(CircularProgressView object) {
            return (float) object.mDisplayProgress;
        }
        @Override
        public void set(CircularProgressView object, Float value) {
            object.mDisplayProgress = value;
            object.postInvalidate();
        }
    }


    //---- draw

    public int radius() {
        double diameter = Math.min(getWidth(),getHeight());
        return (int)(diameter/2 - 1);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // keep the stroke inside the view bounds
        int r = Math.min(w,h)/2 - mWidth/2 - 1;
        // The square is centred: for w=200, h=300 and a 10 px stroke, r is 100-5-1=94 and the oval
        // runs from (6,56) to (194,244), so the 5 px half-stroke stays within pixels 1 to 199.
        int bx = w/2-r;
        int by = h/2-r;
        int br = r*2;
        mOval.set(bx,by,bx+br,by+br);
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float angle = (float) (360*mDisplayProgress);
        if(angle > 360)
            angle = 360;

        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(mWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);

        // The start moves with the sweep; canvas angles begin at 3 o'clock and grow clockwise, so
        // at progress 0 the start is -90 (top), while at 0.25 the sweep is 90 and the start is
        // -90+180=90 (bottom).
        mStartAngle = -90 + 2.0*angle;

        canvas.drawArc(mOval,(float)mStartAngle,angle,false,mPaint);
    }

}
