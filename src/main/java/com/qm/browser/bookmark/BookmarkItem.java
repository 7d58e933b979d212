package com.qm.browser.bookmark;

/**
 * One bookmark row, as BookmarkManager.getBookmarkById returns it.
 */
public class BookmarkItem {

	private String title;
	private String url;

	/**
	 * Either value is null when its column holds NULL.
	 */
	public BookmarkItem(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
