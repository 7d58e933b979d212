/*
 * Returns a bitmap for one image URL right away, and fetches the real image in the background when
 * it is not cached yet. load looks up a cached path through ImageIndexCache and decodes one of
 * three things: a bundled asset, a local file, or the images/navgrid.png placeholder. When nothing
 * is cached, load starts a DownloadTask on a new thread. That task accepts only an image/png
 * response and copies it into a cache file, records the path in the index, then calls
 * onCachedFileReady, which decodes the file and hands the bitmap to every listener registered
 * through load. cachedPath and the listener list are shared between the caller's thread and the
 * download thread.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.graphics.Bitmap;

import com.qm.browser.utils.BitmapUtils;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * ImageFetcher is the implementation of the image caching.
 * </p>
 */
public class ImageFetcher {
    private String url;
    private String cachedPath;
    private Context context;
    /**
     * Set on the first startDownload and never cleared, so each instance downloads at most once,
     * even after a failure or a cancel.
     */
    private DownloadTask downloadTask;
    /**
     * Copy-on-write so the download thread can iterate it in onCachedFileReady while load adds
     * listeners from another thread.
     */
    private List<BitmapListener> listeners;

    private ImageFetcher(Context context, String url) {
        this.context = context;
        this.url = url;
        this.listeners = new CopyOnWriteArrayList<BitmapListener>();
    }

    /**
     * Callers must check for null, which comes back for a null context or a null or empty url.
     */
    public static ImageFetcher create(Context context, String url) {
        if (context == null || url == null || "".equals(url)) {
            return null;
        }else {
            return new ImageFetcher(context, url);
        }
    }

    public interface BitmapListener {
        void onBitmapLoaded(Bitmap bitmap);
    }

    private void onDownloadFailed(String url) {

    }

    /**
     * Downloads the image in the background and stores it in the cache.
     */
    private class DownloadTask implements Runnable {
        private boolean aborted;
        /**
         * Volatile because cancel is called from another thread; it is read only after the
         * transfer, so a cancelled download still writes its file but is neither indexed nor
         * announced.
         */
        private volatile boolean cancelled = false;

        private ImageFetcher owner;
        public DownloadTask(ImageFetcher owner) {
            super();

            this.owner = owner;
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            if (owner == null) {
                return;
            }

            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            HttpURLConnection connection = null;
            boolean connected = false;
            String file = null;
            try {
                URL httpUrl = new URL(owner.url);
                // Proxy mode 1 routes the request through the system default HTTP proxy host and
                // port; any other mode uses a direct openConnection.
                if (NetworkUtils.getProxyMode(DialogUtils.appContext) == 1) {
                    SocketAddress sa = new InetSocketAddress(
                            android.net.Proxy.getDefaultHost(),
                            android.net.Proxy.getDefaultPort());
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);
                    connection = (HttpURLConnection) httpUrl.openConnection(proxy);
                } else {
                    connection = (HttpURLConnection) httpUrl.openConnection();
                }
                connection.setRequestMethod("GET");
                connection.connect();
                connected = true;

                String resType = connection.getContentType();
                // The match is exact and ignores case, so "image/png" passes while "image/jpeg" or
                // "image/png; charset=x" throws and ends in the catch block.
                if (resType != null && resType.equalsIgnoreCase("image/png")) {
                    InputStream in = connection.getInputStream();
                    bis = new BufferedInputStream(in);
                } else {
                    throw new Exception("Response Type Error");
                }

                // The index chooses where the file goes, keyed by the URL with a ".png" suffix; a
                // null result is treated like any other failure.
                file = ImageIndexCache.getInstance(context).createCacheFile(owner.url, ".png");
                if (file == null) {
                    throw new Exception("Failed to create cache file");
                }
                File ff = new File(file);
                bos = new BufferedOutputStream(new FileOutputStream(ff));

                int readCount;
                byte[] buffer = new byte[8 * 1024];
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while (!aborted && (readCount = bis.read(buffer)) > 0) {
                    bos.write(buffer, 0, readCount);
                }
            } catch (Exception e) {
                // Clearing file makes the step after finally skip indexing and notification for
                // any failure above.
                file = null;
                if (owner != null) {
                    owner.onDownloadFailed(owner.url);
                }
            } finally {
                try {
                    if (bis != null) bis.close();
                    if (bos != null) bos.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }

                if (connection != null && connected) {
                    // Only release a connection that was actually established.
                    connection.disconnect();
                }
            }

            // Runs on the download thread, so listeners receive the bitmap on that thread, not the
            // one that called load.
            if (file != null && owner != null && !cancelled) {
                ImageIndexCache.getInstance(context).putPath(owner.url, file);
                owner.onCachedFileReady(file);
            }
        }
    }

    /**
     * Handles the downloaded file directly
     *
     * @param file the cached file
     */
    private void onCachedFileReady(String file) {
        // Stored so that later load calls read this file directly instead of asking the index
        // again.
        this.cachedPath = file;

        InputStream is;
        try {
            is = new FileInputStream(this.cachedPath);
        } catch (FileNotFoundException e) {
            return;
        }

        // Listeners are told only when decoding yields a bitmap; a file that cannot be opened or
        // decoded notifies nobody.
        Bitmap bp = BitmapUtils.decodeSafely(is);
        if (bp != null) {
            for (BitmapListener bl : this.listeners) {
                bl.onBitmapLoaded(bp);
            }
        }

        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void startDownload() {
        if (this.downloadTask != null) {
            return;
        }

        this.downloadTask = new DownloadTask(this);
        new Thread(downloadTask).start();
    }

    /**
     * Registers the listener once (null is allowed and skipped), then decodes on the calling
     * thread whatever is available now. For example, on a first call with nothing cached it
     * returns the placeholder bitmap and starts a download; the listener later receives the real
     * image.
     */
    public Bitmap load(BitmapListener listener) {
        if (listener != null) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }

        if (this.cachedPath == null) {
            // Asks the index only while no path is known; once found or downloaded, the path is
            // reused.
            this.cachedPath = ImageIndexCache.getInstance(context).resolvePath(url);
        }

        InputStream is;
        if (this.cachedPath == null) {
            try {
                is = context.getAssets().open("file:///android_asset/images/navgrid.png"
                        .substring("file:///android_asset/".length()));
                // Reached only when the placeholder asset opened, so a missing placeholder returns
                // null without starting a download.
                startDownload();
            } catch (IOException ignored) {
                return null;
            }
        } else if (this.cachedPath.startsWith("file:///android_asset")) {
            try {
                is = context.getResources().getAssets().open(
                        this.cachedPath.substring(this.cachedPath.indexOf("android_asset")
                                + "android_asset/".length()));
            } catch (IOException e) {
                return null;
            }
        } else {
            try {
                is = new FileInputStream(this.cachedPath);
            } catch (FileNotFoundException e) {
                // A recorded file that no longer exists falls back to the placeholder; no new
                // download is started here.
                try {
                    is = context.getAssets().open("file:///android_asset/images/navgrid.png"
                            .substring("file:///android_asset/".length()));
                }catch (IOException ignored) {
                    return null;
                }
            }
        }

        // May be null when decoding fails.
        Bitmap bp = BitmapUtils.decodeSafely(is);
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
        }
        return bp;
    }

    /**
     * Only sets the flag: the transfer still runs to the end, but its result is not indexed or
     * passed to listeners.
     */
    public void cancel() {
        if (this.downloadTask != null) {
            this.downloadTask.cancel();
        }
    }


}
