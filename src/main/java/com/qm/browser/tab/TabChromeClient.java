/*
 * Routes WebView chrome events for every tab to TabManager and JsDialog. Page JavaScript dialogs
 * become JsDialog instances. Load progress and titles go to TabManager against the Tab that owns
 * the reporting view. Full-screen custom views are handed on to TabManager's listener while the
 * current web view is hidden.
 */
package com.qm.browser.tab;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.qm.browser.R;

public class TabChromeClient extends WebChromeClient {
	private Context context;
	private TabManager tabManager;

	public TabChromeClient(Context context, TabManager tabManager) {
		this.context = context;
		this.tabManager = tabManager;
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		// Decodes a new bitmap from the resource on every call; nothing is cached.
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_video_poster);
	}

	@Override
	public View getVideoLoadingProgressView() {
		LayoutInflater factory = LayoutInflater.from(context);
		// Inflated without a parent, so each call returns a fresh view.
		return factory.inflate(R.layout.video_loading_progress, null);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		super.onGeolocationPermissionsShowPrompt(origin, callback);
	}

	@Override
	public void onHideCustomView() {
		// Reverses onShowCustomView: the current tab's web view is made visible again before the
		// listener removes the custom view.
		tabManager.setCurrentWebViewVisibility(View.VISIBLE);
		tabManager.hideCustomView();
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		JsDialog.show(0, view.getContext(), message, result, null, null);
		// Returning true tells WebView that the dialog is handled here; JsDialog must then confirm
		// or cancel result, or the page's script stays waiting.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		JsDialog.show(1, view.getContext(), message, result, null, null);
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
		JsDialog.show(2, view.getContext(), message, null, defaultValue, result);
		return true;
	}

	@Override
	public void onProgressChanged(WebView webView, int progress) {
		Log.e("test", "onProgressChanged progress=" + progress + " url=" + webView.getUrl());
		// The cast requires every WebView that uses this client to be a TabWebView; the progress
		// is stored on the view before TabManager forwards it.
		TabWebView tabWebView = (TabWebView) webView;
		tabWebView.setProgress(progress);
		tabManager.onTabProgressChanged(tabWebView.getTab(), progress);
	}

	@Override
	public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
		// Grants twice the requested size regardless of the current quota; for example, a 4 MB
		// need gives an 8 MB quota.
		quotaUpdater.updateQuota(requiredStorage * 2);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		super.onReceivedIcon(view, icon);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		Log.e("test", "onReceivedTitle title=" + title + " url=" + view.getUrl());
		TabWebView tabWebView = (TabWebView) view;
		// Every received title adds a history entry and updates the toolbar.
		tabManager.recordHistory(tabWebView.getTab(), title);
		super.onReceivedTitle(view, title);
	}

	@TargetApi(14)
	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		// The listener shows the custom view first, then the tab's web view is hidden so only the
		// custom view is visible.
		tabManager.showCustomView(view, requestedOrientation, callback);
		tabManager.setCurrentWebViewVisibility(View.INVISIBLE);
		super.onShowCustomView(view, requestedOrientation, callback);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		tabManager.showCustomView(view, callback);
		tabManager.setCurrentWebViewVisibility(View.INVISIBLE);
		super.onShowCustomView(view, callback);
	}
}
