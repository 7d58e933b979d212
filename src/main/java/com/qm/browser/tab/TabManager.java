/*
 * Keeps the open Tab list, the current tab and the tab id counter, and links the tabs, the shared
 * TabWebViewClient and TabChromeClient, and the TabEventListener host. Most page events from the
 * clients reach the listener only when they come from the current tab, so background tabs do not
 * move the toolbar. Tab ids start at 0 and keep rising until resetTabs, and saved URLs are stored
 * under those ids. The constructor loads the previous session's saved slots and restoreTabs
 * reopens them, while createTab, closeTab, setCurrentTab and switchToTab keep ConfigManager in
 * step.
 */
package com.qm.browser.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.history.HistoryManager;
import com.qm.browser.statistics.StatisticsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Owns the open tabs and which one is current, and mirrors the number of tab ids handed out,
 * current id and per-tab URLs into ConfigManager so they can be restored later.
 */
public class TabManager {
	private Context context;
	private ArrayList<Tab> tabs;
	private long currentTabId;
	private Tab currentTab;
	private TabWebViewClient webViewClient;
	private TabChromeClient chromeClient;
	private TabEventListener listener;
	/**
	 * Last id handed out; it is -1 before the first tab, so the first tab gets id 0 and
	 * tabIdCounter + 1 is the number of ids issued.
	 */
	private int tabIdCounter;
	/**
	 * Snapshot of the previous session read in the constructor, used only by isSavedTabsEmpty and
	 * restoreTabs.
	 */
	private int savedTabCount;
	private int savedCurrentIndex;
	private LinkedList<String> savedTabUrls;

	public TabManager(Context context, TabEventListener listener) {
		this.context = context;
		this.listener = listener;
		currentTab = null;
		currentTabId = -1;
		tabIdCounter = -1;
		tabs = new ArrayList<Tab>();
		webViewClient = new TabWebViewClient(context, this);
		chromeClient = new TabChromeClient(context, this);
		savedTabCount = ConfigManager.getTabCount(0);
		savedCurrentIndex = ConfigManager.getCurrentTabId(0);
		savedTabUrls = new LinkedList<String>();
		// Each saved slot is copied into savedTabUrls and then cleared, so old URLs live only in
		// memory until the reopened tabs save again; for example, a saved count of 3 reads and
		// clears slots 0, 1 and 2.
		for (int index = 0; index < savedTabCount; index++) {
			savedTabUrls.add(ConfigManager.getTabUrl(index, null));
			ConfigManager.setTabUrl(index, null);
		}
	}

