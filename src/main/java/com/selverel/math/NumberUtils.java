package com.selverel.math;

/**
 * Small numeric helpers.
 */
public class NumberUtils {

    /**
     * Returns value bounded by the two limits. The limits may come in either order:
     * clamp(5, 10, 0) and clamp(5, 0, 10) both give 5, clamp(12, 10, 0) gives 10.
     */
    public static double clamp(double value, double bound1, double bound2) {
        double lo = Math.min(bound1, bound2);
        double hi = Math.max(bound1, bound2);
        if (value < lo)
            return lo;
        if (value > hi)
            return hi;
        return value;
    }

    /** Integer form of {@link #clamp(double, double, double)}; the limits may come in either order. */
    public static int clamp(int value, int bound1, int bound2) {
        return (int) clamp((double) value, bound1, bound2);
    }

    /** True when a and b differ by no more than epsilon. */
    public static boolean isEqual(double a, double b, double epsilon) {
        return Math.abs(a - b) <= epsilon;
    }

    /** True when v is neither NaN nor infinite. */
    public static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    /** True when both values are finite. */
    public static boolean isFinite(double a, double b) {
        return isFinite(a) && isFinite(b);
    }

    public static double max(double a, double b, double c) {
        return Math.max(a, Math.max(b, c));
    }
}
