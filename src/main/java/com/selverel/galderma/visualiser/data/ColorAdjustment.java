/*
 * Holds a serializable contrast, brightness and saturation triple that starts at the identity
 * values.
 */
package com.selverel.galderma.visualiser.data;

import com.selverel.math.NumberUtils;

import java.io.Serializable;

public class ColorAdjustment implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Tolerance used by isNop when comparing each value to its identity value.
     */
    public static double EPSILON = 0.001;

    public double contrast;
    public double brightness;
    public double saturation;

    public ColorAdjustment() {
        contrast = 1;
        brightness = 0;
        saturation = 1;
    }

    /**
     * Copies the three values, so later changes to other do not affect this instance.
     */
    public ColorAdjustment(ColorAdjustment other) {
        set(other);
    }

    public void set(ColorAdjustment other) {
        this.contrast = other.contrast;
        this.brightness = other.brightness;
        this.saturation = other.saturation;
    }

    /**
     * Reports true when all three values lie within EPSILON of identity. For example, a contrast
     * of 1.0005 with the other two at their defaults still counts as a no-op.
     */
    public boolean isNop() {
        // the default values leave the colors unchanged
        if (!NumberUtils.isEqual(contrast, 1, EPSILON))
            return false;
        if (!NumberUtils.isEqual(brightness, 0, EPSILON))
            return false;
        if (!NumberUtils.isEqual(saturation, 1, EPSILON))
            return false;
        return true;
    }
}
