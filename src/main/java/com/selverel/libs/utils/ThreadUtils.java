package com.selverel.libs.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Running work on a background thread or on the main (UI) thread.
 */
public class ThreadUtils {

    private static final ExecutorService sBackground = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ThreadUtils-" + mCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    /** Runs r on a background thread. */
    public static void async(Runnable r) {
        sBackground.execute(r);
    }

    /** Posts r to the main thread; it runs later even when called from the main thread. */
    public static void asyncMain(Runnable r) {
        getMainHandler().post(r);
    }

    /** A handler on the main looper. */
    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Throws IllegalStateException when called off the main thread. */
    public static void assertOnUIThread() {
        if (!isMainThread())
            throw new IllegalStateException("must be called on the UI thread, not on " + Thread.currentThread().getName());
    }

    /**
     * Runs r on the main thread and waits until it is done; on the main thread it runs at once. An
     * exception thrown by r is thrown again here. If the waiting thread is interrupted it stops
     * waiting, keeps its interrupt flag and returns.
     */
    public static void syncMainNoExcept(Runnable r) {
        if (isMainThread()) {
            r.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<Void>(r, null);
        getMainHandler().post(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    /**
     * Sleeps for the given milliseconds. An interrupt ends the sleep early and leaves the thread's
     * interrupt flag set.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
