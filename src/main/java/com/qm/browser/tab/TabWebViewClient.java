/*
 * Connects each tab's WebView to the tab manager and adds browser behaviour on top of the default
 * WebView client. Page start and finish events are forwarded to the manager, the finish also
 * saving the tab URL and running the video checks, while form resubmission, HTTP authentication
 * and certificate errors are answered through dialogs. Off Wi-Fi, requests for .jpg, .jpeg and
 * .png URLs can be served from the custom cache or fetched through an image proxy at a configured
 * quality, with successful proxy downloads queued to the cache worker thread for storing. Link
 * navigation goes to the manager for external schemes and mail links, is rewritten when it carries
 * encoded macros, or is left to the WebView.
 */
package com.qm.browser.tab;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.CustomCacheManager;
import com.qm.browser.main.HttpResponseInfo;
import com.qm.browser.network.NetworkManager;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.MacroReplacer;
import com.qm.browser.videourl.VideoUrlManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The WebView client used by the tab controller.
 */
public class TabWebViewClient extends WebViewClient {

    /**
     * Tab manager that receives page events and decides on external schemes and mail links; the
     * constructor's Context argument is not kept.
     */
    private TabManager tabController;

    public TabWebViewClient(Context context, TabManager tabController) {
        this.tabController = tabController;
    }

