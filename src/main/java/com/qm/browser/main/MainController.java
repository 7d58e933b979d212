/*
 * Hosts the browser's main screen as an Activity. onCreate runs a chain of init steps (session and
 * config, first-run prefs, crash logging, services, then building the BrowserUiFrame and opening
 * any URL carried by the launch intent). Later intents arrive through onNewIntent. The frame calls
 * back through FrameHost: menu clicks start other activities with request codes, and
 * onActivityResult routes each code back to the frame. A full-window container shows web custom
 * views (such as video). Pause and resume accumulate active time and visit counts in
 * ConfigManager, which are sent as a statistics event after a long enough gap. Exit goes through a
 * dialog or a double back press, may clear history, input, tabs and session cookies, then
 * finishes; onDestroy releases the session.
 */
package com.qm.browser.main;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.bookmark.BookmarksHistoryActivity;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.download.DownloadManager;
import com.qm.browser.download.DownloadsListActivity;
import com.qm.browser.history.HistoryManager;
import com.qm.browser.input.InputActivity;
import com.qm.browser.input.InputRecordHelper;
import com.qm.browser.push.PushManager;
import com.qm.browser.skin.SkinChangeListener;
import com.qm.browser.skin.SkinListActivity;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.systemsetting.AdjustBrightnessDialog;
import com.qm.browser.systemsetting.BrightnessController;
import com.qm.browser.systemsetting.BrightnessListener;
import com.qm.browser.systemsetting.DefaultBrowserDialog;
import com.qm.browser.systemsetting.SystemSettingActivity;
import com.qm.browser.tools.BrowserUtils;
import com.qm.browser.uiframe.BrowserUiFrame;
import com.qm.browser.uiframe.FrameHost;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.BitmapUtils;
import com.qm.browser.utils.CrashLogger;
import com.qm.browser.utils.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Registers itself as the frame's listener, the exit dialog's listener and, while the skin list is
 * open, a skin change listener; onDestroy undoes the session and frame setup through exit().
 */
public class MainController extends Activity implements FrameHost, ExitDialog.ExitDialogListener, SkinChangeListener, BrightnessListener {

	/**
	 * handleResume does its work only when mInitStep equals INIT_STATE_NORMAL. browserInitStep3
	 * sets that value at its end, after the frame exists; the step methods write 0 to 3 on the way
	 * there.
	 */
	private static final int INIT_STATE_NORMAL = 1;
	private static final int INIT_STATE_START_PAGE = 0;
	private int mInitStep = 0;
	
	/**
	 * Read from the saved Bundle in onCreate and passed to the BrowserUiFrame constructor;
	 * onSaveInstanceState always stores true, so only a recreated activity passes true.
	 */
	private boolean mSavedStateWhenExit;
	
	/**
	 * Prefixes tested with startsWith in shouldOverrideUrlLoading; the three WTAI forms all begin
	 * with SCHEME_WTAI, so the outer check picks WTAI URLs and the inner checks tell them apart.
	 */
	public final static String SCHEME_TEL = "tel:";
	public final static String SCHEME_MAILTO = "mailto:";
	public final static String SCHEME_MARKET = "market://";
	public final static String SCHEME_WTAI = "wtai://wp/";
	public final static String SCHEME_WTAI_MC = "wtai://wp/mc;";
	public final static String SCHEME_WTAI_SD = "wtai://wp/sd;";
	public final static String SCHEME_WTAI_AP = "wtai://wp/ap;";
	public final static String SCHEME_SMS = "sms:";
	public final static String SCHEME_GEO = "geo:0,0?q=";
	
	private BrowserUiFrame mFrame;
	
	/**
	 * Milliseconds spent resumed, summed over pauses; handleResume clears it after it has been
	 * reported.
	 */
	private long mActiveLastTime;
	/**
	 * Set by handleResume; onPause subtracts it from the current time to get the length of the
	 * last resumed period.
	 */
	private long mResumeTimePoint;
	/**
	 * Incremented by addPageClickCount, stored on pause and reset once reported in handleResume or
	 * in step 3.
	 */
	private int mPageVisitCount;

