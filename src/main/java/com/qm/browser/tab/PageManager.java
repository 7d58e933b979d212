/*
 * Loads the navigation page and keeps it up to date. getPage parses the bundled asset and any
 * cached copy held in ImageIndexCache, keeps the better of the two in currentPage, then calls
 * scheduleUpdate. scheduleUpdate starts a PageUpdateTask thread unless the update time stored in
 * ConfigManager is still within UPDATE_INTERVAL. The task asks the grid update server for new XML,
 * caches the raw bytes under the page URL and passes the parsed page to applyPage, which notifies
 * the listener and replaces currentPage. release cancels the task and any fetchers in pageMap,
 * then clears the singleton.
 */
package com.qm.browser.tab;

import android.content.Context;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.navigation.ImageFetcher;
import com.qm.browser.navigation.ImageIndexCache;
import com.qm.browser.navigation.NavigationPageLoader.PageChangeListener;
import com.qm.browser.navigation.PageData;
import com.qm.browser.navigation.PageXmlParser;
import com.qm.browser.utils.ApiRequest;
import com.qm.browser.utils.RemoteServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PageManager {
	/**
	 * Compared in scheduleUpdate against a difference of Date.getTime values, so it is read as
	 * milliseconds.
	 */
	private static final int UPDATE_INTERVAL = ConfigManager.getMetaDataInt("update_interval");
	private static final String GRID_UPDATE_SERVER = ConfigManager.getMetaDataString("grid_update_server");
	/**
	 * Serves three roles: the bundled asset path, the ConfigManager key for the last update time,
	 * and the ImageIndexCache key for the cached copy.
	 */
	private static final String NAVIGATION_PAGE_URL = "file:///android_asset/page/page3.xml";
	private static PageManager instance = null;

	private class PageRequest { // 网格页面请求类
		public PageRequest(String pageID, int pageVersion, String tagName) {
		}
	}

	/**
	 * The context is used only when no instance exists; later calls get the same object until
	 * release sets instance back to null.
	 */
	public static PageManager getInstance(Context context) {
		if (instance == null) {
			instance = new PageManager(context);
		}
		return instance;
	}

	private PageData currentPage;
	private PageUpdateTask updateTask;
	private PageChangeListener changeListener;
	private Map<String, ImageFetcher> pageMap;

	private Context context;

	private PageManager(Context context) {
		this.context = context;
		this.currentPage = null;
		this.updateTask = null;
		this.changeListener = null;
		ImageIndexCache.getInstance(context);
		this.pageMap = new HashMap<String, ImageFetcher>();
	}

	private class PageUpdateTask implements Runnable {
		private String url;
		private PageData page;
		/**
		 * Volatile so that a cancel() made on the caller's thread is seen by the worker thread.
		 */
		private volatile boolean cancelled = false;

		public PageUpdateTask(PageData page, String url) {
			this.page = page;
			this.url = url;
		}

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			// 获取页面更新内容并进行解析

			PageRequest req = new PageRequest(page.getId(), page.getVersion(), "SDFQ34R");
			ApiRequest ar = ApiRequest.create(GRID_UPDATE_SERVER);
			try {
				String retStr = ar.parse(req, String.class, context);

				FileOutputStream fos = null;
				InputStream is = null;
				try {
					JSONObject jsonObject = new JSONObject(retStr);
					String tag = jsonObject.getString("tag");
					// The response must echo the tag sent in the request, or it is treated as a
					// failed load.
					if (!"SDFQ34R".equals(tag)) {
						onLoadFailed();
						return;
					}
					// A non-numeric code throws and ends in onLoadFailed; a nonzero code still
					// records the update time through applyPage(null), so the next check waits a
					// full interval.
					int code = Integer.parseInt(jsonObject.getString("code"));
					if (code != 0) {
						applyPage(null);
						return;
					}

					String data = jsonObject.getString("data");

					if (page == null)
						return;

					// Text without a page element is not parsed at all.
					if (!data.contains("<page"))
						onLoadFailed();
					else {
						final byte[] bytes = data.getBytes("utf-8");
						is = new ByteArrayInputStream(bytes);

						PageData pd = PageXmlParser.parse(context, is);

						if (pd != null) { // 本地保存
							String fileName = ImageIndexCache.getInstance(context).createCacheFile(url, ".xml");
							if (fileName != null) {
								fos = new FileOutputStream(new File(fileName));
								// Writes in chunks of at most 8 KB; for 20,000 bytes the writes
								// are 8192, 8192 and 3616 bytes.
								for (int i = 0; i < bytes.length;) {
									fos.write(bytes, i, bytes.length - i > 8 * 1024 ? 8 * 1024 : bytes.length - i);
									i += bytes.length - i > 8 * 1024 ? 8 * 1024 : bytes.length - i;
								}
								fos.flush();
								ImageIndexCache.getInstance(context).putPath(url, fileName);

								// Cancellation is checked only here, so a cancelled task still
								// writes and registers the cache file but does not replace the
								// page.
								if (!cancelled)
									applyPage(pd);
							} else {
								// Caught by the handler below, which reports the failure; the
								// streams are closed in the finally block.
								throw new Exception("Failed to create cache file");
							}
						} else {
							onLoadFailed();
						}

					}
				} catch (Exception ex) {
					// 下载失败异常
					ex.printStackTrace();
					onLoadFailed();
				} finally {
					// 关闭数据流
					try {
						if (is != null) {
							is.close();
						}
						if (fos != null) {
							fos.close();
						}
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			} catch (RemoteServiceException e) {
				onLoadFailed();
			}
		}
	}

	private void onLoadFailed() {
	}

	/**
	 * Records the time of this successful update. The listener sees old and new page before
	 * currentPage is replaced; null input (no new page) changes nothing else.
	 */
	private void applyPage(PageData pd) {
		ConfigManager.putLong(NAVIGATION_PAGE_URL, new Date().getTime());
		if (pd != null) {
			if (changeListener != null)
				changeListener.onPageChanged(currentPage, pd);
			currentPage = null;
			currentPage = pd;
		}
	}

	private void scheduleUpdate(PageData page, String url, PageChangeListener listener) {
		if (page == null || url == null)
			return;
		changeListener = listener;
		Date now = new Date();
		Long lastUpdateTime = ConfigManager.getLong(NAVIGATION_PAGE_URL, -1L);
		if (lastUpdateTime.longValue() != -1) {
			// -1 means no update has been recorded. With an interval of 3,600,000 and a last
			// update 1,000,000 ms ago, no task is started. Failed loads record no time, so the
			// next getPage tries again.
			if (now.getTime() - lastUpdateTime < UPDATE_INTERVAL)
				return;
		}

		// Replaces any earlier task reference, so release can cancel only the most recent task.
		updateTask = new PageUpdateTask(page, url);
		new Thread(updateTask).start();
	}

	public void release() {
		if (updateTask != null)
			updateTask.cancel();
		if (pageMap != null && !pageMap.isEmpty()) {
			Collection<ImageFetcher> imageFetcherSet = pageMap.values();
			for (Iterator<ImageFetcher> it = imageFetcherSet.iterator(); it.hasNext();) {
				ImageFetcher imageFetcher = it.next();
				if (imageFetcher != null) {
					imageFetcher.cancel();
				}
			}
		}
		// Lets the next getInstance build a new manager.
		instance = null;
	}

	public PageData getPage(PageChangeListener listener) {
		// Pages are read from disk only while no page is held; later calls return the copy in
		// memory.
		if (currentPage == null) {
			try {
				currentPage = PageXmlParser.parseFromPath(context, NAVIGATION_PAGE_URL);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String filePath = ImageIndexCache.getInstance(context).resolvePath(NAVIGATION_PAGE_URL);
			if (filePath != null) {
				PageData cachedPage = null;
				try {
					cachedPage = PageXmlParser.parseFromPath(context, filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (currentPage == null) {
					currentPage = cachedPage;
				} else {
					// With the same id, asset version 3 and cached version 5 picks the cache,
					// while cached version 2 keeps the asset; a different id always takes the
					// cache.
					if (cachedPage != null && (!cachedPage.getId().equals(currentPage.getId()) || cachedPage.getVersion() > currentPage.getVersion()))
						currentPage = cachedPage;
				}
			}
		}

		// Runs on every call; with no page loaded, scheduleUpdate returns without starting a task.
		scheduleUpdate(currentPage, NAVIGATION_PAGE_URL, listener);

		return currentPage;
	}

}
