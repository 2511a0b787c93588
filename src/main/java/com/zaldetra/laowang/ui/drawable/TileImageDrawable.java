package com.zaldetra.laowang.ui.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * A bitmap drawable whose decoded tiles are kept in one cache shared by every instance. The drawer
 * screens clear that cache when they finish or are destroyed, together with Glide's memory cache.
 */
public class TileImageDrawable extends BitmapDrawable {
    private static final LruCache<String, Bitmap> sTileCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static void clearCache() {
        sTileCache.evictAll();
    }
}
