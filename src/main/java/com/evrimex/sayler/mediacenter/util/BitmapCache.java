package com.evrimex.sayler.mediacenter.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of loaded images, keyed by url and the size they were scaled to, so
 * the same url scaled for two views is kept twice. It holds at most an eighth of the heap; the
 * least recently used bitmaps go first.
 */
public class BitmapCache {

    private static final LruCache<String, Bitmap> sCache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    private static String key(String url, int width, int height) {
        return width + "x" + height + ":" + url;
    }

    /**
     * Null when the url is null or nothing is cached for it at this size.
     */
    public static Bitmap get(String url, int width, int height) {
        return url != null ? sCache.get(key(url, width, height)) : null;
    }

    /**
     * A null url or bitmap is not stored.
     */
    public static void put(String url, Bitmap bitmap, int width, int height) {
        if (url != null && bitmap != null) {
            sCache.put(key(url, width, height), bitmap);
        }
    }

    public static void evictAll() {
        sCache.evictAll();
    }
}
