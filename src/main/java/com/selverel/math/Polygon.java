package com.selverel.math;

/**
 * Polygon as an ordered list of vertices.
 */
public class Polygon {
    private final double[] mX;
    private final double[] mY;

    /** A polygon of count vertices, all at 0,0 until set. */
    public Polygon(int count) {
        mX = new double[count];
        mY = new double[count];
    }

    public int size() {
        return mX.length;
    }

    public void set(int i, double x, double y) {
        mX[i] = x;
        mY[i] = y;
    }

    public double getX(int i) {
        return mX[i];
    }

    public double getY(int i) {
        return mY[i];
    }
}
