package com.selverel.math;

import java.io.Serializable;

/**
 * Mutable 2D vector with float coordinates. Serializable because face points are saved with the
 * model definition.
 */
public class Vector2D implements Serializable {
    private static final long serialVersionUID = 1L;

    public float x;
    public float y;

    public Vector2D() {
    }

    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Copies a double vector, narrowing its coordinates to float. */
    public Vector2D(Vectord2D v) {
        this.x = (float) v.x;
        this.y = (float) v.y;
    }

    public void set(Vector2D v) {
        x = v.x;
        y = v.y;
    }

    public void add(Vector2D v) {
        x += v.x;
        y += v.y;
    }

    public void sub(Vector2D v) {
        x -= v.x;
        y -= v.y;
    }

    /** Distance between this point and v. */
    public double dis(Vector2D v) {
        double dx = x - v.x;
        double dy = y - v.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public boolean isFinite() {
        return !Float.isNaN(x) && !Float.isInfinite(x) && !Float.isNaN(y) && !Float.isInfinite(y);
    }

    public Vector2D newCopy() {
        return new Vector2D(x, y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
