package com.qm.browser.update;

import android.content.DialogInterface;

/**
 * What a screen hears of an update check it asked for (UpdateManager.checkUpdate with mode 1) and
 * of the download that follows (ApkUpdater). The checking calls and updateAlertDialog come on the
 * main thread; the download calls come on the download thread.
 */
public interface DownloadCallback {

    void updateAppStartChecking();

    void updateAppEndChecking();

    /**
     * A newer version exists: message is the server's URL-encoded description, and listener
     * starts the download when given DialogInterface.BUTTON_POSITIVE.
     */
    void updateAlertDialog(String message, DialogInterface.OnClickListener listener);

    void updateAppStart();

    /**
     * This comes on the download thread, so views have to be updated through the main thread.
     */
    void updateAppProgressChanged(int percent);

    /**
     * This also comes on the download thread.
     */
    void updateAppEnd();

    // the check or the download failed
    void updateAppFailed();
}
