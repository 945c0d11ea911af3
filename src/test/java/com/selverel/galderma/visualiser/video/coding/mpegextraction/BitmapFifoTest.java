/*
 * Checks that BitmapFifo blocks rather than spins when an interrupted producer adds to a full fifo
 * and when an interrupted consumer pops from an empty one, and that both calls keep the interrupt
 * flag. The static waiting helper starts each interrupted thread and fails the test if it burns
 * CPU while it waits; LooperThreadTest uses the same helper.
 */
package com.selverel.galderma.visualiser.video.coding.mpegextraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaCodec;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapFifoTest {

    /** An interrupted producer (full fifo) and consumer (empty fifo) block, then go on and keep the interrupt. */
    @Test
    public void interruptedWaitsBlock() throws Exception {
        BitmapFifo fifo = new BitmapFifo();
        // A capacity of one lets a single add fill the fifo, so the producer's add below has to
        // wait.
        fifo.setMaxSize(1);
        Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // The last argument marks each entry and comes back as chunkSize, which shows the order of
        // the entries.
        fifo.add(new MediaCodec.BufferInfo(), bmp, 1);
        boolean[] kept = new boolean[2];
        Thread producer = waiting(() -> {
            fifo.add(new MediaCodec.BufferInfo(), bmp, 2);
            kept[0] = Thread.interrupted();
        });
        // Popping the first entry frees the slot, and the blocked producer can then add entry 2.
        assertEquals(1, fifo.pop().chunkSize);
        producer.join(5000);
        assertEquals(2, fifo.pop().chunkSize);
        // The fifo is empty here, so pop blocks until addEnd; kept[1] is true only if pop then
        // returns null and the interrupt is still set.
        Thread consumer = waiting(() -> kept[1] = fifo.pop() == null && Thread.interrupted());
        fifo.addEnd();
        consumer.join(5000);
        assertTrue(kept[0] && kept[1]);
    }

    /** Starts an interrupted thread running r; it must block there, not spin. */
    public static Thread waiting(Runnable r) throws InterruptedException {
        Thread t = new Thread(() -> {
            // The thread interrupts itself before r runs, so any wait inside r sees the flag at
            // once. A wait that keeps retrying on that flag would loop, and the CPU check below
            // catches it.
            Thread.currentThread().interrupt();
            r.run();
        });
        // A daemon thread that never unblocks cannot keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
        // Gives the thread time to reach its blocking call before measuring starts.
        Thread.sleep(200);
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        long cpu = mx.getThreadCpuTime(t.getId());
        Thread.sleep(300);
        // CPU time is in nanoseconds: a thread may use at most 50 ms of CPU over the 300 ms sleep,
        // so a busy loop fails.
        assertTrue("busy waiting", mx.getThreadCpuTime(t.getId()) - cpu < 50_000_000L);
        return t;
    }
}
