package com.image.cache.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image bytes, shrunk by a power of two while the picture stays at least as large as the
 * wanted size.
 */
public final class BitmapDecoder {
    private BitmapDecoder() {
    }

    /**
     * A width or height of 0 or less means no scaling. Returns null when the bytes are not an
     * image.
     */
    public static Bitmap decode(byte[] data, int width, int height) {
        if (width <= 0 || height <= 0) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
