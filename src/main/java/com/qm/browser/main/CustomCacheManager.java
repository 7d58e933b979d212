package com.qm.browser.main;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The browser's own cache of web responses (the images TabWebViewClient fetches through the image
 * proxy). Each response is a file in the cache folder; WebCacheStore indexes it by URL with its
 * type, validators and expiry. Writes run on CacheWorkerHandler's thread.
 */
public class CustomCacheManager {
    // a response longer than this is not cached
    public static long maxCacheFileSize = 2 * 1024 * 1024;
    // trimCache keeps the cache under this size, evicting CACHE_TRIM_AMOUNT more than needed
    private static final long CACHE_THRESHOLD = 6 * 1024 * 1024;
    /**
     * Example: at 7 MB in total, trimCache asks to evict 7 − 6 + 2 = 3 MB, which leaves about 4
     * MB.
     */
    private static final long CACHE_TRIM_AMOUNT = 2 * 1024 * 1024;

    private static File cacheDir;
    private static WebCacheStore store;
    /**
     * This flag is true while the renewable transaction is open. It is read and written only
     * inside the synchronized methods.
     */
    private static boolean transactionRunning = false;

    /**
     * One cached response: the index row's values, and the stream that writes or reads its file.
     */
    public static class CacheResult {
        String filePath; // file name in the cache folder
        String lastModified;
        String etag;
        long expires; // ms since 1970; the entry is stale from then on
        String expiresString;
        String mimeType;
        String encoding;
        int httpStatusCode;
        String location;
        public long contentLength;
        String contentDisposition;
        String crossDomain;
        /**
         * The output stream is open only between createCacheFile and saveCacheFile or
         * cleanupCacheFile.
         */
        public OutputStream outputStream;
        InputStream inputStream;

        public CacheResult() {
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public long getContentLength() {
            return contentLength;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getEncoding() {
            return encoding;
        }
    }

    /**
     * Creates the cache folder and opens the index.
     */
    public static void init(Context context) {
        // The folder is under the app's cache directory, so the system may also delete these files
        // when storage runs low.
        cacheDir = new File(context.getCacheDir(), "webcache");
        cacheDir.mkdirs();
        // Until init runs, store is null and every method returns null or false, or does nothing.
        store = WebCacheStore.getInstance(context);
    }

    /**
     * The cached response of the url with its file opened, or null. When headers is given and the
     * entry is stale, the validators go into it ("if-none-match", "if-modified-since") for the
     * caller to revalidate, and a stale entry without validators counts as missing.
     */
    public static CacheResult getCacheFile(String url, Map<String, String> headers) {
        if (store == null) {
            return null;
        }
        CacheResult result = store.getCacheResult(url);
        if (result == null) {
            return null;
        }
        try {
            // From here on the caller holds an open stream and has to close it.
            result.inputStream = new FileInputStream(new File(cacheDir, result.filePath));
        } catch (IOException e) {
            // An index row whose file cannot be opened is dropped, so the next lookup misses at
            // once.
            store.removeByUrl(url);
            return null;
        }
        // Without headers, a stale entry is returned as it is.
        if (headers != null && result.expires <= System.currentTimeMillis()) {
            if (result.etag == null && result.lastModified == null) {
                // A stale entry that cannot be revalidated is not used. Only its stream is closed;
                // the file and the index row stay.
                close(result.inputStream);
                return null;
            }
            if (result.etag != null) {
                headers.put("if-none-match", result.etag);
            }
            if (result.lastModified != null) {
                headers.put("if-modified-since", result.lastModified);
            }
        }
        return result;
    }

    /**
     * A new entry for a 200 or 301 response, with its file open in outputStream, or null when the
     * response may not be stored (no-store, unless forceCache). Entries are keyed by URL alone;
     * postId is not used.
     */
    public static CacheResult createCacheFile(String url, int statusCode, HttpResponseInfo headers, String mimeType,
            long postId, boolean forceCache) {
        // Only 200 and 301 responses are cached. A null url or missing headers also give null.
        if (store == null || url == null || headers == null || (statusCode != 200 && statusCode != 301)) {
            return null;
        }
        // The header is lower-cased so that the contains checks here and in expiryOf match in any
        // case.
        String cacheControl = headers.getCacheControl() == null ? "" : headers.getCacheControl().toLowerCase(Locale.ENGLISH);
        // forceCache overrides only no-store. A no-cache response is still stale at once.
        if (!forceCache && cacheControl.contains("no-store")) {
            return null;
        }
        CacheResult result = new CacheResult();
        result.httpStatusCode = statusCode;
        result.etag = headers.getEtag();
        result.lastModified = headers.getLastModified();
        result.expiresString = headers.getExpiresString();
        result.location = headers.getLocation();
        result.contentDisposition = headers.getContentDisposition();
        result.crossDomain = headers.getCrossDomain();
        result.expires = expiryOf(cacheControl, headers);
        if (mimeType != null) {
            // "text/html; charset=utf-8": the type, and the charset as the encoding
            String[] parts = mimeType.split(";");
            result.mimeType = parts[0].trim().toLowerCase(Locale.ENGLISH);
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
                    // Only the type is lower-cased; the charset value keeps its case.
                    result.encoding = part.substring("charset=".length());
                }
            }
        }
        try {
            // Each file gets a unique temp name, so a new write never overwrites the file of the
            // entry it will replace.
            File file = File.createTempFile("cache", ".dat", cacheDir);
            result.filePath = file.getName();
            result.outputStream = new FileOutputStream(file);
        } catch (IOException e) {
            // On failure nothing is indexed, and the caller gets null as it would for an
            // uncacheable response.
            return null;
        }
        return result;
    }

