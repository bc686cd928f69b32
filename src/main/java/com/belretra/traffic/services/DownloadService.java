/*
 * Downloads one file over HTTP into the app's download directory for a bound client, shows
 * progress in an ongoing notification, and opens the package installer once the bytes are written.
 * onBind takes the URL, target path and title from the binding intent.
 * DownloadBinder.startDownload then shows the notification and starts a worker that runs download
 * on a background thread. The worker posts message codes to the main-thread handler: 1 for each
 * 10% step, 0 when done, 2 on failure. Only the handler touches the notification, so
 * showNotification must build notificationBuilder and notification before any message arrives.
 */
package com.belretra.traffic.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.belretra.traffic.AppConfig;
import com.belretra.traffic.Main2Activity;
import com.belretra.traffic.callback.ProgressListener;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.shareflow.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {

    private DownloadBinder binder;
    private NotificationManager notificationManager;
    private Notification notification;
    private Notification.Builder notificationBuilder;
    private final String downloadTag = "download";
    private Context context;
    /**
     * Format pattern with one %s slot; onBind fills it with the intent's "title" extra, and
     * progress text appends "(NN%)" to the result.
     */
    private String title = "正在下载%s";
    /**
     * Starts as the download directory; onBind appends the file name taken from the URL, giving
     * the full path that download writes and installApk opens.
     */
    private String savePath = AppConfig.downloadDir;
    private String url;
    private ProgressListener callback;
    /**
     * Set by the handler when a progress message of 100 arrives, just before the service asks to
     * stop itself.
     */
    private boolean completed = false;

    public DownloadService() {
        context = this;
    }

    private String getFileName(String url) {
        String fileName = "";
        if (url != null && !StringUtils.isEmpty(url)) {
            fileName = url.substring(url.lastIndexOf("/"));
        }
        return fileName;
    }

    private boolean finished;
    private int progress;

    private Thread downloadThread;

    /**
     * 继续下载
     */
    private void resetAndStart() {
        // Cleared here and set again by download after the last byte, so it is true only after a
        // complete transfer.
        finished = false;
        startThread();
    }

    /**
     * 弹出notification
     */
    private void showNotification() {

        long when = System.currentTimeMillis();
        Intent intent = new Intent(DownloadService.this, Main2Activity.class);
        // Tapping the notification opens Main2Activity; FLAG_UPDATE_CURRENT makes a reused
        // PendingIntent take this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews view = new RemoteViews(getPackageName(), R.layout.download_notification_show);

        view.setTextViewText(R.id.tv_download_state, title);

        notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.mipmap.ic_notification);
        notificationBuilder.setTicker("准备下载");
        notificationBuilder.setWhen(when);
        notificationBuilder.setContent(view);
        notification = notificationBuilder.build();
        // The ongoing flag keeps the notification from being swiped away during the download; id 0
        // is the same id the handler later updates and cancels.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(0, notification);
    }

    /**
     * 将下载任务的runnable包装在线程中并开启
     */
    private void startThread() {
        // Replaces the reference set in startDownload with the thread that actually performs the
        // transfer.
        downloadThread = new Thread(downloadRunnable);
        downloadThread.start();
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the service, which is the main thread; messages sent from the download thread are therefore
     * applied on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Code 0 is sent after the whole body is written: the progress notification is
                    // removed and the installer is opened.
                    notificationManager.cancel(0);
                    installApk();
                    break;
                case 1:
                    int progress = msg.arg1;
                    // Below 100 the custom layout from showNotification is edited in place; the
                    // notify after this if/else then pushes the new text and bar.
                    if (progress < 100) {
                        RemoteViews views = notification.contentView;
                        views.setTextViewText(R.id.tv_download_state, title + "(" + progress + "%)");
                        views.setProgressBar(R.id.pb_download, 100, progress, false);
                    } else {
                        // At 100 the custom layout is replaced by a plain completion notification
                        // whose intent carries completed=yes and which disappears when tapped; the
                        // service then asks to stop itself.
                        Intent intent = new Intent(context, Main2Activity.class);
                        intent.putExtra("completed", "yes");
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationBuilder.setContentIntent(pendingIntent);
                        notificationBuilder.setContentTitle("下载完成");
                        notificationBuilder.setContentText("文件已下载完毕");
                        notificationBuilder.setContent(null);
                        notification = notificationBuilder.build();
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notificationManager.notify(0, notification);
                        completed = true;
                        stopSelf();
                    }
                    notificationManager.notify(0, notification);
                    break;
                // Code 2 comes from the download thread's catch block and removes the
                // notification.
                case 2:
                    notificationManager.cancel(0);
                default:
                    break;
            }
        }
    };

    /**
     * 安装下载后的apk文件
     */
    private void installApk() {
        // savePath is already the full file path here; nothing happens if the file was never
        // written.
        File file = new File(savePath);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(Uri.parse("file://" + file.toString()), type);
        // A Service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 下载运行线程
     */
    private Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            // Creates only the directory; the file itself is created by FileOutputStream in
            // download.
            File file = new File(AppConfig.downloadDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            File apkFile = new File(savePath);
            try {
                download(url, apkFile);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(2);
            }
        }
    };

    /**
     * Streams the response body into file and returns the number of bytes written, reporting
     * progress to the handler and callback on the way. After the last byte it sends code 0 and
     * sets finished. It throws on a 404 response or any connection or I/O error, after the finally
     * block has closed whatever was opened.
     */
    public long download(String urlStr, File file) throws Exception {
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(20 * 1000);
            // Content length as reported by the server; it is the denominator of the percentage
            // computed in the loop.
            int lenghtTotal = urlConnection.getContentLength();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Exception("fail!");
            }
            is = urlConnection.getInputStream();
            // false truncates any earlier file at the same path instead of appending to it.
            fos = new FileOutputStream(file, false);
            byte[] buf = new byte[1024];
            int ch = -1;
            long count = 0;
            int temp = 0;
            while ((ch = is.read(buf)) > 0) {
                fos.write(buf, 0, ch);
                count += ch;
                // Progress rises in steps of 10, at most one step per 1024-byte read. The first
                // read always reports 10. Each later read reports temp+10 once the real percentage
                // is at least 10 above temp. Example with a 1000-byte body: after 200 bytes the
                // percentage is 20, and 20-10 ≥ 10, so 20 is sent.
                if (temp == 0 || (int) (count * 100 / lenghtTotal) - 10 >= temp) {
                    temp += 10;  //一次性发10个数
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    message.arg1 = temp;
                    handler.sendMessage(message);
                    // The callback runs on the download thread, not the main thread.
                    if (callback != null) {
                        callback.onProgress(temp);
                    }
                }
            }
            // Sent only when the read loop reaches end of stream; an exception skips it.
            handler.sendEmptyMessage(0);
            finished = true;
            return count;
        } finally {
            // Runs on success and failure alike, and closes each resource only if it was opened.
            if (urlConnection != null)
                urlConnection.disconnect();
            if (is != null)
                is.close();
            if (fos != null)
                fos.close();
        }
    }

    /**
     * 供绑定者开启下载并设置进度回调
     */
    public class DownloadBinder extends Binder {
        /**
         * A new download begins only when no thread is held or the held one has ended; a call
         * while one is running does nothing.
         */
        public void startDownload() {
            //如果downloadThread为null或者下载完成，开始下载任务
            if (downloadThread == null || !downloadThread.isAlive()) {
                progress = 0;
                //显示notification出来
                showNotification();
                // Held at once, so that a second call sees a download under way before it starts.
                downloadThread = new Thread() {
                    @Override
                    public void run() {
                        //开始下载
                        resetAndStart();
                    }
                };
                downloadThread.start();
            }
        }

        /**
         * Stores the listener that download calls on each 10% step.
         */
        public void setCallback(ProgressListener callback) {
            DownloadService.this.callback = callback;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Must run before startDownload, since the worker reads url and savePath; each call
        // appends the file name to savePath again.
        url = intent.getStringExtra("download_url");
        savePath += getFileName(url);
        title = String.format(title, intent.getStringExtra("title"));
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new DownloadBinder();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.stopForeground(true);
    }
}
