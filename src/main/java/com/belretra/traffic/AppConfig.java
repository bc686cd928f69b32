package com.belretra.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.util.Map;
import java.util.Properties;

/**
 * App settings: the server addresses and folders, and the key/value store behind App.saveValue and
 * getValue, kept in the app's shared preferences so that clearing the cache files leaves it.
 */
public class AppConfig {

    /** The API root. By default the server stand-in on this machine. */
    public static String baseUrl = "http://127.0.0.1:8090/";
    /** Where images live: a path from the server is appended to it. */
    public static String ossUrl = baseUrl + "oss/";
    /** The operator Wi-Fi portal that the hotspot login and logout post to. */
    public static String portalUrl = baseUrl + "portal/";

    private static final String ROOT = Environment.getExternalStorageDirectory() + "/belretra";
    public static String cacheDir = ROOT + "/cache";
    public static String downloadDir = ROOT + "/download";
    public static String portraitDir = ROOT + "/portrait";

    private static final String PREFS_NAME = "app_config";

    private final SharedPreferences prefs;

    private AppConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Android keeps one SharedPreferences per name, so each AppConfig reads the same store. */
    public static AppConfig getInstance(Context context) {
        return new AppConfig(context);
    }

    public static String getCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/belretra";
    }

    public void putConfig(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void putConfigs(Properties p) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : p.stringPropertyNames()) {
            editor.putString(key, p.getProperty(key));
        }
        editor.commit();
    }

    public void removeConfigs(String... keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    public String getConfigValue(String key) {
        return prefs.getString(key, null);
    }

    public Properties loadProperties() {
        Properties p = new Properties();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            p.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return p;
    }
}
