/*
 * Shows the list navigation page, a local HTML file described by PageMeta, in a WebView. Its path
 * comes from ConfigManager and defaults to the bundled asset. Construction reads the page metadata
 * and, once the update interval has passed, starts a background UpdateTask. That task asks the
 * update server for a newer page, writes the returned HTML to a new file, stores its path and time
 * in config, and can post a reload to the view thread. Link taps never navigate the WebView; they
 * are parsed into tiles, passed to the WebChromeListener and recorded in statistics by kind. The
 * page is first loaded when the view is first attached.
 */
package com.qm.browser.navigation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.utils.ApiRequest;
import com.qm.browser.utils.AppDirs;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.MopoExtParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NavListPage extends WebView implements NavPage {

    /**
     * Read on the view thread; the update thread swaps it only through post, so it is not replaced
     * mid-load.
     */
    private PageMeta pageHtml = null;
    WebChromeListener listener;
    private boolean firstAttach = true;

    /**
     * Read once from manifest metadata and used as the base address for every update request.
     */
    public static final String listUpdateServer = ConfigManager.getMetaDataString("listpage_update_server");

    /**
     * Compared against millisecond differences from the system clock, so it is in milliseconds.
     */
    private static final int updateInterval = ConfigManager.getMetaDataInt("update_interval");

    public NavListPage(Context context) {
        super(context);
        // If the metadata cannot be read or the page is not a content page, settings and clients
        // are skipped and the view is hidden; an update may still have been scheduled.
        if (loadHtml(context)) {
            configureSettings();
            setupClients(context);
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    public NavListPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (loadHtml(context)) {
            configureSettings();
            setupClients(context);
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks a random non-negative int plus the suffix (for example "123456.html") in the html
     * directory, retrying until the name is free. Returns null if there is no such directory or
     * the file cannot be created.
     */
    private String createTempFile(String prefix, String suffix) {
        File htmlDir = AppDirs.getHtmlDir();
        if (htmlDir == null) {
            return null;
        }
        File result;
        Random random = new Random();
        do {
            int num = random.nextInt(Integer.MAX_VALUE);
            result = new File(htmlDir, num + suffix);
        } while (result.exists());
        try {
            result.createNewFile();
            return result.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Replaces WebView's private zoom controller with a new one whose controls are hidden; if the
     * field is missing the error is only printed. Used only below API 11.
     */
    private void disableZoomButtons() {
        try {
            Field fldZoomButtons = WebView.class.getDeclaredField("mZoomButtonsController");

            fldZoomButtons.setAccessible(true);
            ZoomButtonsController zoom = new ZoomButtonsController(this);
            zoom.getZoomControls().setVisibility(View.GONE);

            try {
                fldZoomButtons.set(this, zoom);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * A PageMeta failure returns false before any update is scheduled. The update is scheduled
     * before the content-page check, so a stored non-content page can still be refreshed.
     */
    private boolean loadHtml(Context ctx) {
        String filename = ConfigManager.getListPageUrl("file:///android_asset/html/listpage.html");
        try {
            pageHtml = new PageMeta(ctx, filename);
        } catch (Exception e) {
            return false;
        }
        scheduleUpdate();
        if (!pageHtml.isContentPage()) {
            return false;
        }
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void configureSettings() {
        WebSettings settings = getSettings();

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(true);

        // The agent gets a suffix of the form "
        // Mopo/<browserId>(<version>;<code>;<product>;<model>;<width>*<height>)".
        String userAgent = settings.getUserAgentString() + " Mopo/" + ConfigManager.getBrowserId() + "(" + ConfigManager.getVersion() + ";"
                + ConfigManager.getMellarioCode() + ";" + Build.PRODUCT + ";" + Build.MODEL + ";"
                + DeviceInfo.peekInstance().getScreenWidthCached() + "*" + DeviceInfo.peekInstance().getScreenHeightCached() + ")";

        settings.setUserAgentString(userAgent);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

        settings.setSupportZoom(false);

        setLongClickable(false);
        setScrollbarFadingEnabled(false);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        setDrawingCacheEnabled(true);
        settings.setAppCacheMaxSize(10 * 1024 * 1024);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setNeedInitialFocus(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // This later call wins over the earlier false, so zoom stays supported while its on-screen
        // controls are hidden below.
        settings.setSupportZoom(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // setDisplayZoomControls exists from API 11; older versions fall back to the reflection
        // path.
        if (Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(false);
        } else {
            disableZoomButtons();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void setupClients(Context context) {
        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {

                if (link == null || link.equals("")) {
                    return super.shouldOverrideUrlLoading(view, link);
                }

                NavigationTile navTile = MopoExtParser.parse(link);
                if (navTile != null) {
                    String url = navTile.getUrl();

                    if (url != null && !url.equals("")) {

                        // A local copy keeps the null check and the call on the same listener.
                        WebChromeListener l = listener;
                        if (l != null) {
                            l.onOpenUrl(url);
                        }
                        String flag = navTile.getKind();
                        if (flag.equals("list")) {
                            StatisticsManager.getDefaultInstance().recordEvent(2, 1, url, 1);
                        } else if (flag.equals("ad")) {
                            int type = 2;
                            if ("top".equals(navTile.getSlot())) {
                                type = 3;

                            } else if ("bottom".equals(navTile.getSlot())) {
                                type = 4;
                            } else if ("mid".equals(navTile.getSlot())) {
                                type = 5;
                            }

                            StatisticsManager.getInstance(getContext()).recordEvent(4, type, url, 1);
                        } else if (flag.equals("hotword")) {
                            url = navTile.getExtra() + "|" + url;
                            StatisticsManager.getDefaultInstance().recordEvent(13, 3, url, 1);
                        }
                    }
                }
                return true;
            }
        });

        setWebChromeClient(new WebChromeClient());

        requestFocus();
        requestFocusFromTouch();
        setBackgroundColor(getContext().getResources().getColor(R.color.list_page_mid_color));
        setHorizontalScrollBarEnabled(false);
        // setOverScrollMode exists from API 9 onward.
        if (android.os.Build.VERSION.SDK_INT > 8) {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }

    private void loadPage() {
        if (pageHtml == null) {
            return;
        }

        if (!pageHtml.isContentPage()) {
            return;
        }

        String path = pageHtml.getPath();
        if (path == null || path.equals("")) {
            path = "file:///android_asset/html/listpage.html";
        } else if (!path.startsWith("file://")) {
            path = "file://" + path;
        }

        loadUrl(path);
    }

    /**
     * Runs on the update thread. The new path and the update time are stored whether or not the
     * new file is a content page. An immediate reload happens only when both the new and the
     * current page are content pages; otherwise the new path is used the next time the view is
     * built. A PageMeta failure is swallowed, and the time is not stored, so the next construction
     * retries.
     */
    private void saveUpdate(String path) {
        if (path == null) {
            return;
        }

        try {
            final PageMeta page = new PageMeta(getContext(), path);

            if (page.isContentPage()) { 
                ConfigManager.setListPageUrl(path);
                ConfigManager.putLong("listpage_last_update_time", System.currentTimeMillis());
                if (pageHtml.isContentPage()) { // old page is a content page
                    // the update thread hands the new page to the view's thread to load
                    post(new Runnable() {
                        public void run() {
                            pageHtml = page;
                            loadPage();
                        }
                    });
                }
            } else {
                ConfigManager.setListPageUrl(path);
                ConfigManager.putLong("listpage_last_update_time", System.currentTimeMillis());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the UTF-8 bytes into a fresh temp file in 8KB chunks; any failure returns null, which
     * saveUpdate ignores.
     */
    private String writeToCache(String data) {
        String filename = createTempFile("listPage", ".html");
        if (filename == null) {
            return null;
        }

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = new ByteArrayInputStream(data.getBytes("UTF-8"));
            fos = new FileOutputStream(new File(filename));
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } catch (Exception e) {
            filename = null;
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return filename;
    }

    /**
     * One task per view; destroy cancels it and clears this field.
     */
    UpdateTask updateTask = null;

    /**
     * The request payload for the update server: the browser id and version, plus the current
     * page's id, page version and the cached session id read at construction.
     */
    private class PageSession {
        private String browserId;
        private String version;
        private String pageId;
        private String pageVersion;
        private String sessionId;

        public PageSession(String browserId, String version, PageMeta meta) {
            this.browserId = browserId;
            this.version = version;
            pageId = meta.getPageId();
            pageVersion = meta.getPageVersion();

            sessionId = SessionIdCache.getDefaultInstance().getSessionId();
        }

    }

    private class UpdateTask implements Runnable {

        private PageMeta pageMeta;
        /**
         * Volatile because cancel runs on the view thread while run executes on the worker thread.
         */
        private volatile boolean cancelled = false;

        public UpdateTask(PageMeta meta) {
            cancelled = false;
            pageMeta = meta;
        }

        public void cancel() {
            this.cancelled = true;
        }

        /**
         * Cancellation is checked before the request, after the response and before saving. The
         * response must be JSON with a fixed tag value, a code of "200" and a non-empty "data"
         * string. A non-numeric code throws, and the outer catch only prints it.
         */
        @Override
        public void run() {
            if (cancelled) {
                return;
            }

            if (pageMeta == null) {
                return;
            }

            String browserId = ConfigManager.getBrowserId();
            String browserVersion = ConfigManager.getVersion();

            PageSession serverSession = new PageSession(browserId, browserVersion, pageMeta);

            ApiRequest apiRequest = ApiRequest.create(listUpdateServer);
            try {
                String pageData = apiRequest.parse(serverSession, String.class, getContext());
                if (cancelled) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(pageData);
                    if (!"SDFQ34RKL".equals(json.getString("tag"))) {                   
                        if (pageMeta != null) {
                            onUpdateInvalid();
                        }
                        return;
                    }
                    int resultCode = Integer.parseInt(json.getString("code"));
                    if (resultCode != 200) {
                        if (pageMeta != null) {
                            onUpdateError();
                        }
                        return;
                    }

                    if (pageMeta != null) {
                        String data = json.getString("data");
                        if (data == null || data.equals("")) {
                            return;
                        }

                        // A cancel that arrives after this write leaves the file on disk but
                        // unregistered, since saveUpdate is skipped.
                        String filename = writeToCache(data);
                        if (!cancelled) {
                            saveUpdate(filename);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * -1 means no update has been recorded. Otherwise, with an interval of 3600000, a last update
     * at 1000000 and now at 4700000, 3700000 has elapsed and a fetch starts. Each qualifying call
     * starts a new thread on the same task.
     */
    private void scheduleUpdate() {
        Date date = new Date();
        Long lastUpdateTime = ConfigManager.getLong("listpage_last_update_time", -1L);
        if (lastUpdateTime == -1 || date.getTime() - lastUpdateTime >= updateInterval) {
            Thread thread;
            if (updateTask == null) {
                updateTask = new UpdateTask(pageHtml);
                thread = new Thread(updateTask);
            } else {
                thread = new Thread(updateTask);
            }
            thread.start();
        }
    }

    @Override
    public void setBrowserListener(boolean focus, WebChromeListener l) {
        if (focus) {
            requestFocus();
        }
        listener = l;
    }

    @SuppressLint("NewApi")
    public void pauseWebView() {
        if (Build.VERSION.SDK_INT < 11) {
            try {
                Method m = WebView.class.getMethod("onPause");
                m.invoke(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            onPause();
        }
    }

    /**
     * A request already in flight still completes, but its result is discarded at the task's next
     * cancelled check.
     */
    public void destroy() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        super.destroy();
    }

    @SuppressLint("NewApi")
    public void resumeWebView() {

        // Mirrors pauseWebView: reflection below API 11, the direct call otherwise.
        if (Build.VERSION.SDK_INT < 11) {
            try {
                Method m = WebView.class.getMethod("onResume");
                m.invoke(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            onResume();
        }
        
    }

    /**
     * 更新返回的标记不匹配
     */
    public void onUpdateInvalid() {
        
    }

    /**
     * 更新返回码不是200
     */
    public void onUpdateError() {
        
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (firstAttach) {
            loadPage();
            firstAttach = false;
        }
    }

}
