package com.selverel.galderma.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;

import com.selverel.galderma.visualiser.faceadjust.ProgressEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Picture and progress views that no job test reaches with these inputs. */
@RunWith(RobolectricTestRunner.class)
public class WidgetViewsTest {
    Context c = RuntimeEnvironment.getApplication();

    /** Rotating shows the turned picture, scaling down shows the smaller one, freezing before layout leaves the view live. */
    @Test
    public void bitmapViewRotatesScalesAndFreezesOnlyWithASize() throws Exception {
        BitmapView v = new BitmapView(c);
        v.setBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        assertTrue(v.rotateFace());
        assertEquals(20, v.getBitmap().getWidth());
        assertEquals(40, v.getBitmap().getHeight());
        v.scaleDown(2);
        assertEquals(10, v.getBitmap().getWidth());
        v.freezeDisplay();
        assertFalse(v.isFrozen());
    }

    /** A drag that lifts a bottom-anchored picture's bottom above the view's bottom puts it back on that bottom. */
    @Test
    public void bottomAnchorMovesThePictureBackOnce() {
        ScrollZoomView v = new ScrollZoomView(c);
        v.anchorBottom = true;
        v.dispW = 100;
        v.dispH = 200;
        v.setContentSize(100, 400);
        Matrix m = new Matrix();
        m.setTranslate(0, -300);
        v.setInnerTransformMatrix(m);
        assertTrue(v.fixBounds());
        v.getInnerTransformMatrix(m);
        float[] values = new float[9];
        m.getValues(values);
        assertEquals(-200, values[Matrix.MTRANS_Y], 0);
    }

    /** After a run has filled the progress, a lower value animates it back down. */
    @Test
    public void progressViewsGoBackDown() {
        CircularProgressView circle = new CircularProgressView(c);
        ImageProcessingView image = new ImageProcessingView(c);
        circle.setProgress(new ProgressEvent(9, 10));
        image.setProgress(new ProgressEvent(9, 10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        circle.setProgress(new ProgressEvent(2, 10));
        image.setProgress(new ProgressEvent(2, 10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.2, circle.mDisplayProgress, 1e-6);
        assertEquals(0.2, image.mDisplayProgress, 1e-6);
    }
}
