/*
 * Draws a white filled circle of radius 5 at every point traced along a curve, with alpha and
 * colour filter applied through its single Paint. setCurve must be called before the first draw,
 * because draw reads the tracer that setCurve builds.
 */
package com.selverel.galderma.visualiser.enhancer.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.selverel.galderma.visualiser.enhancer.math.CurveTracer;
import com.selverel.libs.widget.dotview.Curve;
import com.selverel.math.Vectord2D;

import java.util.ArrayList;

public class CircleDrawable extends Drawable {

	float mRadius = 5;
	private Paint mPaint;
	CurveTracer mTracer;
	
	public CircleDrawable() {
		mPaint = new Paint();
		mPaint.setStyle(Style.FILL);
		mPaint.setColor(Color.WHITE);
	}

	public void setCurve(Curve c) {
		// Each call replaces the tracer and builds its linear segments before any draw reads its
		// points.
		mTracer = new CurveTracer(c);
		mTracer.buildLinearSegments();
	}
	
	@Override
	public void draw(Canvas canvas) {
		ArrayList<Vectord2D> pts = mTracer.tracedPoints();
		for (Vectord2D p : pts)
			canvas.drawCircle((float)p.x, (float)p.y, mRadius, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

}
