/*
 * Rotates 2D vectors about the origin by an angle in radians, singly or as arrays, in double or
 * float form, and builds a bounding rectangle for groups of float vectors.
 */
package com.selverel.galderma.visualiser.enhancer.processor;

import android.graphics.RectF;

import com.selverel.math.MFRect;
import com.selverel.math.Vector2D;
import com.selverel.math.Vectord2D;

public class VectorUtils {
     public static Vectord2D rotate(Vectord2D vec, double theta) {
        double sin = Math.sin(theta);
        double cos = Math.cos(theta);

        Vectord2D ret = new Vectord2D();
        // Standard rotation matrix: rotating (1, 0) by pi/2 gives about (0, 1), a counterclockwise
        // turn when y points up.
        ret.x = (vec.x*cos - vec.y*sin);
        ret.y = (vec.x*sin + vec.y*cos);
        return ret;
    }

    public static Vector2D rotate(Vector2D vec, double theta) {
        double sin = Math.sin(theta);
        double cos = Math.cos(theta);

        Vector2D ret = new Vector2D();
        // Computed in double and narrowed to float per component.
        ret.x = (float) (vec.x*cos - vec.y*sin);
        ret.y = (float) (vec.x*sin + vec.y*cos);
        return ret;
    }

    public static Vector2D[] rotateArray(double theta, Vector2D... array) {
        Vector2D[] ret = new Vector2D[array.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = rotate(array[i], theta);
        }
        return ret;
    }

    public static Vectord2D[] rotateArray(double theta, Vectord2D... array) {
        Vectord2D[] ret = new Vectord2D[array.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = rotate(array[i], theta);
        }
        return ret;
    }

    /**
     * returns a rect that can fully contain the parameters
     * @param rays arrays of Vector2D.
     */
    public static RectF rectUnioningVects(Vector2D[]... rays) {
        MFRect rect = new MFRect();
        // The bounds start from the first array, so calling with no arrays throws
        // ArrayIndexOutOfBoundsException.
        rect.set(rays[0]);
        for (int i = 0; i < rays.length; i++) {
            rect.add(rays[i]);
        }
        RectF result = new RectF();
        rect.convertTo(result);
        return result;
    }
}
