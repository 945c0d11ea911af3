package com.selverel.libs.widget.dotview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.selverel.galderma.widgets.ScrollZoomView;
import com.selverel.math.Vector2D;
import com.selverel.math.Vectord2D;

import java.util.ArrayList;

/**
 * Curves of draggable dots drawn over content. The dots are kept in content coordinates and shown
 * through the view matrix, which this view does not fit itself: it takes it from the view it is
 * synchronised with (setInnerTransformMatrix). A touch that starts on a dot drags it; any other
 * touch is left to the views below.
 */
public class DotView extends ScrollZoomView {

    /** Told when a curve was added or one of its dots moved. */
    public interface Delegate {
        /**
         * The curve's control points have been reset to straight segments; the delegate may set
         * others. Return true to have the curve's path built from the curve, false when the
         * delegate has filled the (empty) path itself.
         */
        boolean curveUpdated(DotView dotView, int curveIndex, Curve curve, Path path);
    }

    private static final float DOT_RADIUS_DP = 5;
    private static final float TOUCH_RADIUS_DP = 24;

    public Delegate delegate;

    private final ArrayList<Curve> mCurves = new ArrayList<Curve>();
    private final ArrayList<Path> mPaths = new ArrayList<Path>();

    private final Matrix mMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    private final Path mViewPath = new Path();
    private final float[] mPoint = new float[2];

    private float mDotRadius;
    private float mTouchRadius;

    // dragged dot: curve index and point index, -1 when none
    private int mDragCurve = -1;
    private int mDragPoint = -1;

    private Paint mDotFill, mDotStroke, mActiveDotFill, mActiveDotStroke;
    private Paint mCurveStroke, mActiveCurveStroke, mControlPoint, mControlLine;

