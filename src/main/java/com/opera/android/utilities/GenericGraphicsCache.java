package com.opera.android.utilities;

import android.util.LruCache;

/**
 * The app's memory cache of decoded graphics (thumbnails, pushed icons), kept by key and dropped
 * least recently used first once the objects' sizes add up to more than the cache size.
 */
public class GenericGraphicsCache {

    /** A key of the cache; equal keys find the same object. */
    public interface CacheKey {
    }

    /** An object in the cache; getSize is what it counts for against the cache size. */
    public abstract static class CacheObject {
        public abstract int getSize();
    }

    private static GenericGraphicsCache instance;

    private final LruCache<CacheKey, CacheObject> cache;

    private GenericGraphicsCache(int maxSize) {
        cache = new LruCache<CacheKey, CacheObject>(maxSize) {
            @Override
            protected int sizeOf(CacheKey key, CacheObject value) {
                // Every entry counts for at least one unit, so the cache stays bounded.
                return Math.max(1, value.getSize());
            }
        };
    }

    /**
     * Until setCacheSize runs, the cache may hold an eighth of the memory the app may use.
     */
    public static synchronized GenericGraphicsCache getInstance() {
        if (instance == null) {
            instance = new GenericGraphicsCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
        }
        return instance;
    }

    public CacheObject get(CacheKey key) {
        return cache.get(key);
    }

    public void put(CacheKey key, CacheObject object) {
        cache.put(key, object);
    }

    public void setCacheSize(int bytes) {
        cache.resize(bytes);
    }

    public void clear() {
        cache.evictAll();
    }
}
