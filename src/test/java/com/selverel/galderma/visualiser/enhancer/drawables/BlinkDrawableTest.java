/*
 * Checks that BlinkDrawable.setDrawable gives a new source drawable the bounds already set on the
 * BlinkDrawable.
 */
package com.selverel.galderma.visualiser.enhancer.drawables;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkDrawableTest {

    @Test
    public void aNewSourceTakesTheBounds() {
        BlinkDrawable blink = new BlinkDrawable(new ColorDrawable(Color.RED));
        blink.setBounds(10, 20, 110, 220);
        ColorDrawable next = new ColorDrawable(Color.BLUE);

        // A ColorDrawable starts with empty bounds, so without this step the new source would keep
        // (0, 0, 0, 0).
        blink.setDrawable(next);

        assertEquals(new Rect(10, 20, 110, 220), next.getBounds());
    }
}
