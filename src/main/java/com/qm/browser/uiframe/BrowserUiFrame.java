/*
 * Builds and drives the browser's main screen. It inflates a frame holding a title bar, a bottom
 * menu bar, a progress bar and two floating full-screen buttons, and switches the content area
 * between a NavigationView and the current tab's web view owned by TabManager. viewMode records
 * which of the two is showing, and most handlers branch on it to send load, stop, back, forward,
 * reload, bookmark and share actions to the right one. Page events write into a shared PageState,
 * and refreshBars pushes that state into both bars, the progress bar and the stop button. The
 * full-screen flag is persisted in ConfigManager, while barsVisible tracks what is actually on
 * screen; menu actions that need the activity are forwarded to the FrameHost.
 */
package com.qm.browser.uiframe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.bookmark.BookmarkManager;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.navigation.NavigationView;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.tab.TabEventListener;
import com.qm.browser.tab.TabManager;
import com.qm.browser.utils.DisplayUtils;

import java.util.Locale;

/**
 * 整个browser的UI frame
 *
 */
@SuppressWarnings("deprecation")
public class BrowserUiFrame implements TopTitleBar.TopTitleBarListener,
	BottomMenuBar.BottomMenuBarListener, View.OnClickListener, AddToPopup.AddToListener, 
	SettingPopup.SettingMenuListener, TabListDialog.TabListCallback, RecoveryDialog.RecoveryListener, TabEventListener {

    /**
     * Used for inflation, resources and toasts, and handed to TabManager, the popups, the dialogs
     * and the NavigationView.
     */
    private Context context;

    /**
     * Root of the inflated ui_frame layout. It is returned by getRootView, serves as the anchor
     * for the popups and the tab list, and carries the skin background set in applyTheme.
     */
    private RelativeLayout rootLayout;

    /**
     * Holds the NavigationView for the whole lifetime of the frame; the current tab's view is
     * attached to it and detached from it when the mode switches.
     */
    private FrameLayout contentLayout;
    private TopTitleBar topTitleBar;
    private BottomMenuBar bottomMenuBar;
    /**
     * Visible only while progress is strictly between 0 and 100; updateProgress moves its bottom
     * margin between 0 and -3dp as it shows and hides.
     */
    private ProgressBar progressBar;
    /**
     * Floating button shown only in full screen while the bars are hidden and a page is loading.
     */
    private ImageButton stopLoadingButton;
    /**
     * Floating button shown on a page touch in full screen with hidden bars; tapping it restores
     * the bars.
     */
    private ImageButton showMenuButton;

    private NavigationView navigationView;
    private TabManager tabManager;

    private AddToPopup titlePopup;
    private SettingPopup bottomPopup;
    private TabListDialog tabListDialog;

    /**
     * What code of the delayed hide message. As a static int that is never assigned, it holds 0,
     * and the same value is used to post, remove and match the message.
     */
    private static int hideMenuWhat;

    /**
     * The two values of viewMode: the navigation view, or the current tab's web content.
     */
    private static final int VIEW_MODE_WEBVIEW_NAVIGATION = 1;
    private static final int VIEW_MODE_TAB = 2;
    private int viewMode = VIEW_MODE_WEBVIEW_NAVIGATION;

    /**
     * Shared snapshot of title, URL hint, tab count, progress, loading and history flags. Writers
     * change it and then call refreshBars, which is the only place it reaches the views.
     */
    private PageState toolbarState;

    /**
     * Set only by showBars and hideBars. It decides whether a page touch hides the bars or reveals
     * the menu button, and whether the stop button may appear.
     */
    private boolean barsVisible;

    /**
     * Receives the NavigationView's events; it is built with this frame and the TabManager so it
     * can call back into both.
     */
    private TabEventHandler navigationListener;

    /**
     * Host that performs activity-level work such as orientation, sharing, full-screen window
     * flags and other menus; setFrameListener can replace it.
     */
    private FrameHost frameListener;

    
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so the
     * frame must be constructed on the UI thread for handleMessage to touch views.
     */
    private Handler hideMenuHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            // Only the delayed hide message acts here: onPageTouched posts it 4000 ms after the
            // most recent touch, and it hides the show-menu button.
            if (msg.what == hideMenuWhat) {
                if (View.INVISIBLE != showMenuButton.getVisibility()) {
                    showMenuButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    
    };
    
    /**
     * BrowserUiFrame构造函数
     * @param appContext 应用上下文
     * @param frameListener 主程序监听器
     * @param recovery 是否恢复
     */
    public BrowserUiFrame(Context appContext, FrameHost frameListener, boolean recovery) {

        // The constructor's order matters: the views must be inflated before initNavigationView
        // adds to contentLayout, and a first tab must exist before recovery or the first
        // updateToolbarState reads the current tab.
        this.context = appContext;
        this.frameListener = frameListener;
        this.viewMode = VIEW_MODE_WEBVIEW_NAVIGATION;
        // The TabManager receives this frame as its TabEventListener, so tab page events come back
        // into onPageStarted, onPageProgress and the other callbacks here.
        tabManager = new TabManager(context, this);
        barsVisible = true;
        toolbarState = new PageState();

        LayoutInflater inflater = (LayoutInflater) appContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root has no layout params of its own until whoever
        // adds getRootView to a window supplies them.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.ui_frame, null);

        topTitleBar = (TopTitleBar) rootLayout.findViewById(R.id.top_title_bar);
        topTitleBar.setTopTitleBarListener(this);

        bottomMenuBar = (BottomMenuBar) rootLayout.findViewById(R.id.bottom_menu_bar);
        bottomMenuBar.setBottomMenuBarListener(this);

        contentLayout = (FrameLayout) rootLayout.findViewById(R.id.content);

        stopLoadingButton = (ImageButton) rootLayout.findViewById(R.id.fullscreen_stop_loading_button);
        showMenuButton = (ImageButton) rootLayout.findViewById(R.id.fullscreen_show_menu_button);

        stopLoadingButton.setOnClickListener(this);
        showMenuButton.setOnClickListener(this);
       
        progressBar = (ProgressBar) rootLayout.findViewById(R.id.progress_bar);
        // The bar starts hidden with a -3dp bottom margin, which is the same idle state that
        // updateProgress restores at progress 0 or 100.
        progressBar.setVisibility(View.INVISIBLE);
        
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) progressBar.getLayoutParams();
        params.setMargins(0, 0, 0, DisplayUtils.dipToPx(this.context, -3f));
        progressBar.setLayoutParams(params);

        titlePopup = new AddToPopup(context);
        titlePopup.setListener(this);

        bottomPopup = new SettingPopup(context);
        bottomPopup.setActionListener(this);

        tabListDialog = new TabListDialog(context);
        tabListDialog.setCallback(this);

        // Must run before createTab below, because a tab's display state can point at the
        // navigation view, and getTabTitle and getThumbnail read from it.
        initNavigationView();

        // The first-login flag is cleared right away, so only the first construction ever takes
        // the first-login branch below.
        boolean firstLogin = ConfigManager.isFirstLogin(true);
        if (firstLogin) {
            ConfigManager.setFirstLogin(false);
        }

        // A blank tab is always created first, so a current tab exists even when no recovery
        // happens.
        tabManager.createTab(null, null);
        boolean lastExitSuccess = ConfigManager.isLastExitSuccess(true);
        boolean emptySavedTab = tabManager.isSavedTabsEmpty();

        // Recovery is offered only when this is not the first login, the previous run did not mark
        // a clean exit, and saved tabs exist. When recovery is true, tabs are restored directly
        // without asking.
        if (!firstLogin) {
            if (!lastExitSuccess && !emptySavedTab) {
                if (!recovery) {
                    showRecoveryDialog();
                } else {
                    onRecover();
                }
            }
        } else {
            ConfigManager.isFullScreenMode(false);
        }
        // Marks the exit as unclean until destroy sets it back to true. If the process dies first,
        // the flag stays false and the next start offers recovery.
        ConfigManager.setLastExitSuccess(false);
        applyTheme();
        
        // Restores the persisted full-screen mode; enterFullScreen hides the bars only if the
        // frame is already in tab mode.
        boolean fullscreen = ConfigManager.isFullScreenMode(false);
        if (fullscreen) {
            enterFullScreen();
        }
    }

    /**
     * Pushes toolbarState into both bars and then syncs the progress bar and the stop button.
     * Every path that changes toolbarState ends by calling this, directly or through
     * updateToolbarState.
     */
    private void refreshBars() {
        topTitleBar.updateState(toolbarState);
        bottomMenuBar.updateState(toolbarState);
        updateProgress();
        updateStopButton();
    }
    
    
    /**
     * Acts only in full screen with the bars hidden, where it makes the stop button visible
     * exactly while loading. When the bars are visible, the button is left as it is, and
     * hideButtons handles it instead.
     */
    private void updateStopButton() {
        boolean fullscreen = ConfigManager.isFullScreenMode(false);
        if (!fullscreen) {
            return;
        }
        
        if (!barsVisible) {
            boolean isLoading = toolbarState.isLoading();
            if (!isLoading && View.INVISIBLE != stopLoadingButton.getVisibility()) {
                stopLoadingButton.setVisibility(View.INVISIBLE);
            }

            if (isLoading && stopLoadingButton.getVisibility() != View.VISIBLE) {
                stopLoadingButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For example, progress 10 sets the bar to 10, shows it and sets the margin to 0; progress 100
     * or 0 resets the bar to 0, hides it with the -3dp margin, and also hides the show-menu
     * button.
     */
    private void updateProgress() {
        int toolbarProgress = toolbarState.getProgress();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) progressBar.getLayoutParams();

        if (toolbarProgress != 0 && 100 != toolbarProgress) {
            progressBar.setProgress(toolbarProgress);
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
                params.setMargins(0, 0, 0, 0);
            }
        } else {
            progressBar.setProgress(0);
            if (View.INVISIBLE != showMenuButton.getVisibility()) {
                showMenuButton.setVisibility(View.INVISIBLE);
            }
            if (View.INVISIBLE != progressBar.getVisibility()) {
                progressBar.setVisibility(View.INVISIBLE);
                params.setMargins(0, 0, 0, DisplayUtils.dipToPx(this.context, -3f));
            }
        }
        // Reapplied on every call so that any margin change made above takes effect in layout.
        progressBar.setLayoutParams(params);
    }

    private void initNavigationView() {
        navigationView = new NavigationView(this.context);
        LinearLayout.LayoutParams l = null;
        // FILL_PARENT was renamed MATCH_PARENT in API 8, and both have the same value, so the two
        // branches give the same size.
        if(Build.VERSION.SDK_INT < 8) {
            l = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        }else {
            l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        navigationView.setLayoutParams(l);
        navigationListener = new TabEventHandler(context, this, tabManager);
        navigationView.setNavigationListener(navigationListener);
        contentLayout.addView(navigationView);
    }

    /**
     * Display state 2 means the tab shows its own page, and 1 means it shows the navigation view;
     * any other state gives a null title.
     */
    @Override
    public String getTabTitle(long id) {
        int displayState = tabManager.getTabDisplayState(id);
        String title = null;
        if (displayState == 2) {
            title = tabManager.getTabTitle(id);
        } else if (displayState == 1) {
            title = navigationView.getTitle();
        }

        return title;
    }

    @Override
    public void onPagesClick(BottomMenuBar bar) {
        // The ids are refreshed before each show, so the dialog lists the tabs as they are now.
        tabListDialog.setTabIds(tabManager.getTabIds());
        tabListDialog.show(rootLayout, 0, 0);
    }

    /**
     * This switches back to the navigation view. The current tab is detached and paused only when
     * leaving tab mode, so repeat calls in navigation mode don't detach twice. The orientation is
     * locked to portrait for the navigation view.
     */
    @Override
    public void showNavigationView() {
        if (viewMode == VIEW_MODE_TAB) {
            viewMode = VIEW_MODE_WEBVIEW_NAVIGATION;
            tabManager.detachCurrentTab(contentLayout);
            tabManager.pauseCurrentTab();
            navigationView.onResume();
            navigationView.requestFocus();
        }
        // Orientation, display state and bars are reset even when already in navigation mode,
        // because only the detach and pause steps are guarded.
        frameListener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        tabManager.setCurrentTabDisplayState(1);
        boolean fullscreen = ConfigManager.isFullScreenMode(false);
        if (fullscreen) {
            showBars();
        }
        updateToolbarState();
        // Records a statistics event tagged with the navigation page currently shown.
        StatisticsManager.getDefaultInstance().recordEvent(1, navigationView.getCurrentPageStatisticsId(), null, 1);
    }

    @Override
    public void toggleFullScreen() {

        // The persisted flag, not barsVisible, decides the direction of the toggle.
        boolean fullscreen = ConfigManager.isFullScreenMode(false);
        if (!fullscreen) {
            enterFullScreen();
        } else if (fullscreen) {
            exitFullScreen();
        }
    }

    /**
     * In full screen, the first touch with bars visible hides them. Later touches show the menu
     * button and restart a 4000 ms hide timer; removeMessages cancels the older timer, so touches
     * at 0 s and 3 s hide the button at 7 s.
     */
    @Override
    public void onPageTouched() {
        boolean fullscreen = ConfigManager.isFullScreenMode(false);
        if (!fullscreen) {
            return;
        }
        if (barsVisible) {
            enterFullScreen();
        } else {
            if (showMenuButton.getVisibility() != View.VISIBLE) {
                showMenuButton.setVisibility(View.VISIBLE);
            }
            hideMenuHandler.removeMessages(hideMenuWhat);
            hideMenuHandler.sendEmptyMessageDelayed(hideMenuWhat, 4000);
        }
    }

    @Override
    public void onPageFinished() {
    }

    @Override
    public void onNavigationSelected() {
        // In navigation mode a web page must be showing, otherwise a toast is shown and no event
        // is recorded; in tab mode the current tab's URL is always recorded.
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            if (navigationView.isWebPageShowing()) {
                String title = navigationView.getTitle();
                String url = navigationView.getUrl();
                if (title == null || title.equals("")) {
                }
                StatisticsManager.getDefaultInstance().recordEvent(12, 3, url, 1);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.addBookmarkNoWebTip), Toast.LENGTH_SHORT).show();
            }
        } else {
            String title = tabManager.getCurrentTitle();
            String url = tabManager.getCurrentUrl();
            if (title == null || title.equals("")) {
            }
            StatisticsManager.getDefaultInstance().recordEvent(12, 3, url, 1);
        }
    }

    @Override
    public void showCurrentTab() {
        viewMode = VIEW_MODE_TAB;
        navigationView.onPause();
        tabManager.attachCurrentTab(contentLayout);
        tabManager.resumeCurrentTab();
        // The orientation is unlocked so web pages can rotate, and display state 2 records that
        // this tab now shows its own page.
        frameListener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        tabManager.setCurrentTabDisplayState(2);
        
        boolean fullscreen = ConfigManager.isFullScreenMode(false);
        if (fullscreen) {
            hideBars();
        }
        
        updateToolbarState();
    }

    @Override
    public void onCancel() {
    }

    // Title bar callback functions.

    @Override
    public void onAddressEdited(TopTitleBar titleBar, Editable s) {
        // The button state becomes 1 when the edited text equals the current tab's title and 0
        // otherwise; if either value is null, the state is left unchanged.
        String currentTitle = tabManager.getCurrentTitle();
        String itemTitle = titleBar.getTitle();
        if (null != currentTitle && null != itemTitle) {
            titleBar.setButtonState(currentTitle.equals(itemTitle) ? 1 : 0);
        }
    }

    @Override
    public Bitmap getThumbnail(long id) {
        // Uses the same display-state dispatch as getTabTitle; any state other than 1 or 2 yields
        // a null bitmap.
        int displayState = tabManager.getTabDisplayState(id);
        Bitmap bitmap = null;
        if (displayState == 2) {
            bitmap = tabManager.getTabBitmap(id);
        } else if (displayState == 1) {
            bitmap = navigationView.getBitmap();
        }
        return bitmap;
    }

    @Override
    public void onBeforeTabSwitch() {
        // Detaches the outgoing tab's view, so that showCurrentTab or showNavigationMode can
        // attach the incoming one cleanly after the switch.
        tabManager.detachCurrentTab(contentLayout);
    }

    @Override
    public void removeTab(long id) {

        // After closing, the display state of whichever tab is now current chooses between the
        // navigation view and the tab's page.
        tabManager.closeTab(id);

        if (tabManager.getCurrentTabDisplayState() == 1) {
            showNavigationMode();
        } else {
            showCurrentTab();
        }
    }

	@Override
	public void onNavigationPageProgress(int progress) {
		// Navigation-view progress is dropped while a tab is showing. Only completion at 100 acts
		// here; intermediate values do not touch toolbarState.
		if (viewMode == VIEW_MODE_TAB) {
       		return;
       	}
       	
       	if (progress == 100) {
       		toolbarState.setLoading(false);
       		refreshBars();
       	}
	}
	
    /**
     * This creates a real tab. The return value reports whether creation succeeded.
     */
    @Override
    public boolean addTab() {
        return (tabManager.createTab(null, null) != null);
    }

    /**
     * isCancel stops the current load and clears progress. Otherwise it goes forward through
     * goForward.
     */
    @Override
    public void onForwardClick(BottomMenuBar bar, boolean isCancel) {
        if (isCancel) {
            if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
                navigationView.stopLoading();
            }
            if (viewMode == VIEW_MODE_TAB) {
                tabManager.stopCurrentTab();
                toolbarState.setProgress(0);
            }
            refreshBars();
        } else {
            goForward();
        }
    }

    @Override
    public void onSettingClick(BottomMenuBar bar) {
        // The popup is anchored to the root layout with a vertical offset equal to the bar's
        // measured height.
        bottomPopup.showPopup(rootLayout, 0, bar.getMeasuredHeight());
    }

    @Override
    public void openDownloads() {
        frameListener.onDownloadMenuItemClick();
    }

    @Override
    public void onBookmarkSelected() {
        // In navigation mode a web page must be showing and have a non-empty URL. In tab mode an
        // empty or null title falls back to the URL, so a tab titled "" is saved under its URL.
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            if (false == navigationView.isWebPageShowing()) {
                Toast.makeText(context, context.getResources().getString(R.string.addBookmarkNoWebTip), Toast.LENGTH_SHORT).show();
            } else {
                String currentTitle = navigationView.getTitle();
                String currentUrl = navigationView.getUrl();
                if (currentUrl != null && !currentUrl.equals("")) {
                    BookmarkManager.addBookmark(currentTitle, currentUrl);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.WithoutUrl),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            String currentTitle = tabManager.getCurrentTitle();
            String currentUrl = tabManager.getCurrentUrl();
            if (currentUrl != null && !currentUrl.equals("")) {
                BookmarkManager.addBookmark(((null == currentTitle || currentTitle.equals("")) ? currentUrl
                        : currentTitle), currentUrl);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.WithoutUrl),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This toggles the stored image setting. The tabs' web views pick up the new value through
     * their ConfigManager listener; tabManager.onStart(), called afterwards, does nothing.
     */
    @Override
    public void toggleImageLoad() {
        String tip;
        boolean imageLoad = ConfigManager.isBrowserEnableImages(true);
        if (imageLoad) {
            ConfigManager.setBrowserEnableImages(false);
            tip = context.getResources().getString(R.string.imageDisableTip);
        } else {
            ConfigManager.setBrowserEnableImages(true);
            tip = context.getResources().getString(R.string.imageEnableTip);
        }
        tabManager.onStart();
        Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setInteractive(boolean enabled) {
        // Enabling always shows the bottom bar. Disabling hides it (INVISIBLE, so it keeps its
        // space) only when a skin id above 0 is set; otherwise the bar stays as it is.
        if (enabled == true) {
            bottomMenuBar.setVisibility(View.VISIBLE);
        } else {
            if (ConfigManager.getSkinCurrentId(0) > 0) {
                bottomMenuBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void toggleNightMode() {
        frameListener.onNightModeMenuItemClick();
    }
    
	@Override
	public void onPageProgress(int progress) {
		// The tab-side counterpart of onNavigationPageProgress: it is ignored in navigation mode
		// and acts only at 100.
		if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
        	return;
        }
        
        if (progress == 100) {
        	toolbarState.setLoading(false);
        	refreshBars();
        }
	}
	
    @Override
    public void toggleNoTrace() {
        frameListener.onPrivateReadMenuItemClick();
    }

    @Override
    public void selectTab(long id) {
        // The tab becomes current first, and then its stored display state decides which view
        // comes to the front.
        tabManager.switchToTab(id);

        int displayState = tabManager.getCurrentTabDisplayState();

        if (displayState == 1) {
            showNavigationMode();
        } else {
            showCurrentTab();
        }

    }

    @Override
    public void enterTabMode() {
        // Display state 3 changes only the mode and the orientation and refreshes the toolbar. It
        // skips the attach, the display-state write and hiding the bars.
        int displayState = tabManager.getTabDisplayState(tabManager.getCurrentTabId());
        if (displayState == 3) {
            viewMode = VIEW_MODE_TAB;
            frameListener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            updateToolbarState();
            return;
        }

        // The navigation view is paused and the tab is attached only when leaving navigation mode,
        // so repeat calls in tab mode do not attach twice.
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            viewMode = VIEW_MODE_TAB;
            navigationView.onPause();
            tabManager.attachCurrentTab(contentLayout);
            tabManager.resumeCurrentTab();
        }
        frameListener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        tabManager.setCurrentTabDisplayState(2);
        boolean fullscreen = ConfigManager.isFullScreenMode(false);
        if (fullscreen) {
        	hideBars();
        }
        
        updateToolbarState();
    }

    @Override
    public void registerForContextMenu(View view) {
        // Context-menu registration needs the activity, so it goes through the host.
        frameListener.frameRegisterForContextMenu(view);
    }

    /**
     * resultCode 5 opens the result in a new tab. A null result shows the navigation view instead
     * of loading.
     */
    public void handleUrlResult(int requestCode, int resultCode, Intent data) {
        if (null == data) {
            return;
        }

        // A missing extras bundle is ignored silently, just like a null Intent.
        Bundle bundle = data.getExtras();
        
        if(null != bundle) {
            String result = bundle.getString("EXTRA_ID_URL");
            if (resultCode == 5) {
                // The one-argument createTab is given the result URL, which may be null.
                tabManager.createTab(result);
                if (result == null) {
                    showNavigationView();
                } else {
                    enterTabMode();
                }
            } else {
                tabManager.loadUrlInCurrentTab(result);
            }
        }
    }

    /**
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回数据
     */
    public void handleStartResult(int requestCode, int resultCode, Intent data) {
        // The caller must pass a non-null Intent, because getExtras is called on it directly. A
        // null URL in the extras does nothing.
        Bundle bundle = data.getExtras();
        String message = null;
        
        if(null != bundle) {
             message = bundle.getString("EXTRA_ID_URL");
        }else {
            return;
        }
        if (message != null) {
            // "about:start" is the marker for returning to the navigation view; any other URL is
            // loaded in the current tab.
            if (message.equals("about:start")) {
                showNavigationMode();
            } else {
                tabManager.loadUrlInCurrentTab(message);
            }
        }
    }

    public void resumeViews() {
        // Resumes only the view that is showing: the navigation view, or all tabs in tab mode.
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            navigationView.onResume();
        }
        if (viewMode == VIEW_MODE_TAB) {
            tabManager.resumeAllTabs();
        }
    }

    public void showSettingPopup() {
        onSettingClick(bottomMenuBar);
    }

    public void showRecoveryDialog() {
        // A new dialog is built on each call; choosing recovery calls back into onRecover through
        // the listener.
        RecoveryDialog dialog = new RecoveryDialog(context);
        dialog.setListener(this);
        dialog.show();
    }

    public void setFrameListener(FrameHost listener) {
        frameListener = listener;
    }

    public void showBars() {
        if (topTitleBar.getVisibility() != View.VISIBLE) {
            topTitleBar.setVisibility(View.VISIBLE);
        }
        if (bottomMenuBar.getVisibility() != View.VISIBLE) {
            bottomMenuBar.setVisibility(View.VISIBLE);
        }
        barsVisible = true;
    }


    /**
     * Only shows the button, and only when the bars are hidden and a load is in progress. Hiding
     * it is left to updateStopButton and hideButtons.
     */
    public void showStopButton() {
        if (barsVisible) {
            return;
        }

        if (stopLoadingButton.getVisibility() != View.VISIBLE && toolbarState.isLoading()) {
            stopLoadingButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAddressClicked(TopTitleBar titleBar) {
        String currentUrl = "";
        // The navigation view hands the host an empty URL, so the address editor starts blank
        // there.
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            currentUrl = "";
        } else {
            currentUrl = tabManager.getCurrentUrl();
        }
        
        frameListener.onTitleBarClick(currentUrl);
    }

    /**
     * In tab mode this is always true, because goBack always has somewhere to go: the page
     * history, then the parent tab, then the navigation view.
     */
    public boolean canGoBack() {
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            return navigationView.canGoBack();
        } else if (viewMode == VIEW_MODE_TAB) {
            return true;
        }
        return false;
    }
    
    @Override
    public void addPageClickCount() {
        frameListener.addPageClickCount();
    }

    /**
     * is can go forward
     */
    public boolean canGoForward() {
        // In navigation mode, a tab with history also counts as forward-capable even when the
        // navigation view itself has no forward entry.
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            if (navigationView.canGoForward()) {
                return true;
            } else {
                return tabManager.currentTabHasHistory();
            }
        } else if (viewMode == VIEW_MODE_TAB) {
            return tabManager.canGoForward();
        }
        return false;
    }

    /**
     * Apply the theme.
     */
    public void applyTheme() {
        // Skin id 0 uses the plain home-page color. Any other id loads the skin bitmap; if it is
        // missing, a toast is shown and the stored id is reset to 0.
        int skinCurrentId = ConfigManager.getSkinCurrentId(0);
        if (skinCurrentId != 0) {
            Bitmap bitmap = SkinManager.getInstance().getCurrentBitmap();

            if (bitmap != null) {
                BitmapDrawable bd = new BitmapDrawable(context
                        .getResources(), bitmap);
                rootLayout.setBackgroundDrawable(bd);
            } else {
                Toast.makeText(context, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
                ConfigManager.setSkinCurrentId(0);
            }
        } else {
            rootLayout.setBackgroundResource(R.color.home_page_backgroup);
        }
        
        // The bars and the tab list receive the id read at the start of this call.
        topTitleBar.setSkinMode(skinCurrentId);
        bottomMenuBar.setSkinMode(skinCurrentId);
        tabListDialog.setTheme(skinCurrentId);
    }

    public void clearTabs() {
        tabManager.clearAllTabs();
    }

    public void destroy() {
        tabManager.resetTabs();
        if (navigationView != null) {
            navigationView.destroyViews();
        }
        // The counterpart of the constructor's setLastExitSuccess(false): a clean shutdown means
        // the next start skips the recovery prompt.
        ConfigManager.setLastExitSuccess(true);
    }

    public void showTabWebView() {
        tabManager.setCurrentWebViewVisibility(View.VISIBLE);
    }

    public void enterFullScreen() {
        // The flag is persisted in every mode, but the bars are hidden only in tab mode; the
        // navigation view keeps its bars. The host is notified either way.
        ConfigManager.setFullScreenMode(true);
        if (viewMode == VIEW_MODE_TAB) {
            hideBars();
            showStopButton();
            rootLayout.requestLayout();
        }
        frameListener.onEnterFullScreen();
    }

    public void exitFullScreen() {
        // Restores the bars and hides both floating buttons in any mode before notifying the host.
        ConfigManager.setFullScreenMode(false);
        showBars();
        hideButtons();
        rootLayout.requestLayout();
        frameListener.onExitFullScreen();
    }

    /**
     * This is the same transition as showNavigationView, but without the mode check, and it records
     * no statistics event.
     */
    public void showNavigationMode() {
        viewMode = VIEW_MODE_WEBVIEW_NAVIGATION;
        tabManager.detachCurrentTab(contentLayout);
        tabManager.pauseCurrentTab();
        navigationView.onResume();
        navigationView.requestFocus();
        frameListener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        tabManager.setCurrentTabDisplayState(1);
        
        boolean fullscreen = ConfigManager.isFullScreenMode(false);
        if (fullscreen) {
            showBars();
        }
        
        updateToolbarState();
    }

    public int getProgress() {
        // Reads progress from whichever view is showing; the final 0 is reached only if viewMode
        // holds neither value.
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            return navigationView.getProgress();
        } else if (viewMode == VIEW_MODE_TAB) {
            return tabManager.getCurrentLoadProgress();
        }

        return 0;
    }

    public View getRootView() {
        return rootLayout;
    }

    public void goBack() {
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            navigationView.goBack();
        } else if (viewMode == VIEW_MODE_TAB) {
            // Going back through history resets the progress to 0. Without history the parent tab
            // is tried, and if there is none, the frame returns to the navigation view.
            boolean bVal = tabManager.canGoBack();
            if (bVal == true) {
                tabManager.goBack();
                toolbarState.setProgress(0);
            } else {
                boolean result = tabManager.goToParentTab();
                if (result == false) {
                    showNavigationView();
                }
            }
        }
    }

    /**
     * This goes forward when possible. In navigation mode without forward history, it stops all
     * tabs.
     */
    public void goForward() {
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            if (navigationView.canGoForward()) {
                navigationView.goForward();
            } else {
                tabManager.stopAllTabs();
            }
        } else if (viewMode == VIEW_MODE_TAB) {
            tabManager.goForward();
        }
    }

    public void hideBars() {
        // GONE rather than INVISIBLE, so the content area expands into the space the bars used.
        if (View.GONE != topTitleBar.getVisibility()) {
            topTitleBar.setVisibility(View.GONE);
        }
        if (View.GONE != bottomMenuBar.getVisibility()) {
            bottomMenuBar.setVisibility(View.GONE);
        }
        barsVisible = false;
    }

    public void hideButtons() {
        if (View.INVISIBLE != showMenuButton.getVisibility()) {
            showMenuButton.setVisibility(View.INVISIBLE);
        }
        if (View.INVISIBLE != stopLoadingButton.getVisibility()) {
            stopLoadingButton.setVisibility(View.INVISIBLE);
        }
    }

    public void hideTabWebView() {
        tabManager.setCurrentWebViewVisibility(View.INVISIBLE);
    }

    public boolean handleBackPressed() {
        // Since canGoBack is always true in tab mode, the tab-closing branch is reached only in
        // navigation mode without back history. It returns false with one tab left, so the caller
        // can apply its own default.
        if (canGoBack()) {
            goBack();
            refreshBars();
            return true;
        }
        if (tabManager.getTabCount() != 1) {
            tabManager.closeCurrentTab();
            int displayState = tabManager.getCurrentTabDisplayState();
            if (displayState == 1) {
                showNavigationMode();
            } else {
                showCurrentTab();
            }
            return true;
        }
        return false;
    }

    public void loadUrlIfEmpty(String url) {
        // createTab returns null when no tab is created. With 6 tabs open, the URL is loaded into
        // the last tab instead; any other failure loads nothing.
        boolean isCreated = tabManager.createTab(null, url) != null;
        
        if (!isCreated) {
            if (tabManager.getTabCount() == 6) {
                tabManager.switchToLastTab();
                tabManager.loadUrlInCurrentTab(url);
            }
        }
    }

    public void loadUrlInNewTab(String url) {
        // Creates a blank tab and then loads through the current-tab path.
        tabManager.createTab(null, null);
        tabManager.loadUrlInCurrentTab(url);
    }

    public void pauseViews() {
        // Mirrors resumeViews: it pauses only the view that is showing.
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            navigationView.onPause();
        }
        if (viewMode == VIEW_MODE_TAB) {
            tabManager.pauseAllTabs();
        }
    }

    /**
     * resultCode 5 opens the result in a new tab. The "about:start" result returns to the
     * navigation view.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == data) {
            return;
        }
        // A missing bundle is ignored. "about:start" is checked before resultCode, so it returns
        // to navigation even when a new tab was requested.
        Bundle bundle = data.getExtras();

        if(null != bundle) {
            String result = bundle.getString("EXTRA_ID_URL");

            if ("about:start".equals(result)) {
                showNavigationMode();
                return;
            }

            if (resultCode == 5) {
                tabManager.createTab(result);
                enterTabMode();
            } else {
                tabManager.loadUrlInCurrentTab(result);
            }
        }
    }

    public void handleOpenUrlResult(int requestCode, int resultCode, Intent data) {
        // The caller must pass a non-null Intent. A null result and "about:start" both return to
        // the navigation view.
        Bundle bundle = data.getExtras();
        String result = null;
        
        if(null != bundle) {
            result =  bundle.getString("EXTRA_ID_URL");
        }else {
            return;
        }
        if (result != null && !result.equals("about:start")) {
            tabManager.loadUrlInCurrentTab(result);
        } else {
            showNavigationMode();
        }
    }

    @Override
    public void updateToolbarState() {
        // The navigation view falls back to the input-hint string for a null title, and its type
        // is 2 only while it shows a web page, 1 otherwise.
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            toolbarState.setTabCount(tabManager.getTabCount());
            String url = navigationView.getUrl();
            String title = navigationView.getTitle();
            if (title == null) {
                title = context.getResources().getString(R.string.urlInputTextTip);
            }
            toolbarState.setTitle(title);
            toolbarState.setUrlHint(url);
            if (navigationView.isWebPageShowing()) {
                toolbarState.setType(2);
            } else {
                toolbarState.setType(1);
            }
        }

        // A tab with a null or empty title shows its URL as the title, and its type is always 2.
        if (viewMode == VIEW_MODE_TAB) {
            toolbarState.setTabCount(tabManager.getTabCount());
            String url = tabManager.getCurrentUrl();
            String title = tabManager.getCurrentTitle();
            if (title == null || title.equals("")) {
                title = url;
            }
            toolbarState.setTitle(title);
            toolbarState.setUrlHint(url);
            toolbarState.setType(2);
        }

        // Progress and history flags are read through getProgress, canGoBack and canGoForward, so
        // they follow the same mode dispatch as the actions themselves.
        toolbarState.setProgress(getProgress());
        toolbarState.setCanGoBack(canGoBack());
        toolbarState.setCanGoForward(canGoForward());

        refreshBars();
    }

    @Override
    public boolean isCurrentTab(long id) {
        return tabManager.isCurrentTab(id);
    }

    /**
     * mode 0 loads the typed text, 1 reloads and 2 stops. Empty text is ignored.
     */
    @Override
    public void onGoButtonClicked(TopTitleBar titleBar, int mode) {
        // The text is read from the title bar and passed as-is to the current tab, whichever mode
        // is showing.
        if (mode == 0) {
            String str = titleBar.getTitle();
            if (null != str && !str.equals("")) {
                tabManager.loadUrlInCurrentTab(titleBar.getTitle());
            }
        }
        if (mode == 1) {
            if (viewMode == VIEW_MODE_TAB) {
                tabManager.reloadCurrentTab();
            }
            if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
                navigationView.reload();
            }
        }
        if (mode == 2) {
            if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
                navigationView.stopLoading();
            }
            if (viewMode == VIEW_MODE_TAB) {
                tabManager.stopCurrentTab();
            }
        }
    }

    @Override
    public boolean onAddressKey(TopTitleBar titleBar, View v, int keyCode, KeyEvent event) {
        String url;
        // Enter loads whatever text is in the title bar, without the empty check that
        // onGoButtonClicked applies. Returning true consumes the key, and every other key falls
        // through.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            url = titleBar.getTitle();
            tabManager.loadUrlInCurrentTab(url);
            return true;
        }
        return false;
    }

    @Override
    public void adjustBrightness() {
        frameListener.onLightMenuItemClick();
    }

    @Override
    public void openFeedback() {
        // The server comes from manifest meta-data. The brace-wrapped tokens stay as literal text
        // here, and only the language parameter is filled in, with a code such as "en".
        String url = ConfigManager.getMetaDataString("feedback_server") + "?a={MOPO_BID}&b={MOPO_CID}&c={MOPO_BVER}&d={MOPO_HSM}&e={MOPO_HST}&f={MOPO_SVER}&g={MOPO_SCRN}&l="
        		+ Locale.getDefault().getLanguage();
        tabManager.loadUrlInCurrentTab(url);
    }

    @Override
    public void onHomeClick(BottomMenuBar bar) {
        // In navigation mode Home goes to the navigation home. In tab mode it leaves the tab for
        // the navigation view.
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            navigationView.goHome();
        }
        if (viewMode == VIEW_MODE_TAB) {
            showNavigationView();
        }
    }

    @Override
    public void onBackClick(BottomMenuBar bar) {
        // Unlike handleBackPressed, this closes the current tab even when it is the only one, and
        // it does not switch views afterwards.
        if (canGoBack()) {
            goBack();
        } else {
            tabManager.closeCurrentTab();
        }
        refreshBars();
    }

    @Override
    public void onAddressFocusChanged(TopTitleBar titleBar, boolean hasFocus) {
        // The title is reset to the current tab's title on both focus gain and focus loss.
        String currentTitle = tabManager.getCurrentTitle();
        titleBar.setTitle(currentTitle);
    }

    /**
     * Progress 10 with loading set marks loading as started, so the progress bar and stop button
     * appear. This is ignored in navigation mode.
     */
    @Override
    public void onPageStarted() {
    	if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
       		return;
       	}
       	
       	toolbarState.setProgress(10);
       	toolbarState.setLoading(true);
        refreshBars();
    }

    /**
     * This is the navigation-view counterpart of onPageStarted and is ignored in tab mode.
     */
    @Override
    public void onNavigationPageStarted() {
        if (viewMode == VIEW_MODE_TAB) {
            return;
        }
        toolbarState.setProgress(10);
        toolbarState.setLoading(true);
        refreshBars();
    }

    @Override
    public void sharePage() {
        // Sharing needs a web page in navigation mode; in tab mode the current tab's title and URL
        // are always passed, even when null.
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION && false == navigationView.isWebPageShowing()) {
            Toast.makeText(context, context.getResources().getString(R.string.sharePageTip),
                    Toast.LENGTH_SHORT).show();
        } else if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            String currentTitle = navigationView.getTitle();
            String currentUrl = navigationView.getUrl();
            frameListener.onShareMenuItemClick(currentTitle, currentUrl);
        } else {
            String currentTitle = tabManager.getCurrentTitle();
            String currentUrl = tabManager.getCurrentUrl();
            frameListener.onShareMenuItemClick(currentTitle, currentUrl);
        }
    }

    @Override
    public void onNavigationPageFinished() {
    }

    @Override
    public void onShortcutSelected() {
        // Navigation mode needs a shown page with a non-empty URL. In tab mode a null title shows
        // the tip only while loading is below 100; at 100 with a null title, nothing happens.
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION && false == navigationView.isWebPageShowing()) {
            Toast.makeText(context, context.getResources().getString(R.string.addBookmarkNoWebTip),
                    Toast.LENGTH_SHORT).show();
        } else if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            String currentTitle = navigationView.getTitle();
            String currentUrl = navigationView.getUrl();
            if (currentUrl == null || currentUrl.equals("")) {
                Toast.makeText(context, context.getResources().getString(R.string.addBookmarkNoWebTip),
                        Toast.LENGTH_SHORT).show();
            } else {
                frameListener.onAddToShortcutMenuItemClick(currentTitle, currentUrl);
            }
        } else {
            if (tabManager.getCurrentTitle() == null) {
                if (tabManager.getCurrentLoadProgress() != 100) {
                    Toast.makeText(context, context.getResources().getString(R.string.addBookmarkNoWebTip),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                String currentTitle = tabManager.getCurrentTitle();
                String currentUrl = tabManager.getCurrentUrl();
                frameListener.onAddToShortcutMenuItemClick(currentTitle, currentUrl);
            }
        }
    }

    /**
     * The stop button clears loading and progress directly, so the UI returns to idle without
     * waiting for a completion callback.
     */
    @Override
    public void onClick(View view) {
        // Stops whichever view is showing, according to the mode.
        if (view == stopLoadingButton) {
        	if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
                navigationView.stopLoading();
            }
            if (viewMode == VIEW_MODE_TAB) {
                tabManager.stopCurrentTab();
            }
            
            toolbarState.setLoading(false);
            toolbarState.setProgress(0);
            refreshBars();
        }

        // Restores the bars and hides both floating buttons, leaving full-screen mode persisted.
        if (view == showMenuButton) {
            showBars();
            hideButtons();
        }
    }

    @Override
    public void onHideCustomView() {
        // Custom views such as video full screen are handled by the host activity.
        frameListener.onHideCustomView();
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation,
            WebChromeClient.CustomViewCallback callback) {
        frameListener.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        frameListener.onShowCustomView(view, callback);
    }

    @Override
    public void onBookmarkClicked(TopTitleBar titleBar) {
        // 弹出框显示在标题栏下方
        if (!titlePopup.isShowing()) {
            // The isShowing guard keeps a repeat tap from showing the popup again. The 23 is a raw
            // pixel offset that is not converted from dp.
            titlePopup.show(rootLayout, 0, titleBar.getBottom() + 23);
        }
    }

    @Override
    public void addBookmark() {
        // Shares the exact path of the popup's bookmark action.
        onBookmarkSelected();
    }

    @Override
    public void refreshPage() {
        if (viewMode == VIEW_MODE_TAB) {
            tabManager.reloadCurrentTab();
        }
        if (viewMode == VIEW_MODE_WEBVIEW_NAVIGATION) {
            navigationView.reload();
        }
    }

	@Override
	public void exitBrowser() {
		frameListener.onExitBrowserMenuItemClick();
	}

	@Override
	public String getDefaultUrl() {
		// Always an empty string; callers get no default page from here.
		return "";
	}

	@Override
	public void openHistory() {
		frameListener.onOpenBookmarkMenuItemClick();
	}

	@Override
	public void openMoreSettings() {
		frameListener.onSettingMenuItemClick();
		
	}

	@Override
	public void onRecover() {
        // If restoring yields no tabs, a blank tab is created so that at least one tab always
        // exists.
        if (tabManager.restoreTabs() == 0) {
            tabManager.createTab(null, null);
        }
	}

	@Override
	public void openSkinSettings() {
		 frameListener.onSkinMenuItemClick();
	}
    @Override
    public boolean openExternalScheme(String url) {
        // The host decides whether the WebView should leave this URL to another app, and its
        // answer is returned unchanged.
        return frameListener.shouldOverrideUrlLoading(url);
    }
    
    @Override
    public boolean openMailTo(String url) {
    	// The host decides how mailto links are handled, and its result is returned as-is.
    	return frameListener.shouldMailTo(url);
    }

}
