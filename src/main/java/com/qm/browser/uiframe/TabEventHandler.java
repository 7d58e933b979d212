/*
 * Routes events from a page's web view to the browser's tabs, dialogs and download queue. Link
 * loads are filtered first: listed schemes go to external apps, email hits go to the mail handler,
 * and urls with encoded macros are rewritten and reloaded. Page start, progress, finish and title
 * events go to the TabEventListener, and each is followed by a toolbar refresh. Downloads flow
 * from onDownloadStart into startDownload, which reopens a finished task, resumes an existing one,
 * or derives a filename and queues a new task. JavaScript, HTTP auth, SSL and form-resubmission
 * prompts each become a dialog that settles the handler the web view passed in.
 */
package com.qm.browser.uiframe;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.download.DownloadApkDialog;
import com.qm.browser.download.DownloadManager;
import com.qm.browser.download.DownloadTask;
import com.qm.browser.history.HistoryManager;
import com.qm.browser.navigation.WebChromeListener;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.tab.ExternalAppIntent;
import com.qm.browser.tab.FormResubmitDialog;
import com.qm.browser.tab.HttpAuthDialog;
import com.qm.browser.tab.JsDialog;
import com.qm.browser.tab.Tab;
import com.qm.browser.tab.TabEventListener;
import com.qm.browser.tab.TabManager;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.MacroReplacer;

import java.net.URLDecoder;

/**
 * The constructor sets context, listener and tabManager once, and every callback below shares
 * them.
 */
public class TabEventHandler implements WebChromeListener {
	/**
	 * Set to true only while startDownload runs from the host-specific branch of onDownloadStart,
	 * and cleared as soon as that call returns.
	 */
	private boolean downloadInProgress = false;
	private Context context;
	private TabEventListener listener;
	private TabManager tabManager;

	public TabEventHandler(Context context, TabEventListener listener, TabManager tabManager) {
		this.context = context;
		this.listener = listener;
		this.tabManager = tabManager;
	}

	/**
	 * Prefix match that is case-sensitive: "tel:123" matches but "TEL:123" does not.
	 */
	private boolean isExternalScheme(String url) {
		return url.startsWith("vnd.") ||
		url.startsWith("rtsp://") ||
		url.startsWith("itms://") ||
		url.startsWith("itpc://") ||
		url.startsWith("wtai://wp/") ||
		url.startsWith("tel:") ||
		url.startsWith("sms:") ||
		url.startsWith("market://");
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The listener's answer is returned as is, so the listener decides whether the web view
		// still loads the url.
		if (isExternalScheme(url)) {
			return (listener.openExternalScheme(url));
		}

		// When there is no hit-test result, false is returned so the web view loads the url
		// itself.
		WebView.HitTestResult result = view.getHitTestResult();
		if (result == null) {
			return false;
		}

		if (result.getType() == WebView.HitTestResult.EMAIL_TYPE) {
			return listener.openMailTo(url);
		}

		// Reload urls that carry encoded parameters with those parameters replaced
		if (url != null && !url.equals("")
				&& (MacroReplacer.hasEncodedCid(url) || MacroReplacer.hasEncodedTi(url))) {
			// The encoded cid is replaced first, and the ti replacement then uses the view's
			// context on the result.
			String newUrl = MacroReplacer.replaceEncodedCid(url);	
			newUrl = MacroReplacer.replaceEncodedTi(newUrl, view.getContext());
			view.loadUrl(newUrl);
			// True tells the caller the original load is consumed, because a new load with the
			// rewritten url has already started.
			return true;
		}
		return false;
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String hostName, String realm) {
		String username = null;
		String password = null;

		// Stored credentials are looked up only when the handler allows reuse; otherwise both stay
		// null and the dialog is shown.
		boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

		if (reuseHttpAuthUsernamePassword && view != null) {
			String[] credentials = view.getHttpAuthUsernamePassword(hostName, realm);
			// Only an array of exactly two entries, username then password, is accepted.
			if (credentials != null && credentials.length == 2) {
				username = credentials[0];
				password = credentials[1];
			}
		}

		if (username != null && password != null) {
			handler.proceed(username, password);
		} else {
			// This branch runs when at least one credential is missing, so the dialog may be
			// prefilled with whatever was found.
			new HttpAuthDialog(view, handler, hostName, realm, username,
					password).showDialog();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url, String title) {
		listener.onNavigationPageFinished();
		listener.updateToolbarState();
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength, String referer) {

		// A download tied to one particular host, by referer or by url, is started directly, but
		// only with a Content-Disposition header. This branch returns early and skips the
		// view-intent and dialog paths.
		if ((referer != null && referer.indexOf("m.mopo.com") != -1 && contentDisposition != null)
				|| (url.indexOf("m.mopo.com") != -1 && contentDisposition != null)) {
			if (!downloadInProgress) {
				downloadInProgress = true;
				startDownload(url, userAgent, contentDisposition, mimetype,
						contentLength, referer);
				downloadInProgress = false;
			}
			return;
		}

		// Case-insensitive check of the first 10 characters, so "Attachment; filename=a.apk"
		// counts as an attachment. A null header or an "inline" one falls into the attempt to open
		// the url in another app.
		if (contentDisposition == null || !contentDisposition.regionMatches(true, 0,
				"attachment", 0, 10)) {
			// This is not an attachment, try to open in another app instead of
			// the default download behavior
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(url), mimetype);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PackageManager pm = context.getPackageManager();
			// The external-app dialog appears only if some activity resolves the intent; otherwise
			// control falls through to the download path below.
			if (pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				ExternalAppIntent dialog = new ExternalAppIntent(context, i);
				dialog.setDownloadInfo(url, userAgent, contentDisposition, mimetype, contentLength, referer);
				dialog.showDialog();
				return;
			}
		}
		if (!DownloadManager.getInstance().isMobileDataAllowed()) {
			DownloadManager.getInstance().setMobileDataAllowed(true);
			DownloadManager.getInstance().startDownloadDialog(url, userAgent, contentDisposition, mimetype, contentLength, referer);
		}
	}

