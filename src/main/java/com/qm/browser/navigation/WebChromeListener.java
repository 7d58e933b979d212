/*
 * Declares the callbacks the browser's navigation and web view layers send to their host. The web
 * view events carry the same arguments as the matching WebChromeClient and WebViewClient methods.
 * Browser-specific events sit alongside them: opening a URL or a new tab, binding a grid icon, and
 * page selection. It declares only methods, so every behaviour lies in its implementors.
 */
package com.qm.browser.navigation;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

public interface WebChromeListener {
	
	void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

	void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
			String host, String realm);

	void onProgressChanged(WebView view, int newProgress);

	void onGridIconBound(View iconView);

	void onReachedMaxAppCacheSize(long requiredStorage, long quota,
			WebStorage.QuotaUpdater quotaUpdater);

	void onHideCustomView();

	boolean shouldOverrideUrlLoading(WebView view, String url);

	void onReceivedTitle(WebView view, String title);

	boolean onJsAlert(WebView view, String url, String message,
			JsResult result);

	void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error);

	boolean onJsConfirm(WebView view, String url, String message,
			JsResult result);

	/**
	 * The flag passes along whether opening the URL in a new tab was accepted.
	 */
	void onOpenInNewTab(String url, boolean accepted);

	boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
			Message resultMsg);

	void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength,
			String description);

	void onPageSelected(View page);

	void onOpenUrl(String url);

	boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result);

	View getVideoLoadingProgressView();

	void onFormResubmission(WebView view, Message dontResend, Message resend);

	/**
	 * Unlike WebViewClient's version, this one also carries the page title.
	 */
	void onPageFinished(WebView view, String url, String title);

	/**
	 * Extends onShowCustomView with a requested screen orientation.
	 */
	void onShowCustomViewWithOrientation(View view, int orientation,
			WebChromeClient.CustomViewCallback callback);

	/**
	 * Reports the title and favicon along with the URL when loading starts.
	 */
	void onPageStarted(WebView view, String url, String title,
			Bitmap favicon);

	Bitmap getDefaultVideoPoster();

	void onReceivedIcon(WebView view, Bitmap icon);

}
