package com.belretra.traffic.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps serializable values under a key in files in the app's cache folder, so that they outlive
 * the process.
 */
public class CacheManager {

    private final File dir;

    private CacheManager(Context context) {
        dir = new File(context.getCacheDir(), "objects");
    }

    public static CacheManager getInstance(Context context) {
        return new CacheManager(context);
    }

    /** null when nothing is kept under the key or it cannot be read. */
    public Object get(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Logger.error("CacheManager", "get " + key + ": " + e.getMessage());
            return null;
        }
    }

    public void put(String key, Serializable value) {
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            Logger.error("CacheManager", "put " + key + ": " + e.getMessage());
        }
    }
}
