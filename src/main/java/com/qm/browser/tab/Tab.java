/*
 * Tab is one browser tab shown as a view: a LinearLayout that holds a container layout, which
 * holds a TabWebView built with the TabManager's chrome and web view clients. The TabManager
 * creates tabs by id and drives them through calls such as loadUrl, attachWebView and
 * detachWebView, pauseWebView and resumeWebView, rebuildWebView and destroy. The tab calls back
 * into the manager to learn the current tab, to report tab switching and page touches, and to open
 * new tabs. Touches on the web view pass through a GestureDetector. Long presses build a context
 * menu whose clicks open links in a new tab, start text selection or download images. Parent and
 * child links between tabs are kept in both directions.
 */
package com.qm.browser.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.qm.browser.R;
import com.qm.browser.download.DownloadManager;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.utils.BitmapUtils;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.UrlUtils;

import java.util.HashSet;

public class Tab extends LinearLayout implements View.OnTouchListener,
        View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener,
        DownloadListener {

    private static final String TAB_TAG_NAME = "TabTag";

    /**
     * Fixed view ids let findViewById tell whether the web view or a container is attached at the
     * moment. Every tab uses the same ids, so each lookup is made only within this tab's own
     * layouts.
     */
    private static final int TAB_WEBVIEW_ID = 123456;

    private static final int TAB_SECONDARYLAYOUT_ID = 123455;

    private static final int TAB_PRIMARYLAYOUT_ID = 123454;

    /**
     * Marker input for loadUrl: it records no statistics event, and the page it resolves to is
     * never loaded.
     */
    private static final String EMPTY_TAB_TITLE = "@#@newtab@#@";

    private static final String DEFAULT_URL_ABOUT_START = "about:start";

    /**
     * Returned by getId in place of the View id and appended to the tag, so tab 3 is tagged
     * TabTag3.
     */
    private int tabId;

    private Context context;

    private LinearLayout primaryLayout;

    private LinearLayout secondaryLayout;

    private TabWebView webView;
    
    private Tab parentTab;
    
    /**
     * Tabs whose parent is this tab. destroy clears the set and then sets it to null, which is why
     * detachRelations checks it for null.
     */
    private HashSet<Tab> childTabs;

    private TabManager controller;

    /**
     * Only stored and returned here; its values get their meaning from code outside this class.
     */
    private int tabDisplayState;

    /**
     * Chooses which container attachWebView and detachWebView act on. The constructor and
     * rebuildWebView set it to false.
     */
    private boolean useSecondaryLayout;

    private UrlMessageHandler urlHandler;

    private GestureDetector gestureDetector;

    private TabGestureListener gestureListener;

    private boolean apnDialogShow = false;

    /**
     * Last URL that loadUrl passed to the web view. getUrl falls back to it while the web view
     * reports no URL.
     */
    private String lastUrl;

    /**
     * controller is assigned before initWebView runs, because initWebView reads both clients from
     * it. The result is the tree Tab, then primaryLayout, then webView.
     */
    public Tab(Context context, TabManager controller, int tabId) {
        super(context);
        this.context = context;
        this.tabId = tabId;
        this.controller = controller;
        this.parentTab = null;
        this.childTabs = new HashSet<Tab>();
        gestureListener = new TabGestureListener();
        gestureDetector = new GestureDetector(this.context, gestureListener);
        urlHandler = new UrlMessageHandler();
        setTag(TAB_TAG_NAME + this.tabId);
        // Create the web view and its containers
        initWebView();
        initContainers();
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams params;
        if (android.os.Build.VERSION.SDK_INT < 8) {
            params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            setLayoutParams(params);
        } else {
            params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            setLayoutParams(params);
        }
        this.addView(primaryLayout);
        primaryLayout.addView(webView);
        useSecondaryLayout = false;
    }

    /**
     * Overrides View.getId so the tab reports its tab number rather than any id assigned with
     * setId.
     */
    @Override
    public int getId() {
        return tabId;
    }

    /**
     * Builds both containers with fill-parent layout params. Only primaryLayout is ever added to
     * the tab in this class.
     */
    private void initContainers() {
        secondaryLayout = new LinearLayout(context);
        LinearLayout.LayoutParams params;
        secondaryLayout.setId(TAB_SECONDARYLAYOUT_ID);

        if (android.os.Build.VERSION.SDK_INT < 8) {
            params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            secondaryLayout.setLayoutParams(params);
        } else {
            params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            secondaryLayout.setLayoutParams(params);
        }
        primaryLayout = new LinearLayout(context);
        // On API 11 and later the primary container gets a software layer, so it and the web view
        // inside it are drawn without hardware acceleration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            primaryLayout.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }
        
        primaryLayout.setId(TAB_PRIMARYLAYOUT_ID);
        if (android.os.Build.VERSION.SDK_INT < 8) {
            params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            primaryLayout.setLayoutParams(params);
        } else {
            params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            primaryLayout.setLayoutParams(params);
        }
    }

    /**
     * Builds a fresh TabWebView wired to this tab, with the controller's clients and this tab as
     * touch and context-menu listener. The constructor and rebuildWebView both call it, so every
     * web view gets the same setup.
     */
    private void initWebView() {
        webView = new TabWebView(context, this);
        LinearLayout.LayoutParams params;
        webView.setId(TAB_WEBVIEW_ID);
        if (android.os.Build.VERSION.SDK_INT < 8) { // 2.1
            params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            webView.setLayoutParams(params);
        } else {
            params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            webView.setLayoutParams(params);
        }
        webView.setWebChromeClient(controller.getChromeClient());
        webView.setWebViewClient(controller.getWebViewClient());
        webView.setOnTouchListener(this);
        webView.setOnCreateContextMenuListener(this);
        // setOverScrollMode exists only from API 9, hence the version check.
        if (android.os.Build.VERSION.SDK_INT > 8) {
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        webView.setFocusable(true);
    }

    /**
     * Adding a tab that is already a child changes nothing. Otherwise the link is set on both
     * sides.
     */
    public void addChildTab(Tab tab) {
        if (!childTabs.contains(tab)) {
            childTabs.add(tab);
            tab.setParentTab(this);
        }
    }

    /**
     * The id lookup keeps the web view from being added twice, because adding a view that already
     * has a parent throws IllegalStateException. Focus is requested either way.
     */
    public void attachWebView() {
        if (webView != null) {
            if (useSecondaryLayout) {
                if (secondaryLayout.findViewById(TAB_WEBVIEW_ID) == null) {
                    secondaryLayout.addView(webView);
                }
            } else {
                if (primaryLayout.findViewById(TAB_WEBVIEW_ID) == null) {
                    primaryLayout.addView(webView);
                }
            }
            webView.requestFocus();
        }
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public boolean canGoForward() {
        return webView.canGoForward();
    }

    public void clearHistory() {
        webView.clearHistory();
    }

    /**
     * Returns the controller's default URL.
     */
    public String getDefaultUrl() {
        return controller.getDefaultUrl();
    }

    /**
     * This method returns a bitmap of the current tab's web view.
     * 
     * @return a bitmap if there is one available. null, otherwise.
     */
    public Bitmap getBitmap() {
        if (webView != null) {
            return BitmapUtils.captureView(webView);
        }
        return null;
    }

    public int getLoadProgress() {
        return webView.getLoadProgress();
    }

    public String getOriginalUrl() {
        return webView.getOriginalUrl();
    }

    /**
     * Gets the parent tab.
     * 
     * @return null, if it has not been set.
     */
    public Tab getParentTab() {
        return parentTab;
    }

    public int getTabDisplayState() {
        return tabDisplayState;
    }

    /**
     * A null or whitespace-only title falls back to the raw URL, which may itself be null. A real
     * title is shortened by DialogUtils.getShortTitle.
     */
    public String getTitle() {
        String title = webView.getTitle();
        if (title == null || title.trim().equals("")) {
            title = webView.getUrl();
        } else {
            title = DialogUtils.getShortTitle(title);
        }
        return title;
    }

    public String getUrl() {
        String url = webView.getUrl();
        if (url == null || url.equals("")) {
            url = lastUrl;
        }
        return url;
    }

    public TabWebView getWebView() {
        return webView;
    }

    /**
     * Tears the tab down. Afterwards webView, controller and childTabs are null, so methods that
     * use them must not be called again. The children's parent links are left as they are, which
     * detachRelations handles.
     */
    public void destroy() {
        this.removeAllViews();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        controller = null;
        parentTab = null;
        childTabs.clear();
        childTabs = null;
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    /**
     * True as soon as the back-forward list holds one entry, including the page now shown.
     */
    public boolean hasHistory() {
        WebBackForwardList list = webView.copyBackForwardList();
        if (list.getSize() == 0) {
            return false;
        }
        return true;
    }

    public boolean isAPNDialogShow() {
        return apnDialogShow;
    }

    /**
     * Compares by identity, so it is true only for this exact instance.
     */
    public boolean isCurrentTab() {
        return controller.getCurrentTab() == this;
    }

    /**
     * Walks back one step at a time until no further step is possible, then moves one step forward
     * again to land on the first entry. With three entries behind the current one, steps -1 to -3
     * succeed and -4 fails, so i becomes -3. With none behind, i ends at 0, which is the current
     * entry.
     */
    public void goToOldestHistory() {
        if (webView.copyBackForwardList().getSize() != 0) {
            int i = -1;
            while (webView.canGoBackOrForward(i)) {
                i--;
            }
            i++;
            webView.goBackOrForward(i);
        }
    }

    /**
     * Items are chosen by hit type. Open-in-tab and download-image both use item id 0 in different
     * branches, so onMenuItemClick matches items by their title instead. Select text is offered
     * for unknown hits below API 14 and for plain links below API 16. Editable text gets no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        WebView.HitTestResult result = ((TabWebView) v).getHitTestResult();
        if (result == null) {
            return;
        }
        final int type = result.getType();
        if (type == WebView.HitTestResult.UNKNOWN_TYPE
                && android.os.Build.VERSION.SDK_INT < 14) {
            MenuItem selectText = menu.add(0, 1, 0,
                    context.getString(R.string.WebPageSelectText));
            selectText.setOnMenuItemClickListener(this);
        } else if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE
                || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            MenuItem openTab = menu.add(0, 0, 0,
                    context.getString(R.string.WebUrlOpenInTab));
            openTab.setOnMenuItemClickListener(this);
            if (android.os.Build.VERSION.SDK_INT < 16
                    && type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                MenuItem selectText = menu.add(0, 1, 0,
                        context.getString(R.string.WebPageSelectText));
                selectText.setOnMenuItemClickListener(this);
            }
            if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                MenuItem savePictureItem = menu.add(0, 2, 0,
                        context.getString(R.string.Main_MenuDownloadImage));
                savePictureItem.setOnMenuItemClickListener(this);
            }
        } else if (type == WebView.HitTestResult.EDIT_TEXT_TYPE) {
            return;
        } else if (type == WebView.HitTestResult.IMAGE_TYPE
                || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            MenuItem downloadImage = menu.add(0, 0, 0,
                    context.getString(R.string.Main_MenuDownloadImage));
            downloadImage.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength) {
    }

    /**
     * Each branch returns true once it has handled its item. A title that matches none of the
     * three strings returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String menuTitle = item.getTitle().toString();
        if (menuTitle.equals(context
                .getString(R.string.WebPageSelectText))) {
            boolean methodExists = false;
            // WebView.selectText is looked up by reflection. methodExists becomes true only if the
            // call returns without throwing, and any failure falls through to the key event.
            try {
                WebView.class.getMethod("selectText").invoke(webView);
                methodExists = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!methodExists) {
                // Fall back to a shift key press to start text selection
                KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0,0);
                shiftPressEvent.dispatch(webView);
            }
            return true;
        } else if (menuTitle.equals(context
                .getString(R.string.WebUrlOpenInTab))) {
            // requestFocusNodeHref fills the message data with the focused node's url and src and
            // sends it to urlHandler, which finishes opening the tab later.
            Message msg = urlHandler.obtainMessage(0);
            webView.requestFocusNodeHref(msg);
            return true;
        } else if(menuTitle.equals(context.getString(R.string.Main_MenuDownloadImage))) {
            // For image hits, getExtra holds the image address. It is handed to the download
            // dialog with the web view's user agent, a generic image MIME type, zero length and
            // the page URL.
            String imageUrl = webView.getHitTestResult().getExtra();
            if (imageUrl != null && !imageUrl.equals("")) {
                DownloadManager.getInstance().startDownloadDialog(imageUrl, webView.getSettings().getUserAgentString(), null, "image/", 0L, webView.getUrl());
            } 
            return true;
        }
        return false;
    }

    /**
     * initWebView registers this tab as the web view's touch listener, so every touch on the page
     * reaches the detector here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Input passes the checks in order. Null or empty input and the address bar's hint text are
     * dropped. Text that UrlUtils accepts as a URL is normalized. Any other text is resolved by
     * UrlUtils.resolve, and unless it is the empty-tab marker, a statistics event is recorded
     * first. Only a URL that is actually loaded updates lastUrl.
     */
    public void loadUrl(String url) {
        if (url == null || url.length() == 0) {// if null, directly return
            return;
        }
        if(url.trim().equals(context.getResources().getString(R.string.urlInputTextTip))){
            return;
        }
        if (UrlUtils.isUrl(url)) {
            url = UrlUtils.normalize(url);
        } else {
            if (!url.equals(EMPTY_TAB_TITLE)) {
                StatisticsManager.getDefaultInstance().recordEvent(5, 1, url, 1);
            }
            url = UrlUtils.resolve(context, url);
        }

        // about:start is never loaded. If this is the current tab, the controller's
        // notifyTabSwitching has the host detach the tab's view instead.
        if (url.equals(DEFAULT_URL_ABOUT_START)) {
            if (isCurrentTab()) {
                controller.notifyTabSwitching();
            }
            return;
        }

        // The marker itself has already gone through resolve above, so it is compared here with
        // its own resolved form.
        if (url.equals(UrlUtils.resolve(context, EMPTY_TAB_TITLE))) {
            return;
        }

        webView.loadUrl(url);
        lastUrl = url;
    }

    public void pauseWebView() {
        webView.onPause();
    }

    public void resumeWebView() {
        webView.onResume();
    }

    public void onWebViewTouched() {
        controller.onPageTouched(this);
    }

    public void setAPNDialogShow(boolean show) {
        apnDialogShow = show;
    }

    public void setParentTab(Tab tab) {
        parentTab = tab;
    }

    public void setTabDisplayState(int state) {
        tabDisplayState = state;
    }

    public void setWebViewVisibility(int visibility) {
        webView.setVisibility(visibility);
    }

    /**
     * Removes the web view and both containers, destroys the old web view and builds a new one,
     * then rebuilds the default tree. The new web view starts with empty history, and
     * secondaryLayout is not added back.
     */
    public void rebuildWebView() {
        if (primaryLayout.findViewById(TAB_WEBVIEW_ID) != null) {
            primaryLayout.removeView(webView);
        }
        if (findViewById(TAB_PRIMARYLAYOUT_ID) != null) {
            this.removeView(primaryLayout);
        }
        if (secondaryLayout.findViewById(TAB_WEBVIEW_ID) != null) {
            secondaryLayout.removeView(webView);
        }
        if (findViewById(TAB_SECONDARYLAYOUT_ID) != null) {
            this.removeView(secondaryLayout);
        }
        webView.destroy();
        webView = null;
        initWebView();
        // Add container to current view
        this.addView(primaryLayout);
        primaryLayout.addView(webView);

        useSecondaryLayout = false;
    }

    public void reload() {
        webView.reload();
    }

    /**
     * Removing a tab that is not a child changes nothing. Otherwise both sides of the link are
     * cleared.
     */
    public void removeChildTab(Tab tab) {
        if (childTabs.contains(tab)) {
            childTabs.remove(tab);
            tab.setParentTab(null);
        }
    }

    /**
     * The children's parent links are cleared, but childTabs keeps its entries. The parent's
     * removeChildTab also sets this tab's own parentTab to null.
     */
    public void detachRelations() {
        if (childTabs != null) {
            for (Tab tab : childTabs) {
                tab.setParentTab(null);
            }
        }
        if (parentTab != null) {
            parentTab.removeChildTab(this);
        }
    }

    /**
     * Removes the web view only from the container chosen by useSecondaryLayout, and only if it is
     * there. The web view itself stays alive for a later attachWebView.
     */
    public void detachWebView() {
        if (webView != null) {
            if (useSecondaryLayout) {
                if (secondaryLayout
                        .findViewById(TAB_WEBVIEW_ID) != null) {
                    secondaryLayout.removeView(webView);
                }
            } else {
                if (primaryLayout.findViewById(TAB_WEBVIEW_ID) != null) {
                    primaryLayout.removeView(webView);
                }
            }
        }
    }

    /**
     * Stops any page load in progress, then pauses the web view.
     */
    public void stopAndPause() {
        webView.stopLoading();
        webView.onPause();
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends the
     * message.
     */
    private class UrlMessageHandler extends Handler {

        public UrlMessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // A link with no href falls back to its src, as with an image link. If both are
                // empty, nothing opens.
                String url = (String) msg.getData().get("url");
                final String src = (String) msg.getData().get("src");
                if (url == null || url.equals("")) {
                    url = src;
                }
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                // createTab is given this tab as the parent. A null result means no tab was made,
                // and the link is dropped. Otherwise the URL is loaded into whichever tab the
                // controller holds as current once createTab returns.
                Tab tab = controller.createTab(Tab.this, null);
                if (tab == null) {
                    return;
                }
                controller.loadUrlInCurrentTab(url);
                break;
            }
        }
    }

    /**
     * Watches the web view's touches without taking them: every callback keeps the default false,
     * so onTouch leaves each touch to the WebView, which scrolls and follows links itself.
     */
    private static class TabGestureListener extends GestureDetector.SimpleOnGestureListener {
    }
}
