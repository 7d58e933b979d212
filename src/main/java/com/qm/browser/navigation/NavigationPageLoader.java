/*
 * Supplies the navigation page and keeps it updated. getPage parses the bundled page1.xml and
 * switches to a downloaded copy recorded in ImageIndexCache when that copy is a different page or
 * a newer version; it then may start a background PageDownloadTask. That task sends the page id
 * and version to the configured update server and writes a returned page XML to a new cache file.
 * It records the file under the bundled URL and passes the parsed page to updateCurrentPage, which
 * notifies the listener. getTile shares one ImageFetcher per icon URL, and release cancels work
 * and prunes unused cache files.
 */
package com.qm.browser.navigation;

import android.content.Context;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.utils.ApiRequest;
import com.qm.browser.utils.RemoteServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NavigationPageLoader {
    /**
     * This is the minimum gap between update checks. It is compared against differences of
     * Date.getTime values, so it is in milliseconds, and it is read once in the static block.
     */
    private static final int updateInterval;
    /**
     * This is the address that PageDownloadTask sends its SessionToken to, read from the
     * grid_update_server metadata.
     */
    private static final String gridUpdateServer;
    private static ImageIndexCache imageCache;
    private static NavigationPageLoader instance;
    private Context context;
    private PageData currentPage;
    private PageDownloadTask downloadTask;
    /**
     * Holds one ImageFetcher per icon URL; access in getTile is guarded by synchronizing on this
     * map.
     */
    private Map<String, ImageFetcher> tiles;
    private PageChangeListener listener;

    private NavigationPageLoader(Context context) {
        this.context = context;
        this.currentPage = null;
        this.downloadTask = null;
        this.listener = null;
        this.imageCache = ImageIndexCache.getInstance(context);
        this.tiles = new HashMap();
    }

    /**
     * The first caller's Context is kept for the life of the singleton, and later Contexts are
     * ignored.
     */
    public static NavigationPageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new NavigationPageLoader(context);
        }
        return instance;
    }

    // No-op hook.
    private void onLoadFailed() {
    }

    /**
     * Records the time of this successful update. A null page (no new page) changes nothing else;
     * the listener sees the old page before it is replaced.
     */
    private void updateCurrentPage(PageData page) {
        // The bundled page URL doubles as the config key for the last update time, which
        // startPageDownload reads to throttle checks. A server reply with a non-zero code arrives
        // here with null and still resets the throttle.
        ConfigManager.putLong("file:///android_asset/page/page1.xml", new Date().getTime());
        if (page == null)
            return;

        if (this.listener != null) {
            this.listener.onPageChanged(this.currentPage, page);
        }
        this.currentPage = null;
        this.currentPage = page;
    }

    // Starts a background update unless the last one is more recent than the configured interval.
    private void startPageDownload(PageData page, String cacheKey, PageChangeListener listener) {
        // The listener is replaced on every call with a page and key, even when no download
        // starts.
        if ((page != null) && (cacheKey != null)) {
            this.listener = listener;
            Date now = new Date();
            Long lastUpdate = ConfigManager.getLong("file:///android_asset/page/page1.xml", -1L);
            // -1 means no update has been recorded yet. For example, with an interval of 3600000
            // and a last update 1000000 ms ago, no task starts; once 3600000 ms have passed, one
            // does.
            if ((lastUpdate.longValue() == -1L) || (now.getTime() - lastUpdate.longValue() >= updateInterval)) {
                this.downloadTask = new PageDownloadTask(page, cacheKey);
                // Each start replaces downloadTask, so release can cancel only the most recent
                // task.
                new Thread(this.downloadTask).start();
            }
        }
    }

    public void release() {
        if (this.downloadTask != null)
            this.downloadTask.cancel();

        // The map is not cleared, so getTile after release returns these same fetcher objects.
        for (ImageFetcher fetcher : this.tiles.values()) {
            if (fetcher == null) continue;
            fetcher.cancel();
        }
        // This also removes page copies from earlier downloads, because putPath replaced their
        // index entry under the same key.
        this.imageCache.pruneUnusedFiles();
    }

    /**
     * Empty or null icon URLs fall back to the bundled navgrid image; one fetcher is kept per URL.
     */
    public ImageFetcher getTile(String iconUrl) {
        if (iconUrl == null || "".equals(iconUrl))
            iconUrl = "file:///android_asset/images/navgrid.png";

        // Holding the lock across the lookup and the creation means two threads asking for the
        // same URL get one shared fetcher.
        synchronized (this.tiles) {
            ImageFetcher fetcher = tiles.get(iconUrl);

            if (fetcher == null) {
                fetcher = ImageFetcher.create(context, iconUrl);
                tiles.put(iconUrl, fetcher);

            }
            return fetcher;
        }
    }

    public PageData getPage(PageChangeListener callback) {
        // The page is parsed only on the first call. Later calls reuse currentPage and only
        // reconsider starting a download.
        if (currentPage == null) {
            try {
                currentPage = PageXmlParser.parseFromPath(context, "file:///android_asset/page/page1.xml");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Prefer a downloaded copy when it is a different page or a newer version
            String filePath = ImageIndexCache.getInstance(context).resolvePath("file:///android_asset/page/page1.xml");
            if (filePath != null) {
                PageData cachedPage = null;
                try {
                    cachedPage = PageXmlParser.parseFromPath(context, filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // For example, bundled id A version 3 against cached id A version 5 picks the
                // cached page, while cached A version 2 keeps the bundled one. A cached page with
                // any other id wins regardless of version. If the bundled parse failed, the cached
                // result is used even when it is null.
                if (currentPage == null || cachedPage != null
                        && (!cachedPage.getId().equals(currentPage.getId()) || cachedPage.getVersion() > currentPage.getVersion())) {
                    currentPage = cachedPage;
                }
            }
        }
        // currentPage can be null here when both parses failed; startPageDownload then does
        // nothing.
        startPageDownload(currentPage, "file:///android_asset/page/page1.xml", callback);
        return currentPage;
    }

    static {
        updateInterval = ConfigManager.getMetaDataInt("update_interval");
        gridUpdateServer = ConfigManager.getMetaDataString("grid_update_server");
    }

    /**
     * Called on the PageDownloadTask thread, not the caller's thread, with the page being replaced
     * and its replacement.
     */
    public static abstract interface PageChangeListener {
        public abstract void onPageChanged(PageData oldPage, PageData newPage);
    }

    private class PageDownloadTask implements Runnable {
        /**
         * Volatile so that a cancel from another thread is seen by run. The flag only stops the
         * final page swap, not the request or the cache file write.
         */
        private volatile boolean cancelled = false;
        private PageData page;
        private String cacheKey;

        public PageDownloadTask(PageData page, String cacheKey) {
            this.page = page;
            this.cacheKey = cacheKey;
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            // The tag is sent with the request and must come back unchanged in the reply's tag
            // field, or the reply is dropped.
            NavigationPageLoader.SessionToken token = new NavigationPageLoader.SessionToken(this.page.getId(), this.page.getVersion(), "SDFQ34R");

            ApiRequest request = ApiRequest.create(NavigationPageLoader.gridUpdateServer);
            try {
                String response = request.parse(token, String.class, NavigationPageLoader.this.context);

                ByteArrayInputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    JSONObject jsonData = new JSONObject(response);
                    if (!"SDFQ34R".equals(jsonData.getString("tag"))) {
                        NavigationPageLoader.this.onLoadFailed();
                        return;
                    }
                    // A non-zero code means there is no new page. The update time is still
                    // recorded, which defers the next check by a full interval.
                    int errorCode = Integer.parseInt(jsonData.getString("code"));
                    if (errorCode != 0) {
                        NavigationPageLoader.this.updateCurrentPage(null);
                        return;
                    }
                    String xmlData = jsonData.getString("data");
                    if (this.page == null) {
                        return;
                    }
                    // Data without a "<page" marker is ignored. The page is parsed before anything
                    // is written, so a page that fails to parse leaves the cache untouched.
                    if (xmlData.contains("<page")) {
                        byte[] bytes = xmlData.getBytes("UTF-8");
                        inputStream = new ByteArrayInputStream(bytes);
                        PageData pageData = PageXmlParser.parse(NavigationPageLoader.this.context, inputStream);
                        if (pageData != null) {
                            String cachePath = ImageIndexCache.getInstance(NavigationPageLoader.this.context).createCacheFile(this.cacheKey, ".xml");
                            if (cachePath == null) {
                                throw new Exception("Failed to create cache file");
                            }

                            outputStream = new FileOutputStream(new File(cachePath));
                            int off = 0;
                            // Writes in chunks of at most 8192 bytes; for example, 20000 bytes go
                            // out as 8192, 8192 and 3616.
                            while (off < bytes.length) {
                                int len = bytes.length - off;
                                if (len > 8192)
                                    len = 8192;

                                outputStream.write(bytes, off, len);
                                off += len;
                            }
                            outputStream.flush();

                            // The file is recorded under the bundled page URL even if the task was
                            // cancelled, so the next fresh getPage resolves to this file.
                            ImageIndexCache.getInstance(NavigationPageLoader.this.context).putPath(this.cacheKey, cachePath);
                            if (!this.cancelled)
                                NavigationPageLoader.this.updateCurrentPage(pageData);
                        }
                    }
                    NavigationPageLoader.this.onLoadFailed();
                } catch (Exception e) {
                    e.printStackTrace();

                    NavigationPageLoader.this.onLoadFailed();
                } finally {
                    try {
                        if (inputStream != null)
                            inputStream.close();
                        if (outputStream != null)
                            outputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

            } catch (RemoteServiceException e) {
                NavigationPageLoader.this.onLoadFailed();
            }
        }
    }

    /**
     * Carries the current page id and version, the tag expected back in the reply, and the session
     * id taken from SessionIdCache when the token is built; it is passed to ApiRequest.parse.
     */
    private class SessionToken {
        private String pageId;
        private int version;
        private String tag;
        private String sessionId;

        public SessionToken(String id, int version, String tag) {
            this.pageId = id;
            this.version = version;
            this.tag = tag;
            sessionId = SessionIdCache.getDefaultInstance().getSessionId();
        }
    }
}
