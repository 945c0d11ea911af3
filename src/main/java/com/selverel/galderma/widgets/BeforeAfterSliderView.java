/*
 * Compares two equally sized images by drawing the before image left of a vertical divider and the
 * after image right of it, on top of the pan and zoom handled by ScrollZoomView. The divider
 * position is the fraction split. A drag that starts near the divider moves it through
 * TouchMoveAllGesture: onStarted saves the starting fraction and onUpdated offsets it.
 * onMatrixChanged keeps the content matrix and its inverse, which onDraw uses to draw the images
 * in content space and the labels in view space. Nothing is drawn or invalidated until both images
 * are set.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.galderma.LayoutManager;
import com.selverel.libs.drawable.BasicDrawableCallback;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.libs.utils.events.TouchMoveAllGesture;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;

public class BeforeAfterSliderView extends ScrollZoomView implements
    TouchMoveAllGesture.OnStartedListener, TouchMoveAllGesture.OnUpdatedListener {

  Drawable.Callback drCallback; 
  Drawable before, after;
  String beforeText = "set_text", afterText = "set_text";

  double split = 0.5; // a fraction of the width [0,1]
  boolean doDrawStroke;
  Matrix matrix = new Matrix();
  Matrix inverse = new Matrix();
  Paint linePaint = new Paint();
  Paint textPaint = new Paint();
  /**
   * These zoom bounds are multiples of the scale that fits the whole image; limitZoom turns them
   * into absolute zoom values.
   */
  float minZoomRatio = 0.35f, maxZoomRatio = 2.5f;
  float minSliderX = 0f ;
  float maxSliderX = 1f;

  
  OnSliderMovedListener mOnSliderMovedListener;
  public interface OnSliderMovedListener {
    public void onSliderMoved(double position);
  }
  TouchMoveAllGesture touchMove = new TouchMoveAllGesture();
  TouchEvent touchEvent = new TouchEvent();

  /**
   * Holds the split captured when a drag begins, so onUpdated adds the drag offset to it rather
   * than to the live value.
   */
  double startXSplit = 0.5;
  
  
  public BeforeAfterSliderView(Context context) {
    this(context, null);
  }

  public BeforeAfterSliderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchMove.setOnStartedListener(this);
    touchMove.setOnUpdatedListener(this);
    textPaint.setAntiAlias(true);
    textPaint.setColor(0xff000000);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setAntiAlias(true);
    linePaint.setColor(0xff000000);
    autoFitMethod = AUTO_FIT_FILL;
    beforeOverlayColor = Color.TRANSPARENT;
    mThumbBitmap = BitmapUtils.easyDecode("asset://gui/products/ga-to-sliderThumb.png");
  }

  private Drawable.Callback getDrawableCallback(){
    if (drCallback == null){
      drCallback = new BasicDrawableCallback(this);
    }
    return drCallback;
  }
  
  public void setZoomLimits(float minZoomRatio, float maxZoomRatio) {
    this.minZoomRatio = minZoomRatio;
    this.maxZoomRatio = maxZoomRatio;
  }
  
  public void resetSplit(){
    split = 0.5;
  }
  
  /**
   * ratio is the scale at which the whole bitmap fits the display. For a 1080x1920 display and a
   * 2160x2160 bitmap, wRatio 0.5 and hRatio about 0.89 give 0.5, so the defaults allow zoom from
   * 0.175 to 1.25.
   */
  void limitZoom(int bitmapWidth, int bitmapHeight) {
    float wRatio = (float)getDisplayWidth() / bitmapWidth;
    float hRatio = (float)getDisplayHeight() / bitmapHeight;
    float ratio = Math.min(wRatio, hRatio);
    setMinZoom(minZoomRatio * ratio);
    setMaxZoom(maxZoomRatio * ratio);
  }

  public void setImageBitmaps(Bitmap before, Bitmap after) {
    setImageBitmaps(before, after, true);
  }

  public void setImageBitmaps(Bitmap before, Bitmap after, boolean fitContents) {
    BitmapDrawable bd = null, ad = null;
    if (before != null)
      bd = new BitmapDrawable(getResources(), before);
    if (after != null)
      ad = new BitmapDrawable(getResources(), after);

    setImageDrawables(bd, ad, fitContents);
  }

  
  public void setOnSliderMovedListener(OnSliderMovedListener l){
    mOnSliderMovedListener = l;
  }
  
  public void setColor(int color) {
    textPaint.setColor(color);
    linePaint.setColor(color);
    invalidate();
  }

  /**
   * A zero or negative width turns the divider line off instead of setting a stroke.
   */
  public void setDividerWidth(float width) {
    if (width > 0f) {
      linePaint.setStrokeWidth(width);
      doDrawStroke = true;
    } else
      doDrawStroke = false;
    invalidate();
  }

  public void setImageDrawables(Drawable before, Drawable after) {
    setImageDrawables(before, after, true);
  }

  public void setImageDrawables(Drawable before, Drawable after,
      boolean fitContents) {
    // The XOR is true when exactly one is null, so a half-set pair is rejected. The sizes must
    // also match because both images share one content size and matrix.
    if (before == null ^ after == null)
      throw new RuntimeException("before and after must be null together");

    if (before != null && after != null) {
      if (before.getIntrinsicWidth() != after.getIntrinsicWidth())
        throw new RuntimeException("before width != after width");

      if (after.getIntrinsicHeight() != before.getIntrinsicHeight())
        throw new RuntimeException("after width != before width");
    }

    // Detaches the old drawables so they stop invalidating this view after being replaced.
    if (this.before != null)
      this.before.setCallback(null);
    if (this.after != null)
      this.after.setCallback(null);

    this.before = before;
    this.after = after;

    if (this.before != null) {
      this.before.setBounds(0, 0, before.getIntrinsicWidth(),
          before.getIntrinsicHeight());
      this.before.setCallback(this);
    }

    if (this.after != null) {
      this.after.setBounds(0, 0, after.getIntrinsicWidth(),
          after.getIntrinsicHeight());
      this.after.setCallback(this);
    }

    // Content size and fitting are applied only for a full pair; the zoom limits come from the
    // before image's size.
    if (this.before != null && this.after != null) {
      setContentSize(before.getIntrinsicWidth(), after.getIntrinsicHeight());

      if (fitContents)
        fitContents();
    }

    invalidate();
    if (before != null)
      limitZoom(before.getIntrinsicWidth(), before.getIntrinsicHeight());
  }
  
  /**
   * Out-of-range or inverted values are logged and ignored, keeping the previous clamp; the
   * argument order is max, then min.
   */
  public void setXClamp(float max, float min){
    if (max > 1 || min <0 || max < min){
      Log.e("BeforeAfterSliderView", "Inappropraiate values");
      return;
    }
    
    maxSliderX = max; 
    minSliderX = min;
  }
  
  public int getXSplitInt() {
    return (int) Math.round(getWidth() * split);
  }

  public double getXSplit() {
    return getWidth() * split;
  }

  public Rect getTextRect(String text) {
    Rect rect = new Rect();
    textPaint.getTextBounds(text, 0, text.length(), rect);
    return rect;
  }
  
  public void setTypeface(Typeface tf) {
    textPaint.setTypeface(tf);
    this.invalidate();
  }
  
  float textSize = -1;
  public void setTextSize(float size) {
    textSize = size;
    textPaint.setTextSize(textSize);
    this.invalidate();
  }

  float padding = DeviceInfo.dpToPixels(5);
  public void setText(String beforeText, String afterText) {
    this.beforeText = beforeText;
    this.afterText = afterText;
    invalidate();
  }

  public void setTextPadding(float padding) {
    this.padding = padding ;
    this.invalidate();
  }
  
  int beforeOverlayColor ;
  public void setBeforeOverlayColor(int color) {
    beforeOverlayColor = color;
  }
  
  Bitmap mThumbBitmap;

  @Override
  public void onDraw(Canvas canvas) {
    if (before == null || after == null)
      return; // don't draw
    // For width 1000 and split 0.5, xsplit is 500, so the before image fills x 0 to 500 and the
    // after image 500 to 1000.
    int xsplit = (int) Math.round(getWidth() * split);
    int saveCount = canvas.save();
    canvas.clipRect(0, 0, xsplit, getHeight());
    // Concatenating the inverse after drawing returns to view coordinates, so the label stays
    // fixed on screen while the image pans and zooms.
    canvas.concat(matrix);
    before.draw(canvas);
    // SRC_ATOP tints only pixels already drawn in the clipped before half and keeps their alpha.
    if (beforeOverlayColor != Color.TRANSPARENT) {
      canvas.drawColor(beforeOverlayColor, PorterDuff.Mode.SRC_ATOP);
    }
    canvas.concat(inverse);
    Rect rect = getTextRect(beforeText);
    // The label is placed from the quarter-width mark, offset by its bounds' centre, and lifted
    // from the bottom by its height plus padding.
    canvas.drawText(beforeText, getWidth() / 4 - rect.centerX(), getHeight()
        - rect.height() - padding, textPaint);
    canvas.restoreToCount(saveCount);

    saveCount = canvas.save();
    canvas.clipRect(xsplit, 0, getWidth(), getHeight());
    canvas.concat(matrix);
    after.draw(canvas);
    canvas.concat(inverse);
    rect = getTextRect(afterText);
    canvas.drawText(afterText, getWidth() / 4 + getWidth() / 2 - rect.centerX(),
        getHeight() - rect.height() - padding, textPaint);
    canvas.restoreToCount(saveCount);

    // The thumb is a square of side width/10 centred on the divider at one fifth of the height;
    // for width 1000 and xsplit 500 it spans x 450 to 550.
    int thumbSize = getWidth()/20;
    canvas.drawBitmap(mThumbBitmap, null, new Rect(xsplit-thumbSize, getHeight()/5 - thumbSize, xsplit + thumbSize, getHeight()/5 + thumbSize), null);

    textPaint.setTextAlign(Paint.Align.CENTER);

    if (doDrawStroke) {
      canvas.drawLine(xsplit, 0f, xsplit, getHeight(), linePaint);
    }
  }
  
  @Override
  public void onMatrixChanged(Matrix matrix) {
    super.onMatrixChanged(matrix);
    this.matrix.set(matrix);
    matrix.invert(inverse);
  }

  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A touch that goes down at least screenWidth/10 from the divider returns false and is not
    // consumed. A second pointer cancels the drag, and the superclass handler is never called
    // here.
    double x = getXSplit();

    touchEvent.onTouchEvent(event);
    if (touchEvent.getLastAction() == MotionEvent.ACTION_DOWN) {
      touchMove.cancel();

      double xp = touchEvent.getX(0);
      double diff = Math.abs(xp - x);
      if (diff >= LayoutManager.screenWidth / 10)
        return false;
    }

    if (touchEvent.getPointerCount() >= 2) {
      touchEvent.cancel();
      touchMove.cancel();
    }

    if (!touchEvent.getCanceled()) {
      touchMove.onTouchEvent(touchEvent);
    }
    return true;
  }

  @Override
  public void onUpdated(TouchMoveAllGesture gesture, Vector2D displacement) {
    // For width 1000, a start split of 0.5 and a 200 px drag, split becomes 0.7 before clamping to
    // the range from setXClamp.
    split = startXSplit + displacement.x / getWidth();
    split = NumberUtils.clamp(split, maxSliderX, minSliderX);    
    if ( mOnSliderMovedListener != null)
      mOnSliderMovedListener.onSliderMoved(split);
    invalidate();
  }

  @Override
  public void onStarted(TouchMoveAllGesture gesture) {
    startXSplit = split;
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    limitZoom(getContentWidth(), getContentHeight());
    // Without an explicit text size, the labels use one sixteenth of the shorter side, which is
    // 67.5 for 1080x1920.
    if (textSize < 0){
      float s = w ;
      if (s > h)
        s = h;
      s = s/16;
      textPaint.setTextSize(s);
      invalidate();
    }
  }

  @Override
  public void invalidate() {
    if (before != null && after != null)
      super.invalidate();
  }
}
