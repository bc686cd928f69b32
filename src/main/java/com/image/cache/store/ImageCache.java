package com.image.cache.store;

import android.graphics.Bitmap;

/**
 * Bitmaps kept by url.
 */
public interface ImageCache {
    Bitmap get(String url);

    void put(String url, Bitmap bitmap);
}