	private boolean canAddTab() {
		int tabCount = tabs.size();
		// At most six tabs may be open; a seventh request shows a toast and makes createTab return
		// null.
		if (6 > tabCount) {
			return true;
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.maxTabCountTip), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	public void pauseCurrentTab() {
		if (currentTab != null) {
			currentTab.pauseWebView();
		}
	}

	public void stopCurrentTab() {
		if (currentTab != null) {
			currentTab.getWebView().stopLoading();
			listener.updateToolbarState();
		}
	}

	public void setCurrentTabDisplayState(int state) {
		if (currentTab != null) {
			currentTab.setTabDisplayState(state);
			// Display state 1 forgets the tab's saved URL so it is not restored; any other state
			// saves the current URL under the tab's id.
			if (state == 1) {
				ConfigManager.setTabUrl(currentTab.getId(), null);
			} else {
				ConfigManager.setTabUrl(currentTab.getId(), currentTab.getUrl());
			}
		}
	}

	public void setCurrentWebViewVisibility(int visibility) {
		if (currentTab != null) {
			currentTab.setWebViewVisibility(visibility);
		}
	}

	public void reloadCurrentTab() {
		if (currentTab != null) {
			currentTab.reload();
			listener.updateToolbarState();
		}
	}

	public void clearAllTabs() {
		Iterator<Tab> iterator;
		Tab tab;
		int count = tabs.size();
		// Clears the saved URL slot of each open tab, by its id.
		for (int index = 0; index < count; index++) {
			ConfigManager.setTabUrl(tabs.get(index).getId(), null);
		}
		// Unlike resetTabs, this wipes the saved session but keeps tabIdCounter, so the next tab
		// gets the next unused id.
		ConfigManager.setTabCount(0);
		ConfigManager.setCurrentTabId(0);
		iterator = tabs.iterator();
		while (iterator.hasNext()) {
			tab = iterator.next();
			tab.destroy();
		}
		tabs.clear();
		currentTab = null;
		currentTabId = -1;
	}

	public void resetTabs() {
		Iterator<Tab> iterator;
		Tab tab;
		currentTab = null;
		currentTabId = -1;
		iterator = tabs.iterator();
		while (iterator.hasNext()) {
			tab = iterator.next();
			tab.destroy();
		}
		tabs.clear();
		// Restarting the counter makes the next createTab hand out id 0 again; saved ConfigManager
		// data is left as it is.
		tabIdCounter = -1;
	}

	public String getDefaultUrl() {
		return listener.getDefaultUrl();
	}

	public Tab getCurrentTab() {
		return currentTab;
	}

	public long getCurrentTabId() {
		return currentTabId;
	}

	public Bitmap getTabBitmap(long tabId) {
		Iterator<Tab> iterator;
		Tab tab;
		iterator = tabs.iterator();
		while (iterator.hasNext()) {
			tab = iterator.next();
			if (tabId == tab.getId()) {
				return tab.getBitmap();
			}
		}
		return null;
	}

	public int getTabCount() {
		return tabs.size();
	}

	public int getTabDisplayState(long tabId) {
		Iterator<Tab> iterator;
		Tab tab;
		iterator = tabs.iterator();
		while (iterator.hasNext()) {
			tab = iterator.next();
			if (tabId == tab.getId()) {
				return tab.getTabDisplayState();
			}
		}
		// An id with no open tab reports state 1, the same value getCurrentTabDisplayState gives
		// when there is no current tab.
		return 1;
	}

	public long[] getTabIds() {
		int count = tabs.size();
		long[] ids = new long[count];
		for (int index = 0; index < count; index++) {
			ids[index] = tabs.get(index).getId();
		}
		return ids;
	}

	public String getTabTitle(long tabId) {
		Iterator<Tab> iterator;
		Tab tab;
		iterator = tabs.iterator();
		while (iterator.hasNext()) {
			tab = iterator.next();
			if (tabId == tab.getId()) {
				return tab.getTitle();
			}
		}
		return null;
	}

	public TabChromeClient getChromeClient() {
		return chromeClient;
	}

	public TabWebViewClient getWebViewClient() {
		return webViewClient;
	}

	public boolean isCurrentTab(long tabId) {
		if (currentTabId == tabId) {
			return true;
		}
		return false;
	}

	public void hideCustomView() {
		listener.onHideCustomView();
	}

	public void hideCurrentTab() {
		if (currentTab != null) {
			// State 3 keeps the rebuilt tab invisible until onTabProgressChanged sees a load reach
			// 100, which sets state 2 and makes it visible.
			currentTab.rebuildWebView();
			listener.showCurrentTab();
			currentTab.setTabDisplayState(3);
			currentTab.setVisibility(View.INVISIBLE);
		}
	}

	public void onStart() {
	}

    public void pauseAllTabs() {
		Iterator<Tab> iterator;
		Tab tab;
        // On API 11 and above, the cache worker is paused before the web views are paused.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
    		CacheWorkerHandler.getInstance().sendEmptyMessage(CacheWorkerHandler.OVO_MESSAGE_PAUSE_CACHE_TRANSACTION);
        }
		iterator = tabs.iterator();
		while (iterator.hasNext()) {
			tab = iterator.next();
			tab.pauseWebView();
		}
	}

	public void recordHistory(Tab tab, String title) {
		// A null tab skips the history entry, but the toolbar update, the click count and the
		// statistics event still run, the event with a null URL.
		if (tab != null) {
			HistoryManager.addHistory(title, tab.getUrl(), tab.getOriginalUrl());
		}
		listener.updateToolbarState();
		listener.addPageClickCount();
		StatisticsManager.getDefaultInstance().recordEvent(6, 0, tab != null ? tab.getUrl() : null, 1);
	}

