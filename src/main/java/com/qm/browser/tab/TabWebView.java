/*
 * A WebView for one browser tab that applies the app's browsing settings and keeps them in step
 * with configuration changes. It can pin a view, here an advert block, above the page. Where the
 * hidden setEmbeddedTitleBar method is missing, the view is added as a child instead.
 * dispatchTouchEvent, onDraw, drawChild and the two scroll overrides then shift the page below the
 * visible title height and send touches to the title. Loads pass through loadUrl, which may divert
 * to an APN dialog and expands URL macros. Downloads go to an external app, the download manager
 * or an existing task.
 */
package com.qm.browser.tab;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.qm.browser.R;
import com.qm.browser.advertisement.AdvertCallback;
import com.qm.browser.advertisement.AdvertManager;
import com.qm.browser.advertisement.AdvertisementBlock;
import com.qm.browser.apnurl.ApnUrlManager;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.config.KeyChangeListener;
import com.qm.browser.download.DownloadApkDialog;
import com.qm.browser.download.DownloadManager;
import com.qm.browser.download.DownloadTask;
import com.qm.browser.history.HistoryManager;
import com.qm.browser.navigation.NavigationPageLoader;
import com.qm.browser.navigation.PageData;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.DisplayUtils;
import com.qm.browser.utils.MacroReplacer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;

public class TabWebView extends WebView implements KeyChangeListener, DownloadListener, AdvertCallback {
    private Context context;
    private ZoomButtonsController zoomButtonsController;
    private WebSettings webSettings;

    private LayoutInflater layoutInflater;

    private AdvertisementBlock advView;
    private FrameLayout advWebpageView;
    private RelativeLayout advContainer;

    private PageData navigationPage = null;
    private NavigationPageLoader navigationLoader = null;
    private int adPercent = -2;
    private int spacerHeight = 60;

    /**
     * Set only while handleDownload runs, so a portal download that arrives during that call is
     * dropped.
     */
    private boolean downloadInProgress = false;

    private Tab tab;

    private int loadProgress;
    private boolean paused;
    /**
     * Static, so the reflective lookup happens once per process for all tabs. A null method means
     * the fallback title container is used.
     */
    private static boolean methodsLoaded;
    private static Method embeddedTitleBarMethod;
    private View titleContainer;
    private View embeddedTitleView;

    /**
     * Static, so the APN prompt state is shared by all tabs. It holds the URL that last opened the
     * APN dialog, and every load that goes through clears it.
     */
    private static String lastLoadedUrl = "";

    private Rect visibleRect = new Rect();
    private Matrix drawMatrix = new Matrix();

    private Method titleHeightMethod;

    /**
     * Set by an ACTION_DOWN inside the visible title and cleared by TouchInterceptLayout on UP or
     * CANCEL. While it is set, every event is sent to the title container.
     */
    private boolean touchOnTitle;
    private boolean touchMoving;
    /**
     * The visible title height, captured whenever no drag is in progress, so the page offset stays
     * fixed for the whole drag.
     */
    private int titleScrollOffset;

    /**
     * Bound to the thread that builds the view, so the page-change callback can rebuild the ad
     * there. Any message triggers the rebuild.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            prepareAdView();
        }

    };

    /**
     * Title height minus the part scrolled off the top, never below 0. Example: a 120px title with
     * scrollY 50 gives 70, and with scrollY 200 gives 0. A negative scrollY counts as 0, so the
     * full height shows.
     */
    private int getVisibleTitleHeightCompat() {
        if (titleContainer == null && titleHeightMethod != null) {
            try {
                return (Integer) titleHeightMethod.invoke(this);
            } catch (Exception e) {
            }
        }
        return Math.max(getTitleHeight() - Math.max(0, getScrollY()), 0);
    }

    private int getTitleHeight() {
        if (titleContainer != null) {
            return titleContainer.getHeight();
        }
        else {
            return 0;
        }
    }

