/*
 * Tests two static TreatmentProcessor methods on solid-colour bitmaps. maskBlend must blend a
 * source into a destination only where a smaller, offset mask lies. shouldRejectBasedOnLighting
 * must reject a dark frame and keep a lit one.
 */
package com.selverel.galderma.visualiser.enhancer.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreatmentProcessorTest {

    @BeforeClass
    public static void loadLibrary() {
        // The tests need the native library loaded before any of them runs.
        System.loadLibrary("selverel");
    }

    private static Bitmap filled(int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    @Test
    public void halfGreyMaskBlendsToTheMidpointWhereItLies() {
        Bitmap dst = filled(4, 4, Color.BLACK);
        // The 2 x 2 mask is placed at (1, 1), so it covers destination pixels (1, 1) to (2, 2). At
        // those pixels a mask value of 0x80 (about half of 0xff) blends white 0xff over black 0x00
        // to about 0x80.
        TreatmentProcessor.maskBlend(filled(2, 2, 0xff808080), filled(4, 4, Color.WHITE), dst, 1, 1);

        assertEquals(0xff808080, dst.getPixel(1, 1));
        assertEquals(0xff808080, dst.getPixel(2, 2));
        // Pixels outside the mask, (0, 0) and (3, 3), must stay black.
        assertEquals(Color.BLACK, dst.getPixel(0, 0));
        assertEquals(Color.BLACK, dst.getPixel(3, 3));
    }

    @Test
    public void darkFrameIsRejectedAndLitFrameKept() {
        // A uniform 0x101010 frame must be rejected and a uniform 0xb09080 frame kept.
        assertTrue(TreatmentProcessor.shouldRejectBasedOnLighting(filled(64, 48, 0xff101010)));
        assertFalse(TreatmentProcessor.shouldRejectBasedOnLighting(filled(64, 48, 0xffb09080)));
    }
}
