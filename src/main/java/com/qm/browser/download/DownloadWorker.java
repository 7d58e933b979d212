/*
 * Downloads one file over HTTP into a temporary ".dt" file in the downloads directory, resuming
 * from that file's length with a Range request, and renames it to the target name when the stream
 * ends without cancel or stop. run waits until the previous worker in a chain has finished, calls
 * download, then wakes the next worker, so chained workers run one at a time in order. download
 * opens the connection, needsRestart checks the server's Content-Range against the resume offset,
 * and transferData copies bytes while reporting progress to the DownloadManager. Failed attempts
 * are retried after a pause, while cancel and stop set volatile flags that the copy loop and retry
 * path check.
 */
package com.qm.browser.download;

import com.qm.browser.utils.AppDirs;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * For chaining, the previous worker's setNext must name this worker and its thread before that
 * worker finishes; otherwise notifyNext skips it and the wait in run gets no notify.
 */
public class DownloadWorker implements Runnable {
    private DownloadTask info;
    private boolean paused;
    /**
     * Start offset parsed from the last response's Content-Range, 0 when that header is absent.
     */
    private int rangeStart = 0;
    /**
     * Length of the temp file at the start of an attempt; sent as the Range start, added to the
     * content length for the total, and reset to 0 when the server ignores the range.
     */
    private int resumeOffset = 0;
    private int progressPercent = 0;
    /**
     * Bytes in the temp file including the resumed part; passed to the manager on stop, cancel and
     * finish.
     */
    private int bytesWritten = 0;
    /**
     * Read by the next worker's thread in run.
     */
    private volatile boolean finished = false;
    private DownloadManager manager;
    /**
     * Set from other threads through cancel and stop and polled in the copy loop; cancelled
     * discards the temp file, aborted keeps it for a later resume.
     */
    private volatile boolean cancelled, aborted;
    /**
     * retryCount counts retries after failed attempts, at most 4; failNotified limits the final
     * markError to one call; completed makes later download calls return at once.
     */
    private int retryCount = 0;
    private int failNotified = 0;
    private boolean completed = false;

    private DownloadWorker previousWorker = null;
    private Thread previousThread = null;
    private DownloadWorker nextWorker = null;
    private Thread nextThread = null;

    public DownloadWorker(DownloadTask info,
                          DownloadManager manager,
                          DownloadWorker previousWorker,
                          Thread previousThread) {
        super();
        this.manager = manager;
        this.info = info;
        this.cancelled = false;
        this.aborted = false;
        this.previousWorker = previousWorker;
        this.previousThread = previousThread;
    }

