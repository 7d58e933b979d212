/*
 * A WebView subclass that serves as one navigation page. It applies browser preferences from
 * ConfigManager to its WebSettings, forwards WebViewClient, WebChromeClient and download events to
 * whichever WebChromeListener is set, and builds a long-press menu from the hit-test result. Setup
 * runs in the constructor only when a home URL other than AppConstants.noPageUrl is stored;
 * otherwise the view is made invisible and left unconfigured. configureSettings registers the view
 * with ConfigManager so later preference changes reach onKeyChanged, and destroy unregisters it.
 * The home URL is loaded on first attachment to a window, through loadUrl, which expands macros in
 * it.
 */
package com.qm.browser.navigation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.config.KeyChangeListener;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.MacroReplacer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NavWebPage extends WebView implements NavPage, KeyChangeListener {
	/**
	 * Stays true until the first onAttachedToWindow, so the home URL is loaded on the first
	 * attachment and not again when the view is detached and reattached.
	 */
	private boolean mInitialLoadPending = true;
	/**
	 * Page cache size passed by reflection in configureSettings, where it is written as
	 * NavWebPage.PageCacheCapacity because a local variable of the same name shadows it.
	 */
	private static int PageCacheCapacity = 20;
	/**
	 * Receiver of forwarded web callbacks; while it is null most callbacks fall back to the
	 * WebView defaults, and downloads and menu actions are dropped.
	 */
	private WebChromeListener mListener=null;
	/**
	 * Assigned only in configureSettings, so it stays null on a page hidden in the constructor;
	 * ConfigManager registration happens after it is assigned.
	 */
	private WebSettings settings;

	public NavWebPage(Context context) {
		super(context);

		// getHomeUrlPref is given noPageUrl and its result compared with noPageUrl; a match means
		// no home page is set, and the view is hidden with no settings, clients or config
		// listener.
		if (ConfigManager.getHomeUrlPref(AppConstants.noPageUrl).equals(AppConstants.noPageUrl)) {
			this.setVisibility(View.INVISIBLE);
		} else {
			configureSettings();
			setupClients(context);
		}
	}


	/**
	 * Same setup as the one-argument constructor, used when the view is inflated from layout XML.
	 */
	public NavWebPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (ConfigManager.getHomeUrlPref(AppConstants.noPageUrl).equals(AppConstants.noPageUrl)) {
			this.setVisibility(View.INVISIBLE);
		} else {
			configureSettings();
			setupClients(context);
		}
	}

	/**
	 * Used below API 11, where setDisplayZoomControls is not called: replaces WebView's private
	 * mZoomButtonsController field with a new controller whose zoom controls are GONE. If the
	 * field is missing or cannot be set, the exception is printed and the default controls stay.
	 */
	private void hideZoomButtons(){
		// hide zoom button
		try {
			Field field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController zoomButtonsController = new ZoomButtonsController(this);
			zoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try {
				field.set(this, zoomButtonsController);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Installs the web client, chrome client, download listener and context-menu listener; each
	 * reads mListener when its callback fires, so setBrowserListener can switch or clear the
	 * receiver later without reinstalling them.
	 */
	private void setupClients(Context context) {

			
		// set the webviewclient
		this.setWebViewClient(new WebViewClient() {
			@Override
			public void onFormResubmission (WebView view, Message dontResend, Message resend) {
				if (mListener != null) {
					mListener.onFormResubmission(view, dontResend, resend);
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {				
				// Page finish is reported with the page title.
				if(mListener!=null){
					mListener.onPageFinished(view, url, view.getTitle());					
				}
				// Unlike the callbacks that choose between listener and super, page start, page
				// finish and title updates run both.
				super.onPageFinished(view, url);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {				
				// Page start is reported with the title known at that moment.
				if(mListener!=null){
					mListener.onPageStarted(view, url,view.getTitle(), favicon);					
				}
				super.onPageStarted(view, url, favicon);				
			}
			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				// The handler itself is passed on, so with a listener set the answer to the auth
				// request is left to the listener and super is not called.
				if (mListener != null) {
					mListener.onReceivedHttpAuthRequest(view, handler, host, realm);
				} else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// As with auth requests, the listener receives the SslErrorHandler and super is
				// skipped.
				if (mListener != null) {
					mListener.onReceivedSslError(view, handler, error);
				} else {
					super.onReceivedSslError(view, handler, error);
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The listener's answer is returned as is; true stops the WebView from loading the
				// URL itself.
				if (mListener != null) {
					return mListener.shouldOverrideUrlLoading(view, url);
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});

		// set the webchromeclient
		this.setWebChromeClient(new WebChromeClient() {
			@Override
			public Bitmap getDefaultVideoPoster() {
				if (mListener != null) {
					return mListener.getDefaultVideoPoster();
				} else {
					return super.getDefaultVideoPoster();
				}
			}

			@Override
			public View getVideoLoadingProgressView() {
				if (mListener != null) {
					return mListener.getVideoLoadingProgressView();
				} else { 
					return super.getVideoLoadingProgressView();
				}
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean dialog,
					boolean userGesture, Message resultMsg) {
				// configureSettings enables multiple windows and script-opened windows, so window
				// requests from pages arrive here and the listener decides whether one is created.
				if (mListener != null) {
					return mListener.onCreateWindow(view, dialog, userGesture, resultMsg);
				} else {
					return super.onCreateWindow(view, dialog, userGesture, resultMsg);
				}
			}

			@Override
			public void onHideCustomView() {
				if (mListener != null) {
					mListener.onHideCustomView();
				} else {
					super.onHideCustomView();
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				if (mListener != null) {
					return mListener.onJsAlert(view, url, message, result);
				} else {
					return super.onJsAlert(view, url, message, result);
				}
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				if (mListener != null) {
					return mListener.onJsConfirm(view, url, message, result);
				} else {
					return super.onJsConfirm(view, url, message, result);
				}
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				if (mListener != null) {
					return mListener.onJsPrompt(view, url, message, defaultValue,
							result);
				} else {
					return super.onJsPrompt(view, url, message, defaultValue,
							result);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (mListener != null) {
					mListener.onProgressChanged(view, newProgress);
				} else {
					super.onProgressChanged(view, newProgress);
				}
			}

			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota,
					android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
				if (mListener != null) {
					mListener.onReachedMaxAppCacheSize(spaceNeeded,
							totalUsedQuota, quotaUpdater);
				} else {
					super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota,
							quotaUpdater);
				}
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				if (mListener != null) {
					mListener.onReceivedIcon(view, icon);
				} else {
					super.onReceivedIcon(view, icon);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (mListener != null) {
					mListener.onReceivedTitle(view, title);
				}
				super.onReceivedTitle(view, title);
			}
			
			// The API 14 variant gives the listener the requested orientation, and super is called
			// whether or not a listener is set.
			@TargetApi(14)
			@Override
			public void onShowCustomView(View view, int requestedOrientation,
					CustomViewCallback callback) {
				if (mListener != null) {
					mListener.onShowCustomViewWithOrientation(view,
							requestedOrientation, callback);
				}
				super.onShowCustomView(view, requestedOrientation, callback);
				
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				if (mListener != null) {
					mListener.onShowCustomView(view, callback);
				} else {
					super.onShowCustomView(view, callback);
				}
			}

		
		});
		
		// set the download listener
		this.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Without a listener the download is ignored; with one, the current page URL from
				// getUrl is added as the last argument.
				if (mListener != null) {
					mListener.onDownloadStart(url, userAgent,
							contentDisposition, mimetype, contentLength, getUrl());
				}
			}
		});
		// set the OnCreateContextMenuListener
		final NavWebPage self = this;
		// The menu handlers below use self, the NavWebPage captured just above, because inside
		// them this is the listener object.
		this.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// The listener is set on this view only, so v is this NavWebPage.
				NavWebPage webView = (NavWebPage) v;
				final String extra;
				HitTestResult result = webView.getHitTestResult();
				// A null hit-test result adds no items.
				if (result == null) {
					return;
				}
				// Link or image URL for the anchor and image cases; declared final so the click
				// handlers below can capture it.
				extra = result.getExtra();
				MenuItem.OnMenuItemClickListener menuHandler;
				MenuItem itemNew;
				int type = result.getType();
				switch (type) {
				// Long-press on plain content offers a single Select text item with id 1.
				case HitTestResult.UNKNOWN_TYPE:
					itemNew = menu.add(Menu.NONE, 1, Menu.NONE, getContext().getString(R.string.WebPageSelectText));
					menuHandler = new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// getMethod finds only a public selectText; any failure is printed and
							// the shift key below is still sent.
							try {
								WebView.class.getMethod("selectText").invoke(self);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A shift-left key-down is dispatched to this view after selectText;
							// an exception from dispatch is rethrown as AssertionError.
							KeyEvent shiftKey = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
							try {
								shiftKey.dispatch(self);
							} catch (Exception e) {
								throw new AssertionError(e);
							}
							return true;
						}
					};
					itemNew.setOnMenuItemClickListener(menuHandler);
					break;
				// Edit text, email, geo and phone hits add no items.
				case HitTestResult.EDIT_TEXT_TYPE:
					break;
				case HitTestResult.EMAIL_TYPE:
					break;
				case HitTestResult.GEO_TYPE:
					break;
				// Both image cases add a Download image item that reports extra as a download with
				// mime type image/, content length 0, the current user agent and the page URL.
				case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
				case HitTestResult.IMAGE_TYPE:
					menuHandler = new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Skipped when the hit carried no image URL or no listener is set.
							if (extra != null && !extra.equals("")) {
								if (mListener != null) {
									mListener.onDownloadStart(extra,getSettings().getUserAgentString(),
											null, "image/", 0,
											getUrl());
								}
							}
							return true;
						}
					};
					itemNew = menu.add(Menu.NONE, 0, Menu.NONE,
							getContext().getString(R.string.Main_MenuDownloadImage));
					itemNew.setOnMenuItemClickListener(menuHandler);
					break;
				case HitTestResult.PHONE_TYPE:
					break;
				// A link gets two items: Open in tab with id 0, and Select text with id 1, which
				// does the same as in the unknown case.
				case HitTestResult.SRC_ANCHOR_TYPE:
					menuHandler = new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							if(mListener!=null){
								// Open-in-tab passes the link URL and true.
								mListener.onOpenInNewTab(extra, true);
							}
							return true;
						}
					};
					itemNew = menu.add(Menu.NONE, 0, Menu.NONE, getContext().getString(R.string.WebUrlOpenInTab));
					itemNew.setOnMenuItemClickListener(menuHandler);

					itemNew = menu.add(Menu.NONE, 1, Menu.NONE, getContext().getString(R.string.WebPageSelectText));
					menuHandler = new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try {
								WebView.class.getMethod("selectText").invoke(self);
							} catch (Exception e) {
								e.printStackTrace();
							}
							KeyEvent shiftKey = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
							try {
								shiftKey.dispatch(self);
							} catch (Exception e) {
								throw new AssertionError(e);
							}
							return true;
						}
					};
					itemNew.setOnMenuItemClickListener(menuHandler);
					break;
				}
			}
		});
	}
	
	@Override
	public void setBrowserListener(boolean isFocus, WebChromeListener listener){
		if(isFocus) {
			this.requestFocus();
		}
		mListener=listener;
	}

	@SuppressLint("NewApi")
	public void pauseWebView() {
		// From API 11 onPause is called directly; below that it is found by reflection, and any
		// failure is printed and the page stays unpaused.
		if(Build.VERSION.SDK_INT < 11){
			try {
			 WebView.class.getMethod("onPause").invoke(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}else{
			this.onPause();
		}
	}

	@Override
	public void onKeyChanged(String key) {
		// Each key reapplies just its own setting, reading ConfigManager with the same argument
		// configureSettings passes; unrecognised keys are ignored.
		if (key.equals("BrowserEnableJavascript")) {
			settings.setJavaScriptEnabled(ConfigManager.isBrowserEnableJavascript(true));
		} else if(key.equals("BrowserEnablePlugins")) {
			// Applied only above API 7; valueOf needs the stored text to be an exact PluginState
			// name such as ON_DEMAND, else it throws IllegalArgumentException.
			if (Build.VERSION.SDK_INT > 7) {
				settings.setPluginState(WebSettings.PluginState.valueOf(ConfigManager.getBrowserEnablePlugins(WebSettings.PluginState.ON_DEMAND.toString())));
			}			
		} else if(key.equals("BrowserLoadWithOverview")) {
			settings.setLoadWithOverviewMode(ConfigManager.isBrowserLoadWithOverview(true));			
		} else if(key.equals("BrowserEnableImages")) {
			settings.setLoadsImagesAutomatically(ConfigManager.isBrowserEnableImages(true));
		} else if(key.equals("BrowserUseWideViewPort")) {
			settings.setUseWideViewPort(ConfigManager.isBrowserUseWideViewPort(true));
		} else if(key.equals("BrowserEnableFormData")) {
			settings.setSaveFormData(ConfigManager.isBrowserEnableFormData(true));
		} else if(key.equals("BrowserEnableCookies")) {
			// CookieManager is a process-wide instance, so this switch applies to every WebView,
			// not only this one.
			CookieManager.getInstance().setAcceptCookie(
					ConfigManager.isBrowserEnableCookies(true));
		} else if (key.equals(AppConstants.homePageUrlKey)) {
			// A changed home URL is loaded at once only on a visible page and only when it differs
			// from noPageUrl; a page hidden in the constructor stays hidden.
			if (this.getVisibility()== View.VISIBLE) {
				String url = ConfigManager.getHomeUrlPref(AppConstants.noPageUrl);
				if (!url.equals(AppConstants.noPageUrl)) {
					this.loadUrl(url);
				}
			}
		}
	}


	@Override
	public void destroy() {
		// Unregisters first so no later preference change calls onKeyChanged on a destroyed
		// WebView.
		ConfigManager.removeListener(this);
		super.destroy();
	}

	@SuppressLint("NewApi")
	public void resumeWebView() {
		// Mirrors pauseWebView: direct onResume from API 11, reflection with printed failures
		// below it.
		if(Build.VERSION.SDK_INT < 11){
			try {
			 WebView.class.getMethod("onResume").invoke(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}else{
			this.onResume();
		}
	}
	
	/**
	 * Applies stored preferences, a custom user agent, caching and zoom options, and registers for
	 * preference changes last, after settings has been assigned.
	 */
	public void configureSettings () {
		settings = this.getSettings();		
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptEnabled(ConfigManager
				.isBrowserEnableJavascript(true));
		settings.setLoadsImagesAutomatically(ConfigManager.isBrowserEnableImages(true));
		settings.setUseWideViewPort(ConfigManager.isBrowserUseWideViewPort(true));
		settings.setLoadWithOverviewMode(ConfigManager.isBrowserLoadWithOverview(true));
		settings.setSaveFormData(ConfigManager.isBrowserEnableFormData(true));
		settings.setSavePassword(ConfigManager.isBrowserEnablePasswords(true));
		// valueOf needs the stored zoom level to be an exact ZoomDensity name; the name of MEDIUM
		// is the argument passed to the getter.
		settings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(ConfigManager.getDefaultZoomLevel(WebSettings.ZoomDensity.MEDIUM.toString())));

		// Appends to the default user agent, with no separating space, a tag with cached
		// DeviceInfo values, Build.PRODUCT and Build.MODEL joined by semicolons, then the screen
		// size as width*height, for example 720*1280, all in parentheses.
		// DeviceInfo.peekInstance() is dereferenced five times, so an instance must exist before a
		// visible page is built.
		final String USER_AGENT = settings.getUserAgentString() +
				"Mopo/" + DeviceInfo.peekInstance().getUserIdCached() + "(" +
				DeviceInfo.peekInstance().getAppKeyCached() + ";" +
				DeviceInfo.peekInstance().getPlatformConfigCached() + ";" +
				Build.PRODUCT + ";" +
				Build.MODEL + ";" +
				DeviceInfo.peekInstance().getScreenWidthCached() + "*" + DeviceInfo.peekInstance().getScreenHeightCached() +
				")";
		settings.setUserAgentString(USER_AGENT);


		CookieManager.getInstance().setAcceptCookie(ConfigManager.isBrowserEnableCookies(true));
		settings.setPluginState(WebSettings.PluginState.valueOf(ConfigManager.getBrowserEnablePlugins(WebSettings.PluginState.ON_DEMAND.toString())));

		settings.setSupportZoom(true);
		this.getSettings().setSupportMultipleWindows(true); 
		this.setLongClickable(true);
		this.setScrollbarFadingEnabled(true);
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.setDrawingCacheEnabled(true);
		
		// enable app cache
		settings.setAppCachePath(getContext().getDir("appcache", Context.MODE_PRIVATE).getPath());
		// 5 * 1024 * 1024 gives 5,242,880 bytes of application cache, stored in the private
		// appcache directory set just above.
		settings.setAppCacheMaxSize(5 * 1024 * 1024);//5M			
		settings.setAppCacheEnabled(true);
		try { //add pagebufcache
			// setPageCacheCapacity is called by reflection with the static value 20;
			// getDeclaredMethod searches only the runtime settings class, and any failure is
			// printed and ignored.
			Method PageCacheCapacity = settings.getClass().getDeclaredMethod("setPageCacheCapacity", new Class[] { int.class }); 
	        PageCacheCapacity.setAccessible(true);  
	        PageCacheCapacity.invoke(settings, new Object[] { new Integer(NavWebPage.PageCacheCapacity) });
		} catch (Exception e){
			e.printStackTrace();
		}
		
		settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
		settings.setNeedInitialFocus (false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		// From API 11 built-in zoom stays on with its on-screen buttons hidden; older versions go
		// through the field swap in hideZoomButtons.
		if(Build.VERSION.SDK_INT >= 11){
			settings.setDisplayZoomControls(false);
		}else{
			hideZoomButtons();
		}
		ConfigManager.addListener(this);

	}
	
	/**
	 * Expansion runs in three passes: device macros, then the encoded cid, then the encoded Ti
	 * using the context; null and empty URLs reach WebView unchanged.
	 */
	@Override
	public void loadUrl(String url) {
		// expand the macros of a non-empty url before loading it
		if (url != null && !url.equals("")) {
			String uri = MacroReplacer.replaceDeviceMacros(url);
			String uriWithCid = MacroReplacer.replaceEncodedCid(uri);
			uriWithCid = MacroReplacer.replaceEncodedTi(uriWithCid, this.getContext());
			super.loadUrl(uriWithCid);
		} else {
			super.loadUrl(url);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Loads the home URL on the first attach through the overriding loadUrl, so its macros are
		// expanded; this runs whether or not the page was hidden in the constructor.
		if (mInitialLoadPending) {
			loadUrl(ConfigManager.getHomeUrlPref(AppConstants.noPageUrl));
			mInitialLoadPending = false;
		}
	}
}
