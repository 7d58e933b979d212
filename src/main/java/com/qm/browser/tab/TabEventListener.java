package com.qm.browser.tab;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Callbacks from TabManager to the host that owns the tab views and the toolbar.
 */
public interface TabEventListener {
	public void showNavigationView();

	public void showCurrentTab();

	public void addPageClickCount();

	public void updateToolbarState();

	public void onPageStarted();

	public void onPageFinished();

	public void onBeforeTabSwitch();

	public void onNavigationPageStarted();

	public void onPageTouched();

	public void onHideCustomView();

	public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

	public void onPageProgress(int progress);

	/**
	 * Returning true claims the URL, so the tab's WebView does not load it itself.
	 */
	public boolean openMailTo(String url);

	public boolean openExternalScheme(String url);

	public void enterTabMode();

	public void registerForContextMenu(View view);
	
	public String getDefaultUrl();

	public void onNavigationPageFinished();

	/**
	 * Takes the load progress of the navigation view's web page.
	 */
	public void onNavigationPageProgress(int progress);
}
