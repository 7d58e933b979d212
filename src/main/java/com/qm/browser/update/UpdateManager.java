package com.qm.browser.update;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.push.PushService;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.statistics.SwitchConfigLoader;
import com.qm.browser.utils.ApiRequest;
import com.qm.browser.utils.AppDirs;

import java.io.File;

import org.json.JSONObject;

/**
 * Starts the background jobs that keep the browser's data fresh, each off the main thread, since
 * ApiRequest blocks. AppSessionManager creates it (getInstance) before it calls:
 * - requestSessionRefresh: fetches a session id when there is no valid one (SessionIdCache);
 * - requestPushPoll: polls the push server now (PushService, which then polls by alarm);
 * - requestPageInfoUpdate: the page info, the recommended links and the hot words (PageInfoUpdater,
 *   LinkUpdater, HotWordUpdater);
 * - requestDownloadRetry: resumes an update download that was interrupted (ApkUpdater);
 * - requestStatistics: the statistics switch (SwitchConfigLoader);
 * - checkUpdate: asks the update server (meta-data update_server) for a newer version.
 */
public class UpdateManager {

    /**
     * TAG is sent with each update request and expected back as the answer's tag. An answer with
     * any other tag counts as failed.
     */
    private static final String TAG = "SDFQ34RKL";

    // the URL of the last update download started, so that an interrupted one can be resumed
    private static final String DOWNLOAD_URL_KEY = "apkDownloadUrl";

    /**
     * getInstance sets this. The static requests below read its context, so they need getInstance
     * to have run and releaseInstance not yet.
     */
    private static UpdateManager instance;

    private Context context;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * The first context given is kept. Later calls return the same instance, whatever context they
     * pass.
     */
    public static UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context);
        }
        return instance;
    }

    /**
     * Also stops a running update download; its part file stays for requestDownloadRetry.
     */
    public static void releaseInstance() {
        // The download is cancelled before the instance is dropped, so none keeps running for a
        // released manager.
        ApkUpdater.cancel();
        instance = null;
    }

    public static void requestSessionRefresh() {
        runInBackground("session id", new Runnable() {
            @Override
            public void run() {
                // getSessionId is called for its effect: it fetches and caches an id when none is
                // valid.
                SessionIdCache.getDefaultInstance().getSessionId();
            }
        });
    }

    public static void requestPushPoll() {
        // the service polls on its own worker thread
        PushService.startNow(instance.context);
    }

    public static void requestPageInfoUpdate() {
        // The context is read now, on the caller's thread, so the job no longer needs the
        // instance.
        final Context ctx = instance.context;
        runInBackground("page info", new Runnable() {
            @Override
            public void run() {
                // The three requests run one after another on a single thread, and an exception in
                // one skips the ones after it.
                new PageInfoUpdater(ctx).requestPageInfo();
                new LinkUpdater(ctx).requestLinks();
                new HotWordUpdater(ctx).requestHotWords();
            }
        });
    }

    /**
     * Resumes the last update download when its part file is still there (ApkUpdater downloads on
     * its own thread, into the status bar).
     */
    public static void requestDownloadRetry() {
        // startDownload saves this URL. It is null when no update download was ever started.
        String url = ConfigManager.getString(DOWNLOAD_URL_KEY, null);
        if (url == null) {
            return;
        }
        // Type 0 means a resumed download always reports in the status bar, even one that was
        // started from the settings.
        UpdateInfo info = createInfo(0, url);
        // The part file is the APK name plus ".dt", for example browser.apk.dt. Without it,
        // nothing is resumed.
        if (new File(AppDirs.getUpdateDir(), info.apkFileName + ".dt").exists()) {
            ApkUpdater.start(instance.context, info, null);
        }
    }

    public static void requestStatistics() {
        final Context ctx = instance.context;
        runInBackground("statistics switch", new Runnable() {
            @Override
            public void run() {
                new SwitchConfigLoader(ctx).fetchConfig();
            }
        });
    }

    /**
     * Mode 0 (at start, no callback): a newer version is downloaded quietly, shown in the status
     * bar, and then offered for installation. Mode 1 (from the settings, on the main thread): the
     * callback hears of the check, and the positive button of its alert starts the download.
     */
    public static void checkUpdate(final int mode, final DownloadCallback callback) {
        // The instance is read on the caller's thread, so the check still has its manager if the
        // instance is released meanwhile.
        final UpdateManager manager = instance;
        if (callback != null) {
            // This runs on the caller's thread, before the background check starts.
            callback.updateAppStartChecking();
        }
        runInBackground("check", new Runnable() {
            @Override
            public void run() {
                manager.check(mode, callback);
            }
        });
    }

    private void check(int mode, final DownloadCallback callback) {
        UpdateInfo offer = null;
        String message = null;
        boolean failed = false;
        try {
            String answer = ApiRequest.create(ConfigManager.getMetaDataString("update_server"))
                    .parse(new UpdateRequest(), String.class, context);
            JSONObject object = new JSONObject(answer);
            String code = object.getString("code");
            // Code 491 drops the cached session id, so the next request fetches a new one. The
            // answer then still counts as failed below.
            if ("491".equals(code)) {
                SessionIdCache.getDefaultInstance().clearSessionId();
            }
            // 200: a newer version, 304: none
            if (!TAG.equals(object.getString("tag")) || !"200".equals(code) && !"304".equals(code)) {
                failed = true;
            } else if ("200".equals(code)) {
                // The url and message are read only for 200. A missing key throws, and the check
                // counts as failed.
                offer = createInfo(mode, object.getString("url"));
                message = object.getString("message");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Network errors, parse errors and missing fields all end here as a failed check.
            failed = true;
        }
        // Mode 0 has no callback, so a failure or no newer version passes silently.
        if (callback == null) {
            if (offer != null) {
                startDownload(offer, null);
            }
            return;
        }
        final UpdateInfo info = offer;
        final String alert = message;
        final boolean checkFailed = failed;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The end of checking is always reported first; after a 304 nothing else follows.
                callback.updateAppEndChecking();
                if (checkFailed) {
                    callback.updateAppFailed();
                } else if (info != null) {
                    callback.updateAlertDialog(alert, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                startDownload(info, callback);
                            }
                        }
                    });
                }
            }
        });
    }

    private void startDownload(UpdateInfo info, DownloadCallback callback) {
        // The URL is saved before the download starts, so an interruption at any point can be
        // resumed.
        ConfigManager.putString(DOWNLOAD_URL_KEY, info.updateUrl);
        ApkUpdater.start(context, info, callback);
    }

    private static UpdateInfo createInfo(int updateType, String url) {
        UpdateInfo info = new UpdateInfo();
        info.updateType = updateType;
        info.updateUrl = url;
        // Example: .../v2/browser.apk?x=1 gives browser.apk, since the query is not part of the
        // path.
        info.apkFileName = Uri.parse(url).getLastPathSegment();
        return info;
    }

    private static void runInBackground(String job, Runnable task) {
        // Each job gets a new thread, and nothing limits how many run at once.
        new Thread(task, "UpdateManager " + job).start();
    }

    // what the update check posts: the server answers whether it holds a higher versionCode
    private static class UpdateRequest {
        /**
         * The fields are filled when check builds the request, on the check thread, where
         * getSessionId may block.
         */
        private String tag = TAG;
        private String browserId = ConfigManager.getBrowserId();
        private int versionCode = ConfigManager.getVersionCode();
        private String sessionId = SessionIdCache.getDefaultInstance().getSessionId();
    }
}
