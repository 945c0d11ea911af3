/*
 * Shows a photo with editable face-point curves drawn over it, so the user can adjust the eye and
 * mouth outlines. A BitmapView and a DotView are stacked at full size and registered with one
 * SynchMatrixListener. Points reach the overlay through setFacePoints, either directly or from the
 * asynchronous detector started by faceDetect. facePoints reads back curves 0, 1 and 2, which
 * setFacePoints creates in that order.
 */
package com.selverel.galderma.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.selverel.libs.facedetector.FacePoints;
import com.selverel.libs.facedetector.MainFaceDetector;
import com.selverel.libs.facedetector.impl.MFServerFaceDetect;
import com.selverel.libs.helper.SynchMatrixListener;
import com.selverel.libs.thread.BasicTask;
import com.selverel.libs.utils.AssertUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.dotview.Curve;
import com.selverel.libs.widget.dotview.DotView;
import com.selverel.math.MFRect;
import com.selverel.math.Vector2D;
import com.selverel.math.Vectord2D;
import com.selverel.utils.DialogUtils;

public class AdjustView extends FrameLayout {
  BitmapView mBitmapView;
  DotView mDotView;
  
  FacePoints mFacePoints;

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public AdjustView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes); init();
  }

  public AdjustView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr); init();
  }

  public AdjustView(Context context, AttributeSet attrs) {
    super(context, attrs); init();
  }

  public AdjustView(Context context) {
    super(context); init();
  }
  
  /**
   * The DotView is added second so it draws above the bitmap; every constructor calls this.
   */
  public void init() {
    // dynamically construct the view here
    mBitmapView = new BitmapView(getContext());
    addView(mBitmapView);
    ViewUtils.matchParent(mBitmapView);

    mDotView = new DotView(getContext());
    addView(mDotView);
    ViewUtils.matchParent(mDotView);

    SynchMatrixListener syncho = new SynchMatrixListener();
    syncho.add(mBitmapView);
    syncho.add(mDotView);

    // Curve index 2 is the outer lip in the order setFacePoints adds curves, so it gets lip-style
    // controls, while the eye curves at 0 and 1 get the other kind.
    mDotView.delegate = new DotView.Delegate() {
      @Override
      public boolean curveUpdated(DotView dotView, int curveIndex, Curve curve, Path path) {
        if (curveIndex == 2) curve.lipsControls(); else curve.xAvgControls(); 
        return true;
      }
    };
  }

  /**
   * A null bitmap only shows a toast and leaves the previous bitmap and points in place.
   */
  public void setBitmap(Bitmap bmp) {
    if(bmp == null) {
      DialogUtils.makeToast("There was an error decoding the video. Please try again.");
      return; 
    } 
    mBitmapView.setBitmap(bmp);

    // Builds a centred 3:4 box from 75% of the shorter side, so its height matches that side up to
    // rounding. For a 1000x800 bitmap this gives width 600, height 800, x 200, y 0. The offline
    // points are stored but not pushed to the DotView.
    MFRect rect = new MFRect();
    rect.width = Math.min(bmp.getWidth(), bmp.getHeight());
    rect.width = Math.round(rect.width * .75f);
    rect.height = Math.round((rect.width * 4f) / 3f);

    rect.x = (bmp.getWidth() - rect.width) / 2f;
    rect.y = (bmp.getHeight() - rect.height) / 2f;

    mFacePoints = MFServerFaceDetect.detectFacePointsOffline(rect);
  }
  
  public void setFacePoints(FacePoints facePoints) {
    if(mFacePoints == null) mFacePoints = new FacePoints();
    mFacePoints.set(facePoints);
    Paint white = new Paint();
    white.setColor(Color.WHITE);
    white.setStyle(Paint.Style.STROKE);
    
    Paint whiteFill = new Paint();
    whiteFill.setColor(Color.WHITE);
    whiteFill.setStyle(Paint.Style.FILL);
    // White fill goes in the first paint slot and white stroke in the fifth.
    mDotView.setCustomPaints(whiteFill, null, null, null, white, null, null, null);

    // Clearing first keeps the curves at indices 0, 1 and 2, which the delegate in init and
    // facePoints rely on.
    mDotView.clear();
    mDotView.addCurve(facePoints.getLeftEye(), true);
    mDotView.addCurve(facePoints.getRightEye(), true);
    mDotView.addCurve(facePoints.getOuterLip(), true);
    mDotView.postInvalidate();

  }
  
  public Vector2D[] toVector2D(Vectord2D[] points){
    Vector2D[] copy = new Vector2D[points.length];
    for(int i=0; i<points.length; i++) {
      copy[i] = new Vector2D(points[i]);
    }
    return copy;
  }
  
  /**
   * Writes the edited overlay curves into mFacePoints and returns that same instance rather than a
   * new one.
   */
  public FacePoints facePoints() {
    Vector2D[] leftEye = toVector2D(mDotView.getPoints(0)), 
        rightEye = toVector2D(mDotView.getPoints(1)), 
        mouth = toVector2D(mDotView.getPoints(2));

    if (mFacePoints == null) {
      mFacePoints = new FacePoints();
    }

    mFacePoints.setLeftEye(leftEye);
    mFacePoints.setRighttEye(rightEye);
    mFacePoints.setOuterLip(mouth);
    return mFacePoints;
  }
  
  public Bitmap bitmap() {
    return mBitmapView.getBitmap();
  }

  // try an automatic detection of face points
  public BasicTask<Void, FacePoints> faceDetect() {
    if (bitmap() == null)
      throw new IllegalStateException(
          "you must set a bitmap before calling faceDetect()");

    // onPostExecute feeds the detected points into the overlay; the running task is returned to
    // the caller.
    MainFaceDetector detector = new MainFaceDetector(bitmap(), null, true) {
      @Override
      protected void onPostExecute(FacePoints result) {
        super.onPostExecute(result);
        
        AdjustView.this.setFacePoints(result);
      }
    };
    detector.execute();
    return detector;
  }

  /**
   * Condensed mode uses a single curve at index 0 that must hold exactly three points, as set by
   * setCondensedFacePoints.
   */
  public Vector2D[] getFacePointsCondensed(){
    Vector2D[] out = toVector2D(mDotView.getPoints(0));
    AssertUtils.assertOn(out.length == 3, "You set the facepointscondensed wrong.");
    return out;    
  }

  public void setCondensedFacePoints(Vector2D[] condensedFacePoints) {
    Paint white = new Paint();
    white.setColor(Color.WHITE);
    white.setStyle(Paint.Style.STROKE);
    
    Paint whiteFill = new Paint();
    whiteFill.setColor(Color.WHITE);
    whiteFill.setStyle(Paint.Style.FILL);
    // Only the fill slot is set, so the condensed curve gets white dots without the stroke paint
    // that setFacePoints uses.
    mDotView.setCustomPaints(whiteFill, null, null, null, null, null, null, null);

    mDotView.clear();
    mDotView.addCurve(condensedFacePoints, true);
    mDotView.postInvalidate();
  }
}
