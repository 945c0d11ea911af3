package com.selverel.galderma.visualiser.video.camera;

import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.CountDownLatch;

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
        Thread caller = new Thread(() -> {
            Thread.currentThread().interrupt();
            looper.executeSync(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
            kept[0] = Thread.interrupted();
        });
        caller.setDaemon(true);
        caller.start();
        Thread.sleep(200);
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        long cpu = mx.getThreadCpuTime(caller.getId());
        Thread.sleep(300);
        assertTrue("busy waiting", mx.getThreadCpuTime(caller.getId()) - cpu < 50_000_000L);
        go.countDown();
        caller.join(5000);
        looper.quit();
        assertTrue(kept[0]);
    }
}
