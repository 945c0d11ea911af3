/*
 * Checks CurveTracer on a 100 x 100 square that a DotView turns into a Curve. The curve comes out
 * of DotView through its delegate, and the tracer then breaks it into linear segments whose points
 * must lie on the square's sides.
 */
package com.selverel.galderma.visualiser.enhancer.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selverel.libs.widget.dotview.Curve;
import com.selverel.libs.widget.dotview.DotView;
import com.selverel.math.Vector2D;
import com.selverel.math.Vectord2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurveTracerTest {

    /** A 100 x 100 square is traced in 20 points, each on its outline. */
    @Test
    public void aSquareIsTracedAlongItsSides() {
        final Curve[] square = new Curve[1];
        DotView dots = new DotView(RuntimeEnvironment.getApplication());
        // Captures the Curve that DotView builds, so the test can hand it to CurveTracer.
        dots.delegate = (view, index, curve, path) -> {
            square[0] = curve;
            return true;
        };
        dots.addCurve(new Vector2D[]{new Vector2D(0, 0), new Vector2D(100, 0), new Vector2D(100, 100),
                new Vector2D(0, 100)}, true);
        // square[0] is set only if addCurve called the delegate before returning; otherwise the
        // tracer is given null.
        CurveTracer tracer = new CurveTracer(square[0]);

        tracer.buildLinearSegments();

        // The traced outline is expected to hold exactly 20 points.
        assertEquals(20, tracer.tracedPoints().size());
        for (Vectord2D p : tracer.tracedPoints())
            assertTrue(p.toString(), p.x < 0.001 || p.x > 99.999 || p.y < 0.001 || p.y > 99.999);
    }
}
