/*
 * Checks that DefaultSizeStrategy.pickSize picks the preview size whose height is nearest the
 * surface's height.
 */
package com.selverel.galderma.visualiser.video.camera.strategy;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultSizeStrategyTest {

    /** The preview size whose height is nearest the surface's is picked. */
    @Test
    public void picksTheSizeNearestTheSurface() {
        // Camera.Size is an inner class, so a Camera instance is needed to build the sizes.
        Camera c = Camera.open();
        Camera.Size picked = new DefaultSizeStrategy().pickSize(Arrays.asList(c.new Size(640, 480),
                c.new Size(1280, 720), c.new Size(1920, 1080)), 1280, 720);
        assertEquals("1280x720", picked.width + "x" + picked.height);
    }
}
