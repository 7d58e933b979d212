package com.qm.browser.uiframe;

/**
 * Progress starts at 0, so a new state reports loading until progress is set to exactly 100, or
 * until setFlag(false) ends the load (a stop).
 */
public class PageState {
	
	private int statusCode = 0;
	private boolean secure = false;
	private boolean bookmarked = false;
	private int progress = 0;
	private boolean loading = true;
	private String title = null;
	/**
	 * Type 1 makes the title bar show go when not loading; any other value shows reload.
	 */
	private int type = 1;

	public boolean isSecure() {
		return this.secure;
	}

	public boolean isBookmarked() {
		return this.bookmarked;
	}

	public int getProgress() {
		return this.progress;
	}

	public boolean isLoading() {
		return this.loading && this.progress != 100;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public String getTitle() {
		return this.title;
	}

	public void setFlag(boolean loading) {
		this.loading = loading;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public void setBookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setUrlHint(String hint) {
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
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
