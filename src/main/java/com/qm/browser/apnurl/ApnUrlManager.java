/*
 * Keeps the list of URL patterns that need the cmwap access point and routes matching pages into
 * the APN tip flow. Constructing the manager starts a background thread that first fills the
 * in-memory list from the SQLite store and then replaces both the list and the store with the
 * server's list. matchesApnUrl reads that list on the caller's thread while the updater writes it,
 * hence the copy-on-write list. Before the first load the list is null and nothing matches.
 * showApnDialog hands a URL and its tab to ApnDialogHelper with listeners that load the page in
 * that tab.
 */
package com.qm.browser.apnurl;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.database.Cursor;
import android.text.TextUtils;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.MainController;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.tab.Tab;
import com.qm.browser.utils.ApiRequest;
import com.qm.browser.utils.DialogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApnUrlManager {
	private ApnUrlStore store = null;
	private Context context = null;
	
	private List<String> urls = null;
	
	private static ApnUrlManager instance = null;
	
	private UrlUpdater updater = null;
	private Thread updateThread = null;
	
	/**
	 * Opens the store and starts the update thread immediately, so each new instance reads the
	 * database and contacts the server.
	 */
	public ApnUrlManager(Context context) {
		this.context = context;
		
		store = new ApnUrlStore(this.context);
		
		updater = new UrlUpdater();
		updateThread = new Thread(updater);
		updateThread.start();
	}
	
	public static ApnUrlManager getInstance(Context context) {
		if (instance == null) {
			instance = new ApnUrlManager(context);
		}
		
		return instance;
	}
	
	/**
	 * Uses the application context from DialogUtils when no instance exists yet. Returns null if
	 * neither an instance nor that context is available.
	 */
	public static ApnUrlManager getInstanceFromApp() {
		if (instance == null && DialogUtils.appContext != null) {
			instance = new ApnUrlManager(DialogUtils.appContext);
		}
		
		return instance;
	}
	
	/**
	 * Substring match: with an entry abc, any URL containing xabcx returns true. Returns false for
	 * a null URL or before the list has been created.
	 */
	public boolean matchesApnUrl(String urlString) {
		boolean res = false;
		
		if (urlString != null && urls != null) {
			for (String str: urls) {
				res = urlString.contains(str);
				if (res) {
					res = true;
					break;
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Clears the singleton before closing the store. The updater checks both instance and store
	 * and skips writing once either is null; the store field stays null afterwards.
	 */
	public void release() {
		instance = null;
		store.close();
		store = null;
	}
	
	/**
	 * Appends each non-null row to whatever the list already holds, without clearing it first.
	 * Errors are printed, and the cursor is closed in every case.
	 */
	public void loadUrlsFromStore() {
		Cursor cursor = null;
		
		try {
			if (urls == null) {
				urls = new CopyOnWriteArrayList<String>();
			}
			
			cursor = store.queryAll();
			
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String url = cursor.getString(cursor.getColumnIndex("apnurl"));
					if (url != null) {
						urls.add(url);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	

	
	/**
	 * Returns false without doing anything when the main context, the tab or the URL is missing.
	 * Otherwise it returns true, even if the helper then shows nothing, as happens outside a zhCN
	 * locale.
	 */
	public boolean showApnDialog(String url,Tab tab) {
		
		if (MainController.mMainContext == null) return false;
		if(tab == null) return false;
		
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		
		final String toShowUrl = url;
		final Tab toShowTab = tab;
		
		// Passed to the tip dialog after the settings listener. It loads the original URL in the
		// tab and records a statistics event.
		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (toShowTab != null && toShowTab.getWebView() != null) {
					toShowTab.setAPNDialogShow(false);
					toShowTab.getWebView().loadUrl(toShowUrl);
				}
				
				StatisticsManager.getDefaultInstance().recordEvent(
						17, 2, toShowUrl, 1);
			}
		};
		
		// Run by the helper when no settings change is needed. It loads the page the same way but
		// records a different event code.
		ApnDialogHelper.ApnDialogCallback callback = new ApnDialogHelper.ApnDialogCallback() {
			
			@Override
			public void onApnAction() {
				if (toShowTab != null && toShowTab.getWebView() != null) {
					toShowTab.setAPNDialogShow(false);
					toShowTab.getWebView().loadUrl(toShowUrl);
				}
				StatisticsManager.getDefaultInstance().recordEvent(
						17, 3, toShowUrl, 1);
			}
		};
		ApnDialogHelper.getInstance(MainController.mMainContext).handleApnUrl(url, MainController.mMainContext, clickListener, callback, tab);

		return true;
	}
	
	
	public class UrlUpdater implements Runnable {
		private class UrlListRequest {
			private String browserId;
			private String version;
			private String sessionId;
			
			public UrlListRequest() {
				browserId = ConfigManager.getBrowserId();
				version = ConfigManager.getVersion();
				sessionId = SessionIdCache.getDefaultInstance().getSessionId();
			}
		}
		
		/**
		 * The reply must carry the expected tag and code 200, or the cached list is kept. links is
		 * itself JSON text holding an array of objects with a url field. The list and table are
		 * cleared before refilling, so an error partway through leaves only the entries added so
		 * far.
		 */
		private void fetchUrlsFromServer() {
			UrlListRequest body = new UrlListRequest();
			
			String urlString = ConfigManager.getMetaDataString("apnurl_update_server");
			ApiRequest request = ApiRequest.create(urlString);
			
			try {
				String jsonText = request.parse(body, String.class, context);
				
				JSONObject jsonObj = new JSONObject(jsonText);
				// Skips the update once release has run.
				if (instance != null && store != null) {
					if (jsonObj.getString("tag") == null || !jsonObj.getString("tag").equals("SDFQ34RKL")) {
						return;
					}
					
					int res = jsonObj.getInt("code");
					if (200 != res) {
						return;
					}
				
					JSONArray linksArray = new JSONArray(jsonObj.getString("links"));
					if (urls != null) {
						urls.clear();
					}
					
					store.deleteAll();
					for (int i = 0; i < linksArray.length(); i++) {
						JSONObject item = linksArray.getJSONObject(i);
						String urlText = item.getString("url");
						ApnUrlManager.this.urls.add(urlText);
						store.insertUrl(urlText);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			loadUrlsFromStore();
			fetchUrlsFromServer();
		}
	}
}