	private ExitDialog mExitBrowserAlertDialog = null;
	/**
	 * Time of the last back press that showed the quit toast; a second press less than 2000 ms
	 * later exits.
	 */
	private long mExitTime = 0;

	/**
	 * While non-null, a custom view is shown; onShowCustomView refuses a second one and
	 * onHideCustomView uses it to undo the overlay.
	 */
	private View mCustomView = null;
	private FullscreenContainer mFullscreenContainer = null;
	private boolean mDisplayVideoNow = false;
	/**
	 * mLastOrientation is the orientation to restore when the custom view hides, and
	 * mCustomOrientation is the one requested for it; they differ only after onShowCustomView
	 * changed the orientation.
	 */
	private int mLastOrientation = this.getRequestedOrientation();
	private int mCustomOrientation = this.getRequestedOrientation();
	private WebChromeClient.CustomViewCallback mCustomViewCallback = null;
	
	/**
	 * Static reference to the latest created instance, set at the start of onCreate.
	 */
	public static MainController mMainContext;
	
	private final int HANDLER_CREATE_START = 1;
	
	/**
	 * On HANDLER_CREATE_START it runs the whole init chain and then handleResume, the same
	 * sequence as the feature-2 path in onCreate.
	 */
	private Handler mInitHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case HANDLER_CREATE_START:
				browserInitStep0();
				handleResume();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Unset keys read as 0.
	 */
	private long ConfigGetLong(String preferenceName)
	{
		return ConfigManager.getLong(preferenceName, 0);
	}
	
	/**
	 * Runs step 0 and then, synchronously, steps 1 to 3. The first-run block runs while
	 * isCreateShortcutFirstCreate is true (default true) and then clears that flag, so it runs
	 * once per install of the preferences. It sets the shortcut flag from feature 1, stores the
	 * home URL unless it is noPageUrl, and records the version.
	 */
	private void browserInitStep0()				//-| 创建-启动
	{
		mInitStep = 0;
		
		DialogUtils.currentActivity = this;

		AppSessionManager.create(this);
		AppSessionManager.getInstance().initConfig();
		
		if (ConfigManager.isCreateShortcutFirstCreate(true)) 
		{
			// 是否创建快捷方式 默认为true
			if (ConfigManager.isFeatureEnabled(1)) 
			{
				// The net effect is that the shortcut flag ends up true when feature 1 is on and
				// false when it is off.
				if (!ConfigManager.isCreateShortcutAlready(false))
				{
					ConfigManager.setCreateShortcutAlready(true);
				}
			} 
			else 
			{
				ConfigManager.setCreateShortcutAlready(false);
			}
			
			ConfigManager.setCreateShortcutFirstCreate(false);
			// 设置默认首页
			if (!ConfigManager.getHomeUrl().equals(AppConstants.noPageUrl)) 
			{
				ConfigManager.setHomeUrlPref(ConfigManager.getHomeUrl());
			}
			ConfigManager.setBrowserVersionPref(ConfigManager.getVersion());
		}
		
		CrashLogger.startCrashLogging(this);
		browserInitStep1();
	}
	
	private void browserInitStep1()
	{
		mInitStep = 1;
		browserInitStep2();
	}
	
	/**
	 * Services are initialized before step 3 builds the frame.
	 */
	private void browserInitStep2()			//-| 创建-服务初始化
	{
		mInitStep = 2;
		AppSessionManager.getInstance().initServices();
		browserInitStep3();
	}
		
	/**
	 * Builds the frame (which replaces any logo layout as the content view), applies brightness
	 * and defaults, and resets the visit count. It marks the state normal so handleResume can
	 * resume the frame, then acts on the launch intent.
	 */
	private void browserInitStep3()			//-| 创建-配置初始化
	{
		mInitStep = 3;
		
		ConfigManager.setSharedFlag(Boolean.FALSE);
		displayContentPage();
		
		BrowserUtils.applyBrightness(this);
		BrowserUtils.applyDefaults();
		
		mPageVisitCount = 0;
		mInitStep = INIT_STATE_NORMAL;

		onExitFullScreen();
		
		// The shortcut, VIEW and LAUNCHER actions each open the intent's URI in a new tab and
		// record the same statistics event. Only the VIEW branch returns early; the action strings
		// differ, so at most one branch matches anyway.
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null && action.equals("mellario.intent.action.OPENSHORTCUT"))
		{
			Uri uri = intent.getData();
			if (uri != null) 
			{
				mFrame.loadUrlInNewTab(uri.toString());
				StatisticsManager.getDefaultInstance().recordEvent(9, 
						4, uri.toString(), 1);
			}
		}

