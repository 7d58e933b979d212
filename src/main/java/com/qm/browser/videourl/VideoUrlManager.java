/*
 * Keeps an in-memory list of video URL patterns, backed by a SQLite store and refreshed from a
 * server. The constructor starts a thread that first loads stored entries into the list. That
 * thread then requests the server list and, on a matching tag and code 200, replaces both list and
 * table. containsUrl may run while this is in progress, so it can see an empty or partly filled
 * list.
 */
package com.qm.browser.videourl;

import android.content.Context;
import android.database.Cursor;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.utils.ApiRequest;
import com.qm.browser.utils.DialogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoUrlManager {
	private static VideoUrlManager instance;
	private Context context = null;
	
	/**
	 * The context given on the first call is the one kept; later calls ignore theirs.
	 */
	public static VideoUrlManager getInstance(Context context) {
		if (instance == null) {
			instance = new VideoUrlManager(context);
		}
		return instance;
	}
	
	public static VideoUrlManager getDefaultInstance() {
		if (instance == null) {
			instance = new VideoUrlManager(DialogUtils.appContext);
		}
		return instance;
	}
	
	public boolean containsUrl(String url) {
		if (url == null) {
			return false;
		}
		
		if (this.urls != null) {
			for (String str : this.urls) {
				// Matches when the URL contains any entry as a substring, so entry "abc" matches
				// every URL containing "abc".
				if (url.contains(str)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The next getInstance builds a new manager. A running updater checks instance and store
	 * before writing.
	 */
	public void release() {
		instance = null;
		this.store.close();
		this.store = null;
	}
	
	private VideoUrlStore store = null;
	private List<String> urls = null;
	
	public VideoUrlManager(Context context) {
		this.context = context;
		this.store = new VideoUrlStore(this.context);
		
		updater = new UrlUpdater();
		thread = new Thread(updater);
		thread.start();
	}

	private UrlUpdater updater = null;
	private Thread thread = null;
	
	public class UrlUpdater implements Runnable {
		private void fetchUrls() {
			UrlListRequest body = new UrlListRequest();
			String server = ConfigManager.getMetaDataString("videourl_update_server");
			ApiRequest request = ApiRequest.create(server);
			try {
				String videoUrlJson = request.parse(body, String.class, context);
				JSONObject videoUrlObject = new JSONObject(videoUrlJson);
				
				// Stops if release ran while the request was in flight.
				if (instance == null || store == null) {
					return;
				}
				
				// Only responses carrying exactly this tag are used. getString throws on a missing
				// key, and the catch turns that into a silent return.
				if (videoUrlObject.getString("tag") == null) {
					return;
				} else if (!videoUrlObject.getString("tag").equals("SDFQ34RKL")) {	                      	  
					return;
				}
				
				if (200 == videoUrlObject.getInt("code")) {
					JSONArray array = new JSONArray(videoUrlObject.getString("links"));
					
					// 重新写数据库
					if (urls != null) {
						urls.clear();
					}
					
					store.clearAll();
					
					for (int i = 0; i < array.length(); i++) {
						JSONObject urlObject = array.getJSONObject(i);
						String url = urlObject.getString("url");
						// urls is non-null here because run calls loadUrls before fetchUrls.
						urls.add(url);
						store.insertUrl(url); // 写数据库
					}
				} else {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		@Override
		public void run() {
			// The order matters: loadUrls creates the list that fetchUrls adds to.
			loadUrls();
			fetchUrls();
		}
	}
	
	public void loadUrls() {
		Cursor cursor = null;
		try {
			if (this.urls == null) {
				// CopyOnWriteArrayList lets containsUrl iterate while this thread adds. Loading
				// appends without clearing, so a second call duplicates entries.
				this.urls = new CopyOnWriteArrayList<String>();
			}
			cursor = this.store.queryUrls();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String url = cursor.getString(cursor.getColumnIndex("videourl"));
					if (url != null) {
						this.urls.add(url);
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
	 * Request body that captures browser id, version and session id when constructed.
	 */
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
}
