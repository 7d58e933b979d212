/*
 * Runs cache writes and cache upkeep one at a time on a single background thread. getInstance
 * starts a minimum-priority HandlerThread on first use and binds the shared handler to its looper.
 * Callers send messages by code: 100 carries a CacheRequest whose stream is copied into a file
 * that CustomCacheManager creates and then saves. Codes 108 and 109 trim or clear the cache. Codes
 * 110 to 112 run a 60-second commit cycle through the static idle flag: 112 resumes and starts the
 * cycle, 110 commits and reschedules itself, and 111 pauses it and removes any pending 110.
 */
package com.qm.browser.main;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

final class CacheWorkerHandler extends Handler {
    private static CacheWorkerHandler sharedInstance;
    /**
     * Starts true, so a 110 message does nothing until a 112 has resumed the transaction.
     */
    private static boolean idle = true;
    private CacheWorkerHandler(Looper looper) {
        super(looper);
    }

    /**
     * Synchronized so that two threads calling this at the same time on first use still create
     * only one worker thread and one handler.
     */
    static synchronized CacheWorkerHandler getInstance() {
        if (sharedInstance == null) {
            HandlerThread mHandlerThread = new HandlerThread(
                    "CustomWebViewWorkerThread",
                    Thread.MIN_PRIORITY);
            mHandlerThread.start();
            sharedInstance = new CacheWorkerHandler(mHandlerThread.getLooper());
        }
        return sharedInstance;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                CacheRequest request = (CacheRequest) msg.obj;
                CustomCacheManager.CacheResult cacheResult =
                        CustomCacheManager.createCacheFile(request.url, request.httpStatus, request.responseInfo, request.mimeType, request.cacheId, false);
                // A null result from createCacheFile means nothing is written or saved for this
                // request.
                if (cacheResult != null) {
                    cacheResult.contentLength = request.responseInfo.getContentLength();
                    // The size comes from the response info before any byte is read, so an
                    // oversized body is never copied and its cache file is cleaned up at once.
                    if (cacheResult.contentLength > CustomCacheManager.maxCacheFileSize) {
                        CustomCacheManager.cleanupCacheFile(cacheResult);
                    } else {
                        // Copies in 4096-byte chunks until read returns 0 or -1.
                        byte[] buf = new byte[4096];
                        try {
                            int len;
                            while ((len = request.stream.read(buf)) > 0)
                                cacheResult.outputStream.write(buf, 0, len);
                        } catch (IOException e) {
                            CustomCacheManager.cleanupCacheFile(cacheResult);
                        } finally {
                            try {
                                request.stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        CustomCacheManager.saveCacheFile(request.url, request.cacheId, cacheResult);
                    }
                }
                break;
            case 108:
                CustomCacheManager.trimCache();
                break;
            case 109:
                CustomCacheManager.clearCache();
                break;
            case 110:
                // Committing and then starting a new transaction flushes what has been written so
                // far. The message then posts itself again, so the cycle repeats every 60000 ms
                // until idle is set.
                if (!idle) {
                    CustomCacheManager.endCacheTransaction();
                    CustomCacheManager.startCacheTransaction();
                    sendEmptyMessageDelayed(110, 60000L);
                }
                break;
            case 111:
                // Removing pending 110 messages stops the cycle from committing while the
                // transaction is paused.
                if (CustomCacheManager.pauseCacheTransaction()) {
                    idle = true;
                    removeMessages(110);
                }
                break;
            case 112:
                if (CustomCacheManager.resumeCacheTransaction()) {
                    idle = false;
                    sendEmptyMessageDelayed(110, 60000L);
                    break;
                }
                // When resume fails, 112 is sent again in 60 seconds, and this repeats until a
                // resume succeeds.
                sendEmptyMessageDelayed(112, 60000L);
        }
    }

    /**
     * Filled by the sender of a 100 message. Case 100 reads the stream to its end and closes it
     * once the copy loop has run.
     */
    static class CacheRequest {
        String url;
        InputStream stream;
        HttpResponseInfo responseInfo;
        int httpStatus;
        long cacheId;
        String mimeType;
    }
}
