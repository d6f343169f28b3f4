package com.daltedor.apper.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapMemoryLruCache extends LruCache<String, Bitmap> {

    /**
     * maxSize counts bytes, because sizeOf measures entries in bytes.
     */
    public BitmapMemoryLruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Returns the size of the bitmap entry in bytes, or 0 for a missing or empty bitmap.
     *
     * <p>An entry's size must not change while it is in the cache.
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }

        if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // For example, a 100x50 ARGB_8888 bitmap has 400 row bytes, so it counts 400 × 50 =
            // 20000.
            return bitmap.getRowBytes() * bitmap.getHeight();
        } else {
            return 0;
        }
    }
}
