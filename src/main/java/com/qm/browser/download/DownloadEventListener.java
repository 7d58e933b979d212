package com.qm.browser.download;

/**
 * Told of each download event that DownloadManager posts ("EVT_DOWNLOAD_ON_..."), on the thread
 * that called DownloadManager.init; data is the DownloadTask.
 */
public interface DownloadEventListener {
    /**
     * Listeners compare event names as exact strings.
     */
    void onDownloadEvent(String event, Object data);
}
