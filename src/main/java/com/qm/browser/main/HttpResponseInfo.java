package com.qm.browser.main;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The headers of a web response that decide whether and how long CustomCacheManager keeps it.
 */
public class HttpResponseInfo {
    private long contentLength = -1;
    private String etag;
    private String lastModified;
    private String expiresString;
    /**
     * Any value not above 0 makes CustomCacheManager fall back to the current time, so the entry
     * is stale at once.
     */
    private long expires = -1;
    private String cacheControl;
    private String pragma;
    private String location;
    private String contentDisposition;
    private String crossDomain;

    public HttpResponseInfo() {
    }

    /**
     * Reads the headers of a connected response; an unparsable Expires date leaves expires at -1.
     */
    public void readHeaders(HttpURLConnection connection) throws IOException {
        // The int from the connection is widened to long; it is -1 when the length is unknown.
        contentLength = connection.getContentLength();
        etag = connection.getHeaderField("ETag");
        lastModified = connection.getHeaderField("Last-Modified");
        expiresString = connection.getHeaderField("Expires");
        // Parsing is skipped when the header is absent.
        if (expiresString != null) {
            expires = connection.getHeaderFieldDate("Expires", -1);
        }
        // Kept raw; CustomCacheManager lowercases it before searching for no-store, no-cache and
        // max-age.
        cacheControl = connection.getHeaderField("Cache-Control");
        pragma = connection.getHeaderField("Pragma");
        location = connection.getHeaderField("Location");
        contentDisposition = connection.getHeaderField("Content-Disposition");
        crossDomain = connection.getHeaderField("X-Permitted-Cross-Domain-Policies");
    }

    // -1 when the response has no Content-Length
    public long getContentLength() {
        return contentLength;
    }

    public String getEtag() {
        return etag;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getExpiresString() {
        return expiresString;
    }

    public long getExpires() {
        return expires;
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public String getPragma() {
        return pragma;
    }

    public String getLocation() {
        return location;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public String getCrossDomain() {
        return crossDomain;
    }
}
