/*
 * Tests ColorAdjustFragment in two ways. The static applyColorAdjustment must copy pixels
 * unchanged for a default ColorAdjustment and must change nothing when given a null source and
 * adjustment. A fragment added to MainActivity must still brighten its picture after the activity
 * is re-created, which means the picture and the button and slider wiring have to be restored
 * along with the fragment.
 */
package com.selverel.galderma.visualiser.faceadjust;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.visualiser.data.ColorAdjustment;
import com.selverel.libs.widget.SeekBarEx;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ColorAdjustFragmentTest {

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("selverel");
    }

    private static int[] pixels(Bitmap bmp) {
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return px;
    }

    @Test
    public void neutralAdjustmentLeavesThePictureUnchanged() {
        // Six distinct pixels of a 3 x 2 bitmap, including pure white, pure black and full single
        // channels, so a channel swap or clamp would show.
        int[] px = {0xff102030, 0xff80ff00, 0xffffffff, 0xff000000, 0xff7f3fa0, 0xff0a0b0c};
        Bitmap src = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        src.setPixels(px, 0, 3, 0, 0, 3, 2);
        Bitmap out = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);

        // A newly built ColorAdjustment must map every pixel to itself.
        ColorAdjustFragment.applyColorAdjustment(src, out, new ColorAdjustment());
        // A null source with a null adjustment must not throw and must leave the bitmap passed as
        // output, here src, as it was.
        ColorAdjustFragment.applyColorAdjustment(null, src, null);

        assertArrayEquals(px, pixels(out));
        assertArrayEquals(px, pixels(src));
    }

    /** Re-created with the activity, the page still brightens its picture when the slider moves. */
    @Test
    public void sliderWorksAfterTheActivityIsRecreated() {
        Bitmap src = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        src.eraseColor(0xff404040);
        // setup() takes the activity through create, start and resume, so the fragment below is
        // added to a live activity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // commitNow adds the fragment at once, so its view exists before the activity is
        // re-created.
        c.get().getSupportFragmentManager().beginTransaction()
                .add(R.id.tabSection, ColorAdjustFragment.newInstance(src)).commitNow();

        // Destroys the activity and builds a new one; the fragment manager restores a new fragment
        // instance from saved state.
        c.recreate();
        // Looks up the restored fragment, which is a different object from the one added before.
        ColorAdjustFragment f = (ColorAdjustFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.tabSection);
        // Selects brightness as the setting that the slider then changes.
        f.getView().findViewById(R.id.brightnessBtn).performClick();
        ((SeekBarEx) f.getView().findViewById(R.id.slider)).setValue(0.5);

        // The source is 0x40 grey, so a red value above 0x40 means the restored fragment
        // brightened its output.
        assertTrue(Color.red(f.mOutputBitmap.getPixel(0, 0)) > 0x40);
    }
}