    /**
     * The view height less any horizontal scrollbar that does not overlay the content. The title
     * is subtracted later, by computeVerticalScrollExtent.
     */
    private int getViewHeightWithTitle() {
        int height = getHeight();
        if (isHorizontalScrollBarEnabled() && !overlayHorizontalScrollbar()) {
            height -= getHorizontalScrollbarHeight();
        }
        return height;
    }

    /**
     * Wrapper around the title bar that only passes touches on while a touch started on the title bar.
     */
    private class TouchInterceptLayout extends FrameLayout {

        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Returning false while no title touch is active keeps the title bar from reacting to
            // events outside a title gesture.
            if (!touchOnTitle) {
                return false;
            }
            int action = ev.getActionMasked();
            // The gesture's end clears the flag, but that UP or CANCEL is still delivered to the
            // title bar below.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchOnTitle = false;
            }
            return super.dispatchTouchEvent(ev);
        }
    };

    public TabWebView(Context context, Tab tab) {
        super(context);
        this.context = context;
        this.tab = tab;

        paused = false;

        // Replaces the field default of 60 with 40dp in pixels, so the spacer scales with screen
        // density.
        spacerHeight = DisplayUtils.dipToPx(context, 40.0F);

        webSettings = this.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        // Each ConfigManager getter is given the value to use when nothing is stored. onKeyChanged
        // repeats most of these calls when a key changes.
        webSettings.setJavaScriptEnabled(ConfigManager.isBrowserEnableJavascript(true));
        webSettings.setLoadsImagesAutomatically(ConfigManager.isBrowserEnableImages(true));
        webSettings.setUseWideViewPort(ConfigManager.isBrowserUseWideViewPort(true));
        webSettings.setLoadWithOverviewMode(ConfigManager.isBrowserLoadWithOverview(true));
        webSettings.setSaveFormData(ConfigManager.isBrowserEnableFormData(true));
        webSettings.setSavePassword(ConfigManager.isBrowserEnablePasswords(true));
        // valueOf throws if the stored string is not a constant name of the enum.
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(ConfigManager.getDefaultZoomLevel(WebSettings.ZoomDensity.MEDIUM.toString())));
        webSettings.setPluginState(WebSettings.PluginState.valueOf(ConfigManager.getBrowserEnablePlugins(WebSettings.PluginState.ON_DEMAND.toString())));
        webSettings.setSupportZoom(true);
        webSettings.setSupportMultipleWindows(true);

        // The application cache lives in the app's private directory "appcache" and is capped at 5
        // * 1024 * 1024 = 5242880 bytes.
        webSettings.setAppCachePath(this.context.getDir("appcache", 0).getPath());
        webSettings.setAppCacheMaxSize(5 * 1024 * 1024);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setNeedInitialFocus(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        // From Honeycomb on, the built-in zoom stays for pinch gestures but its on-screen buttons
        // are hidden. Older versions instead get the hidden-controls replacement from
        // setupZoomButtons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }
        else {
            setupZoomButtons();
        }

        try {
            // Raise the page cache capacity through the hidden settings method
            Method method = webSettings.getClass().getDeclaredMethod("setPageCacheCapacity", new Class[] { Integer.TYPE});
            method.setAccessible(true);
            method.invoke(webSettings, new Object[] { Integer.valueOf(20)});
        } catch (Exception localException) {
            localException.printStackTrace();
        }

        // Appends Surfer/<user id>(<app key>;<platform config>;<product>;<model>;<width>*<height>)
        // straight onto the stock user agent, with no space before "Surfer".
        String ua = webSettings.getUserAgentString() + "Surfer/" + DeviceInfo.peekInstance().getUserIdCached() + "("
                + DeviceInfo.peekInstance().getAppKeyCached() + ";" + DeviceInfo.peekInstance().getPlatformConfigCached()
                + ";" + Build.PRODUCT + ";" + Build.MODEL + ";" + DeviceInfo.peekInstance().getScreenWidthCached()
                + "*" + DeviceInfo.peekInstance().getScreenHeightCached() + ")";

        webSettings.setUserAgentString(ua);

        setLongClickable(true);
        setScrollbarFadingEnabled(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setDrawingCacheEnabled(true);
        CookieManager.getInstance().setAcceptCookie(ConfigManager.isBrowserEnableCookies(true));

        // The listener stays registered until destroy is called.
        ConfigManager.addListener(this);

        setDownloadListener(this);
        loadEmbeddedTitleBarMethod();
    }

    /**
     * Swaps the WebView's private zoom controller for one whose zoom controls are hidden.
     * onTouchEvent hides them again on every touch. If reflection fails, the stock controller
     * stays.
     */
    private void setupZoomButtons() {
        try {
            Field field = WebView.class.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);

            zoomButtonsController = new ZoomButtonsController(this);
            zoomButtonsController.getZoomControls().setVisibility(View.GONE);
            field.set(this, zoomButtonsController);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * methodsLoaded is set even when the lookup fails, so a missing method is never searched for
     * again in this process.
     */
    private void loadEmbeddedTitleBarMethod() {
        if (!methodsLoaded) {
            // Look up the hidden method by reflection
            try {
                embeddedTitleBarMethod = WebView.class.getMethod("setEmbeddedTitleBar", new Class[] { View.class});
            } catch (Exception e) {
                Log.e("Webview loadMethods", "could not find setEmbeddedTitleBar", e);
            }

            methodsLoaded = true;
        }
    }

    /**
     * Stands in for the hidden setEmbeddedTitleBar method. It attaches the given titleBar to the top of the WebView.
     * 
     * @param newTitleBar
     *            The title bar that should be added to the top of the webview, or null to remove it.
     */
    private void setEmbeddedTitleBarJellyBean(View newTitleBar) {
        // Passing the same view again does nothing, which avoids removing and re-adding the
        // wrapper.
        if (embeddedTitleView == newTitleBar) {
            return;
        }
        if (titleContainer != null) {
            removeView(titleContainer);
        }
        embeddedTitleView = newTitleBar;

        if (newTitleBar != null) {
            FrameLayout wrapper = new TouchInterceptLayout(getContext());
            wrapper.addView(newTitleBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            titleContainer = wrapper;
            // AbsoluteLayout parameters at (0,0) put the wrapper at the top-left of the content.
            // drawChild then keeps it level with the horizontal scroll.
            addView(wrapper, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
        }
        else {
            this.titleContainer = null;
        }
    }

    @Override
    public void onAdvertClosed(boolean changeHomePage) {
        // Setting the shared flag makes every later loadAdvertisement call return at once.
        // Clearing the title lets the page fill the view again.
        ConfigManager.setSharedFlag(Boolean.TRUE);

        advWebpageView = null;
        clearTitle();
    }

    @Override
    public void onAdvertClicked(int id, int replace, String destUrl, int closeDelay) {
        StatisticsManager.getInstance(getContext()).recordEvent(id, replace, destUrl, closeDelay);
        // The load goes through this class's loadUrl, so APN checks and macro replacement apply to
        // the advert's target.
        loadUrl(destUrl);
    }

    @Override
    protected int computeVerticalScrollExtent() {
        // With a title attached, the scrollbar extent shrinks by the visible title height, so the
        // thumb covers only the page area.
        if (titleContainer == null) {
            return super.computeVerticalScrollExtent();
        }
        else {
            return getViewHeightWithTitle() - getVisibleTitleHeightCompat();
        }
    }

    @Override
    protected int computeVerticalScrollOffset() {
        if (titleContainer == null) {
            return super.computeVerticalScrollOffset();
        }
        else {
            // Scrolling begins to count only once the title has scrolled away. Example: with a
            // 120px title, scrollY 50 gives 0 and scrollY 200 gives 80.
            return Math.max(getScrollY() - getTitleHeight(), 0);
        }
    }

    @Override
    public void onKeyChanged(String key) {
        // Only the keys handled below are applied live. Any other key is ignored.
        if (key.equals("DefaultZoomLevel")) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(ConfigManager.getDefaultZoomLevel(WebSettings.ZoomDensity.MEDIUM.toString())));
        }
        else if (key.equals("BrowserEnableJavascript")) {
            webSettings.setJavaScriptEnabled(ConfigManager.isBrowserEnableJavascript(true));
        }
        else if (key.equals("BrowserEnablePluginsEclair")) {
            // Nothing to do for this key
        }
        else if (key.equals("BrowserEnablePlugins")) {
            // Plugin state is applied only on versions above Eclair MR1.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                webSettings.setPluginState(WebSettings.PluginState.valueOf(ConfigManager.getBrowserEnablePlugins(WebSettings.PluginState.ON_DEMAND.toString())));
            }
        }
        else if (key.equals("BrowserLoadWithOverview")) {
            webSettings.setLoadWithOverviewMode(ConfigManager.isBrowserLoadWithOverview(true));
        }
        else if (key.equals("BrowserEnableImages")) {
            webSettings.setLoadsImagesAutomatically(ConfigManager.isBrowserEnableImages(true));
        }
        else if (key.equals("BrowserUseWideViewPort")) {
            webSettings.setUseWideViewPort(ConfigManager.isBrowserUseWideViewPort(true));
        }
        else if (key.equals("BrowserEnableFormData")) {
            webSettings.setSaveFormData(ConfigManager.isBrowserEnableFormData(true));
        }
        else if (key.equals("BrowserEnableCookies")) {
            CookieManager.getInstance().setAcceptCookie(ConfigManager.isBrowserEnableCookies(true));
        }
    }

    @Override
    public void destroy() {
        // Unregisters from ConfigManager and releases the ad block and navigation loader before
        // the WebView itself is destroyed.
        ConfigManager.removeListener(this);

        if (advView != null) {
            advView.destroy();
        }

        navigationPage = null;

        if (navigationLoader != null) {
            navigationLoader.release();
        }

        navigationLoader = null;
        super.destroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // No title bar then just skip this and make a normal super call.
        if (null == titleContainer) {
            return super.dispatchTouchEvent(ev);
        }

        int currentScrollingPosition = getScrollY();

        int visibleTitleHeight = getVisibleTitleHeightCompat();

        float x = ev.getX();
        float y = ev.getY();
        int action = ev.getActionMasked();

        // CANCEL falls through to UP, so both end a drag.
        switch (action) {
        case MotionEvent.ACTION_MOVE: {
            touchMoving = true;
            break;
        }
        case MotionEvent.ACTION_CANCEL: {
            touchMoving = false;
        }
        case MotionEvent.ACTION_UP: {
            touchMoving = false;
            break;
        }
        case MotionEvent.ACTION_DOWN: {

            // A press inside the visible part of the title bar goes to the title bar
            if (y <= visibleTitleHeight) {
                touchOnTitle = true;
            }
            break;
        }
        }

        if (touchOnTitle) {
            // Shift the event into the title bar's coordinates, which include the scroll offset
            ev.setLocation(x, y += currentScrollingPosition);

            // Example: a DOWN at y=30 with scrollY 50 reaches the title container at y=80.
            return titleContainer.dispatchTouchEvent(ev);
        }

        // During a drag the offset is not refreshed, so the page does not shift under the finger
        // as the title scrolls away.
        if (!touchMoving) {
            // We lazy save the current title value so that it does not
            // scroll until we give control back
            titleScrollOffset = getVisibleTitleHeightCompat();
        }

        // We reset the y and pass it on to our superclass.
        y -= titleScrollOffset;

        // Example: with a titleScrollOffset of 70, a touch at y=100 reaches the page at y=30, and
        // one at y=40 is clamped to 0.
        ev.setLocation(x, y < 0 ? 0 : y);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // For the title container only, moves its left edge to the current horizontal scroll so it
        // does not slide sideways, and shifts the canvas up by scrollY. Other children draw
        // normally, and save/restore undoes the matrix change.
        canvas.save();
        if (child == titleContainer) {
            titleContainer.offsetLeftAndRight(getScrollX() - titleContainer.getLeft());
            drawMatrix.set(canvas.getMatrix());
            drawMatrix.postTranslate(0, -getScrollY());
            canvas.setMatrix(drawMatrix);
        }

        boolean ret = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return ret;
    }

    public int getLoadProgress() {
        return loadProgress;
    }

    public Tab getTab() {
        return tab;
    }

    public void refreshAdTitle() {
        // From Jelly Bean on, a spacer div is appended first. Then the advert wrapper is set as
        // the title, and a null wrapper removes the title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            injectSpacerDiv();
        }

        setTitle(advWebpageView);
    }

    public void injectSpacerDiv() {
        // Runs as a javascript: URL through super.loadUrl, bypassing the APN and macro handling.
        // Each call appends another transparent div of spacerHeight pixels to the body.
        super.loadUrl("javascript: var mbody = document.getElementsByTagName('body')[0]; var mdiv = document.createElement(\"div\"); mdiv.style.height = \""
                + spacerHeight + "px\"; mdiv.style.backgroundColor = \"rgba(0,0,0,0)\"; mbody.appendChild(mdiv);");
    }

    @Override
    public void loadUrl(String url) {
        // The first attempt at an APN-matching URL records it, marks the tab's dialog as shown and
        // hands control to the manager's dialog without loading. Repeating the URL just recorded
        // skips this branch.
        if (ApnUrlManager.getInstanceFromApp() != null && ApnUrlManager.getInstanceFromApp().matchesApnUrl(url)
                && !url.equals(lastLoadedUrl) && !tab.isAPNDialogShow()) {
            lastLoadedUrl = url;
            tab.setAPNDialogShow(true);
            ApnUrlManager.getInstanceFromApp().showApnDialog(url, tab);
            return;
        }

        // While that dialog is up, loading the same URL again is dropped. A different URL loads
        // normally.
        if (tab.isAPNDialogShow() && url.equals(lastLoadedUrl)) {
            return;
        }

        // Macro replacement is skipped for empty URLs.
        if (url != null && !url.equals("")) {
            url = MacroReplacer.replaceDeviceMacros(url);
            url = MacroReplacer.replaceEncodedCid(url);
            url = MacroReplacer.replaceEncodedTi(url, context);
        }

        // Clearing lastLoadedUrl lets the same APN URL prompt again on a later load. Progress
        // reads 100 until setProgress reports otherwise.
        lastLoadedUrl = "";
        loadProgress = 100;
        super.loadUrl(url);
    }

    public void injectVideoCheckScript() {
        // Defines checkVideoFunc and a shared interval in the page. The function reports, through
        // a JavaScript object named hardwareAccelerateObject that must already be exposed to the
        // page, whether a video element or a Flash object or embed exists. startVideoCheck and
        // triggerVideoCheck run it.
        String script = "javascript: var interval = -1; function checkVideoFunc(){ var videoElements = document.getElementsByTagName(\"video\"); if ( videoElements.length != 0 ) { hardwareAccelerateObject.webPageHasVideo(); clearInterval(interval); return;} var objectElements = document.getElementsByTagName(\"object\"); for ( var i = 0 ; i < objectElements.length; i++ ){ var type = objectElements[i].type;if ( type == \"application/x-shockwave-flash\" ){ hardwareAccelerateObject.webPageHasVideo(); clearInterval(interval); return;}} var embedElements = document.getElementsByTagName(\"embed\"); for ( var i = 0 ; i < embedElements.length; i++ ){ var type = embedElements[i].type; if ( type == \"application/x-shockwave-flash\" ){ hardwareAccelerateObject.webPageHasVideo(); clearInterval(interval); return; }}  hardwareAccelerateObject.webPageDontHaveVideo();}";
        super.loadUrl(script);
    }

    public void loadAdvertisement() {
        // Once an advert has been closed, the shared flag stops all further ads.
        if (ConfigManager.getSharedFlag()) {
            return;
        }

        // adPercent is -2 until read from the navigation page, and 0 disables ads for this view.
        if (adPercent == 0) {
            return;
        }

        // The page is fetched once. A later page change drops the ad block and resets adPercent,
        // then posts to uiHandler, which rebuilds the ad with prepareAdView on the UI thread.
        if (navigationPage == null) {
            navigationLoader = NavigationPageLoader.getInstance(context);
            navigationPage = navigationLoader.getPage(new NavigationPageLoader.PageChangeListener() {

                @Override
                public void onPageChanged(PageData oldPage, PageData newPage) {
                    navigationPage = newPage;

                    if (advView != null) {
                        advView.destroy();
                    }

                    if (AdvertManager.getInstance() != null) {
                        AdvertManager.getInstance().setLastUpdateTime(0L);
                    }
                    adPercent = -2;
                    advView = null;
                    Message.obtain(uiHandler, 1).sendToTarget();
                }
            });
        }

        // When getPage returns null, nothing is shown now, and the registered listener can still
        // deliver a page later.
        if (navigationPage == null) {
            return;
        }

        // A top advert id of 0 on the navigation page means no ad.
        if (navigationPage.getTopAdvId() == 0) {
            return;
        }

        // Read only while negative, so the page's value is kept until onPageChanged resets it to
        // -2.
        if (adPercent < 0) {
            adPercent = navigationPage.getAdvPercent();
        }

        // adPercent is a percent chance, rolled on every call.
        if (shouldShowAd(adPercent)) {
            // The wrapper layout and the ad block are created once and reused. refreshAdTitle then
            // reattaches the wrapper and appends another spacer each time the roll succeeds.
            if (advWebpageView == null) {
                if (layoutInflater == null) {
                    layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                advWebpageView = (FrameLayout) layoutInflater.inflate(R.layout.adv_webpage, null);
                advContainer = (RelativeLayout) advWebpageView.findViewById(R.id.adv_webpage_adv);
            }

            if (advView == null) {
                advView = new AdvertisementBlock(context, this, navigationPage.getTopAdvId(), 6, true, true);
                advContainer.removeAllViews();

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                advContainer.addView(advView.getContainer(), param);
            }

            refreshAdTitle();
        }
    }

    /**
     * random is in [0, 100). adPercent 30 gives true about 30% of the time, adPercent 0 or below
     * never, and 100 or above always.
     */
    public Boolean shouldShowAd(int adPercent) {
        double random = Math.random() * 100;
        return random < adPercent;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // check current download task
        String currentUrl = getUrl();
        // A download with a Content-Disposition header goes straight to handleDownload when the
        // portal host string appears in either the current page URL or the download URL.
        if (currentUrl != null && currentUrl.indexOf("m.portal.example") != -1 && (contentDisposition != null) || (url.indexOf("m.portal.example") != -1 && contentDisposition != null)) {
            if (!downloadInProgress) {
                downloadInProgress = true;
                handleDownload(url, userAgent, contentDisposition, mimetype, contentLength);
                downloadInProgress = false;
            }
            return;
        }

        // Anything not sent as an attachment (no header, or no case-insensitive "attachment"
        // prefix) is first offered to an installed app that can view the URL with that type. The
        // dialog lets the user choose that app or a download.
        if (contentDisposition == null || !contentDisposition.regionMatches(true, 0, "attachment", 0, 10)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Check if an installed application can handle the intent
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                ExternalAppIntent dialog = new ExternalAppIntent(context, intent);
                dialog.setDownloadInfo(url, userAgent, contentDisposition, mimetype, contentLength, getUrl());
                dialog.showDialog();
                return;
            }
        }

        // Otherwise the download dialog opens only while mobile data is not yet allowed, and the
        // flag is set to true before it opens.
        if (!DownloadManager.getInstance().isMobileDataAllowed()) {
            DownloadManager.getInstance().setMobileDataAllowed(true);
            DownloadManager.getInstance().startDownloadDialog(url, userAgent, contentDisposition, mimetype, contentLength, getUrl());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // With a title attached, clips drawing to the viewport in content coordinates and shifts
        // the page down by the visible title height. Example: a 120px title with scrollY 50 shifts
        // the page by 70.
        if (null != titleContainer) {
            int currentScrollingPosition = getScrollY();

            int visibleTitleHeight;

            visibleTitleHeight = getVisibleTitleHeightCompat();
            int currentHorizontalScrollPosition = getScrollX();

            visibleRect.top = currentScrollingPosition;
            visibleRect.left = currentHorizontalScrollPosition;
            visibleRect.right = currentHorizontalScrollPosition + getWidth();
            visibleRect.bottom = visibleRect.top + getHeight();

            canvas.clipRect(visibleRect);

            drawMatrix.set(canvas.getMatrix());
            drawMatrix.postTranslate(0, visibleTitleHeight < 0 ? 0 : visibleTitleHeight);
            canvas.setMatrix(drawMatrix);
        }

        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public void onPause() {
        // The paused flag makes repeated pause or resume calls no-ops, so the ad block and the
        // WebView each see one call per transition.
        if (paused) {
            return;
        }

        if (advView != null) {
            advView.pause();
        }
        paused = true;

        super.onPause();
    }

    @Override
    public void onResume() {
        if (!paused) {
            return;
        }

        if (advView != null) {
            advView.resume();
        }

        paused = false;

        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Hides the zoom controls set up by setupZoomButtons again on every touch, before normal
        // handling.
        if (zoomButtonsController != null && zoomButtonsController.getZoomControls() != null) {
            zoomButtonsController.getZoomControls().setVisibility(View.GONE);
        }
        tab.onWebViewTouched();
        return super.onTouchEvent(ev);
    }

    public void handleDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Look up an existing task for this URL
        DownloadTask task = DownloadManager.getInstance().findTaskByUrl(url);
        // An existing task with status 4 opens DownloadApkDialog with the stored file name instead
        // of downloading again.
        if (task != null && task.getStatus() == 4) {
            String fileName = DownloadManager.getInstance().queryFileName(url);
            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_DOWNLOAD_FILENAME", fileName);
            bundle.putString("BUNDLE_DOWNLOAD_TITLE", context.getResources().getString(R.string.download_apk_toast_title));
            bundle.putString("BUNDLE_DOWNLOAD_MESSAGE",
                    fileName + context.getResources().getString(R.string.download_apk_toast_message));

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("BUNDLE_DOWNLOAD", bundle);
            intent.setClass(context, DownloadApkDialog.class);
            context.startActivity(intent);

        }
        else {
            if (task != null) {
                // Any other existing task is resumed unless its status is 1, and in both cases the
                // user is told it was added.
                if (task.getStatus() != 1) {
                    DownloadManager.getInstance().resumeDownload(task, task.getId(), false);
                }
                Toast.makeText(context, context.getString(R.string.download_tasks_added), Toast.LENGTH_SHORT).show();
            }
            else {
                // analyze the attachment file name
                String fileName = null;
                // Takes the file name from the text after "filename=" that follows "attachment;".
                // A leading quote is dropped along with everything from the closing quote on.
                // Example: attachment; filename="a b.apk" gives a b.apk.
                if (contentDisposition != null && contentDisposition.contains("attachment;")) {
                    String disposition = contentDisposition.substring(contentDisposition.indexOf("attachment;") + 11);
                    if (disposition.contains("filename=")) {
                        fileName = disposition.substring(disposition.indexOf("filename=") + 9);
                        if (fileName.startsWith("\"")) {
                            fileName = fileName.substring(1);
                            if (fileName.contains("\"")) {
                                fileName = fileName.substring(0, fileName.indexOf("\""));
                            }
                        }
                    }
                }
                // Falls back to the URL's last path segment, cut at '?'. Example:
                // .../d/app.apk?x=1 gives app.apk.
                if (fileName == null) {
                    fileName = url.substring(url.lastIndexOf("/") + 1);
                    if (fileName.contains("?")) {
                        fileName = fileName.substring(0, fileName.indexOf("?"));
                    }
                }
                // Decoding comes before stripping, so "..%2Fa.apk" ends as a.apk; a stray '%' keeps
                // the name as it came.
                try {
                    fileName = URLDecoder.decode(fileName);
                } catch (IllegalArgumentException e) {
                }
                fileName = stripDirectories(fileName);

                DownloadManager.getInstance().addDownloadWithDefaults(url, userAgent, contentDisposition, mimetype, fileName, contentLength, 0, 0, getUrl());
            }
        }
    }

    /**
     * Keeps the text after the last '/' or '\'. With neither, the index is -1 and the whole name
     * is kept. Example: a/b\c.apk gives c.apk.
     */
    private static String stripDirectories(String name) {
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(separator + 1);
    }

    public void clearTitle() {
        setTitle(null);
    }

    public void setProgress(int progress) {
        this.loadProgress = progress;

        // Each call below 100 on a page with no title yet adds a history entry that uses the URL
        // as its title.
        if (progress != 100) {
            String title = getTitle();
            if (title == null || title.equals("")) {
                HistoryManager.addHistory(getUrl(), getUrl(), getOriginalUrl());
            }
        }
    }

    public void setTitle(View titleView) {
        // Use the hidden setEmbeddedTitleBar method where the platform has it
        if (embeddedTitleBarMethod != null) {
            try {
                // Invoke failures are ignored, which leaves the title as it was.
                embeddedTitleBarMethod.invoke(this, titleView);
            } catch (Exception e) {
            }
        }
        else {
            // Otherwise attach the title bar ourselves
            setEmbeddedTitleBarJellyBean(titleView);
        }
    }

    /**
     * Builds the ad block the way loadAdvertisement does, but skips the shared flag, the
     * zero-percent check, the random roll and refreshAdTitle. uiHandler calls it after a
     * navigation page change.
     */
    public void prepareAdView() {
        if (navigationPage == null) {
            return;
        }

        if (navigationPage.getTopAdvId() == 0) {
            return;
        }

        if (adPercent < 0) {
            adPercent = navigationPage.getAdvPercent();
        }

        if (advWebpageView == null) {
            if (layoutInflater == null) {
                layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            advWebpageView = (FrameLayout) layoutInflater.inflate(R.layout.adv_webpage, null);
            advContainer = (RelativeLayout) advWebpageView.findViewById(R.id.adv_webpage_adv);
        }

        if (advView == null) {
            advView = new AdvertisementBlock(context, this, navigationPage.getTopAdvId(), 6, true, true);
            advContainer.removeAllViews();

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            advContainer.addView(advView.getContainer(), param);
        }
    }

    public void startVideoCheck() {
        // Runs checkVideoFunc every second until it finds a video and clears the interval.
        // injectVideoCheckScript must have run first.
        String js = "javascript: if ( checkVideoFunc != undefined ) { interval = setInterval(\"checkVideoFunc()\",1000);}";
        super.loadUrl(js);
    }

    public void triggerVideoCheck() {
        // Runs the video check once
        super.loadUrl("javascript: if ( checkVideoFunc != undefined ) checkVideoFunc(); ");
    }
};
