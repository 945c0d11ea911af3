package com.selverel.galderma.widgets;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.visualiser.faceadjust.ProgressEvent;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.makeup.base.common.MemoryManager;
import com.selverel.utils.DeviceInfo;

/**
 * View shown while an image is being processed.
 * Draws an icon that fills up with the progress, above a label.
 */
public class ImageProcessingView extends View {

    /**
     * Shared by all instances, since the interpolator holds no per-view state.
     */
    static TimeInterpolator mInterpolator = new DecelerateInterpolator();
    
    ProgressEvent mProgress = new ProgressEvent (0, 1);
    double mDisplayProgress = 0;
    ObjectAnimator mAnimator;

    Bitmap mImageProcessingOutline;
    Bitmap mImageProcessingFill;

    int mBackgroundColor;
    Paint mBackgroundPaint;
    RectF mOval = new RectF();

    int mWidth = DeviceInfo.dpToPixels(5);

    
    double mStartAngle = -90; // 0 ==> right, -90 ==> top, 90 ==> bottom, 180 ==> left.
    Paint mTextPaint;
    
    /**
     * Simple constructor to use when creating a View from code.
     * @param context The Context the View is running in, through which it can access the current theme, resources, etc.
     */
    public ImageProcessingView (Context context) {
        super(context);
        initImageProcessingView();
    }

    /**
     * Constructor that is called when inflating a View from XML. This is called when a view is being constructed from an XML file, supplying attributes that were specified in the XML file. This version uses a default style of 0, so the only attribute values applied are those in the Context's Theme and the given AttributeSet.
     * @param context The Context the View is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view. 
     */
    public ImageProcessingView (Context context, AttributeSet attrs) {
        super(context, attrs);
        initImageProcessingView();
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This constructor of View allows subclasses to use their own base style when they are inflating. For example, a Button class's constructor would call this version of the super class constructor and supply R.attr.buttonStyle for defStyle; this allows the theme's button style to modify all of the base view attributes (in particular its background) as well as the Button class's attributes.
     * @param context The Context the View is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not look for defaults. 
     */
    public ImageProcessingView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initImageProcessingView();
    }

    /**
     * Initializes the UI elements.
     */
    private void initImageProcessingView () {
        // Both images are decoded once per view and capped at the large-icon pixel count.
        mImageProcessingOutline = BitmapUtils.easyDecode("asset://gui/imageprocessingloading.png", Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForLargeIcon());
        mImageProcessingFill = BitmapUtils.easyDecode("asset://gui/loadingfill.png", Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForLargeIcon());


        // Set the background color.
        mBackgroundColor = 0xFF6F6F6F;
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(mBackgroundColor);

        // Set the paint
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(GalFont.getGothamMedium());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(DeviceInfo.dpToPixels(15));
    }

    /**
     * Animates the displayed progress towards the progress of the given event.
     */
    public void setProgress (ProgressEvent ev) {
        mProgress.set(ev);
        if (mAnimator != null)
            mAnimator.cancel();
        // If we're starting from scratch.
        if ( mProgress.done() == 0 ) {
            mDisplayProgress = 0;
        }
        mAnimator = ObjectAnimator.ofFloat(ImageProcessingView.this, DisplayProgressProperty.instance(), (float)mDisplayProgress, (float)mProgress.progress());
        mAnimator.setInterpolator(mInterpolator);
        // Half a second per full unit of progress. For example, 0.2 to 0.6 takes 200 ms, and 0 to
        // 1 takes 500 ms.
        double seconds = Math.abs(mProgress.progress() - mDisplayProgress) * 0.5;
        long ms = Math.round(1000*seconds);
        mAnimator.setDuration(ms);
        mAnimator.start();
    }
    
    /**
     * Sets the progress value without starting an animation.
     * @param progress
     */
    public void setProgress (double progress) {
        mProgress.set(new ProgressEvent (progress, 1));
        if (mAnimator != null)
            mAnimator.cancel();
        mDisplayProgress = progress;
        postInvalidate();
    }
    
    public double progress () {
        return mProgress.progress();
    }
    
    public int radius () {
        // For example, a 200x100 view gives 49.
        return Math.min(getWidth(), getHeight()) / 2 - 1;
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Inset by half of mWidth plus one pixel, so a stroke of mWidth stays inside the view. For
        // example, 200x100 with mWidth 10 gives radius 44 and an oval from (56,6) to (144,94).
        int radius = Math.min(w, h) / 2 - mWidth/2 - 1;
        int offsetX = w/2 - radius;
        int offsetY = h/2 - radius;
        mOval.set(offsetX, offsetY, offsetX + 2*radius, offsetY + 2*radius);

        // Redraw after being resized.
        postInvalidate();

        // Half the icon's side. For example, 200x100 gives 25, and the icon is drawn as a 50 px
        // square.
        iconSize = Math.min(h/4, w/4);
    }

    // Drawing size of images
    int iconSize;

    @Override
    public void onDraw (Canvas canvas) {
        Rect source = new Rect(0, 0, getWidth(), getHeight());

        // Display progress is treated as a 0 to 1 fraction. The fill's top edge rises from the
        // icon's bottom at 0 to its top at 1, and sits at the centre at 0.5.
        int yHeight = (int)(iconSize*(mDisplayProgress*2 - 1));
        Rect dest = new Rect(getWidth()/2-iconSize, getHeight()/2-yHeight, getWidth()/2+iconSize, getHeight()/2+iconSize);

        // Only the bottom fraction of the fill bitmap is used, so it keeps the same scale as the
        // full icon. For example, a 100 px bitmap at 0.3 uses rows 70 to 100.
        int height = (int)(mImageProcessingFill.getHeight() - mDisplayProgress*mImageProcessingFill.getHeight());
        Rect internalSource = new Rect(0, height, mImageProcessingFill.getWidth(), mImageProcessingFill.getHeight());
        Rect internalDest = new Rect(getWidth()/2-iconSize, getHeight()/2-iconSize, getWidth()/2+iconSize, getHeight()/2+iconSize);

        // Draw the background
        canvas.drawRect(source, mBackgroundPaint);
        // Draw the fill
        canvas.drawBitmap(mImageProcessingFill, internalSource, dest, null);
        // Draw the outline
        canvas.drawBitmap(mImageProcessingOutline, null, internalDest, null);
        // Draw the text
        canvas.drawText("IMAGE PROCESSING", getWidth()/2, getHeight()*0.75f, mTextPaint);
    }

    /**
     * Lets ObjectAnimator drive mDisplayProgress, and each set triggers a redraw. One shared
     * instance is enough because it holds no state.
     */
    static class DisplayProgressProperty extends Property<ImageProcessingView, Float> {
        private static DisplayProgressProperty mInstance = new DisplayProgressProperty ();
        public static DisplayProgressProperty instance () { return mInstance; }      
        public DisplayProgressProperty () {
            super(Float.class, "DisplayProgress");
        }

        @Override
        public void set (ImageProcessingView object, Float value) {
            object.mDisplayProgress = value;
            object.postInvalidate();    
        }

        @Override
        public Float get (ImageProcessingView object) {
            return (float)object.mDisplayProgress;
        }
    }
}
