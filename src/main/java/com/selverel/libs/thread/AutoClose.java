package com.selverel.libs.thread;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Closes streams for the caller: open a {@link Pool} with {@link #newPool()}, register each
 * stream with {@link #add(Closeable)}, and close the pool in a finally block. Pools are kept per
 * thread; add() registers with the innermost open pool of the calling thread.
 */
public class AutoClose {
    static final String TAG = AutoClose.class.getSimpleName();

    private static final ThreadLocal<ArrayList<Pool>> sPools = new ThreadLocal<ArrayList<Pool>>() {
        @Override
        protected ArrayList<Pool> initialValue() {
            return new ArrayList<Pool>();
        }
    };

    /** Opens a new pool, which becomes the current pool of this thread until it is closed. */
    public static Pool newPool() {
        Pool pool = new Pool();
        sPools.get().add(pool);
        return pool;
    }

    /** Registers c with the current pool of this thread. */
    public static void add(Closeable c) {
        ArrayList<Pool> pools = sPools.get();
        if (pools.isEmpty())
            throw new IllegalStateException("AutoClose.add called without an open pool");
        pools.get(pools.size() - 1).mItems.add(c);
    }

    public static class Pool {
        final ArrayList<Closeable> mItems = new ArrayList<Closeable>();

        Pool() {
        }

        /**
         * Closes everything added to this pool, last added first (a wrapping stream before the
         * stream it wraps), and ends the pool. A failing close is logged and the rest are still
         * closed.
         */
        public void close() {
            for (int i = mItems.size() - 1; i >= 0; i--) {
                try {
                    mItems.get(i).close();
                } catch (IOException e) {
                    Log.e(TAG, "could not close " + mItems.get(i), e);
                }
            }
            mItems.clear();
            sPools.get().remove(this);
        }
    }
}
