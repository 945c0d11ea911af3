/*
 * Maps keys to values that are held only weakly, so get returns null both for a missing key and
 * for a value that has been reclaimed.
 */
package com.selverel.galderma.visualiser.enhancer.processor;

import com.selverel.libs.utils.BitmapCache;

/**
 * in-memory cache whose values are weakly held
 */
public class MemCache<T,V> {
    BitmapCache.WeakValueHashMap<T,V> mMap = new BitmapCache.WeakValueHashMap<T, V>();

    public V get(T key) {
        return mMap.get(key);
    }

    public void put(T key, V value) {
        mMap.put(key, value);
    }

    public void clear() {
        mMap.clear();
    }
}
