package com.cyvolix.chorus.loader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thread-safe album-art cache keyed by content URI. Beyond 100 entries the least recently used
 * bitmap is dropped.
 */
public class MemoryCache {
    private final LruCache<String, Bitmap> cache = new LruCache<>(100);

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
