package com.belretra.traffic.util;

import android.os.Environment;

/**
 * File helpers.
 */
public class FileUtils {

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
