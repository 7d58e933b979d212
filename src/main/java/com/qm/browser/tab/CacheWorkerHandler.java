/*
 * Runs cache writes, trims, clears and periodic cache-transaction commits on one background
 * thread. Callers get the singleton from getInstance and post a message whose what code picks the
 * action. The looper handles messages one at a time in arrival order, so no two messages handled
 * here overlap. Transaction ticks reschedule themselves each minute until a pause message sets the
 * static flag.
 */
package com.qm.browser.tab;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.qm.browser.main.CustomCacheManager;
import com.qm.browser.main.HttpResponseInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handles cache writes and cache maintenance on a worker thread.
 */
public class CacheWorkerHandler extends Handler {

    public static final int OVO_MESSAGE_ADD_CACHE_ENTRY = 100;
    static final int OVO_MESSAGE_TRIM_CACHE = 108;
    private static final int OVO_MESSAGE_CLEAR_CACHE = 109;
    static final int OVO_MESSAGE_CACHE_TRANSACTION_TICK = 110;
    static final int OVO_MESSAGE_PAUSE_CACHE_TRANSACTION = 111;
    static final int OVO_MESSAGE_RESUME_CACHE_TRANSACTION = 112;

    private static CacheWorkerHandler instance;
    /**
     * Starts true, so tick messages do nothing until a resume message succeeds.
     */
    private static boolean transactionPaused = true;

    private CacheWorkerHandler(Looper looper) {
        super(looper);
    }

    /**
     * Creates the worker thread and handler on the first call only; synchronized so concurrent
     * first callers share one thread. getLooper blocks until the started thread's looper is ready,
     * which is why start must come first.
     */
    public static synchronized CacheWorkerHandler getInstance() {
        if (instance == null) {
            HandlerThread thread = new HandlerThread("CustomWebViewWorkerThread", 1);
            thread.start();
            instance = new CacheWorkerHandler(thread.getLooper());
        }
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case OVO_MESSAGE_ADD_CACHE_ENTRY:

                CacheRequest request = (CacheRequest) msg.obj;
                CustomCacheManager.CacheResult result = CustomCacheManager.createCacheFile(request.url, request.statusCode, request.responseInfo, request.mimeType, request.cacheId, false);
                if (result != null) {

                    // The length comes from the HttpResponseInfo rather than from the bytes read,
                    // so an oversized entry is dropped before anything is copied.
                    result.contentLength = request.responseInfo.getContentLength();
                    long contentLength = result.contentLength;

                    if (contentLength > CustomCacheManager.maxCacheFileSize) {
                        CustomCacheManager.cleanupCacheFile(result);
                        return;
                    }

                    try {
                        byte[] feedBuffer = new byte[4096];
                        int lenRead;
                        // Copies in 4 KB chunks until read reports no more bytes; a 10,000-byte
                        // body takes reads of 4096, 4096 and 1808 bytes.
                        while ((lenRead = request.inputStream.read(feedBuffer)) > 0) {
                            result.outputStream.write(feedBuffer, 0, lenRead);
                        }
                    } catch (IOException e) {
                        CustomCacheManager.cleanupCacheFile(result);
                    } finally {

                        try {
                            request.inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    CustomCacheManager.saveCacheFile(request.url, request.cacheId, result);
                }
                break;

            case OVO_MESSAGE_TRIM_CACHE:
                CustomCacheManager.trimCache();
                break;

            case OVO_MESSAGE_CLEAR_CACHE:
                CustomCacheManager.clearCache();
                break;

            case OVO_MESSAGE_CACHE_TRANSACTION_TICK:
                // A tick commits the open transaction, opens a new one and reschedules itself
                // 60,000 ms later; when paused it returns without rescheduling, which ends the
                // tick chain.
                if (!transactionPaused) {
                    CustomCacheManager.endCacheTransaction();
                    CustomCacheManager.startCacheTransaction();
                } else {
                    return;
                }
                sendEmptyMessageDelayed(OVO_MESSAGE_CACHE_TRANSACTION_TICK, 1000 * 60);
                break;

            case OVO_MESSAGE_RESUME_CACHE_TRANSACTION:
                // A failed resume is retried every minute until it succeeds; on success the first
                // tick is scheduled one minute out.
                if (CustomCacheManager.resumeCacheTransaction()) {
                    transactionPaused = false;
                    sendEmptyMessageDelayed(OVO_MESSAGE_CACHE_TRANSACTION_TICK, 1000 * 60);
                } else {
                    sendEmptyMessageDelayed(OVO_MESSAGE_RESUME_CACHE_TRANSACTION, 1000 * 60);
                }
                break;

            case OVO_MESSAGE_PAUSE_CACHE_TRANSACTION:
                if (CustomCacheManager.pauseCacheTransaction()) {
                    transactionPaused = true;
                    // Queued ticks are removed so none fire while paused.
                    removeMessages(OVO_MESSAGE_CACHE_TRANSACTION_TICK);
                }
                break;
        }
    }

    /**
     * Carries one response to be cached: the body stream, which handleMessage reads and closes,
     * plus the values passed to the cache manager.
     */
    public static class CacheRequest {
        public InputStream inputStream;
        public String url;
        public String mimeType;
        public int statusCode;
        public long cacheId;
        public HttpResponseInfo responseInfo;
    }

}
