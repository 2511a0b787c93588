package com.zaldetra.laowang.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded thumbnails of saved pictures, keyed by file path. Every instance reads and writes one
 * memory cache (an eighth of the heap), so the bitmaps FileImageViewTarget puts are found by the
 * adapter's instance.
 */
public class ImageCache {
    private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public Bitmap getBitmapFromCache(String path) {
        return sMemoryCache.get(path);
    }

    public void putBitmapToCache(String path, Bitmap bitmap) {
        sMemoryCache.put(path, bitmap);
    }
}