    /**
     * Fetches the image at url through the configured proxy at the given quality and returns a
     * response for the WebView, or the default super result when no usable body arrives. With eTag
     * or lastModified set the request is conditional, and a 304 answer reuses oldInputStream, the
     * caller's cached copy. The network stream and connection are closed here, and oldInputStream
     * too unless it is the stream returned.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private WebResourceResponse fetchImageViaProxy(WebView view, String url, String eTag, String lastModified, int quality,
                                                   String mimeType, String encoding, InputStream oldInputStream) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        InputStream newInputStream = null;

        try {
            URL imageUrl = new URL(ConfigManager.getMetaDataString("imageproxy_server") + "?source=" + URLEncoder.encode(url, "UTF-8") + "&quality=" + quality);
            connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setRequestMethod("GET");

            // Cookies and referrers of encrypted pages are not passed on over the plain proxy connection
            if (!isHttpsUrl(url)) {
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null && cookies.length() > 0) {
                    connection.addRequestProperty("Cookie", cookies);
                }
            }

            String pageUrl = view.getUrl();
            // Likewise the referring page is sent only when it is known and is not itself HTTPS.
            if (pageUrl != null && pageUrl.length() > 0 && !isHttpsUrl(pageUrl)) {
                connection.addRequestProperty("Referer", pageUrl);
            }

            if (eTag != null) {
                connection.addRequestProperty("If-None-Match", eTag);
            }

            if (lastModified != null) {
                connection.addRequestProperty("If-Modified-Since", lastModified);
            }

            connection.connect();

            HttpResponseInfo info = new HttpResponseInfo();
            // The parsed headers travel with the cache request, and the worker takes the entry's
            // content length from them.
            info.readHeaders(connection);

            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    mimeType = connection.getContentType();
                    encoding = connection.getContentEncoding();
                    inputStream = connection.getInputStream();

                    // Only an image body with a declared positive length is buffered; an unknown
                    // length gives -1 and, like a non-image 200 answer, leaves no new stream, so
                    // the default request is used.
                    if (inputStream != null && connection.getContentLength() > 0 && mimeType != null &&
                            mimeType.toLowerCase(Locale.ENGLISH).startsWith("image")) {
                        byte[] buffer = new byte[4096];
                        int read;

                        ByteArrayOutputStream webViewOutputStream = new ByteArrayOutputStream();
                        // The body is read once from the network and written into two buffers,
                        // giving the WebView and the cache worker separate streams that each start
                        // at byte 0 and can be read on different threads.
                        ByteArrayOutputStream cacheOutputStream = new ByteArrayOutputStream();

                        while ((read = inputStream.read(buffer)) != -1) {
                            webViewOutputStream.write(buffer, 0, read);
                            cacheOutputStream.write(buffer, 0, read);
                        }

                        newInputStream = new ByteArrayInputStream(webViewOutputStream.toByteArray());

                        ByteArrayInputStream cacheInputStream = new ByteArrayInputStream(cacheOutputStream.toByteArray());

                        CacheWorkerHandler.CacheRequest cacheRequest = new CacheWorkerHandler.CacheRequest();
                        cacheRequest.inputStream = cacheInputStream;
                        cacheRequest.url = url;
                        cacheRequest.mimeType = mimeType;
                        cacheRequest.statusCode = responseCode;
                        // cacheId 0 and the parsed headers go with the entry; the worker drops it
                        // if the length recorded in info exceeds the cache's maximum file size.
                        cacheRequest.cacheId = 0;
                        cacheRequest.responseInfo = info;

                        CacheWorkerHandler
                                .getInstance()
                                .obtainMessage(CacheWorkerHandler.OVO_MESSAGE_ADD_CACHE_ENTRY, cacheRequest)
                                .sendToTarget();
                    }
                    break;

                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    // On 304 the cached body is still valid and becomes the response stream; the
                    // finally block sees it is the returned stream and leaves it open.
                    newInputStream = oldInputStream;
                    break;

                // Any other status, like the exceptions below, leaves newInputStream null so the
                // WebView falls back to its default request.
                default:
                    break;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The cached stream is handed back to the WebView when the server answers "not modified"
            if (oldInputStream != null && oldInputStream != newInputStream) {
                try {
                    oldInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        if (newInputStream == null) {
            return super.shouldInterceptRequest(view, url);
        }

        // After a 200 the MIME type and encoding are the proxy's; after a 304 they are the values
        // the caller passed in.
        return new WebResourceResponse(mimeType, encoding, newInputStream);
    }

    private boolean isHttpsUrl(String url) {
        return url != null && url.regionMatches(true, 0, "https:", 0, 6);
    }

    private boolean isExternalScheme(String url) {

        // vnd.
        if (url.startsWith("vnd.")) {
            return true;
        }

        // rtsp
        if (url.startsWith("rtsp://")) {
            return true;
        }

        // itms
        if (url.startsWith("itms://")) {
            return true;
        }

        // ipodcast
        if (url.startsWith("itpc://")) {
            return true;
        }

        // wtai
        if (url.startsWith("wtai://wp/")) {
            return true;
        }

        // tel
        if (url.startsWith("tel:")) {
            return true;
        }

        // sms
        if (url.startsWith("sms:")) {
            return true;
        }

        // market
        if (url.startsWith("market://")) {
            return true;
        }

        return false;
    }

    /**
     * Decides by the URL's ending only, ignoring case: photo.PNG matches, but photo.png?w=100 and
     * .gif or .webp files do not, so such images are never routed through the proxy.
     */
    private boolean isImageUrl(String url) {
        if (url == null) return false;
        return url.toLowerCase(Locale.ENGLISH).endsWith(".jpg") ||
                url.toLowerCase(Locale.ENGLISH).endsWith(".jpeg") ||
                url.toLowerCase(Locale.ENGLISH).endsWith(".png");
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // The cast requires every WebView using this client to be a TabWebView.
        TabWebView tabWebView = (TabWebView) view;

        // Only the tab on screen asks; a tab behind it does not resend.
        if (this.tabController.getCurrentTab() != tabWebView.getTab()) {
            dontResend.sendToTarget();
        } else {
            FormResubmitDialog formResubmitDialog = new FormResubmitDialog(view.getContext(), dontResend, resend);
            formResubmitDialog.showDialog();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.e("test", "onPageFinished url=" + url);

        TabWebView tabWebView = (TabWebView) view;
        // Saves the tab's current address under its id except when getTabDisplayState returns 1.
        if (tabWebView.getTab().getTabDisplayState() != 1) {
            ConfigManager.setTabUrl(tabWebView.getTab().getId(), view.getUrl());
        }
        // The check script is injected on every finished page, while startVideoCheck runs only for
        // URLs that VideoUrlManager already contains.
        tabWebView.injectVideoCheckScript();
        tabWebView.triggerVideoCheck();
        this.tabController.onPageFinished(tabWebView.getTab());

        if (VideoUrlManager.getDefaultInstance().containsUrl(url)) {
            tabWebView.startVideoCheck();
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.e("test", "onPageStarted url=" + url);

        TabWebView tabWebView = (TabWebView) view;
        this.tabController.onPageStarted(tabWebView.getTab());
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        TabWebView tabWebView = (TabWebView) view;
        String[] credentials = null;
        String username = null;
        String password = null;

        // Stored credentials are consulted only when the handler allows reuse, and a result is
        // used only if it holds exactly a username and a password.
        if (handler.useHttpAuthUsernamePassword() && tabWebView != null) {
            credentials = tabWebView.getHttpAuthUsernamePassword(host, realm);

            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }

        // With both values present the challenge is answered at once with no dialog; otherwise the
        // dialog opens, pre-filled with whichever half was found, or empty.
        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            HttpAuthDialog httpAuthenticationDialog =
                    new HttpAuthDialog(tabWebView, handler, host, realm, username, password);
            httpAuthenticationDialog.showDialog();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Builds a header, a blank line, then one " - " line per flagged problem in the fixed
        // order untrusted, mismatch, expired, not yet valid; a certificate both expired and
        // untrusted yields two lines, untrusted first.
        StringBuilder message = new StringBuilder();
        message.append(view.getResources().getString(R.string.Commons_SslWarningsHeader));
        message.append("\n\n");

        if (error.hasError(SslError.SSL_UNTRUSTED)) {
            message.append(" - ");
            message.append(view.getResources().getString(R.string.Commons_SslUntrusted));
            message.append("\n");
        }

        if (error.hasError(SslError.SSL_IDMISMATCH)) {
            message.append(" - ");
            message.append(view.getResources().getString(R.string.Commons_SslIDMismatch));
            message.append("\n");
        }

        if (error.hasError(SslError.SSL_EXPIRED)) {
            message.append(" - ");
            message.append(view.getResources().getString(R.string.Commons_SslExpired));
            message.append("\n");
        }

        if (error.hasError(SslError.SSL_NOTYETVALID)) {
            message.append(" - ");
            message.append(view.getResources().getString(R.string.Commons_SslNotYetValid));
            message.append("\n");
        }

        // The first listener proceeds with the load and the second cancels it, each dismissing the
        // dialog first; handler is final so the listeners can reach it.
        DialogUtils.showIconDialog(
                view.getContext(),
                android.R.drawable.ic_dialog_info,
                view.getResources().getString(R.string.Commons_SslWarning),
                message.toString(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        handler.proceed();
                    }
                },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        handler.cancel();
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        CustomCacheManager.CacheResult cacheResult;
        Map<String, String> headers;
        // On Wi-Fi nothing is intercepted: the super call gives null and the WebView loads the
        // request itself.
        boolean isWifiOnline = NetworkManager.isWifiNetworkOnline();
        WebResourceResponse webResourceResponse;
        InputStream cacheInputStream = null;

        if (isWifiOnline) {
            webResourceResponse = super.shouldInterceptRequest(view, url);
        } else {
            if (isImageUrl(url)) {
                // The image setting is parsed as an integer and must be numeric; a value of 100
                // skips both the proxy and the custom cache.
                int quality = Integer.valueOf(ConfigManager.getDefaultImageSetting("100"));
                if (quality == 100) {
                    webResourceResponse = super.shouldInterceptRequest(view, url);
                } else {
                    // The branch follows the WebView cache mode; each inner break leaves the whole
                    // switch, skipping the close and network fallback that follow it.
                    switch (view.getSettings().getCacheMode()) {
                        case WebSettings.LOAD_CACHE_ELSE_NETWORK:
                            // Cache first: a cached non-empty image is served, otherwise the proxy
                            // is asked without validators.
                            cacheResult = CustomCacheManager.getCacheFile(url, null);
                            if (cacheResult != null) {
                                cacheInputStream = cacheResult.getInputStream();
                                if (cacheInputStream != null && cacheResult.getContentLength() != 0) {
                                    String mimeType = cacheResult.getMimeType();
                                    if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).startsWith("image")) {
                                        webResourceResponse = new WebResourceResponse(mimeType, cacheResult.getEncoding(), cacheResult.getInputStream());
                                        break;
                                    }
                                }
                            }
                            if (cacheInputStream != null) {
                                try {
                                    cacheInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            webResourceResponse = fetchImageViaProxy(view, url, null, null, quality, null, null, null);
                            break;

                        case WebSettings.LOAD_CACHE_ONLY:
                            // Cache only: a cached image is served, otherwise the default handling
                            // decides and the proxy is never contacted.
                            cacheResult = CustomCacheManager.getCacheFile(url, null);
                            if (cacheResult != null) {
                                cacheInputStream = cacheResult.getInputStream();
                                if (cacheInputStream != null && cacheResult.getContentLength() != 0) {
                                    String mimeType = cacheResult.getMimeType();
                                    if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).startsWith("image")) {
                                        webResourceResponse = new WebResourceResponse(mimeType, cacheResult.getEncoding(), cacheResult.getInputStream());
                                        break;
                                    }
                                }
                            }
                            if (cacheInputStream != null) {
                                try {
                                    cacheInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            webResourceResponse = super.shouldInterceptRequest(view, url);
                            break;

                        default:
                            // Other modes, LOAD_DEFAULT among them: getCacheFile receives a map,
                            // and the code reads validators from it under lower-case keys. An
                            // entry without any is served as is; with one, the proxy is asked
                            // conditionally and the cached stream is handed over so a 304 answer
                            // can reuse it, the proxy method then owning that stream.
                            headers = new HashMap<String, String>();
                            cacheResult = CustomCacheManager.getCacheFile(url, headers);
                            if (cacheResult != null) {
                                cacheInputStream = cacheResult.getInputStream();
                                if (cacheInputStream != null && cacheResult.getContentLength() != 0) {
                                    String mimeType = cacheResult.getMimeType();
                                    if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).startsWith("image")) {
                                        String eTag = headers.get("if-none-match");
                                        String lastModified = headers.get("if-modified-since");
                                        if (eTag == null && lastModified == null) {
                                            webResourceResponse = new WebResourceResponse(mimeType, cacheResult.getEncoding(), cacheInputStream);
                                        } else {
                                            webResourceResponse = fetchImageViaProxy(view, url, eTag, lastModified, quality, null, null, cacheInputStream);
                                        }
                                        break;
                                    }
                                }
                            }
                            // Reached only when the entry is missing, empty or not an image; its
                            // stream is closed before the full refetch.
                            if (cacheInputStream != null) {
                                try {
                                    cacheInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            webResourceResponse = fetchImageViaProxy(view, url, null, null, quality, null, null, null);
                            break;

                        case WebSettings.LOAD_NO_CACHE:
                            // No cache: always downloads through the proxy, though a successful
                            // download is still queued for caching.
                            webResourceResponse = fetchImageViaProxy(view, url, null, null, quality, null, null, null);
                            break;
                    }
                }
            } else {
                webResourceResponse = super.shouldInterceptRequest(view, url);
            }
        }

        return webResourceResponse;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.e("testaa", "shouldOverrideUrlLoading url=" + url);
        TabWebView tabWebView = (TabWebView) view;
        // External schemes are checked before any hit test, and the manager's return value decides
        // whether the WebView skips the load.
        if (isExternalScheme(url)) {
            return this.tabController.openExternalScheme(tabWebView.getTab(), url);
        }

        WebView.HitTestResult result = tabWebView.getHitTestResult();

        if (result == null) {
            return false;
        }

        // A tapped e-mail address is handed to the manager instead of being loaded.
        if (result.getType() == WebView.HitTestResult.EMAIL_TYPE) {
            return this.tabController.openMailTo(tabWebView.getTab(), url);
        }
        // Other schemes that are neither web pages nor handled above are not loaded.
        if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
            Log.e("testaa", "shouldOverrideUrlLoading  aaa url=" + url);
            return true;
        }

        if (url != null & !url.equals("")) {
            // A URL carrying encoded cid or ti macros is rewritten, cid first, and loaded anew;
            // returning true cancels the original navigation so only the rewritten URL loads.
            if (MacroReplacer.hasEncodedCid(url) || MacroReplacer.hasEncodedTi(url)) {
                url = MacroReplacer.replaceEncodedTi(MacroReplacer.replaceEncodedCid(url), tabWebView.getContext());
                tabWebView.loadUrl(url);
                return true;
            }
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

}
