/*
 * Tests two AgingVisualiser operations on checkerboard bitmaps, where any shift or blur of a pixel
 * changes the result. unsharpenMask must sharpen square edges in a new bitmap and leave its input
 * as it was. foreheadWrinkles must change the pixels of the bitmap it is given inside the given
 * rectangle.
 */
package com.selverel.galderma.visualiser.aging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.selverel.galderma.visualiser.data.ModelDef;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AgingVisualiserTest {

    @BeforeClass
    public static void loadLibrary() {
        // Loads the native library once, before any test in the class runs; the tests below rely
        // on it being loaded.
        System.loadLibrary("selverel");
    }

    /** Grey and light squares of 3 pixels, so that any shift of the picture shows. */
    private static Bitmap checks(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bmp.setPixel(x, y, (x / 3 + y / 3) % 2 == 0 ? 0xff404040 : 0xffa0a0a0);
        return bmp;
    }

    private static int[] pixels(Bitmap bmp) {
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return px;
    }

    @Test
    public void unsharpenMaskSharpensEdgesOfACopy() {
        Bitmap input = checks(30, 30);
        Bitmap output = AgingVisualiser.unsharpenMask(input, 2);

        // On the light side of the edge at x = 3, sharpening must push red above the original
        // 0xa0, and on the dark side at x = 2 below the original 0x40.
        assertTrue(Color.red(output.getPixel(3, 1)) > 0xa0);
        assertTrue(Color.red(output.getPixel(2, 1)) < 0x40);
        // A freshly drawn board is the reference, which shows the input bitmap was not written to.
        assertTrue(Arrays.equals(pixels(checks(30, 30)), pixels(input)));
    }

    @Test
    public void foreheadWrinklesDistortThePicture() {
        Bitmap pic = checks(200, 100);
        ModelDef model = new ModelDef();
        // All three sides share one bitmap, so whichever side the visualiser reads, it reads the
        // same picture.
        model.mFrontSide.bitmap = model.mLeftSide.bitmap = model.mRightSide.bitmap = pic;
        // Starts as a pixel-for-pixel copy of pic, so the assertion below catches any change made
        // by foreheadWrinkles.
        Bitmap aged = checks(200, 100);

        new AgingVisualiser(model).foreheadWrinkles(aged, new Rect(30, 20, 170, 70), 1f);

        assertFalse(Arrays.equals(pixels(pic), pixels(aged)));
    }
}
