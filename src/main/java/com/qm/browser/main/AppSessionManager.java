/*
 * Keeps one process-wide instance that starts and stops the browser's global services and turns
 * bookmark-add outcomes into short toasts. Callers run create, then initConfig, then initServices.
 * initConfig fills DialogUtils.appContext and ConfigManager, and initServices reads both. The
 * initialized flag links the lifecycle: only initServices sets it, and only release clears it.
 * Both init methods do work only while it is false, and both teardown methods only while it is
 * true.
 */
package com.qm.browser.main;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.advertisement.AdvertManager;
import com.qm.browser.apnurl.ApnUrlManager;
import com.qm.browser.bookmark.BookmarkManager;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.download.DownloadManager;
import com.qm.browser.history.HistoryManager;
import com.qm.browser.network.NetworkManager;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.systemsetting.BrightnessController;
import com.qm.browser.update.UpdateManager;
import com.qm.browser.utils.AppStoreHelper;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.videourl.VideoUrlManager;

public class AppSessionManager implements BookmarkManager.BookmarkListener {

	private Context context = null;

	private static AppSessionManager instance = null;

	/**
	 * While true, initConfig and initServices do nothing. While false, clearSession and release
	 * skip their teardown.
	 */
	private Boolean initialized = false;

	private AppSessionManager(Context context) {
		// The application's context, so that the process-wide holder keeps no activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the first caller's application context is kept; later calls return the existing instance
	 * and ignore their argument.
	 */
	public static AppSessionManager create(Context context) {
		if (instance == null)
			instance = new AppSessionManager(context);
		return instance;
	}

	/**
	 * Returns null until create has run.
	 */
	public static AppSessionManager getInstance() {
		return instance;
	}

	@Override
	public void onBookmarkAdded() {
		Toast.makeText(context,
				context.getResources().getString(R.string.bookmark_add_success),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBookmarkUnchanged() {
	}

	@Override
	public void onBookmarkExists() {
		Toast.makeText(context,
				context.getResources().getString(R.string.bookmark_add_exist),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Leaves initialized true, so a later release still runs its own teardown and initServices
	 * stays inert until release clears the flag.
	 */
	public void clearSession() {
		if (initialized) {
			UpdateManager.releaseInstance();
			StatisticsManager.release();
			SessionIdCache.destroyInstance();
			NetworkManager.release();
			DownloadManager.getInstance().destroy();
			SkinManager.getInstance().release();
			CookieManager cookieManager = CookieManager.getInstance();
			// Drops only cookies that have no expiry and keeps persistent ones.
			cookieManager.removeSessionCookie();
			VideoUrlManager.getDefaultInstance().release();
			ApnUrlManager.getInstanceFromApp().release();
		}
	}

	public void release() {
		if (initialized) {
			ConfigManager.release();
			AdvertManager.getInstance().destroyInstance();
			BrightnessController.getInstance().saveBrightness();
		}
		// Cleared even when nothing was torn down, so the next initConfig and initServices pair
		// starts everything again.
		initialized = false;
	}


	public void initConfig() {
		if (!initialized) {
			// initServices passes this context to every manager, so this method must run first.
			DialogUtils.appContext = context.getApplicationContext();
			ConfigManager.initialize(DialogUtils.appContext);
		}
	}

	public void initServices() {
		if (!initialized) {
			DeviceInfo.getInstance(DialogUtils.appContext);
			AppStoreHelper.syncAppStoreFlag(DialogUtils.appContext);
			CookieSyncManager.createInstance(DialogUtils.appContext);
			// The custom cache is set up only on API level 11 or later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				CustomCacheManager.init(DialogUtils.appContext);
			NetworkManager.getInstance(DialogUtils.appContext);
			StatisticsManager.getInstance(DialogUtils.appContext);
			UpdateManager.getInstance(DialogUtils.appContext);
			SessionIdCache.getInstance(DialogUtils.appContext);
			SkinManager.getInstance();
			DownloadManager.init(DialogUtils.appContext, true, false);
			HistoryManager.getInstance(DialogUtils.appContext);
			// Registering this object routes the bookmark manager's outcomes to the toast
			// callbacks above.
			BookmarkManager.getInstance(DialogUtils.appContext).setListener(this);
			// Placed after DeviceInfo and SessionIdCache are created because it reads both.
			// parseInt throws NumberFormatException if the configured browser id is not a decimal
			// integer.
			AdvertManager.createInstance(DialogUtils.appContext,
					Integer.parseInt(ConfigManager.getBrowserId()),
					DeviceInfo.peekInstance().toString(),
					SessionIdCache.getDefaultInstance());
			// These requests are queued only after every manager they may rely on has been
			// created.
			UpdateManager.requestSessionRefresh();
			UpdateManager.requestPushPoll();
			UpdateManager.requestPageInfoUpdate();
			UpdateManager.requestDownloadRetry();
			UpdateManager.checkUpdate(0, null);
			UpdateManager.requestStatistics();
			VideoUrlManager.getInstance(DialogUtils.appContext);
			ApnUrlManager.getInstance(context);
		}
		initialized = true;
	}
}
