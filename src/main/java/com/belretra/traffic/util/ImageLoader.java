package com.belretra.traffic.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Loads a picture from an address into an ImageView, through Glide.
 */
public class ImageLoader {

    public static void loadImage(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
    }

    /** Fitted to the view, with a picture while it loads and another when it fails. */
    public static void loadImageResized(Context context, ImageView imageView, String url, int placeholderRes, int errorRes) {
        Glide.with(context).load(url).placeholder(placeholderRes).error(errorRes).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
    }
}
