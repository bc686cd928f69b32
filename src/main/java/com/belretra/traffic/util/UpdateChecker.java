/*
 * checkUpdate asks ApiService for the newest version and reads the first row of its data. isNewer
 * compares that name with the running one, and a newer one goes to offer. offer shows a dialog
 * whose confirm button calls download. download binds DownloadService with the address and the
 * version name as extras, then starts the download through its binder and logs the progress. The
 * single instance holds no state.
 */
package com.belretra.traffic.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belretra.traffic.App;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.callback.ProgressListener;
import com.belretra.traffic.services.DownloadService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the newest version; when it is newer than this one it offers the update,
 * which DownloadService downloads and installs.
 */
public class UpdateChecker {

    private static final String TAG = "UpdateChecker";
    private static final UpdateChecker instance = new UpdateChecker();

    public static UpdateChecker getInstance() {
        return instance;
    }

    /** showLatest: also say so when this is the newest version. */
    public void checkUpdate(final Context context, final boolean showLatest) {
        ApiService.getNewestVersion(new ApiCallback() {
            @Override
            protected void onSuccess(JSONObject json) {
                try {
                    // An empty array or a missing field throws JSONException, which is logged and
                    // ends the check without any toast.
                    JSONObject version = json.getJSONArray("data").getJSONObject(0);
                    String newest = version.getString("version_name");
                    // A null running version name makes isNewer return true, so the update is
                    // offered.
                    if (isNewer(newest, App.getInstance().getVersionName())) {
                        offer(context, newest, version.getString("description"), version.getString("download_url"));
                    } else if (showLatest) {
                        ToastUtils.showToast("已是最新版本");
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
        });
    }

    /** Compares dotted version names number by number; a missing current version is older. */
    static boolean isNewer(String newest, String current) {
        if (current == null) {
            return true;
        }
        // split takes a regex, so the dot is escaped to split on literal dots.
        String[] a = newest.split("\\.");
        String[] b = current.split("\\.");
        // A shorter name counts as trailing zeros and a non-numeric part counts as 0, so "1.2"
        // equals "1.2.0". "1.10" beats "1.9" because 10 > 9 at the second place.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? StringUtils.toInt(a[i]) : 0;
            int y = i < b.length ? StringUtils.toInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // Equal names are not newer, which leads to the showLatest toast.
        return false;
    }

    /**
     * context must be one that can host a dialog.
     */
    private void offer(final Context context, final String versionName, String description, final String url) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + versionName)
                .setMessage(description.replace("\\n", "\n"))
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The application context is passed, so the binding does not depend on the
                        // screen that showed the dialog.
                        download(context.getApplicationContext(), url, versionName);
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    private void download(Context context, String url, String versionName) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("download_url", url);
        intent.putExtra("title", versionName);
        // BIND_AUTO_CREATE creates the service when it is not running. The download starts only
        // once onServiceConnected hands over the binder.
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
                // The callback is set before startDownload, so progress from the start is heard.
                binder.setCallback(new ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        Logger.debug(TAG, "download " + progress + "%");
                    }
                });
                binder.startDownload();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
