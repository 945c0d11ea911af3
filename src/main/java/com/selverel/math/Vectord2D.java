/*
 * Double-precision counterpart of Vector2D: a mutable point whose set, add and mult change it in
 * place, and which a Vector2D constructor narrows to float.
 */
package com.selverel.math;

/**
 * Mutable 2D vector with double coordinates.
 */
public class Vectord2D {
    public double x;
    public double y;

    public Vectord2D() {
    }

    public Vectord2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vectord2D(Vectord2D v) {
        this.x = v.x;
        this.y = v.y;
    }

    public void set(Vectord2D v) {
        x = v.x;
        y = v.y;
    }

    public void add(Vectord2D v) {
        x += v.x;
        y += v.y;
    }

    public void mult(double factor) {
        x *= factor;
        y *= factor;
    }

    /** Distance between this point and v. */
    public double dis(Vectord2D v) {
        // The order of the two points does not matter: (0,0) to (3,4) gives sqrt(9 + 16) = 5.
        double dx = x - v.x;
        double dy = y - v.y;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
