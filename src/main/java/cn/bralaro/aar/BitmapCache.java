package cn.bralaro.aar;

import android.graphics.Bitmap;

/**
 * Memory cache of bitmaps by key, sized in KB (an eighth of the heap).
 */
class BitmapCache {
    private final BitmapLruCache lruCache =
            new BitmapLruCache(this, (int) (Runtime.getRuntime().maxMemory() / 1024 / 8));

    static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    void clearCache() {
        lruCache.evictAll();
    }

    void addBitmapToCache(String key, Bitmap bitmap) {
        lruCache.put(key, bitmap);
    }

    Bitmap getBitmapFromCache(String key) {
        return lruCache.get(key);
    }
}
