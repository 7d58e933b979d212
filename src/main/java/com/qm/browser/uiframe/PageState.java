/*
 * Holds one page's display state as plain fields that other UI code sets and reads: tab count,
 * back/forward availability, load progress, title and a type code. TopTitleBar reads isLoading,
 * getTitle and getType to pick its title text and button mode. Defaults are no tabs, no navigation
 * either way, a null title and type 1.
 */
package com.qm.browser.uiframe;

/**
 * Progress starts at 0, so a new state reports loading until progress is set to exactly 100, or
 * until setLoading(false) ends the load (a stop).
 */
public class PageState {
	
	private int tabCount = 0;
	private boolean canGoBack = false;
	private boolean canGoForward = false;
	private int progress = 0;
	private boolean loading = true;
	private String title = null;
	private int type = 1;

	public boolean canGoBack() {
		return this.canGoBack;
	}

	public boolean canGoForward() {
		return this.canGoForward;
	}

	public int getProgress() {
		return this.progress;
	}

	public boolean isLoading() {
		// Example: loading true with progress 60 reports true, while progress 100 reports false
		// even if the flag is still true.
		return this.loading && this.progress != 100;
	}

	public int getTabCount() {
		return this.tabCount;
	}

	public String getTitle() {
		return this.title;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setCanGoBack(boolean canGoBack) {
		this.canGoBack = canGoBack;
	}

	public void setCanGoForward(boolean canGoForward) {
		this.canGoForward = canGoForward;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setUrlHint(String hint) {
	}

	public void setTabCount(int tabCount) {
		this.tabCount = tabCount;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
