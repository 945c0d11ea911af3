package com.selverel.galderma.visualiser.enhancer.processor;

import com.selverel.libs.utils.AssertUtils;
import com.selverel.math.NumberUtils;

/**
 * Class that holds all the parameters that control the "Treatment Processor."
 * it is a collection of values denoting strength of corrections.
 *
 * values are normalized from 0 to 1. (0. no treatment to 1. maximum treatment)
 */
public class TreatmentEffects {
    public enum Effect {
        smileLines("Smile Lines"),
        lips("Lips"),
        frownLines("Frown Lines"),
        philtrum("Area Between Nose & Mouth");

        Effect(String prompt) { this.prompt = prompt; }
        /**
         * Display label for the effect.
         */
        public String prompt;
    }

    /////////////////////////////////////////////////////////////////////////

    //values at or below this count as no treatment
    public static double EPSILON = 1/256.0;

    public static boolean isActivated(double value) {
        // Strict comparison, so exactly EPSILON counts as off.
        return value > EPSILON;
    }

    /////////////////////////////////////////////////////////////////////////

    public static boolean isValid1(double val) {
        // Valid range is the closed [0, 1]; NaN fails every comparison.
        return  val >= 0 &&
                NumberUtils.isFinite(val) &&
                val <= 1 &&
                val >= 0;
    }

    /**
     * An empty argument list counts as valid.
     */
    public static boolean isValid(double... vals) {
        for (int i = 0; i < vals.length; i++) {
            if (!isValid1(vals[i]))
                return false;
        }
        return true;
    }

    public boolean isValid() {
        return isValid(frownLines, lips, smileLines, philtrum);
    }

    public void assertValid() {
        AssertUtils.assertOn(isValid(), "TreatmentEffects are not valid " + this);
    }

    /////////////////////////////////////////////////////////////////////////

    public double frownLines;
    public double lips;
    public double smileLines;
    public double philtrum;

    @Override
    public String toString() {
        return "TreatmentEffects(" + frownLines + ", " + lips + ", " + smileLines + ", " + philtrum + ")";
    }
}
