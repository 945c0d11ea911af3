/*
 * Checks that LooperThread.executeSync, when called from an interrupted thread, waits without
 * burning CPU until its task finishes, and that it leaves the interrupt flag set.
 * BitmapFifoTest.waiting starts the caller already interrupted and measures its CPU use while the
 * task is held on a latch.
 */
package com.selverel.galderma.visualiser.video.camera;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import com.selverel.galderma.visualiser.video.coding.mpegextraction.BitmapFifoTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LooperThreadTest {

    /** An interrupted caller of executeSync blocks until the task is done (no spin) and keeps the interrupt. */
    @Test
    public void interruptedExecuteSyncBlocks() throws Exception {
        LooperThread looper = new LooperThread();
        looper.start();
        CountDownLatch go = new CountDownLatch(1);
        boolean[] kept = new boolean[1];
        // The task blocks on go, so executeSync cannot return until the latch is released below.
        Thread caller = BitmapFifoTest.waiting(() -> {
            looper.executeSync(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
            // Thread.interrupted returns the flag and clears it, so true means executeSync
            // restored the interrupt.
            kept[0] = Thread.interrupted();
        });
        go.countDown();
        // Waits at most five seconds; if the caller is still stuck, kept[0] stays false and the
        // assertion fails.
        caller.join(5000);
        looper.quit();
        assertTrue(kept[0]);
    }
}
