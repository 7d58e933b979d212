package com.qm.browser.update;

/**
 * A newer version of the app that the update server offers, as ApkUpdater downloads it.
 */
public class UpdateInfo {

    // 0: found by the check at start, the download shows in the status bar; 1: asked for in the
    // settings, the download reports to the DownloadCallback
    int updateType;

    // the APK's file name in AppDirs.getUpdateDir()
    String apkFileName;

    // where the APK is downloaded from
    String updateUrl;
}
