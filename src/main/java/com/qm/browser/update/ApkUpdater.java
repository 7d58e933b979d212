/*
 * Downloads an update APK on a background thread, resumes from a partial ".dt" file, and then asks
 * the user to install it. start() creates one shared instance when needed and launches run(),
 * which prompts at once if the same URL was already fully downloaded and otherwise calls
 * download(). download() opens the connection with a Range header and checks that the server's
 * Content-Range start matches. It then hands the stream to writeStream(), which appends to the
 * part file, reports progress, renames the file when done and triggers the result notification and
 * install prompt. Failures retry up to four times after a 15-second pause, and cancel() stops the
 * write loop through the volatile flag.
 */
package com.qm.browser.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.download.DownloadApkDialog;
import com.qm.browser.network.NetworkManager;
import com.qm.browser.utils.AppDirs;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Random;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ApkUpdater implements Runnable {
    
    /**
     * Shared instance used by start() and cleared by cancel(); start() builds a new one whenever
     * it is null.
     */
    private static ApkUpdater instance;

    private UpdateInfo info;

    private Context context;
    
    private DownloadCallback callback;

    private Thread thread = null;

    private Notification notification = null;

    /**
     * Written by cancel() on the caller's thread and read by the worker inside the write loop, so
     * it is volatile.
     */
    private volatile boolean cancelled;

    /**
     * One id serves both the progress and the result notifications, so the result replaces the
     * progress entry instead of adding a second one.
     */
    private int notificationId = 0;

    /**
     * Counts retries for the life of this instance; retries happen only while it is below 4, so at
     * most four retries follow the first attempt.
     */
    private int retryCount = 0;

    /**
     * Full file size in bytes (bytes already on disk plus the response length), used as the
     * denominator for progress percentages.
     */
    private long totalLength = 0;

    // 获取上次下载位置
    private int getRangeStart(HttpURLConnection conn, File f) {
        conn.getHeaderField("Etag");
        conn.getHeaderField("Last-Modified");
        // Takes the first byte offset from Content-Range; for "bytes 1000-1999/2000" the first
        // digit is at index 6 and the dash at 10, so substring(6, 10) gives 1000. With no header
        // the string is empty, no dash is found and the result is 0, which matches a fresh
        // download.
        String crange = conn.getHeaderField("Content-Range");
        if (crange == null) {
            crange = "";
        }
        int l = crange.indexOf('-');
        int start = 0;
        if (l >= 0) {
            for (int i = 0; i < l; i++) {
                if (crange.charAt(i) >= '0' && crange.charAt(i) <= '9') {
                    start = i;
                    break;
                }
            }
            start = Integer.parseInt(crange.substring(start, l));
        }

        return start;
    }

    private void createStartNotification() {
        // Progress notifications exist only for update type 0; other types report only through the
        // callback.
        if (info.updateType != 0)
            return;
        // Create a new notification as progress
        notificationId = new Random().nextInt(Integer.MAX_VALUE);
        notification = new Notification(R.drawable.download_anim,
                context.getString(R.string.DownloadNotification_DownloadStart),
                System.currentTimeMillis());
        // Tapping the progress notification opens the app's launcher activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(context.getPackageName());
        intent.addCategory("android.intent.category.LAUNCHER");
        notification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
    }

    private void scheduleRetry() {
        try {
            // This runs on the worker thread, so it blocks that thread for 15 seconds and then
            // calls download() again recursively; the caller raises retryCount first, which bounds
            // the recursion.
            Thread.sleep(15 * 1000);
            download();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File getDownloadFile() {
        // Both file getters return null when the update directory is unavailable; download() then
        // throws and goes through its retry path.
        File root = AppDirs.getUpdateDir();
        if (root != null) {
            return new File(root, info.apkFileName);
        } else {
            return null;
        }
    }

    private File getPartFile() {
        File root = AppDirs.getUpdateDir();
        if (root != null) {
            // The ".dt" file holds the bytes received so far, and its length is the resume offset.
            return new File(root, info.apkFileName + ".dt");
        } else {
            return null;
        }
    }

    /**
     * Returns true on failure and false on success or cancellation; download() retries only when
     * it gets true.
     */
    private boolean writeStream(URLConnection conn, InputStream source, File f, File part_f) {
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        boolean failed = true;
        boolean readFailed;
        try {
            bis = new BufferedInputStream(source);
            // Append mode makes resumed bytes follow those already in the part file.
            fos = new FileOutputStream(part_f, true);
            byte[] b = new byte[4096];
            long curlen = part_f.length();
            long lastcheck = 0;
            int index;

            while ((index = bis.read(b)) > 0) {
                fos.write(b, 0, index);
                curlen += index;
                long curtime = new Date().getTime();
                // Progress is reported on the first chunk and after that at most about once per
                // second.
                if (lastcheck == 0 || curtime - lastcheck > 1000) {
                    // With 1000 bytes on disk before this call, 500 read so far and totalLength
                    // 2000, curlen is 1500 and the percentage is 75; when totalLength is not
                    // positive the percentage stays 0.
                    int curpercent = totalLength > 0 ? (int) (100 * curlen / totalLength) : 0;
                    updateProgressNotification();
                    if (callback != null)
                        callback.updateAppProgressChanged(curpercent);
                    lastcheck = curtime;
                }
                // Cancellation is checked after each chunk and leaves the loop normally, so a
                // cancelled download is not counted as failed.
                if (cancelled)
                    break;
            }
            readFailed = false;
        } catch (Exception e) {
            readFailed = true;
            e.printStackTrace();
        }
        // a failed close counts as a failed download
        try {
            bis.close();
            fos.close();
            failed = readFailed;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!failed) {
            if (f.exists()) {
                f.delete();
            }
            // A cancelled download leaves its part file unrenamed, so a later start resumes from
            // its length.
            if (!cancelled) {
                part_f.renameTo(f);
                // Makes the finished APK world-readable (mode 644) before the install prompt.
                String cmd = "chmod 644 " + f.getPath();
                try {
                    Runtime.getRuntime().exec(cmd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When cancelled, this only removes the notification, and promptInstall() returns at
            // once.
            showResultNotification(false);
            promptInstall();
        }
        return failed;
    }

    public static void start(Context context, UpdateInfo info, DownloadCallback callback) {
        if (instance == null)
            instance = new ApkUpdater();
        instance.startThread(context, info, callback);
    }

    private void startThread(Context ctx, UpdateInfo data, DownloadCallback callback) {
        // A null data argument keeps the info from the previous start.
        if (data != null) {
            this.info = data;
        }
        // Only one download runs per instance; the constructor's thread is never started, so the
        // first call passes this check.
        if (thread.isAlive())
            return;
        context = ctx;
        this.callback = callback;
        cancelled = false;
        // A Thread cannot be restarted, so each start creates a new one.
        thread = new Thread(this);
        thread.setName("Update App Thread " + thread);
        thread.start();
    }

    public static void cancel() {
        // the running download's own flag, so a later start does not reset it
        if (instance != null)
            instance.cancelled = true;
        instance = null;
    }

    private void updateProgressNotification() {
        if (info.updateType != 0)
            return;

        // The notification is built on the first progress update and reused afterwards.
        if (notification == null) {
            createStartNotification();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(context.getPackageName());
        intent.addCategory("android.intent.category.LAUNCHER");
        notification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                notificationId, notification);
    }

    private void showResultNotification(boolean failed) {
        Intent intent = null;
        // A cancelled download clears its notification and fires no callback.
        if (cancelled) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(notificationId);
            return;
        }

        if (callback != null) {
            if (failed)
                callback.updateAppFailed();
            else
                callback.updateAppEnd();
        }

        // Callbacks fire for every update type, but the result notification is shown only for type
        // 0.
        if (info.updateType != 0)
            return;

        String title;
        if (failed) {
            title = context.getString(R.string.DownloadNotification_DownloadFailed);
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setPackage(context.getPackageName());
            intent.addCategory("android.intent.category.LAUNCHER");
        } else {
            title = context.getString(R.string.DownloadNotification_DownloadComplete);
            File root = AppDirs.getUpdateDir();
            // On success the notification opens the downloaded file as an APK through ACTION_VIEW.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(new File(root, info.apkFileName)),
                    "application/vnd.android.package-archive");
        }
        Notification notification = new Notification(R.drawable.stat_sys_download, title,
                System.currentTimeMillis());
        // The result notification disappears once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                notificationId, notification);
    }

    public void download() {
        long rangeStart = 0;
        try {
            File f = getDownloadFile();
            File part_f = getPartFile();
            // An existing part file sets the resume offset; otherwise an empty one is created so
            // writeStream() can append to it.
            if (part_f.exists()) {
                rangeStart = part_f.length();
            } else {
                part_f.createNewFile();
            }
            URL url = new URL(info.updateUrl);
            HttpURLConnection conn = null;
            // When NetworkUtils reports type 1, the request goes through the system's default HTTP
            // proxy.
            if (NetworkUtils.getNetworkType(DialogUtils.appContext) == 1) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                        android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.addRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.66");
            // Setting Accept-Encoding explicitly keeps the connection from asking for gzip, so
            // lengths and Range offsets count the same bytes that are written to disk.
            conn.setRequestProperty("Accept-Encoding", "");
            // Asks only for the bytes after those already stored.
            if (rangeStart > 0) {
                conn.addRequestProperty("Range", "bytes=" + rangeStart + "-");
            }
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            // Connect and read each time out after 30 seconds; a timeout throws and takes the
            // retry path below.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            InputStream is = conn.getInputStream();
            // For a partial response this is the remaining byte count, not the full size.
            int totalLen = conn.getContentLength();

            // 检查下载位置
            if (getRangeStart(conn, part_f) != rangeStart) {
                // A server that ignores Range sends the whole file with no Content-Range, which
                // gives 0 instead of the stored length; the part file is then deleted so the retry
                // starts from zero.
                part_f.delete();
                if (retryCount < 4) {
                    retryCount++;
                    scheduleRetry();
                }
                return;
            }
            // With 1000 bytes stored and a Content-Length of 1000, totalLength is 2000.
            totalLength = rangeStart + totalLen;

            // False means the file was completed or the download cancelled, so nothing is left to
            // do.
            if (!writeStream(conn, is, f, part_f)) {
                return;
            }
            // 接受错误

            if (retryCount < 4) {
                retryCount++;
                scheduleRetry();
            } else {
                // Once four retries are used, the failure goes to the callback and the
                // notification.
                showResultNotification(true);
            }
        } catch (Exception e) {
            // Every exception, including a failed connection, a timeout or a null file, takes the
            // same retry path.
            if (retryCount < 4) {
                retryCount++;
                scheduleRetry();
            } else {
                showResultNotification(true);
                e.printStackTrace();
            }
        }
    }

    public void promptInstall() {
        if (cancelled) {
            return;
        }
        // Records which URL was downloaded; run() compares it on the next start to skip
        // downloading again.
        ConfigManager.putString("apkUpdateUrl", info.updateUrl);
        ConfigManager.putLong("apkUpdateDate", System.currentTimeMillis());

        String showMessage = null;
        // The dialog message depends on whether the mobile network is online.
        if (NetworkManager.isMobileNetworkOnline()) {
            try {
                showMessage = info.apkFileName
                        + context.getResources().getString(R.string.download_apk_toast_message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showMessage = context.getResources().getString(R.string.update_wifi_messge);
        }
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_DOWNLOAD_FILENAME", info.apkFileName);
        bundle.putString("BUNDLE_DOWNLOAD_TITLE",
                context.getResources().getString(R.string.update_newVersionDetect));
        bundle.putString("BUNDLE_DOWNLOAD_MESSAGE", showMessage + "");
        bundle.putString("BUNDLE_DOWNLOAD_PATH", "memory");
        Intent dialogIntent = new Intent();
        // NEW_TASK is required to start an activity from a context that may not be an Activity.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.putExtra("BUNDLE_DOWNLOAD", bundle);
        dialogIntent.setClass(context, DownloadApkDialog.class);
        context.startActivity(dialogIntent);
    }

    @Override
    public void run() {
        File f = getDownloadFile();
        String url = ConfigManager.getString("apkUpdateUrl", null);
        // Only promptInstall() writes the stored URL, so a match plus an existing file means this
        // update was already completed.
        if (url != null && url.equals(info.updateUrl) && f.exists()) {
            promptInstall();
        } else {
            if (callback != null)
                callback.updateAppStart();
            download();
        }
    }
    
    /**
     * Creates an unstarted thread so that startThread() can call isAlive() on the first start.
     */
    public ApkUpdater() {
        cancelled = false;
        thread = new Thread(this);
        thread.setName("Update App Thread" + thread);
    }
}
