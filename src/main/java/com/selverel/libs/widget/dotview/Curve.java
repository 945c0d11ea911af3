package com.selverel.libs.widget.dotview;

import android.graphics.Path;

import com.selverel.math.Vectord2D;

/**
 * A curve through draggable points, in content coordinates. Each segment, from a point to the
 * next (and from the last back to the first when closed), is a cubic Bezier curve with two
 * control points; the control-point methods choose the curve's shape from its points.
 */
public class Curve {

    public Vectord2D[] points;

    final boolean closed;
    /** Per segment: the control point next to its start and the one next to its end. */
    Vectord2D[] startControls;
    Vectord2D[] endControls;

    Curve(Vectord2D[] points, boolean closed) {
        this.points = points;
        this.closed = closed;
        lineControls();
    }

    int segmentCount() {
        if (points.length < 2) return 0;
        return closed ? points.length : points.length - 1;
    }

    /** Straight segments: the control points at a third and two thirds of each segment. */
    void lineControls() {
        int n = segmentCount();
        startControls = new Vectord2D[n];
        endControls = new Vectord2D[n];
        for (int i = 0; i < n; i++) {
            Vectord2D a = points[i], b = points[(i + 1) % points.length];
            startControls[i] = new Vectord2D(a.x + (b.x - a.x) / 3, a.y + (b.y - a.y) / 3);
            endControls[i] = new Vectord2D(b.x - (b.x - a.x) / 3, b.y - (b.y - a.y) / 3);
        }
    }

    /**
     * Eye shape: every segment leaves and reaches its points horizontally, its control points
     * standing at the average x of its two ends. Round at the top and bottom points, pointed at
     * the corners.
     */
    public void xAvgControls() {
        int n = segmentCount();
        startControls = new Vectord2D[n];
        endControls = new Vectord2D[n];
        for (int i = 0; i < n; i++) {
            Vectord2D a = points[i], b = points[(i + 1) % points.length];
            double xAvg = (a.x + b.x) / 2;
            startControls[i] = new Vectord2D(xAvg, a.y);
            endControls[i] = new Vectord2D(xAvg, b.y);
        }
    }

    /**
     * Lip shape: a smooth curve through the points (each point's tangent runs parallel to the line
     * between its neighbours) with sharp corners at the leftmost and rightmost points, the corners
     * of the mouth.
     */
    public void lipsControls() {
        int count = points.length;
        int left = 0, right = 0;
        for (int i = 1; i < count; i++) {
            if (points[i].x < points[left].x) left = i;
            if (points[i].x > points[right].x) right = i;
        }
        // tangents over three, so a control point is the point plus or minus its tangent
        double[] tx = new double[count], ty = new double[count];
        for (int i = 0; i < count; i++) {
            if (i == left || i == right) continue;
            int prev = i - 1, next = i + 1;
            if (closed) {
                prev = (prev + count) % count;
                next = next % count;
            } else {
                prev = Math.max(prev, 0);
                next = Math.min(next, count - 1);
            }
            tx[i] = (points[next].x - points[prev].x) / 6;
            ty[i] = (points[next].y - points[prev].y) / 6;
        }
        int n = segmentCount();
        startControls = new Vectord2D[n];
        endControls = new Vectord2D[n];
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % count;
            startControls[i] = new Vectord2D(points[i].x + tx[i], points[i].y + ty[i]);
            endControls[i] = new Vectord2D(points[j].x - tx[j], points[j].y - ty[j]);
        }
    }

    /** Replaces the path's contents with this curve, in content coordinates. */
    void toPath(Path path) {
        path.reset();
        if (points.length == 0) return;
        path.moveTo((float) points[0].x, (float) points[0].y);
        int n = segmentCount();
        for (int i = 0; i < n; i++) {
            Vectord2D b = points[(i + 1) % points.length];
            path.cubicTo((float) startControls[i].x, (float) startControls[i].y,
                    (float) endControls[i].x, (float) endControls[i].y,
                    (float) b.x, (float) b.y);
        }
        if (closed) path.close();
    }
}
