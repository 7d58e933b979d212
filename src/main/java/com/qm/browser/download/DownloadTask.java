package com.qm.browser.download;

import java.io.File;

/**
 * One download: what DownloadDatabase stores of it (status codes as in DownloadManager: 0 waiting,
 * 1 running, 2 paused, 3 error, 4 finished, 5 queued for automatic resume) and the handle of the
 * DownloadWorker thread that transfers it.
 */
public class DownloadTask {

    private DownloadManager manager;
    private String url;
    private int id;
    private String fileName;
    private String userAgent;
    private String etag;
    private String lastModify;
    /**
     * The worker thread writes these fields and other threads read them, hence volatile. Lengths
     * are byte counts in int, up to 2,147,483,647.
     */
    private volatile int totalLength;
    private volatile int downloadedLength;
    private volatile int progress;
    private volatile int status;
    private int visibility;
    private int invisibility;
    private File folder;
    private String referer;
    // the auto-resume marker (see DownloadManager.resumeQueue)
    private volatile boolean autoResumed = false;
    /**
     * Each start() clears these flags.
     */
    private volatile boolean stopping = false;
    private volatile boolean cancelled = false;
    // set when the download ended in failure
    private volatile boolean failed = false;
    /**
     * start() replaces both. The old pair survives only as the new worker's predecessor.
     */
    private DownloadWorker worker = null;
    private Thread thread = null;

    public DownloadTask(DownloadManager manager, String url, int id, String fileName, String userAgent,
                        String etag, String lastModify, int totalLength, int visibility, int invisibility,
                        File folder, String referer) {
        this.manager = manager;
        this.url = url;
        this.id = id;
        this.fileName = fileName;
        // Nulls become "", so toValues stores empty text rather than NULL for these fields.
        this.userAgent = userAgent == null ? "" : userAgent;
        this.etag = etag == null ? "" : etag;
        this.lastModify = lastModify == null ? "" : lastModify;
        this.totalLength = totalLength;
        this.visibility = visibility;
        this.invisibility = invisibility;
        this.folder = folder;
        this.referer = referer;
    }

    /**
     * Starts a new worker thread for this task. It waits until the given task's worker ends, or,
     * without one, until this task's own previous worker ends, so that a quick pause and resume
     * never has two threads writing the same file.
     */
    public synchronized void start(DownloadTask previous) {
        // The flags are cleared before the new worker exists, so an earlier stop or cancel does
        // not end the new run.
        stopping = false;
        cancelled = false;
        failed = false;
        // Passing another task chains the new worker behind that task's worker instead of this
        // task's own.
        DownloadWorker previousWorker = previous != null ? previous.worker : worker;
        Thread previousThread = previous != null ? previous.thread : thread;
        worker = new DownloadWorker(this, manager, previousWorker, previousThread);
        thread = new Thread(worker, "Download " + fileName);
        if (previousWorker != null) {
            previousWorker.setNext(worker, thread);
        }
        thread.start();
        manager.postEvent("EVT_DOWNLOAD_ON_START", this);
    }

    /** Stops the transfer, keeping the part already written; a task never started only notes it. */
    public synchronized void stop(boolean paused) {
        stopping = true;
        if (worker != null) {
            worker.stop(paused);
        }
    }

    /** Ends the transfer and drops the part already written. */
    public synchronized void cancel() {
        cancelled = true;
        if (worker != null) {
            worker.cancel();
        }
    }

    /**
     * Only the next start() clears this.
     */
    public void markFailed() {
        failed = true;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isStopping() {
        return stopping;
    }

    public boolean isAutoResumed() {
        return autoResumed;
    }

    public void setAutoResumed(boolean autoResumed) {
        this.autoResumed = autoResumed;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getLastModify() {
        return lastModify;
    }

    public void setLastModify(String lastModify) {
        this.lastModify = lastModify;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public int getDownloadedLength() {
        return downloadedLength;
    }

    public void setDownloadedLength(int downloadedLength) {
        this.downloadedLength = downloadedLength;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVisibility() {
        return visibility;
    }

    public int getInvisibility() {
        return invisibility;
    }

    public File getFolder() {
        return folder;
    }

    public String getReferer() {
        return referer;
    }
}
