package com.selverel.libs.utils;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Shared cache of decoded bitmaps by path ("asset://X" or a file). Bitmaps are held weakly, so
 * one that nobody uses any more is dropped and decoded again when next asked for. The cached
 * bitmap is shared: callers that change pixels must work on a copy.
 */
public class BitmapCache {

    private static final BitmapCache sShared = new BitmapCache();

    private final WeakValueHashMap<String, Bitmap> mBitmaps = new WeakValueHashMap<String, Bitmap>();

    public static BitmapCache getShared() {
        return sShared;
    }

    /** The bitmap at path, decoded on first use; null if it cannot be decoded. */
    public synchronized Bitmap get(String path) {
        Bitmap bmp = mBitmaps.get(path);
        if (bmp == null || bmp.isRecycled()) {
            bmp = BitmapUtils.easyDecode(path);
            if (bmp != null)
                mBitmaps.put(path, bmp);
        }
        return bmp;
    }

    /**
     * A map whose values are weakly held: an entry disappears once its value is garbage
     * collected, so get() may return null for a key that was put.
     */
    public static class WeakValueHashMap<K, V> {
        private final HashMap<K, Entry<K, V>> mMap = new HashMap<K, Entry<K, V>>();
        private final ReferenceQueue<V> mQueue = new ReferenceQueue<V>();

        private static class Entry<K, V> extends WeakReference<V> {
            final K key;

            Entry(K key, V value, ReferenceQueue<V> queue) {
                super(value, queue);
                this.key = key;
            }
        }

        public synchronized V get(K key) {
            expunge();
            Entry<K, V> e = mMap.get(key);
            return e == null ? null : e.get();
        }

        /** Stores value under key and returns the value it replaces, or null. */
        public synchronized V put(K key, V value) {
            expunge();
            Entry<K, V> old = mMap.put(key, new Entry<K, V>(key, value, mQueue));
            return old == null ? null : old.get();
        }

        public synchronized void clear() {
            expunge();
            mMap.clear();
        }

        /** Removes the entries whose values were collected. */
        @SuppressWarnings("unchecked")
        private void expunge() {
            Entry<K, V> e;
            while ((e = (Entry<K, V>) mQueue.poll()) != null) {
                if (mMap.get(e.key) == e)
                    mMap.remove(e.key);
            }
        }
    }
}
