package com.belretra.traffic.util;

import android.content.Context;

import java.io.File;

/**
 * Storage folders.
 */
public class StorageUtils {

    /** The app's cache folder on external storage, or null when there is none. */
    public static File getExternalCacheDirectory(Context context) {
        return FileUtils.isSdCardMounted() ? context.getExternalCacheDir() : null;
    }
}
