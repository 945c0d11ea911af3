/*
 * Approximates a closed curve through mCurve.points with straight segments and resamples it at
 * even arc-length spacing. getPoint maps a parameter t to a position: the integer part picks a
 * segment, the fraction blends its endpoints, and the last point joins back to the first.
 * buildLinearSegments samples that path, sums chord lengths into mLengthTracker and fills mPoints
 * for tracedPoints. getPointByLength and totalLength read the last mLengthTracker entry, so
 * buildLinearSegments must run first, or the lookup on the empty list throws.
 */
package com.selverel.galderma.visualiser.enhancer.math;

import com.selverel.libs.widget.dotview.Curve;
import com.selverel.math.Vectord2D;

import java.util.ArrayList;

public class CurveTracer {
    ArrayList<Vectord2D> mPoints = new ArrayList<Vectord2D>();
    ArrayList<Length> mLengthTracker = new ArrayList<>();
    Curve mCurve;

    /////////////////////////////////////////////////////////////////////////

    public CurveTracer(Curve curve) {
        mCurve = curve;
    }

    /////////////////////////////////////////////////////////////////////////

    static class Length {
        /**
         * Parameter at which point was sampled; totalLength is the chord length summed from the
         * first sample up to this one.
         */
        double t;
        Vectord2D point = new Vectord2D();
        double totalLength = 0.0;

        public Length(Vectord2D vec) {
            point.set(vec);
        }
    }

    /**
     * returns an interpolated value from a to b
     * t: 0 is all a, 1 is all b
     */
    public static Vectord2D interpolate(Vectord2D a, Vectord2D b, double t) {
        Vectord2D ret = new Vectord2D();
        ret.set(a);
        ret.mult(1 - t);
        Vectord2D tmp = new Vectord2D(b);
        tmp.mult(t);
        ret.add(tmp);
        return ret;
    }

    public Vectord2D getPoint(double t) {
        // t must lie in [0, points.length), because only the end index wraps: with 4 points, t=3.5
        // gives i=3, n=0 and the midpoint of points[3] and points[0].
        int i = (int)t;
        double u = t - i;

        // the segment after the last point wraps around to the first one
        int n = i + 1;
        n = n >= mCurve.points.length ? n % mCurve.points.length : n;

        Vectord2D a = mCurve.points[i];
        Vectord2D b = mCurve.points[n];

        return interpolate(a, b, u);
    }

    /**
     * parametric version using length instead of t
     */
    public Vectord2D getPointByLength(double len) {
        Vectord2D point;
        if (len <= 0)
            point = getPoint(0);
        else {
            Length last = mLengthTracker.get(mLengthTracker.size()-1);
            if (len >= last.totalLength)
                point = new Vectord2D(last.point);
            else {
                // Index 0 has totalLength 0 and len is positive here, so the first match has i >=
                // 1 and prev exists. Example: prev at t=1 with length 10, cur at t=1.125 with
                // length 14 and len=12 give factor 0.5 and t=1.0625.
                for (int i = 0; i < mLengthTracker.size(); i++) {
                    Length cur = mLengthTracker.get(i);
                    if (cur.totalLength > len) {
                        Length prev = mLengthTracker.get(i-1);
                        double t2 = cur.t;
                        double t1 = prev.t;

                        double partLen = len - prev.totalLength;
                        double factor = partLen / (cur.totalLength - prev.totalLength);
                        double t = t2 * factor + t1 *(1 - factor);
                        return getPoint(t);
                    }
                }
                throw new RuntimeException("should not reach this point");
            }
        }
        return point;
    }

    public double totalT() {
        return mCurve.points.length;
    }

    public double totalLength() {
        Length last = mLengthTracker.get(mLengthTracker.size() - 1);
        return last.totalLength;
    }

    /**
     * breaks the curve into linear segments
     */
    public void buildLinearSegments() {
        mLengthTracker.clear();
        for (int i = 0; i < 32; i++) {
            // 32 samples at t = i/32 of totalT; with 4 points that is 0, 0.125 ... 3.875.
            double t = totalT() * i / 32;
            Length len = new Length(getPoint(t));
            len.t = t;
            mLengthTracker.add(len);
        }

        //compute total length for each point
        for (int i = 1; i < mLengthTracker.size(); i++) {
            Length cur = mLengthTracker.get(i);
            Length prev = mLengthTracker.get(i-1);
            cur.totalLength = prev.point.dis(cur.point) + prev.totalLength;
        }

        double total = totalLength();
        //sample points evenly spaced by length
        mPoints.clear();
        // 20 points from length 0 upward in steps of total/20, so the last one lies at 19/20 of
        // the sampled length.
        for (int i = 0; i < 20; i++) {
            double len = i*total / 20;
            mPoints.add(getPointByLength(len));
        }
    }

    public ArrayList<Vectord2D> tracedPoints() {
        return mPoints;
    }
}
