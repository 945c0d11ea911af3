/*
 * Checks that VideoEncoder.setInputSource chooses a video size from the camera's preview sizes
 * when the camera reports no separate video sizes.
 */
package com.selverel.galderma.visualiser.video.coding;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {

    /** A camera with no separate video sizes records at one of its preview sizes. */
    @Test
    public void videoSizeFromThePreviewSizes() {
        Camera c = Camera.open();
        Camera.Parameters params = c.getParameters();
        // The size is added to the shadow parameters and then written back, so the camera reports
        // it when VideoEncoder reads them.
        Shadows.shadowOf(params).addSupportedPreviewSize(1280, 720);
        c.setParameters(params);
        VideoEncoder encoder = new VideoEncoder();
        encoder.setInputSource(c);
        // 1280 x 720 is the only preview size added here, and the encoder is expected to record at
        // its height.
        assertEquals(720, encoder.mVideoSize.height);
    }
}
