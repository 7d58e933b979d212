package com.qm.browser;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's WebView, made to keep a page's URL and title as a device's WebView does (the
 * tests' host, set in robolectric.properties): a "javascript:" URL runs in the page and leaves
 * getUrl() as it was, and getTitle() is the title the page last reported (AppDriver.finishLoad).
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
	private String title;

	@Implementation
	protected void loadUrl(String url) {
		if (url == null || !url.startsWith("javascript:")) {
			title = null;
			super.loadUrl(url);
		} else {
			scripts.add(url);
		}
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		if (url == null || !url.startsWith("javascript:")) {
			title = null;
			super.loadUrl(url, headers);
		}
	}

	private final List<String> scripts = new ArrayList<String>();

	/** The javascript: URLs the app ran in the page (loadUrl(String)), oldest first. */
	public List<String> getScripts() {
		return scripts;
	}

	@Implementation
	protected String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}
}
