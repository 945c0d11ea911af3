package com.selverel.utils;

import android.util.Log;

/**
 * Stopwatch. It starts when created; start() restarts it.
 */
public class Timer {
    static final String TAG = Timer.class.getSimpleName();

    private long mStartNanos;

    public Timer() {
        start();
    }

    public void start() {
        mStartNanos = System.nanoTime();
    }

    /**
     * Restarts with offsetMillis added to the start time: start(-1000) reads as started one second
     * ago.
     */
    public void start(long offsetMillis) {
        mStartNanos = System.nanoTime() + offsetMillis * 1000000L;
    }

    /** Seconds since the start. */
    public double seconds() {
        return (System.nanoTime() - mStartNanos) / 1e9;
    }

    /** Logs message with the seconds since the start and their inverse in Hz. */
    public void printFPS(String message) {
        double s = seconds();
        Log.d(TAG, message + s + " s (" + (1.0 / s) + " fps)");
    }
}
