package com.selverel.math;

import android.graphics.RectF;

/**
 * Rectangle kept as origin (x, y) plus width and height. A new MFRect() is empty: all four are 0.
 */
public class MFRect {
    public float x;
    public float y;
    public float width;
    public float height;

    public MFRect() {
    }

    public MFRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Makes this the bounding box of the points. An empty array gives an empty rectangle at 0,0. */
    public void set(Vector2D[] points) {
        x = y = width = height = 0;
        if (points.length == 0)
            return;
        x = points[0].x;
        y = points[0].y;
        add(points);
    }

    /** Grows this rectangle so that it also holds every point. */
    public void add(Vector2D[] points) {
        float left = x, top = y, right = x + width, bottom = y + height;
        for (Vector2D p : points) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        x = left;
        y = top;
        width = right - left;
        height = bottom - top;
    }

    /** Writes this rectangle into out as left, top, right, bottom. */
    public void convertTo(RectF out) {
        out.set(x, y, x + width, y + height);
    }
}