    public void resumeAllTabs() {
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
    		// The cache resume is delayed 60,000 ms, or one minute, while the web views below
    		// resume at once.
    		CacheWorkerHandler.getInstance().sendEmptyMessageDelayed(CacheWorkerHandler.OVO_MESSAGE_RESUME_CACHE_TRANSACTION,1*60*1000);
        }
		Iterator<Tab> iterator = tabs.iterator();
		while (iterator.hasNext()) {
			Tab tab = iterator.next();
			tab.resumeWebView();
		}
	}

	public void showCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
		listener.onShowCustomView(view, requestedOrientation, callback);
	}

	public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		listener.onShowCustomView(view, callback);
	}

	public void onTabProgressChanged(Tab tab, int progress) {
		// Progress from background tabs does not reach the listener.
		if (tab == currentTab) {
			listener.onPageProgress(progress);
			listener.updateToolbarState();
		}
		// A finished load is acted on for whichever tab reported it, current or not.
		if (progress == 100) {
			tab.getWebView().loadAdvertisement();
			if (tab.getTabDisplayState() == 3) {
				tab.setTabDisplayState(2);
				tab.setVisibility(View.VISIBLE);
				tab.getWebView().requestFocus();
			}
			if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
	    		// Removing pending ticks first leaves only one queued.
	    		CacheWorkerHandler.getInstance().removeMessages(CacheWorkerHandler.OVO_MESSAGE_CACHE_TRANSACTION_TICK);
	    		CacheWorkerHandler.getInstance().sendEmptyMessage(CacheWorkerHandler.OVO_MESSAGE_CACHE_TRANSACTION_TICK);
	    		CacheWorkerHandler.getInstance().sendEmptyMessage(CacheWorkerHandler.OVO_MESSAGE_TRIM_CACHE);
			}
		}
	}

	public boolean isSavedTabsEmpty() {
		boolean tabEmpty = true;
		// True when there were no saved slots or every saved URL is null.
		for (int i = 0; i < savedTabCount; i++) {
			if (savedTabUrls.get(i) != null) {
				tabEmpty = false;
				break;
			}
		}
		return tabEmpty;
	}

	public boolean openMailTo(Tab tab, String url) {
		return listener.openMailTo(url);
	}

	public boolean openExternalScheme(Tab tab, String url) {
		return listener.openExternalScheme(url);
	}

	public void enterTabMode() {
		listener.enterTabMode();
	}

	public void onPageFinished(Tab tab) {
		if (tab == currentTab) {
			listener.onPageFinished();
			listener.updateToolbarState();
		}
	}

	public void onPageStarted(Tab tab) {
		if (tab == currentTab) {
			listener.onPageStarted();
			listener.updateToolbarState();
		}
		// Counted for every tab, current or not.
		StatisticsManager.getDefaultInstance().incrementPendingCount();
	}

	public void onPageTouched(Tab tab) {
		if (tab == currentTab) {
			listener.onPageTouched();
		}
	}

	public void stopAllTabs() {
		for (Tab tab : tabs) {
			tab.stopAndPause();
		}
	}

	public void closeCurrentTab() {
		closeTab(currentTabId);
	}

	public void closeTab(long tabId) {
		Tab tab = null;
		Tab tmpTab = null;
		// tab trails one entry behind tmpTab, so on a match it holds the tab listed just before
		// the one being closed, and closing the current tab first makes that predecessor current;
		// for example, with ids [0, 1, 2] and 1 current, closing 1 switches to 0.
		Iterator<Tab> iterator = tabs.iterator();
		while (iterator.hasNext()) {
			tmpTab = iterator.next();
			if (tabId == tmpTab.getId()) {
				if (tabId == currentTabId && tab != null) {
					switchToTab(tab.getId());
				}
				break;
			}
			tab = tmpTab;
			tmpTab = null;
		}

		if (tabs.contains(tmpTab)) {
			tabs.remove(tmpTab);
		}
		// Still true only when the closed tab had no predecessor; for example, closing current tab
		// 0 in [0, 1, 2] shows the navigation view and makes the first remaining tab, 1, current.
		if (currentTabId == tabId) {
			listener.showNavigationView();
			currentTab = null;
			currentTabId = -1;
			if (tabs.size() != 0) {
				iterator = tabs.iterator();
				while (iterator.hasNext()) {
					tab = iterator.next();
					if (tab != null) {
						switchToTab(tab.getId());
						break;
					}
				}
			}
		}
		// tmpTab is the matching tab here; an id not in the list leaves it null.
		if (tmpTab != null) {
			ConfigManager.setTabUrl(tmpTab.getId(), null);
			tmpTab.detachRelations();
			tmpTab.destroy();
		}
		// The saved count stays at the number of ids issued, not the number of open tabs, because
		// slots are indexed by id.
		ConfigManager.setTabCount(tabIdCounter + 1);
		// Closing the last tab opens a blank one, so at least one tab remains open after closeTab.
		if (tabs.size() == 0) {
			createTab(null, null);
		}
		listener.updateToolbarState();
	}

	public void closeTab(Tab tab) {
		if (tab == null) {
			return;
		}
		closeTab(tab.getId());
	}

	public int restoreTabs() {
		int count = 0;
		long currentId = -1;
		// Each non-null URL opens through createTab(String), whose parent is whichever tab is
		// current at the time, so each restored tab after the first becomes a child of the one
		// before; count also includes URLs refused by the tab limit. For example, saved [a, null,
		// c] with saved index 2 gives a fresh manager tabs 0 and 1, and tab 1 ends current and is
		// shown.
		for (int i = 0; i < savedTabCount; i++) {
			String url = savedTabUrls.get(i);
			if (url != null) {
				Tab tab = createTab(url);
				count++;
				if (i == savedCurrentIndex && tab != null) {
					currentId = tab.getId();
				}
			}
		}
		// The saved current index is the old tab id, which is also its slot; the tab restored from
		// that slot has a new id in this session, and is shown again.
		if (currentId != -1) {
			switchToTab(currentId);
			listener.showCurrentTab();
		}
		return count;
	}

	public Tab createTab(Tab parent, String url) {
		if (canAddTab() == false) {
			return null;
		}
		Tab tab = null;
		tabIdCounter++;
		tab = new Tab(context, this, tabIdCounter);
		tabs.add(tab);
		// The number of ids handed out is saved before the tab becomes current or loads anything:
		// URLs are saved under tab ids, so a restart reads that many slots.
		ConfigManager.setTabCount(tabIdCounter + 1);
		// Parent and child are linked both ways; goToParentTab follows the child's link back.
		if (parent != null) {
			parent.addChildTab(tab);
			tab.setParentTab(parent);
		}
		// The new tab becomes current before any load, so events from its first load pass the
		// current-tab checks.
		setCurrentTab(tab);
		listener.showNavigationView();
		// With a URL the host enters tab mode; without one it stays on the navigation view.
		if (url != null) {
			tab.loadUrl(url);
			listener.enterTabMode();
		} else {
			listener.showNavigationView();
		}
		return tab;
	}

	public Tab createTab(String url) {
		return createTab(currentTab, url);
	}

	public boolean canGoBack() {
		if (currentTab != null) {
			return currentTab.canGoBack();
		}
		return false;
	}

	public boolean canGoForward() {
		if (currentTab != null) {
			return currentTab.canGoForward();
		}
		return false;
	}

	public boolean goToParentTab() {
		Tab tab = null;
		boolean openedByPage = false;
		if (currentTab != null) {
			tab = currentTab.getParentTab();
			// A web view tagged "from_webpage" makes this return false even though the parent is
			// shown, and true is returned otherwise; with no parent or no current tab it returns
			// false and nothing changes.
			openedByPage = currentTab.getWebView() != null && currentTab.getWebView().getTag() != null
					&& currentTab.getWebView().getTag().equals("from_webpage");
			if (tab != null) {
				// closeTab may first switch to the closed tab's predecessor, and switchToTab then
				// moves to the parent.
				closeTab(currentTab);
				switchToTab(tab.getId());
				listener.showCurrentTab();
				return !openedByPage;
			}
		}
		return false;
	}

	public void attachCurrentTab(ViewGroup viewGroup) {
		if (null != currentTab) {
			// The "TabTag" + id lookup keeps the tab from being added to the same group twice.
			if (viewGroup.findViewWithTag("TabTag" + currentTab.getId()) == null) {
				viewGroup.addView(currentTab);
				currentTab.attachWebView();
			}
		}
	}

	public int getCurrentTabDisplayState() {
		if (currentTab != null) {
			return currentTab.getTabDisplayState();
		}
		return 1;
	}

	public int getCurrentLoadProgress() {
		if (currentTab != null) {
			return currentTab.getLoadProgress();
		}
		return 0;
	}

	public String getCurrentTitle() {
		if (currentTab != null) {
			return currentTab.getTitle();
		}
		return null;
	}

	public String getCurrentUrl() {
		if (currentTab != null) {
			return currentTab.getUrl();
		}
		return null;
	}

	public void goBack() {
		if (currentTab != null) {
			currentTab.goBack();
			listener.updateToolbarState();
		}
	}

	public void goForward() {
		if (currentTab != null) {
			currentTab.goForward();
			listener.updateToolbarState();
		}
	}

	public boolean currentTabHasHistory() {
		if (currentTab != null) {
			return currentTab.hasHistory();
		}
		return false;
	}

	public void notifyTabSwitching() {
		listener.onBeforeTabSwitch();
	}

	public void detachCurrentTab(ViewGroup viewGroup) {
		// The tab is removed only when viewGroup holds it under the same tag that attachCurrentTab
		// checks.
		if ((null != currentTab) && (null != viewGroup.findViewWithTag("TabTag" + this.currentTab.getId()))) {
			viewGroup.removeView(currentTab);
			currentTab.detachWebView();
		}
	}

	public void goToOldestHistory() {
		if (currentTab != null) {
			enterTabMode();
			currentTab.goToOldestHistory();
		}
	}

	public void loadUrlInCurrentTab(String url) {
		if (currentTab != null) {
			currentTab.loadUrl(url);
			listener.enterTabMode();
		}
	}

	public void resumeCurrentTab() {
		if (currentTab != null) {
			currentTab.resumeWebView();
		}
	}

	public void setCurrentTab(Tab tab) {
		if (tab == null) {
			return;
		}
		// A tab that is already current is a no-op, so onBeforeTabSwitch is not fired.
		if (currentTab == tab && currentTabId == tab.getId()) {
			return;
		}
		// A tab not in the list is added here without the canAddTab limit check.
		if (!tabs.contains(tab)) {
			tabs.add(tab);
		}

		notifyTabSwitching();
		currentTabId = tab.getId();
		currentTab = tab;
		// The long id is cast to int and saved; the next session reads it back as
		// savedCurrentIndex.
		ConfigManager.setCurrentTabId((int) currentTabId);
	}

	public void switchToTab(long tabId) {
		// An unknown id or the current id changes nothing and makes no listener call.
		if (currentTabId == tabId) {
			return;
		}
		for (Tab tab : tabs) {
			if (tabId == tab.getId()) {
				notifyTabSwitching();
				currentTabId = tabId;
				currentTab = tab;
				ConfigManager.setCurrentTabId((int) tabId);
				break;
			}
		}
	}

	public void switchToLastTab() {
		Tab tab = null;
		if (tabs.size() != 0) {
			Iterator<Tab> iterator = tabs.iterator();
			// stops at the last tab, or earlier at a null entry
			do {
				tab = iterator.next();
			} while (tab != null && iterator.hasNext());
			switchToTab(tab.getId());
		}
	}
}
