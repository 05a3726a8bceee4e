package com.landetor.sdk.util;

import android.util.LruCache;

/**
 * The bitmap cache's store: Android's LruCache, with sizeOf given by CacheManager.
 */
public class GowLruCache<K, V> extends LruCache<K, V> {
    public GowLruCache(int maxSize) {
        super(maxSize);
    }
}
