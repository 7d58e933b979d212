package com.qm.browser.uiframe;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * The activity that hosts BrowserUiFrame: the frame hands it the menu items, the title bar, the
 * video view and the external schemes, which need the activity to start screens or intents.
 */
public interface FrameHost {
	public void changeOrientation(int orientation);

	public void onDownloadMenuItemClick();

	public void onNightModeMenuItemClick();

	public void onPrivateReadMenuItemClick();

	public void frameRegisterForContextMenu(View view);

	/**
	 * url is the address shown in the title bar when it was clicked.
	 */
	public void onTitleBarClick(String url);

	public void addPageClickCount();

	public void onEnterFullScreen();

	public void onExitFullScreen();

	public void onLightMenuItemClick();

	public void onShareMenuItemClick(String title, String url);

	public void onAddToShortcutMenuItemClick(String title, String url);

	/**
	 * This is called when the page leaves full-screen video; the view given to onShowCustomView is
	 * then taken down.
	 */
	public void onHideCustomView();

	/**
	 * requestedOrientation is the orientation the video asks for. The other overload leaves the
	 * orientation to the host.
	 */
	public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

	public void onExitBrowserMenuItemClick();

	public void onOpenBookmarkMenuItemClick();

	public void onSettingMenuItemClick();

	public void onSkinMenuItemClick();

	/**
	 * Opens an external scheme (tel:, sms:, market://, wtai:) in another app; true when handled.
	 */
	public boolean shouldOverrideUrlLoading(String url);

	/**
	 * Opens a mailto: link in a mail app; true when handled.
	 */
	public boolean shouldMailTo(String url);
}
