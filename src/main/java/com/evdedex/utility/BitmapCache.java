package com.evdedex.utility;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Process-wide memory cache of decoded resource bitmaps. LruCache is synchronized, so the worker
 * thread of BitmapWorkerTask may add to it while the main thread reads.
 */
public class BitmapCache {

    private static BitmapCache cache;

    private final LruCache<String, Bitmap> memoryCache;

    private BitmapCache() {
        // Sized in kilobytes: an eighth of the heap.
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized BitmapCache getCache() {
        if (cache == null) {
            cache = new BitmapCache();
        }
        return cache;
    }

    /**
     * Shows the resource in the view, from memory when held, else decoded in the background at
     * about width by height and then kept here.
     */
    public void loadBitmap(int resId, ImageView imageView, int width, int height) {
        String key = String.valueOf(resId);
        Bitmap bitmap = getBitmapFromMemCache(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            BitmapWorkerTask task = new BitmapWorkerTask(imageView, imageView.getResources(), resId, width, height);
            task.setCache(this, key);
            task.execute();
        }
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null && memoryCache.get(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }
}
