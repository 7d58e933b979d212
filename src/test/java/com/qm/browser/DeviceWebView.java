package com.qm.browser;

import android.os.Message;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Robolectric's WebView, made to keep a page's URL and title as a device's WebView does (the
 * tests' host, set in robolectric.properties): a "javascript:" URL runs in the page and leaves
 * getUrl() as it was, getTitle() is the title the page last reported (AppDriver.finishLoad), and
 * requestFocusNodeHref hands back the link or image under the last touch (setHitTestResult).
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
	private String title;

	@Implementation
	protected void loadUrl(String url) {
		if (url == null || !url.startsWith("javascript:")) {
			title = null;
			super.loadUrl(url);
		}
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		if (url == null || !url.startsWith("javascript:")) {
			title = null;
			super.loadUrl(url, headers);
		}
	}

	@Implementation
	protected String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	@Implementation
	protected void requestFocusNodeHref(Message hrefMsg) {
		WebView.HitTestResult hit = getHitTestResult();
		if (hit != null && hrefMsg != null) {
			boolean link = hit.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE;
			hrefMsg.getData().putString(link ? "url" : "src", hit.getExtra());
			hrefMsg.sendToTarget();
		}
	}
}