    /**
     * max-age (no-cache and Pragma: no-cache count as 0), else Expires; a response that says
     * neither is stale at once, so it is revalidated before each reuse.
     */
    private static long expiryOf(String cacheControl, HttpResponseInfo headers) {
        long now = System.currentTimeMillis();
        // no-cache wins over max-age: "no-cache, max-age=600" is still stale at once.
        if (cacheControl.contains("no-cache") || "no-cache".equalsIgnoreCase(headers.getPragma())) {
            return now;
        }
        int at = cacheControl.indexOf("max-age=");
        if (at >= 0) {
            // Example: "max-age=600, public" gives "600", so the entry expires 600 000 ms from
            // now.
            String value = cacheControl.substring(at + "max-age=".length()).split("[,; ]")[0];
            try {
                // A negative max-age gives a time already past, so the entry is stale at once.
                return now + Long.parseLong(value) * 1000;
            } catch (NumberFormatException e) {
                return now;
            }
        }
        // getExpires is -1 when Expires was missing or could not be parsed.
        return headers.getExpires() > 0 ? headers.getExpires() : now;
    }

    /**
     * Closes the entry's file and indexes it under the url, replacing (and deleting) the url's
     * earlier file. An entry given to cleanupCacheFile is ignored.
     */
    public static void saveCacheFile(String url, long postId, CacheResult result) {
        // The stream is closed first so that the file is complete before it is indexed.
        close(result.outputStream);
        // A file that is already gone (for example after clearCache) is not indexed.
        if (store == null || !new File(cacheDir, result.filePath).exists()) {
            return;
        }
        // The old row is read before insert replaces it, so its file can still be found and
        // deleted.
        CacheResult old = store.getCacheResult(url);
        store.insert(url, result);
        if (old != null && !result.filePath.equals(old.filePath)) {
            new File(cacheDir, old.filePath).delete();
        }
    }

    // Drops an entry that is not to be saved: closes and deletes its file.
    public static void cleanupCacheFile(CacheResult result) {
        close(result.outputStream);
        new File(cacheDir, result.filePath).delete();
    }

    /**
     * Past CACHE_THRESHOLD, evicts the entries that expire first until the cache is
     * CACHE_TRIM_AMOUNT below it.
     */
    public static void trimCache() {
        if (store == null) {
            return;
        }
        long size = store.getTotalSize();
        if (size > CACHE_THRESHOLD) {
            // The amount passed is the excess over the threshold plus the trim amount, so trims do
            // not repeat on every small write.
            List<String> paths = store.evictOldest(size - CACHE_THRESHOLD + CACHE_TRIM_AMOUNT);
            for (String path : paths) {
                new File(cacheDir, path).delete();
            }
        }
    }

    public static void clearCache() {
        if (store == null) {
            return;
        }
        // The index is cleared before the files, so a lookup in between misses rather than failing
        // to open a file.
        store.clear();
        removeAllCacheFiles();
    }

    // Deletes every file in the cache folder (WebCacheStore calls it when it rebuilds the index).
    public static void removeAllCacheFiles() {
        // Before init, cacheDir is null and nothing is deleted.
        File[] files = cacheDir == null ? null : cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static boolean startCacheTransaction() {
        return store != null && store.beginTransaction();
    }

    public static boolean endCacheTransaction() {
        return store != null && store.commitTransaction();
    }

    /**
     * Starts the transaction CacheWorkerHandler renews every minute; true when it is running
     * afterwards, false when there is no index yet.
     */
    public static synchronized boolean resumeCacheTransaction() {
        // A second resume while the transaction is running does not start a nested one.
        if (!transactionRunning && startCacheTransaction()) {
            transactionRunning = true;
        }
        return transactionRunning;
    }

    /**
     * Commits and ends that transaction; true when one was running.
     */
    public static synchronized boolean pauseCacheTransaction() {
        if (!transactionRunning) {
            return false;
        }
        // The commit's result is not passed on; true only says that a transaction was running.
        endCacheTransaction();
        transactionRunning = false;
        return true;
    }

    private static void close(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