    /**
     * Blocks the worker thread for 15 seconds, then calls download again recursively, so each
     * retry adds a stack frame. A stop during the sleep ends the chain, and an interrupt gives up
     * on the retry.
     */
    private void scheduleRetry() {
        try {
            Thread.sleep(15000);
            if (aborted) return;
            download();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the external downloads directory and falls back to the internal one. Returns null,
     * reporting an error unless stopped, when neither exists or when the file name resolves
     * outside the directory, such as "../x".
     */
    private File getTargetFile() {
        File downloadsDir = null;
        if (AppDirs.getDownloadsDir() != null) {
            downloadsDir = AppDirs.getDownloadsDir();
        } else if (AppDirs.getInternalDownloadsDir() != null) {
            downloadsDir = AppDirs.getInternalDownloadsDir();
        }
        File targetFile = null;
        if (downloadsDir != null) {
            targetFile = new File(downloadsDir, info.getFileName());
            if (!isInside(downloadsDir, targetFile)) {
                if (aborted == false) {
                    manager.markError(info);
                }
                return null;
            }
        } else {
            if (aborted == false) {
                manager.markError(info);
            }
            return null;
        }
        return targetFile;
    }

    /**
     * Same directory choice and checks as getTargetFile, for the name plus ".dt"; download reads
     * the resume offset from this file's length.
     */
    private File getTempFile() {
        File downloadsDir = null;
        if (AppDirs.getDownloadsDir() != null) {
            downloadsDir = AppDirs.getDownloadsDir();
        } else if (AppDirs.getInternalDownloadsDir() != null) {
            downloadsDir = AppDirs.getInternalDownloadsDir();
        }
        File tempFile = null;
        if (downloadsDir != null) {
            tempFile = new File(downloadsDir, info.getFileName() + ".dt");
            if (!isInside(downloadsDir, tempFile)) {
                if (aborted == false) {
                    manager.markError(info);
                }
                return null;
            }
        } else {
            if (aborted == false) {
                manager.markError(info);
            }
            return null;
        }
        return tempFile;
    }

    /**
     * Canonical paths resolve ".." and symlinks first. The trailing separator keeps a sibling such
     * as /data/dl2/f from passing as inside /data/dl. An IOException counts as outside.
     */
    private static boolean isInside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true on error. The temp file is opened for appending and bytesWritten starts at
     * resumeOffset, so a resumed body continues after the existing bytes. After stop it keeps the
     * temp file and calls neither finishDownload nor abortDownload.
     */
    private boolean transferData(URLConnection c, InputStream s,
                                 File targetFile, File tempFile) {
        BufferedInputStream in = null;
        boolean error = false;
        FileOutputStream out = null;
        try {
            in = new BufferedInputStream(s);
            out = new FileOutputStream(tempFile, true);
            byte[] data = new byte[4096];
            int count;
            bytesWritten = resumeOffset;
            boolean updateNow = true;
            int lastUpdate = 0;
            int newTime;
            // Ends at end of stream, where read returns -1, or once cancel or stop sets a flag.
            while (updateNow && !cancelled && !aborted) {
                count = in.read(data);
                if (count > 0) {
                    out.write(data, 0, count);
                    bytesWritten = bytesWritten + count;
                } else {
                    updateNow = false;
                }
                newTime = (int) (new Date().getTime());
                // Report progress at most once per second
                if ((lastUpdate == 0 || (newTime - lastUpdate) > 1000)
                        && (!cancelled && !aborted)) {
                    // The long product avoids int overflow: 30,000,000 bytes times 100 exceeds the
                    // int range. Example: 512,000 of 2,048,000 gives 25. When the total is not
                    // positive the last percent is kept.
                    if (info.getTotalLength() > 0) {
                        progressPercent = (int) (((long) bytesWritten
                                * 100) / info.getTotalLength());
                    }
                    info.setDownloadedLength(bytesWritten);
                    info.setProgress(progressPercent);
                    manager.notifyProgress(info);
                    lastUpdate = newTime;
                }
            }
        } catch (Exception e) {
            error = true;
        }
        // A failure while closing also marks the attempt as failed, so the rename below does not
        // run.
        try {
            out.close();
            in.close();
        } catch (Exception e) {
            error = true;
        }
        if (!error && !aborted) {
            if (cancelled) {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                manager.abortDownload(info, bytesWritten);
            } else {
                // An existing file with the target name is removed so the rename can take its
                // place.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                tempFile.renameTo(targetFile);
                try {
                    // 让其他应用也能读取下载的文件
                    targetFile.setReadable(true, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteTempFiles();
                completed = true;
                manager.finishDownload(info, bytesWritten);
            }
        }
        return error;
    }

    /**
     * Only sets the flag; the copy loop sees it on its next pass, and download then skips retries.
     */
    public void cancel() {
        this.cancelled = true;
    }

    // Stores the response's Etag and Last-Modified on the task and checks the
    // Content-Range start. Returns true when the server did not resume at the
    // expected offset; the temp file is then deleted.
    boolean needsRestart(HttpURLConnection c, DownloadTask info,
                             File tempFile) {
        // 获取具体下载文件的两个变量的值
        String etag = c.getHeaderField("Etag");
        if (etag == null) {
            etag = "";
        }
        String lastModify = c.getHeaderField("Last-Modified");
        if (lastModify == null) {
            lastModify = "";
        }
        String contentRange = c.getHeaderField("Content-Range");
        if (contentRange == null)
            contentRange = "";
        boolean restart = false;
        rangeStart = 0;
        // Example: "bytes 1000-1999/2000" skips the leading non-digits and parses "1000".
        int rangeEnd = contentRange.indexOf('-');
        if (rangeEnd >= 0) {
            int start = 0;
            while (start < rangeEnd
                    && (contentRange.charAt(start) < '0' || contentRange
                    .charAt(start) > '9'))
                start++;
            rangeStart = Integer.parseInt(contentRange.substring(start, rangeEnd));
        }
        String oldEtag = info.getEtag();
        info.setEtag(etag);
        String oldLastModify = info.getLastModify();
        info.setLastModify(lastModify);
        // The comparison results are not used; a changed entry does not force a restart
        oldEtag.compareToIgnoreCase(etag);
        oldLastModify.compareToIgnoreCase(lastModify);
        // If the server resent from 0 while resumeOffset is 1000, the stale data is dropped, so
        // the retry download schedules starts from scratch.
        if (rangeStart != resumeOffset) {
            // Don't have correct Range in header response
            tempFile.delete();
            resumeOffset = 0;
            restart = true;
        }
        return restart;
    }

    /**
     * Checks both directories, not only the one getTempFile picks, and removes the ".dt" file
     * wherever it exists.
     */
    public void deleteTempFiles() {
        if (AppDirs.getDownloadsDir() != null) {
            File downloadsDir =
                    AppDirs.getDownloadsDir();
            File tempFile = new File(downloadsDir, info.getFileName() + ".dt");
            if (isInside(downloadsDir, tempFile) && tempFile.exists())
                tempFile.delete();
        }
        if (AppDirs.getInternalDownloadsDir() != null) {
            File downloadsDir =
                    AppDirs.getInternalDownloadsDir();
            File tempFile = new File(downloadsDir, info.getFileName() + ".dt");
            if (isInside(downloadsDir, tempFile) && tempFile.exists())
                tempFile.delete();
        }
    }

    /**
     * Runs one attempt and, on failure, retries through scheduleRetry up to 4 times, giving at
     * most 5 attempts 15 seconds apart, then reports the error. Path failures are reported by
     * getTargetFile or getTempFile and are not retried.
     */
    public void download() {

        if (completed)
            return;

        boolean error = false;
        File targetFile = getTargetFile();
        File tempFile = getTempFile();
        if (tempFile != null) {
            HttpURLConnection c = null;
            // A leftover temp file holds partial data from an earlier attempt; its length becomes
            // the resume offset.
            if (tempFile.exists()) {
                resumeOffset = (int) tempFile.length();
            } else {
                try {
                    tempFile.createNewFile();
                } catch (IOException e) {
                    // Ignore
                }
            }
            // A stop that came before connecting ends the attempt with no retry.
            if (aborted) {
                return;
            }
            // The manager is told about the restart only on the first attempt, not on retries.
            if (retryCount == 0) {
                manager.restartDownload(info);
            }
            try {
                URL url = new URL(info.getUrl());
                if (NetworkUtils.getNetworkType(DialogUtils.appContext) == 1) { // 网络类型为 1 时经系统默认代理连接
                    c = (HttpURLConnection) url.openConnection(new Proxy(
                            Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy
                            .getDefaultHost(), android.net.Proxy.getDefaultPort())));
                } else {
                    c = (HttpURLConnection) url.openConnection();
                }
                if (info.getReferer() != null) {
                    c.setRequestProperty("Referer", info.getReferer());
                }
                c.addRequestProperty("User-Agent", info.getUserAgent()
                        .equalsIgnoreCase("") ? "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.66"
                        : info.getUserAgent());
                // An empty Accept-Encoding asks for no content coding, so the bytes appended to
                // the temp file line up with the Range offset.
                c.setRequestProperty("Accept-Encoding", "");
                // Example: with 1000 bytes on disk this sends "bytes=1000-".
                if (resumeOffset > 0) {
                    c.addRequestProperty("Range", "bytes=" + resumeOffset + "-");
                }
                BasicHttpParams httpParameters = new BasicHttpParams();
                // 设置连接超时
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                // 设置socket超时
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                // A timeout surfaces as an exception and counts as a failed attempt.
                c.setConnectTimeout(30000);
                c.setReadTimeout(30000);
                InputStream stream = c.getInputStream();

                int len = c.getContentLength();
                //检查到相应的参数，更新下载任务
                if (!needsRestart(c, info, tempFile)) {
                    // For a partial response Content-Length is the remaining bytes: 1000 on disk
                    // plus 1000 remaining gives a total of 2000.
                    info.setTotalLength(len + resumeOffset);
                    error = transferData(c, stream, targetFile, tempFile);
                } else {
                    // A restart uses up one retry.
                    error = true;
                }
            } catch (Exception e) {
                error = true;
            }
        }

        // 如果下载过程出错
        if (error && !completed) {
            // Cancel and stop suppress both retries and the error report.
            if (!aborted && !cancelled) {
                if (retryCount < 4) {
                    retryCount++;
                    scheduleRetry();
                    return;
                } else {
                    if (failNotified == 0) {
                        manager.markError(info);
                        failNotified++;
                    }
                }
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void setNext(DownloadWorker worker, Thread thread) {
        this.nextWorker = worker;
        this.nextThread = thread;
    }

    /**
     * The aborted flag ends the copy loop and any pending retry while keeping the temp file; the
     * manager gets the byte count and whether this is a pause.
     */
    public void stop(boolean paused) {
        aborted = true;
        this.paused = paused;
        manager.updateNotification(info, bytesWritten, paused);
    }

    /**
     * Locks the next worker's monitor, the one its run waits on, and notifies only when its thread
     * is in the WAITING state.
     */
    public void notifyNext() {
        if (nextThread != null) {
            synchronized (nextWorker) {
                if (nextThread.getState() == Thread.State.WAITING) {
                    nextWorker.notify();
                }
            }
        }
    }

    @Override
    public void run() {
        // Holding this monitor during the check means notifyNext, which needs the same monitor,
        // cannot run between the check and the wait. The wait is skipped if the previous thread
        // has died or its worker finished, and an interrupt ends it early.
        synchronized (this) {
            if (previousThread != null && previousWorker != null
                    && previousThread.isAlive() && !previousWorker.isFinished()) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        download();
        // set before the next worker is woken, so one that checks later does not wait
        finished = true;
        notifyNext();
    }

}
