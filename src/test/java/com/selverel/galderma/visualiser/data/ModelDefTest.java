/*
 * Checks that ModelSide.updateCondensedFacePoints moves the full face points by the change in the
 * condensed points and not by their absolute position. The same move is applied twice, so a second
 * call must not shift the face points again.
 */
package com.selverel.galderma.visualiser.data;

import static org.junit.Assert.assertEquals;

import com.selverel.libs.facedetector.FacePoints;
import com.selverel.math.Vector2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelDefTest {

    /** Moved twice to the same place, the condensed points move the face points once. */
    @Test
    public void condensedPointsMoveTheFacePointsOnce() {
        Vector2D[] points = new Vector2D[15];
        // Fifteen points with x from 100 to 240 in steps of 10 and y cycling through 100, 105 and
        // 110.
        for (int i = 0; i < 15; i++) points[i] = new Vector2D(100 + 10 * i, 100 + 5 * (i % 3));
        FacePoints front = new FacePoints();
        front.setFacePoints(points, 0, 15);
        ModelDef.ModelSide side = new ModelDef().mFrontSide;
        // Fills condensedFacePoints from the front side's points; the first one is kept as the
        // reference position.
        side.guessFacepointsUsingFront(front);
        Vector2D eye = side.condensedFacePoints[0].newCopy();

        for (int n = 0; n < 2; n++) {
            // Only point 0 moves, 10 px to the right; points 1 and 2 are copies of their current
            // positions.
            Vector2D[] moved = {new Vector2D(eye.x + 10, eye.y), side.condensedFacePoints[1].newCopy(),
                    side.condensedFacePoints[2].newCopy()};
            side.updateCondensedFacePoints(moved);
            // The array passed in must still hold the requested position after the call.
            assertEquals(eye.x + 10, moved[0].x, 0.001);
        }

        // After two identical updates the left eye's x is 110, which is only possible if the 10 px
        // shift was applied once.
        assertEquals(110, side.facePoints.getLeftEye()[0].x, 0.001);
        assertEquals(eye.x + 10, side.condensedFacePoints[0].x, 0.001);
    }
}