	/**
	 * Handles three cases: the url already has a task with status 4, it has a task with any other
	 * status, or it has no task yet.
	 */
	public void startDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, String referer) {
		DownloadTask task = DownloadManager.getInstance().findTaskByUrl(url);
		// For status 4 the existing file's path is handed to DownloadApkDialog in a bundle and no
		// new task is made.
		if (task != null && task.getStatus() == 4) {
			String sourceFullpath = DownloadManager.getInstance().queryFileName(url);
			Bundle bundle = new Bundle();
			bundle.putString("BUNDLE_DOWNLOAD_FILENAME", sourceFullpath);
			bundle.putString("BUNDLE_DOWNLOAD_TITLE", context.getResources().getString(R.string.download_apk_toast_title));
			bundle.putString("BUNDLE_DOWNLOAD_MESSAGE", sourceFullpath + context.getResources().getString(R.string.download_apk_toast_message));

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("BUNDLE_DOWNLOAD", bundle);
			intent.setClass(context, DownloadApkDialog.class);
			context.startActivity(intent);
		}else if(task != null){
			// The task is resumed unless its status is 1, and the "added" toast is shown in both
			// cases.
			if(task.getStatus()!= 1){
				DownloadManager.getInstance().resumeDownload(task, task.getId(), false);
			}
			Toast.makeText(context,context.getString(R.string.download_tasks_added),Toast.LENGTH_SHORT).show();
		}else{
			String filename = null;
			if (contentDisposition != null) {
				final String CD_FILENAME = "attachment;";
				// The match is case-sensitive. Example: `attachment; filename="a b.apk"` becomes `
				// filename="a b.apk"`, then `"a b.apk"`, then `a b.apk"` once the opening quote is
				// dropped, then `a b.apk` when cut at the closing quote.
				if (contentDisposition.contains(CD_FILENAME)) {
					String tmp = contentDisposition.substring(
							contentDisposition.indexOf(CD_FILENAME) + CD_FILENAME.length());
					final String FILENAME = "filename=";
					if (tmp.contains(FILENAME)) {
						tmp = tmp.substring(tmp.indexOf(FILENAME) + FILENAME.length());
						if (tmp.startsWith("\"")) {
							tmp = tmp.substring(1);
							if (tmp.contains("\"")) {
								tmp = tmp.substring(0, tmp.indexOf("\""));
							}
						}
						filename = tmp;
					}
				}
			}
			if (filename == null) {
				filename = url.substring(url.lastIndexOf("/") + 1);
				if (filename.contains("?")) {
					filename = filename.substring(0, filename.indexOf("?"));
				}
			}
			try {
				// Percent escapes and '+' are decoded here, so "file%20x.apk" becomes "file
				// x.apk".
				filename = URLDecoder.decode(filename);
			} catch (IllegalArgumentException e) {
				// a stray '%' keeps the name as it came
			}
			// Decoding can bring in separators, so "a%2Fb.apk" decodes to "a/b.apk", which is cut
			// back to "b.apk".
			filename = lastPathSegment(filename);
			DownloadManager.getInstance().addDownloadWithDefaults(url, userAgent, contentDisposition, mimetype, filename, contentLength, 0, 0, referer);
		}

	}

	private static String lastPathSegment(String name) {
		// The later of the last '/' and the last '\\' wins: "x\\y/z.apk" gives "z.apk", and a name
		// with neither is returned whole.
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return index >= 0 ? name.substring(index + 1) : name;
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
	}

	@Override
	public View getVideoLoadingProgressView() {
		return LayoutInflater.from(context).inflate(
				R.layout.video_loading_progress, null);
	}

	@Override
	public void onShowCustomViewWithOrientation(View view, int requestedOrientation, WebChromeClient.CustomViewCallback customViewCallback) {
		listener.onShowCustomView(view, requestedOrientation, customViewCallback);
	}

	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
		listener.onShowCustomView(view, customViewCallback);
	}

	@Override
	public void onHideCustomView() {
		listener.onHideCustomView();
	}

	@Override
	public void onOpenUrl(String url) {
		// The current tab is hidden before the url is loaded into it.
		tabManager.hideCurrentTab();
		tabManager.loadUrlInCurrentTab(url);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// JsDialog gets 0 from the alert callback, 1 from confirm and 2 from prompt; only the
		// prompt passes the default value and a JsPromptResult.
		JsDialog.show(0, view.getContext(), message, result, null, null);
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		JsDialog.show(1, view.getContext(), message, result, null, null);
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		JsDialog.show(2, view.getContext(), message, null, defaultValue, result);
		return true;
	}

	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		// The message is the header and a blank line, then one " - " line for each flagged SSL
		// error, in the fixed order untrusted, mismatch, expired, not yet valid.
		StringBuilder sb = new StringBuilder();
		sb.append(view.getResources().getString(R.string.Commons_SslWarningsHeader));
		sb.append("\n\n");

		if (error.hasError(SslError.SSL_UNTRUSTED)) {
			sb.append(" - ");
			sb.append(view.getResources().getString(R.string.Commons_SslUntrusted));
			sb.append("\n");
		}

		if (error.hasError(SslError.SSL_IDMISMATCH)) {
			sb.append(" - ");
			sb.append(view.getResources().getString(R.string.Commons_SslIDMismatch));
			sb.append("\n");
		}

		if (error.hasError(SslError.SSL_EXPIRED)) {
			sb.append(" - ");
			sb.append(view.getResources().getString(R.string.Commons_SslExpired));
			sb.append("\n");
		}

		if (error.hasError(SslError.SSL_NOTYETVALID)) {
			sb.append(" - ");
			sb.append(view.getResources().getString(R.string.Commons_SslNotYetValid));
			sb.append("\n");
		}

		// The first listener dismisses the dialog and lets the load proceed; the second dismisses
		// it and cancels the load.
		DialogUtils.showConfirmDialog(view.getContext(), android.R.drawable.ic_dialog_info,
				view.getResources().getString(R.string.Commons_SslWarning),
				sb.toString(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						dialogInterface.dismiss();
						handler.proceed();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						dialogInterface.dismiss();
						handler.cancel();
					}
				});
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		(new FormResubmitDialog(view.getContext(), dontResend, resend)).showDialog();
	}

	/**
	 * The new quota is twice the required size, not the old quota: a 5 MB need gives a 10 MB
	 * quota.
	 */
	@Override
	public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
		// We increase the cache size automatically...
		quotaUpdater.updateQuota(requiredStorage * 2);
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message msg) {
		// A blank tab is created; when the manager returns null, false means no window is opened.
		Tab newTab = tabManager.createTab(null);
		if (newTab == null) {
			return false;
		}

		try {
			tabManager.enterTabMode();
			// The "from_webpage" tag marks this web view as opened by a page.
			newTab.getWebView().setTag("from_webpage");
			// The transport in msg.obj must get the new web view before sendToTarget hands the
			// message back to the engine.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
			transport.setWebView(newTab.getWebView());
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_video_poster);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		// History keeps both the current url and the original url of the page.
		HistoryManager.addHistory(title, view.getUrl(), view.getOriginalUrl());

		listener.updateToolbarState();

		String url = view.getUrl();
		// Records a statistics event carrying the page's current url.
		StatisticsManager.getDefaultInstance().recordEvent(2, 3, url, 1);
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		listener.onNavigationPageProgress(progress);
		listener.updateToolbarState();
	}

	@Override
	public void onPageStarted(WebView view, String url, String title, Bitmap icon) {
		listener.onNavigationPageStarted();
		listener.updateToolbarState();
	}

	@Override
	public void onGridIconBound(View view) {
		listener.registerForContextMenu(view);
	}

	@Override
	public void onPageSelected(View view) {
		listener.updateToolbarState();
	}

	@Override
	public void onOpenInNewTab(final String url, final boolean accepted) {
		// Opens the url in a new tab, then switches the UI to tab mode and refreshes the toolbar.
		tabManager.createTab(url);
		listener.enterTabMode();
		listener.updateToolbarState();
	}
}
