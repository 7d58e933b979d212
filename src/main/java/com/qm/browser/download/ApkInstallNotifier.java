package com.qm.browser.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.qm.browser.R;
import com.qm.browser.utils.AppDirs;

import java.io.File;

/**
 * Offers to install each APK that finishes downloading (through DownloadApkDialog), and installs
 * a downloaded APK on request.
 */
public class ApkInstallNotifier implements DownloadEventListener {

    private Context context;

    public ApkInstallNotifier(Context context) {
        this.context = context;
    }

    @Override
    public void onDownloadEvent(String event, Object data) {
        if (!"EVT_DOWNLOAD_ON_FINISHED".equals(event)) {
            return;
        }
        // This relies on data being the DownloadTask, as DownloadEventListener states.
        String fileName = ((DownloadTask) data).getFileName();
        // The extension check ignores case, so "GAME.APK" also counts.
        if (fileName == null || !fileName.toLowerCase().endsWith(".apk")) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_DOWNLOAD_FILENAME", fileName);
        bundle.putString("BUNDLE_DOWNLOAD_TITLE", context.getString(R.string.download_apk_toast_title));
        bundle.putString("BUNDLE_DOWNLOAD_MESSAGE", fileName + context.getString(R.string.download_apk_toast_message));
        Intent intent = new Intent(context, DownloadApkDialog.class);
        // NEW_TASK is required to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BUNDLE_DOWNLOAD", bundle);
        context.startActivity(intent);
    }

    /** Hands the APK of that name in either downloads folder to the package installer. */
    public void installApk(String fileName) {
        // the internal folder wins when both hold the name, as in DownloadApkDialog
        File apk = new File(AppDirs.getInternalDownloadsDir(), fileName);
        // getDownloadsDir() may be null. Then only the internal folder is tried.
        if (!apk.exists() && AppDirs.getDownloadsDir() != null) {
            apk = new File(AppDirs.getDownloadsDir(), fileName);
        }
        if (!apk.exists()) {
            // When neither folder holds the file, nothing happens and nothing is reported.
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
