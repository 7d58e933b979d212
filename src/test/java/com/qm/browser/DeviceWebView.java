package com.qm.browser;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's WebView, made to keep a page's URL and title as a device's WebView does (the
 * tests' host, set in robolectric.properties): a "javascript:" URL runs in the page and leaves
 * getUrl() as it was, getTitle() is the title the page last reported (AppDriver.finishLoad), and
 * requestFocusNodeHref hands back the link or image under the last touch (setHitTestResult).
 * stopLoading() is counted, as Robolectric's WebView keeps no record of it. It is measured and laid
 * out as a plain view, so that it has its size and can be drawn (Robolectric's stays 0x0).
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
	private String title;
	private int stopLoadingInvocations;

	@Implementation
	protected void loadUrl(String url) {
		// A null URL goes to Robolectric like any page. A javascript: URL is only recorded, so
		// getUrl() keeps the page's URL.
		if (url == null || !url.startsWith("javascript:")) {
			// A new page has no title until finishLoad reports one.
			title = null;
			super.loadUrl(url);
		} else {
			scripts.add(url);
		}
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		// A javascript: URL given with headers is neither loaded nor recorded.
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

	@Implementation
	protected void requestFocusNodeHref(Message hrefMsg) {
		WebView.HitTestResult hit = getHitTestResult();
		if (hit != null && hrefMsg != null) {
			boolean link = hit.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE;
			// Uses the key "url" for a link and "src" for anything else.
			hrefMsg.getData().putString(link ? "url" : "src", hit.getExtra());
			hrefMsg.sendToTarget();
		}
	}

	@Implementation
	protected void stopLoading() {
		// Robolectric's own stopLoading is not called.
		stopLoadingInvocations++;
	}

	/** How often the app stopped a load. */
	public int getStopLoadingInvocations() {
		return stopLoadingInvocations;
	}

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// @Direct runs View's own measuring and skips WebView's, so the view gets the size its
		// spec allows.
		reflector(PlainView.class, realView).onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(PlainView.class, realView).setFrame(left, top, right, bottom);
	}

	/** View's own measuring and framing, which WebView hands to its engine. */
	@ForType(View.class)
	interface PlainView {
		@Direct
		void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
