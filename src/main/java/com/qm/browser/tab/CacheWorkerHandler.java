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
    private static final int OVO_MESSAGE_CHECK_AND_FREEZE_CACHE = 108;
    private static final int OVO_MESSAGE_CHECK_AND_THAW_CACHE = 109;
    private static final int OVO_MESSAGE_FREEZE_CACHE = 110;
    private static final int OVO_MESSAGE_THAW_CACHE = 111;
    private static final int OVO_MESSAGE_CHECK_CACHE = 112;

    private static CacheWorkerHandler instance;
    private static boolean cacheEnabled = true;

    private CacheWorkerHandler(Looper looper) {
        super(looper);
    }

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

                CacheRequest pair = (CacheRequest) msg.obj;
                CustomCacheManager.CacheResult result = CustomCacheManager.createCacheFile(pair.url, pair.statusCode, pair.responseInfo, pair.mimeType, pair.cacheId, false);
                if (result != null) {

                    result.contentLength = pair.responseInfo.getContentLength();
                    long contentLength = result.contentLength;

                    if (contentLength > CustomCacheManager.maxCacheFileSize) {
                        CustomCacheManager.cleanupCacheFile(result);
                        return;
                    }

                    try {
                        byte[] feedBuffer = new byte[4096];
                        int lenRead;
                        while ((lenRead = pair.inputStream.read(feedBuffer)) > 0) {
                            result.outputStream.write(feedBuffer, 0, lenRead);
                        }
                    } catch (IOException e) {
                        CustomCacheManager.cleanupCacheFile(result);
                    } finally {

                        try {
                            pair.inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    CustomCacheManager.saveCacheFile(pair.url, pair.cacheId, result);
                }
                break;

            case OVO_MESSAGE_CHECK_AND_FREEZE_CACHE:
                CustomCacheManager.trimCache();
                break;

            case OVO_MESSAGE_CHECK_AND_THAW_CACHE:
                CustomCacheManager.clearCache();
                break;

            case OVO_MESSAGE_FREEZE_CACHE:
                if (!cacheEnabled) {
                    CustomCacheManager.endCacheTransaction();
                    CustomCacheManager.startCacheTransaction();
                } else {
                    return;
                }
                sendEmptyMessageDelayed(OVO_MESSAGE_FREEZE_CACHE, 1000 * 60);
                break;

            case OVO_MESSAGE_CHECK_CACHE:
                if (CustomCacheManager.resumeCacheTransaction()) {
                    cacheEnabled = false;
                    sendEmptyMessageDelayed(OVO_MESSAGE_FREEZE_CACHE, 1000 * 60);
                } else {
                    sendEmptyMessageDelayed(OVO_MESSAGE_CHECK_CACHE, 1000 * 60);
                }
                break;

            case OVO_MESSAGE_THAW_CACHE:
                if (CustomCacheManager.pauseCacheTransaction()) {
                    cacheEnabled = true;
                    removeMessages(OVO_MESSAGE_FREEZE_CACHE);
                }
                break;
        }
    }

    public static class CacheRequest {
        public InputStream inputStream;
        public String url;
        public String mimeType;
        public int statusCode;
        public long cacheId;
        public HttpResponseInfo responseInfo;
    }

}
