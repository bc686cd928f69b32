/*
 * In-memory bitmap cache whose capacity is counted in bytes and set to one eighth of the heap
 * limit; a bitmap already stored for a url is never replaced.
 */
package com.image.cache;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import com.image.cache.store.ImageCache;

/**
 * Default in-memory cache for image {@link Bitmap}
 * 
 */
public final class BitmapLruCache implements ImageCache {
	private LruCache<String, Bitmap> lruCache;

	private int maxSize = 0;

	/**
	 * Uses 1/8 of the maximum heap memory.
	 */
	public BitmapLruCache() {
		// For example, a 256 MB heap limit (268435456 bytes) gives a 33554432-byte cache.
		int maxmem = (int) Runtime.getRuntime().maxMemory();
		initCache(maxmem / 8);
	}

	@SuppressLint("NewApi")
	private void initCache(int maxSize) {
		this.maxSize = maxSize;

		lruCache = new LruCache<String, Bitmap>(maxSize) {
			protected int sizeOfBitmap(String key, Bitmap value) {
				int size = 0;
				super.sizeOf(key, value);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					size = value.getByteCount();
				} else {
					// For example, a 100x50 ARGB_8888 bitmap has 400 row bytes times 50 rows,
					// 20000 bytes, the same as getByteCount.
					size = value.getRowBytes() * value.getHeight();
				}

				return size;
			}

			@Override
			protected int sizeOf(String key, Bitmap value) {
				// returns bitmap size in bytes
				return sizeOfBitmap(key, value);
			}
		};

	}

	@Override
	public Bitmap get(String url) {
		return lruCache.get(url);
	}

	@Override
	public void put(String url, Bitmap bitmap) {
		// An existing entry is kept, and this get also marks it most recently used.
		if (get(url) == null) {
			lruCache.put(url, bitmap);
		}
	}

}
