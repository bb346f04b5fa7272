/*
 * String-keyed LRU cache of bitmaps whose maxSize counts kilobytes, with each entry weighed by
 * BitmapCache.getBitmapSize.
 */
package cn.bralaro.aar;

import android.graphics.Bitmap;
import android.util.LruCache;

class BitmapLruCache extends LruCache<String, Bitmap> {
  final BitmapCache cache;

  BitmapLruCache(BitmapCache cache, int maxSize) {
    super(maxSize);
    this.cache = cache;
  }

  protected int sizeOfEntry(String key, Bitmap value) {
    int sizeInKB = BitmapCache.getBitmapSize(value) / 1024;
    // Integer division rounds down, so an 800-byte bitmap gives 0; counting it as 1 keeps every
    // entry charged against maxSize.
    return sizeInKB == 0 ? 1 : sizeInKB;
  }

  @Override
  protected int sizeOf(String key, Bitmap value) {
    return sizeOfEntry(key,value);
  }
}