    public DotView(Context context) {
        super(context);
        init();
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mDotRadius = DOT_RADIUS_DP * density;
        mTouchRadius = TOUCH_RADIUS_DP * density;

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.WHITE);
        fill.setStyle(Paint.Style.FILL);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setColor(Color.WHITE);
        stroke.setStyle(Paint.Style.STROKE);
        setCustomPaints(fill, null, null, null, stroke, null, null, null);
    }

    /**
     * The paints used to draw: dot fill, dot outline, fill and outline of the dragged dot, curve
     * line, line of the dragged dot's curve, control points, lines from the dots to their control
     * points. A null paint leaves that part undrawn, except that the dragged dot and its curve
     * fall back to the ordinary paints.
     */
    public void setCustomPaints(Paint dotFill, Paint dotStroke, Paint activeDotFill, Paint activeDotStroke,
                                Paint curveStroke, Paint activeCurveStroke, Paint controlPoint, Paint controlLine) {
        mDotFill = dotFill;
        mDotStroke = dotStroke;
        mActiveDotFill = activeDotFill;
        mActiveDotStroke = activeDotStroke;
        mCurveStroke = curveStroke;
        mActiveCurveStroke = activeCurveStroke;
        mControlPoint = controlPoint;
        mControlLine = controlLine;
    }

    /** Removes every curve. */
    public void clear() {
        mCurves.clear();
        mPaths.clear();
        mDragCurve = mDragPoint = -1;
    }

    /** Adds a curve through copies of the points (content coordinates); its index is the count before. */
    public void addCurve(Vector2D[] points, boolean closed) {
        Vectord2D[] copy = new Vectord2D[points.length];
        for (int i = 0; i < points.length; i++) {
            copy[i] = new Vectord2D(points[i].x, points[i].y);
        }
        mCurves.add(new Curve(copy, closed));
        mPaths.add(new Path());
        updateCurve(mCurves.size() - 1);
    }

    /** The points of a curve as they are now (the curve's own array). */
    public Vectord2D[] getPoints(int curveIndex) {
        return mCurves.get(curveIndex).points;
    }

    private void updateCurve(int index) {
        Curve curve = mCurves.get(index);
        Path path = mPaths.get(index);
        curve.lineControls();
        path.reset();
        if (delegate == null || delegate.curveUpdated(this, index, curve, path)) {
            curve.toPath(path);
        }
    }

    /** The view has no content of its own to fit: its matrix comes from the view it follows. */
    @Override
    public void fitContents(float extraScale) {
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        super.onMatrixChanged(matrix);
        mMatrix.set(matrix);
        mMatrix.invert(mInverse);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!findDot(event.getX(), event.getY())) {
                    return false;
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragCurve < 0) return false;
                moveDot(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragCurve < 0) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveDot(event.getX(), event.getY());
                }
                mDragCurve = mDragPoint = -1;
                invalidate();
                return true;
        }
        return mDragCurve >= 0;
    }

    /** Picks the dot nearest to the view point, if one is within touch reach. */
    private boolean findDot(float x, float y) {
        float best = mTouchRadius * mTouchRadius;
        mDragCurve = mDragPoint = -1;
        for (int c = 0; c < mCurves.size(); c++) {
            Vectord2D[] points = mCurves.get(c).points;
            for (int p = 0; p < points.length; p++) {
                toView(points[p]);
                float dx = mPoint[0] - x, dy = mPoint[1] - y;
                float d = dx * dx + dy * dy;
                if (d <= best) {
                    best = d;
                    mDragCurve = c;
                    mDragPoint = p;
                }
            }
        }
        return mDragCurve >= 0;
    }

    private void moveDot(float x, float y) {
        mPoint[0] = x;
        mPoint[1] = y;
        mInverse.mapPoints(mPoint);
        Vectord2D dot = mCurves.get(mDragCurve).points[mDragPoint];
        dot.x = mPoint[0];
        dot.y = mPoint[1];
        updateCurve(mDragCurve);
        invalidate();
    }

    private void toView(Vectord2D v) {
        mPoint[0] = (float) v.x;
        mPoint[1] = (float) v.y;
        mMatrix.mapPoints(mPoint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int c = 0; c < mCurves.size(); c++) {
            boolean active = c == mDragCurve;
            Paint line = active && mActiveCurveStroke != null ? mActiveCurveStroke : mCurveStroke;
            if (line != null) {
                // drawn in view coordinates, so line widths do not scale with the zoom
                mPaths.get(c).transform(mMatrix, mViewPath);
                canvas.drawPath(mViewPath, line);
            }
            Curve curve = mCurves.get(c);
            if (mControlPoint != null || mControlLine != null) {
                drawControls(canvas, curve);
            }
            for (int p = 0; p < curve.points.length; p++) {
                boolean dragged = active && p == mDragPoint;
                Paint fill = dragged && mActiveDotFill != null ? mActiveDotFill : mDotFill;
                Paint stroke = dragged && mActiveDotStroke != null ? mActiveDotStroke : mDotStroke;
                toView(curve.points[p]);
                if (fill != null) canvas.drawCircle(mPoint[0], mPoint[1], mDotRadius, fill);
                if (stroke != null) canvas.drawCircle(mPoint[0], mPoint[1], mDotRadius, stroke);
            }
        }
    }

    private void drawControls(Canvas canvas, Curve curve) {
        for (int i = 0; i < curve.segmentCount(); i++) {
            drawControl(canvas, curve.points[i], curve.startControls[i]);
            drawControl(canvas, curve.points[(i + 1) % curve.points.length], curve.endControls[i]);
        }
    }

    private void drawControl(Canvas canvas, Vectord2D dot, Vectord2D control) {
        toView(dot);
        float dotX = mPoint[0], dotY = mPoint[1];
        toView(control);
        if (mControlLine != null) canvas.drawLine(dotX, dotY, mPoint[0], mPoint[1], mControlLine);
        if (mControlPoint != null) canvas.drawCircle(mPoint[0], mPoint[1], mDotRadius / 2, mControlPoint);
    }
}