		if (action != null && action.equals("android.intent.action.VIEW"))
		{
			Uri uri = intent.getData();
			if (uri != null) 
			{
				mFrame.loadUrlInNewTab(uri.toString());
				StatisticsManager.getDefaultInstance().recordEvent(9, 
						4, uri.toString(), 1);
				
				super.onNewIntent(intent);
				return;
			}
		}
		
		if (action != null && action.equals("com.mellario.browser.LAUNCHER"))
		{
			Uri uri = intent.getData();
			if (uri != null) 
			{
				mFrame.loadUrlInNewTab(uri.toString());
				StatisticsManager.getDefaultInstance().recordEvent(9, 
						4, uri.toString(), 1);
			}
		}
		
		//处理推送的启动
		if (action != null && action.equals("mellario.intent.action.PUSH")) {
			Uri data = intent.getData();
			String pushType = intent.getStringExtra("pushType");
			int cancelIntentId = intent.getIntExtra("cancelIntentId", 0);
			// The shown-notification count drops only when the intent carries the cancel id that
			// PushManager currently holds.
			if (cancelIntentId == PushManager.cancelIntentId) {
				PushManager.decrementShownCount();
			}

			if ((pushType.equals("0") || pushType.equals("1")) && data != null) {
				mFrame.loadUrlInNewTab(data.toString());
				StatisticsManager.getDefaultInstance().recordEvent(
						14,
						2, data.toString(), 1);
			}
		}
	}
	
	/**
	 * Removes the skin listener added by onSkinMenuItemClick, clears the session, destroys the
	 * frame and releases the session. It is called from onDestroy, so it runs after the
	 * dialog-driven finish as well.
	 */
	public void exit()
	{	
		SkinManager.getInstance().removeChangeListener(this);
		AppSessionManager.getInstance().clearSession();
		
		mFrame.destroy();
		AppSessionManager.getInstance().release();
	}
	
	/**
	 * Starts the history clear with an empty completion listener, so exit does not wait for it to
	 * finish.
	 */
	private void clearHistoryWhenExit()
	{
		// The listener is called when the clear is done; nothing waits for it here.
		HistoryManager.clearHistory(new HistoryManager.ClearHistoryListener() {
			@Override
			public void onClearHistoryFinished() {
			}
		});
	}
	
	private void clearInputWhenExit()
	{
		ContentResolver cr = getContentResolver();
		
		// Deletes input records made after this activity's stored creation time. If no time was
		// ever stored, the default of 0 is passed.
		InputRecordHelper.deleteAfter(cr, ConfigManager.getLong("PREFERENCE_MAINACTIVITY_CREATE_TIME", 0));
	}
	
	private void clearTabHistory()
	{
		mFrame.clearTabs();
	}
	
	/**
	 * Removes only session cookies; persistent cookies stay.
	 */
	private void clearSession()
	{
		CookieManager.getInstance().removeSessionCookie();
	}

	@Override
	public void addPageClickCount() {
		mPageVisitCount++;
	}

	@Override
	public void changeOrientation(int orientation) 
	{
		setRequestedOrientation(orientation);
	}

	/**
	 * Routes results by the request codes used when starting activities: 6 is the input screen, 1
	 * the download list (OK only), 4 system settings, 3 the brightness dialog and 0 bookmarks.
	 * Code 5 (skin list) has no branch because skin changes arrive through onSkinChange.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent requestData) {
		super.onActivityResult(requestCode, resultCode, requestData);
		if (mFrame == null)
		{
			finish();
		}
			
		
		if (requestCode == 6) 
		{
			mFrame.handleUrlResult(requestCode, resultCode, requestData);
		}
		
		if ((requestCode == 1) && (resultCode == RESULT_OK))
		{
			mFrame.handleOpenUrlResult(requestCode, resultCode, requestData);
		}
			
		if (requestCode == 4) 
		{
			if (resultCode == Activity.RESULT_OK)
			{
				mFrame.handleStartResult(requestCode, resultCode, requestData);
			}
			// The brightness is applied again after the settings screen closes, whatever its result.
			BrowserUtils.applyBrightness(this);
		}
		
		// Brightness restore is paired with the prepare call made in onLightMenuItemClick before
		// the dialog opened.
		if (requestCode == 3) 
		{
			BrightnessController.getInstance().restoreBrightness(this);
			BrowserUtils.applyBrightness(this);
		}
		
		if (requestCode == 0) 
		{
			mFrame.handleActivityResult(requestCode, resultCode, requestData);
		}
	}

	@Override
	public void onAddToShortcutMenuItemClick(String title, String url) {
		Intent shortCutIntent = new Intent(this, AddWebPageToShortcut.class);
		shortCutIntent.putExtra("EXTRA_ID_BOOKMARK_TITLE",
				title);
		shortCutIntent.putExtra("EXTRA_ID_BOOKMARK_URL", url);
		startActivity(shortCutIntent);
	}

	@Override
	public void onBrightnessChange(int value) {
		BrowserUtils.setWindowBrightness(this, value);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		return super.onContextItemSelected(item);
	}
	
	/**
	 * When feature 2 is on, it shows the logo layout, stores the create time later used by
	 * clearInputWhenExit, runs the init chain and calls handleResume directly. Otherwise only the
	 * init chain runs, and onResume calls handleResume. On both paths init is synchronous, so the
	 * frame is the content view when onCreate returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		MainController.mMainContext = this;
		if (savedInstanceState != null)
		{
			mSavedStateWhenExit = savedInstanceState.getBoolean("savedStateWhenExit");
		}
		AppSessionManager.create(this);
		AppSessionManager.getInstance().initConfig();
		
		mInitStep = INIT_STATE_START_PAGE;
		if (ConfigManager.isFeatureEnabled(2)) 
		{
			onEnterFullScreen();
			setContentView(R.layout.entrylogo);
			setStartPage((ImageView)findViewById(R.id.logo));
			ConfigManager.putLong("PREFERENCE_MAINACTIVITY_CREATE_TIME", System.currentTimeMillis());
			browserInitStep0();
			handleResume();
		}
		else
		{
			browserInitStep0();
		}
		
		showAdDialog();
	}
	
	@Override
	protected void onDestroy() 
	{
		exit();
		
		super.onDestroy();
	}

	@Override
	public void onDownloadMenuItemClick() {
		Intent intent = new Intent(this, DownloadsListActivity.class);
		startActivityForResult(intent,1);
	}

	@Override
	public void onEnterFullScreen() {
	}
	
	/**
	 * Clearing happens only when exit-clear is enabled (default false); finish follows either way,
	 * and onDestroy then calls exit().
	 */
	@Override
	public void onExitBrowserAlertDialogOKButtonClicked() {
		if (ConfigManager.isBrowserExitClear(false)) {
			this.clearHistoryWhenExit();
			this.clearInputWhenExit();
			this.clearTabHistory();
			this.clearSession();
		}
		finish();
	}

	@Override
	public void onExitBrowserMenuItemClick() {
		receiveExitAction(true);
	}

	@Override
	public void onExitFullScreen() {
	}
	
	/**
	 * Undoes onShowCustomView: shows the tab web view again, removes the view and the container
	 * from the decor view, restores the previous orientation if it was changed, tells the web
	 * callback and clears the state. With no custom view it does nothing, so onKeyDown can call it
	 * for the menu key without checking.
	 */
	@Override
	public void onHideCustomView() 
	{
		if (mCustomView != null) 
		{
			mFrame.showTabWebView();
			
			mFullscreenContainer.removeView(mCustomView);
			((FrameLayout) getWindow().getDecorView()).removeView(mFullscreenContainer);
			if(mCustomOrientation != mLastOrientation)
			{
				setRequestedOrientation(mLastOrientation);
				mCustomOrientation = mLastOrientation;
			}
			mCustomViewCallback.onCustomViewHidden();
			mDisplayVideoNow = false;
			mCustomView = null;
			mCustomViewCallback = null;
		}
	}

	/**
	 * Back first hides a showing custom view; otherwise the frame may consume it, and if it does
	 * not, the exit flow starts. Back always returns true, so the default activity finish never
	 * runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(mDisplayVideoNow)
			{
				onHideCustomView();
				return true;
			}
			if(mFrame != null)
			{
				if (!mFrame.handleBackPressed())
				{
					receiveExitAction(false);
				}
			}
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU 
				&& event.getRepeatCount() == 0)
		{
			onHideCustomView();
			if(mFrame != null)
			{
				mFrame.showSettingPopup();
				mFrame.showBars();
				mFrame.hideButtons();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Saves the current brightness before the dialog opens; request code 3 makes onActivityResult
	 * restore and reapply it.
	 */
	@Override
	public void onLightMenuItemClick() {
		BrightnessController.getInstance().prepare(this);
		Intent intent = new Intent(this, AdjustBrightnessDialog.class);
		startActivityForResult(intent, 3);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Unlike step 3, the shortcut, LAUNCHER and push actions use loadUrlIfEmpty here, while VIEW
	 * still opens a new tab.
	 */
	@Override
	protected void onNewIntent(Intent intent) 
	{	
		String action = intent.getAction();
		if (action != null && action.equals("mellario.intent.action.OPENSHORTCUT"))
		{
			Uri uri = intent.getData();
			if (uri != null) 
			{
				mFrame.loadUrlIfEmpty(uri.toString());
				StatisticsManager.getDefaultInstance().recordEvent(9, 
						4, uri.toString(), 1);
				
				super.onNewIntent(intent);
			}
		} 
		else if (action != null && action.equals("android.intent.action.VIEW"))
		{
			Uri uri = intent.getData();
			if (uri != null) 
			{
				String sUri = uri.toString();
				// The default-browser URL is a probe. It compares the current default browser's
				// package with this package, shows success or failure, opens settings on failure,
				// and returns without loading or recording anything.
				if (sUri != null && sUri.equals(getString(R.string.defaultbrowser_url)))
				{
					if (DefaultBrowserDialog.getCurrentBrowserPackageName(MainController.this) != null
							&& DefaultBrowserDialog.getCurrentBrowserPackageName(MainController.this).equals(this.getPackageName()))
					{
						Toast.makeText(MainController.this, R.string.defaultbrowser_setting_success, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(MainController.this, R.string.defaultbrowser_setting_fail, Toast.LENGTH_SHORT).show();
						startActivity(new Intent(MainController.this,SystemSettingActivity.class));
					}
					return;
				}
				else 
				{
					mFrame.loadUrlInNewTab(uri.toString());
				}
				
				StatisticsManager.getDefaultInstance().recordEvent(9, 
						4, uri.toString(), 1);
					
				super.onNewIntent(intent);
				return;
			}
		} 
		else if (action != null && action.equals("com.mellario.browser.LAUNCHER"))
		{
			Uri uri = intent.getData();
			if (uri != null) 
			{
				mFrame.loadUrlIfEmpty(uri.toString());
				StatisticsManager.getDefaultInstance().recordEvent(9, 
						4, uri.toString(), 1);
				
				super.onNewIntent(intent);
			}
		}
		else if (action != null && action.equals("mellario.intent.action.PUSH")) 
		{
			Uri data = intent.getData();
			String pushType = intent.getStringExtra("pushType");
			int cancelIntentId = intent.getIntExtra("cancelIntentId", 0);
			if (cancelIntentId == PushManager.cancelIntentId) {
				PushManager.decrementShownCount();
			}
			if ((pushType.equals("0") || pushType.equals("1")) && data != null) 
			{
				mFrame.loadUrlIfEmpty(data.toString());
				StatisticsManager.getDefaultInstance().recordEvent(14,
						2, data.toString(), 1);
			}
		}
	}	
	
	/**
	 * Toggles night mode (default off) and reapplies brightness so the window follows the new
	 * mode.
	 */
	@Override
	public void onNightModeMenuItemClick() {
		String tip;
		if (!ConfigManager.isBrowserModeNight(false)) {
			ConfigManager.setBrowserModeNight(true);
			tip = getResources().getString(R.string.modeNightTip);
		} else {
			ConfigManager.setBrowserModeNight(false);
			tip = getResources().getString(R.string.modeDayTip);
		}
		BrowserUtils.applyBrightness(this);
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onOpenBookmarkMenuItemClick() {
		Intent intent = new Intent(this, BookmarksHistoryActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Adds the last resumed period to the running total; for example, resume at 10,000 ms and
	 * pause at 70,000 ms adds 60,000. The pause time, total and visit count are persisted for
	 * handleResume to report later.
	 */
	@Override
	protected void onPause() 
	{
		mActiveLastTime += System.currentTimeMillis() - mResumeTimePoint;
		
		ConfigManager.putLong("PREFERENCE_MAINACTIVITY_PAUSE_TIME", System.currentTimeMillis());
		ConfigManager.putLong("PREFERENCE_MAINACTIVITY_LAST_TIME", mActiveLastTime);
		ConfigManager.putLong("PREFERENCE_PAGE_VISIT_COUNT", mPageVisitCount);
		
		if (mFrame != null)
		{
			// pauseViews runs only when the frame exists. It does not exist if pause comes before
			// step 3.
			mFrame.pauseViews();
		}
		
		super.onPause();
	}
	
	/**
	 * Toggles no-trace mode (default off) and shows a tip for the new state.
	 */
	@Override
	public void onPrivateReadMenuItemClick() {
		String tip;
		if (ConfigManager.isBrowserEnableNoTrace(false)) {
			ConfigManager.setBrowserEnableNoTrace(false);
			tip = getResources().getString(R.string.browserRecordHistoryTip);
		} else {
			ConfigManager.setBrowserEnableNoTrace(true);
			tip = getResources().getString(R.string.browserNoTrackTip);
		}
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * If more than the statistics_interval metadata value has passed since the stored pause time,
	 * it records one event with the stored visit count, the pause time as text and the active time
	 * in seconds (125,400 ms becomes 125), then zeroes both counters. With no stored pause time,
	 * the gap is the whole current epoch time. mFrame is non-null here because the state is normal
	 * only after step 3 built it.
	 */
	private void handleResume()
	{
		if (mInitStep == INIT_STATE_NORMAL)
		{
			long last = ConfigGetLong("PREFERENCE_MAINACTIVITY_PAUSE_TIME");
			int interval = ConfigManager.getMetaDataInt("statistics_interval");
			if (System.currentTimeMillis() - last > interval) 
			{
				long activeLastTime = ConfigGetLong("PREFERENCE_MAINACTIVITY_LAST_TIME");
				long visitCount = ConfigGetLong("PREFERENCE_PAGE_VISIT_COUNT");
				StatisticsManager.getDefaultInstance().recordEvent(0, (int)visitCount, "" + last, (int) (activeLastTime / 1000));
				
				mActiveLastTime = 0;
				mPageVisitCount = 0;
			}
			mResumeTimePoint = System.currentTimeMillis();
			
			mFrame.resumeViews();
		}
	}

	@Override
	protected void onResume() 
	{	
		handleResume();
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		outState.putBoolean("savedStateWhenExit", true);
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onSettingMenuItemClick() {
		openSystemSettingActivity();
	}
	
	/**
	 * Does nothing for null or empty content; a null or blank subject is replaced by the default
	 * share subject.
	 */
	@Override
	public void onShareMenuItemClick(String shareSubject, String shareContent) {
		if (shareContent == null || shareContent.equals("")) {
			return;
		}

		String _shareSubject = shareSubject;
		if (_shareSubject == null || _shareSubject.trim().equals("")) {
			_shareSubject = getString(R.string.shareDefaultSubject);
		}

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, _shareSubject);
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		startActivity(intent);
	}
	
	/**
	 * A second request while a view shows is refused by calling its callback at once. If the
	 * requested orientation differs, it is applied and the previous one is remembered for
	 * onHideCustomView. The container is created once and reused. Setting mDisplayVideoNow lets
	 * the back key hide the view.
	 */
	@Override
	public void onShowCustomView(View view, int orientationRequest,
			WebChromeClient.CustomViewCallback callback) {

		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}
		
		int requestedOrientation = getRequestedOrientation();
		if(orientationRequest != requestedOrientation)
		{
			setRequestedOrientation(orientationRequest);
			mCustomOrientation = orientationRequest;
			mLastOrientation = requestedOrientation;
		}
		
		if (mFullscreenContainer == null)
			mFullscreenContainer = new FullscreenContainer(this);
		
		mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// The container covers the whole window while the custom view shows.
		((FrameLayout) getWindow().getDecorView()).addView(mFullscreenContainer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		
		setStatusBarVisibility(true);
		mDisplayVideoNow = true;
		mCustomView = view;
		mCustomViewCallback = callback;
		
		(mFrame).hideTabWebView();
	}

	/**
	 * Same as the overload above, but the orientation is left unchanged, so onHideCustomView has
	 * no orientation to restore.
	 */
	@Override
	public void onShowCustomView(View view,
			WebChromeClient.CustomViewCallback callback) {

		// if a view already exists then immediately terminate the new one
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}

		if (mFullscreenContainer == null)
			mFullscreenContainer = new FullscreenContainer(this);
		
		mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// The container covers the whole window while the custom view shows.
		((FrameLayout) getWindow().getDecorView()).addView(mFullscreenContainer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		
		setStatusBarVisibility(true);
		
		mDisplayVideoNow = true;
		mCustomView = view;
		mCustomViewCallback = callback;
		
		(mFrame).hideTabWebView();
	}
	
	/**
	 * Runs applyTheme on the UI thread whatever thread delivered the change.
	 */
	@Override
	public void onSkinChange(int id) 
	{
		this.runOnUiThread(new Runnable() {
			public void run() 
			{
				mFrame.applyTheme();
			}

		});
	}

	/**
	 * The listener is registered before the skin list opens and removed in exit().
	 */
	@Override
	public void onSkinMenuItemClick() {
		Intent intent = new Intent(this, SkinListActivity.class);
		SkinManager.getInstance().addChangeListener(this);
		this.startActivityForResult(intent, 5);
	}
	
	@Override
	public void onTitleBarClick(String url) {
		Intent intent = new Intent(this, InputActivity.class);
		intent.putExtra("currentTabUrl", url);
		startActivityForResult(intent, 6);
	}
	
	public void openDownloadListActivity() {
		Intent intent = new Intent(this, DownloadsListActivity.class);
		startActivityForResult(intent,1);
	}
	
	public void openSystemSettingActivity() {
		Intent intent = new Intent(this, SystemSettingActivity.class);
		startActivityForResult(intent, 4);
	}
	
	public void restartApplication() {
		
	}
	
	/**
	 * Hands any URL to ACTION_VIEW and reports it as handled.
	 */
	@Override
	public boolean shouldMailTo(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
		return true;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(String url) {
		if (url.startsWith(SCHEME_WTAI)) {
			if (url.startsWith(SCHEME_WTAI_MC)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME_TEL
						+ url.substring(SCHEME_WTAI_MC.length())));
				startActivity(intent);
				return true;
			} else if (url.startsWith(SCHEME_WTAI_SD)
					|| url.startsWith(SCHEME_WTAI_AP)) {
				return false;
			}
		}
		
		if (url.startsWith(SCHEME_MARKET)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory("android.intent.category.BROWSABLE");
			startActivity(intent);
			return true;
		} else if (url.startsWith(SCHEME_MAILTO)) {

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			
			startActivity(intent);
			return true;
		} else if (url.startsWith(SCHEME_TEL)) {

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;

		} else if (url.startsWith(SCHEME_SMS)) {
			int qmark;
			String address, query;
			Uri data;
			Intent sms = new Intent(Intent.ACTION_VIEW);
			qmark = url.indexOf('?');
			if (qmark == -1) {
				address = url.substring(SCHEME_SMS.length());
			} else {
				address = url.substring(SCHEME_SMS.length(), qmark);
				data = Uri.parse(url);
				query = data.getQuery();
				if (query != null && query.startsWith("body=")) {
					sms.putExtra("sms_body", query.substring("body=".length()));
				}
			}

			if (!address.equals("")) {
				data = Uri.parse(SCHEME_SMS + address);
			} else {
				data = Uri.parse(SCHEME_SMS);
			}
			sms.setData(data);
			sms.putExtra("address", address);
			sms.setType("vnd.android-dir/mms-sms");
			startActivity(sms);
			return true;
		}
		return false;
	}

	private void setStartPage(ImageView logo) 
	{
	}
	
	/**
	 * Reads filesDir + "/maopaobrw/logo/" + name. It returns false when the file is missing or
	 * decodes to null, and true once the bitmap is set as the logo background.
	 */
	private boolean setDownloadStartPage(ImageView logo, String name) 
	{
		FileInputStream imageInput = null;
		StringBuilder filename = new StringBuilder();
		filename.append(getFilesDir().getPath());
		filename.append("/maopaobrw/logo/");
		filename.append(name);
		File file = new File(filename.toString());
		if (file.exists()) 
		{
			try 
			{
				imageInput = new FileInputStream(file.getPath());
			} catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			Bitmap pic = BitmapUtils.decodeSafely(imageInput);
			if (pic != null) 
			{
				logo.setBackgroundDrawable(new BitmapDrawable(pic));
			} 
			else 
			{
				return false;
			}
		} 
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Only writes a log line; it is called at the end of onCreate.
	 */
	private void showAdDialog() 
	{
		Log.e("dsp", "TABLE_SCREEN showAdExitDialog ");
	}
	
	/**
	 * Builds the frame with the saved-state flag, makes this activity its listener and shows its
	 * root view; only step 3 calls this.
	 */
	private void displayContentPage() {
		mFrame = new BrowserUiFrame(MainController.this, this, mSavedStateWhenExit);
		mFrame.setFrameListener(this);
		
		setContentView(mFrame.getRootView());
	}

	@Override
	public void frameRegisterForContextMenu(View view) {
		registerForContextMenu(view);
	}

	public void frameUnregisterForContextMenu(View view) {
		unregisterForContextMenu(view);
	}

	/**
	 * The dialog is built once and reused; its OK button calls
	 * onExitBrowserAlertDialogOKButtonClicked on this activity.
	 */
	public void displayExitBrowserAlertDialog() {
		if (mExitBrowserAlertDialog == null) {
			mExitBrowserAlertDialog = new ExitDialog(this);
			mExitBrowserAlertDialog.setListener(this);
		}
		mExitBrowserAlertDialog.show();
	}

	/**
	 * With exit confirmation on (default true), the dialog decides. Otherwise a menu exit finishes
	 * at once, and back needs two presses less than 2000 ms apart: a press at 10,000 ms shows the
	 * toast, one at 11,500 ms exits, one at 12,100 ms shows the toast again. Running downloads add
	 * a confirm alert before exiting.
	 */
	private void receiveExitAction(boolean fromMenu) {
		if (ConfigManager.isBrowserEnableExit(true)) {
			displayExitBrowserAlertDialog();
		} else {
			if (fromMenu) {
				onExitBrowserAlertDialogOKButtonClicked();
			} else {
				if ((System.currentTimeMillis() - mExitTime) > 2000){
					Toast.makeText(getApplicationContext(), getString(R.string.replace_quitConfirm), Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					if (DownloadManager.getInstance().countRunning() > 0) {
						DialogUtils.showCommonAlert(this, getResources().getString(R.string.exitDialogTitle), getResources()
			                    .getString(R.string.exitBrowserWhenDownloadingTip),
				                    new View.OnClickListener() {
			
				                        @Override
				                        public void onClick(View v) {
				                            MainController.this.onExitBrowserAlertDialogOKButtonClicked();
				                        }
				                    }, null);
					} else {
						onExitBrowserAlertDialogOKButtonClicked();
					}
				}
			}
		}
	}
	
	/**
	 * A black full-window layer for custom views. onTouchEvent returns true, so touches that reach
	 * the container are consumed and not passed to the content beneath.
	 */
	private class FullscreenContainer extends FrameLayout {
		public FullscreenContainer(Context ctx)
		{
			super(ctx);
			setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent evt)
		{
			return true;
		}
	}
    
    private void setStatusBarVisibility(boolean visible) {
    }
}
