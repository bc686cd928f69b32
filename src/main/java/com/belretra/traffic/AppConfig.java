package com.belretra.traffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.belretra.traffic.shareflow.R;

import java.util.Map;
import java.util.Properties;

/**
 * App settings: the server addresses and folders, and the key/value store behind App.saveValue and
 * getValue, kept in the app's shared preferences so that clearing the cache files leaves it.
 */
public class AppConfig {

    /** The API root, without a trailing slash. By default the server stand-in on this machine. */
    public static String baseUrl = "http://127.0.0.1:8090";
    /** Where images live: a path from the server is appended to it. */
    public static String ossUrl = baseUrl + "/oss/";
    /** The operator Wi-Fi portal that the hotspot login and logout post to. */
    public static String portalUrl = baseUrl + "/portal/";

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

    /**
     * The list type of a news channel. Every channel's news show in the same list, so it is empty,
     * as it is for the channels that the server names.
     */
    public static String getListType(String channelId) {
        return "";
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

    /**
     * The share action: a chooser of WeChat, WeChat Moments and QQ; the chosen platform gets the
     * page as a web page share (QQ takes its address as the title link).
     */
    public void showShare(final Activity activity, final String title, final String text, final String url, final String imageUrl) {
        final String[] platforms = {Wechat.NAME, WechatMoments.NAME, QQ.NAME};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.share_to)
                .setItems(R.array.share_platforms, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Platform platform = ShareSDK.getPlatform(activity, platforms[which]);
                        Platform.ShareParams params = new Platform.ShareParams();
                        params.setTitle(title);
                        params.setText(text);
                        params.setImageUrl(imageUrl);
                        if (QQ.NAME.equals(platforms[which])) {
                            params.setTitleUrl(url);
                        } else {
                            params.setShareType(Platform.SHARE_WEBPAGE);
                            params.setUrl(url);
                        }
                        platform.share(params);
                    }
                })
                .show();
    }
}
