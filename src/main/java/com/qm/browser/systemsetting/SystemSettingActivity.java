/*
 * Builds the browser's settings screen. It is a list whose rows fall into groups sized by mGroup,
 * and each click is mapped from list position to a handler. A handler toggles a ConfigManager
 * value, opens a popup chooser, shows a dialog or starts another activity, then calls fillData to
 * rebuild the list. Popups are placed using the clicked row's bounds saved in mTop and mBottom,
 * and fillData restores the scroll position saved in mSelection and mRollY when the row was
 * clicked. Clearing browsing traces collects choices in mChoiceResult through a custom dialog,
 * then runs the deletions on a worker thread that reports back through a handler. Update events
 * arrive through the DownloadCallback methods, and download start, progress, end and failure are
 * posted to a main-looper handler that owns the progress dialog.
 */
package com.qm.browser.systemsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.bookmark.BookmarkManager;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.input.InputRecordHelper;
import com.qm.browser.main.AboutUs;
import com.qm.browser.main.AppSessionManager;
import com.qm.browser.main.CustomCacheManager;
import com.qm.browser.main.MainController;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.tools.BrowserUtils;
import com.qm.browser.update.DownloadCallback;
import com.qm.browser.update.UpdateManager;
import com.qm.browser.utils.DisplayUtils;

import java.net.URLDecoder;
import java.util.List;

/**
 * Acts as BrightnessListener so brightness changes can be applied to this window while they
 * happen, and as DownloadCallback so update checks and downloads can report to this screen.
 */
public class SystemSettingActivity extends Activity implements
		BrightnessListener, DownloadCallback {

	/**
	 * Set in onCreate and cleared in onDestroy; clearRecords and onConfigurationChanged get the
	 * inflater and window manager through it, so they rely on the activity being alive.
	 */
	public static volatile SystemSettingActivity INSTANCE = null;
	private ListView mList;
	/**
	 * List inside the clear-records dialog; clearRecords sets it and the OK and Cancel buttons
	 * null it, so it is non-null only while that dialog is up, which is what
	 * onConfigurationChanged checks.
	 */
	private ListView mListView = null;
	/**
	 * Indices match mChoices: 0 form data, 1 cache, 2 cookies, 3 bookmarks, 4 input history, 5
	 * browser history.
	 */
	private boolean[] mChoiceResult; // 选择清除什么
    private ProgressDialog mProgressDialog; // 清除痕迹
	private Context mContext;
	private String[] mChoices;
	/**
	 * Number of rows in each list group; the click handler works out the group by running sums and
	 * uses the offset inside the group, with no case for offset 0. With {5, 5, 4, 3, 1}, position
	 * 7 lies in the second group (5 <= 7 < 10) at offset 2, which opens the password popup.
	 */
	private int[] mGroup;
	/**
	 * Height of the clear-records list measured on its first layout; put back when the screen
	 * returns to portrait.
	 */
	private int mListViewHight = 0;
	/**
	 * First visible position and its top offset, saved on each item click; fillData scrolls back
	 * to them and then resets them to -1 and 0.
	 */
	private int mSelection = -1;
	private int mRollY = 0;
	/**
	 * Top and bottom of the clicked row inside the list, read by showPopupWindow to place a popup
	 * level with that row.
	 */
	private int mTop = 0;
	private int mBottom = 0;
	private View mView;
	private PopupWindow mPopupWindow;
	/**
	 * Distance the popup is moved away from the row's centre line; each popup method sets it
	 * before calling showPopupWindow.
	 */
	private int mPopupOffset = 0;

	/**
	 * True from Honeycomb on; it adds the image-quality row to the first group and changes which
	 * offsets map to which handler there.
	 */
	private boolean isHaveImageSetting = false;
	/**
	 * Read from config at start; becomes 1, and is stored, the first time the image-quality row is
	 * opened.
	 */
	private int mNewImage = 0;

	private ProgressDialog mUpdateProgressDialog = null;
	private ProgressDialog mAppUpdateCheckProgressDialog;

	private ImageView mBack, mHome;
	private RelativeLayout mLayout, mTitle, mTool;
	private FrameLayout mContent;

	/**
	 * Held in a field because SharedPreferences keeps change listeners only through weak
	 * references, so an unreferenced listener could be collected.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener; 

	/**
	 * Bound to the main looper so update callbacks can create and dismiss dialogs from whichever
	 * thread posts to it.
	 */
	private Handler mMainHandler = new UpdateProgressHandler(
			Looper.getMainLooper());

	private class UpdateProgressHandler extends Handler {

		public UpdateProgressHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Codes come from the updateApp methods below: 3 download started, 4 progress in arg1,
			// 5 ended, 6 failed.
			switch (msg.what) {
			// A dialog already on screen is left as it is, so repeated start messages do not stack
			// dialogs.
			case 3:
				if (mUpdateProgressDialog != null
						&& mUpdateProgressDialog.isShowing()) {
					break;
				}
				if (mUpdateProgressDialog != null
						&& mUpdateProgressDialog.isShowing()) {
					mUpdateProgressDialog.dismiss();
					mUpdateProgressDialog = null;
				}

				// Indeterminate and cancelable: the back key can close it, and the cancel listener
				// does nothing beyond that.
				mUpdateProgressDialog = ProgressDialog
						.show(SystemSettingActivity.this, getResources()
								.getText(R.string.replace_downloading),
								getResources()
										.getText(R.string.replace_waiting),
								true, true);
				mUpdateProgressDialog.setCanceledOnTouchOutside(false);
				// 监听返回键
				mUpdateProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
				break;
			// End and failure both close the dialog and clear the field, so a later start message
			// builds a fresh one.
			case 5:
				if (mUpdateProgressDialog != null
						&& mUpdateProgressDialog.isShowing()) {
					mUpdateProgressDialog.dismiss();
					mUpdateProgressDialog = null;
				}
			case 6:
				if (mUpdateProgressDialog != null
						&& mUpdateProgressDialog.isShowing()) {
					mUpdateProgressDialog.dismiss();
					mUpdateProgressDialog = null;
				}
				break;
			case 4:
				// Progress is applied only if a dialog exists; a message that arrives after the
				// dialog is gone is dropped.
				int progress = msg.arg1;
				if (mUpdateProgressDialog != null) {
					mUpdateProgressDialog.setProgress(progress);
				}
				break;
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Session setup runs before the window is set up; requestWindowFeature has to come before
		// setContentView.
		AppSessionManager.create(this);
		AppSessionManager.getInstance().initConfig();
		AppSessionManager.getInstance().initServices();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.system_setting_activity);

		INSTANCE = this;

		// Applies the stored brightness to this window as soon as it is created.
		BrowserUtils.applyBrightness(SystemSettingActivity.this);

		mContext = this;

		// 选择清除什么，使用的对话框
		mChoices = new String[] {
				getString(R.string.PreferencesActivity_PrivacyClearFormDataTitle),
				getString(R.string.PreferencesActivity_PrivacyClearCacheTitle),
				getString(R.string.PreferencesActivity_PrivacyClearCookiesTitle),
				getString(R.string.PreferencesActivity_PrivacyClearBookmarksTitle),
				getString(R.string.PreferencesActivity_PrivacyClearInputHistoryTitle),
				getString(R.string.PreferencesActivity_PrivacyClearBrowserHistoryTitle) };
		// By default form data, cookies, input history and browser history are checked; cache and
		// bookmarks are not.
		mChoiceResult = new boolean[] { true, false, true, false, true, true };

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			isHaveImageSetting = false;

		} else {
			isHaveImageSetting = true;
		}
		// The first group has one row more when the image-quality setting exists, so every later
		// group starts one position further down.
		if (isHaveImageSetting) {
			mGroup = new int[] { 5, 5, 4, 3, 1 };
		} else {
			mGroup = new int[] { 4, 5, 4, 3, 1 };
		}

		mList = (ListView) findViewById(R.id.system_setting_listview);

		mBack = (ImageView) findViewById(R.id.system_setting_back);
		mHome = (ImageView) findViewById(R.id.system_setting_home);

		mLayout = (RelativeLayout) findViewById(R.id.system_setting_layout);
		mTitle = (RelativeLayout) findViewById(R.id.system_setting_title);
		mTool = (RelativeLayout) findViewById(R.id.system_setting_toolbar);
		mContent = (FrameLayout) findViewById(R.id.system_setting_list_content);

		// A non-zero skin id swaps the backgrounds and toolbar icons for skin versions; if the
		// skin bitmap is null the default look stays and a toast is shown.
		if (ConfigManager.getSkinCurrentId(0) != 0) {
			Bitmap bms = SkinManager.getInstance().getCurrentBitmap();
			if (bms != null) {
				BitmapDrawable drawable = new BitmapDrawable(getResources(),
						bms);
				mLayout.setBackgroundDrawable(drawable);
				mTitle.setBackgroundResource(R.drawable.skin_title_bg);
				mTool.setBackgroundResource(R.drawable.skin_tool_bg);
				mBack.setImageDrawable(getResources().getDrawable(
						R.drawable.tool_bar_prev_btn_bg_skin));
				mHome.setImageDrawable(getResources().getDrawable(
						R.drawable.tool_bar_home_btn_bg_skin));
				mContent.setBackgroundResource(R.drawable.skin_mid);
			} else {
				Toast.makeText(SystemSettingActivity.this,
						R.string.skin_add_error, Toast.LENGTH_SHORT).show();
			}
		}

		mNewImage = ConfigManager.getSystemImageNewFunction(0);

		mBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mHome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Asks the caller to open the start page in a new tab; the result goes on the
				// parent when this activity is hosted inside one.
				Intent intent = new Intent();
				intent.putExtra("EXTRA_ID_NEW_TAB", true);
				intent.putExtra("EXTRA_ID_URL", "about:start");
				Activity activity = getParent() != null ? getParent()
						: SystemSettingActivity.this;
				activity.setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		mList.setDivider(null);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				// Scroll state is saved before any handler runs so the fillData that follows can
				// return the list to the same place.
				mSelection = mList.getFirstVisiblePosition();
				mRollY = mList.getChildAt(0).getTop();

				// 按分组定位点击的设置项
				if (position < mGroup[0]) {

					// Row order in the first group: with the image row, 1 zoom, 2 image quality, 3
					// brightness, 4 default browser; without it, 1 zoom, 2 brightness, 3 default
					// browser.
					if (isHaveImageSetting) {
						switch (position) {
						case 1:
							// getChildAt counts only visible children, so the index is position
							// minus the first visible position; position 2 with row 1 at the top
							// is child 1.
							mTop = mList.getChildAt(position - mSelection)
									.getTop();
							mBottom = mList.getChildAt(position - mSelection)
									.getBottom();
							setDefaultZoomLevel();
							break;
						case 2:
							mTop = mList.getChildAt(position - mSelection)
									.getTop();
							mBottom = mList.getChildAt(position - mSelection)
									.getBottom();
							// The first time the image-quality row is opened, the flag is set to 1
							// in memory and in config.
							if (mNewImage == 0) {
								mNewImage = 1;
								ConfigManager.setSystemImageNewFunction(1);
							}
							setImageQuality();
							break;
						case 3:
							Intent brightnessIntent = new Intent(
									SystemSettingActivity.this,
									AdjustBrightnessDialog.class);
							Bundle brightnessExtras = new Bundle();
							// Tells the brightness dialog which screen it was opened from (2);
							// AdjustBrightnessDialog does not read it.
							brightnessExtras.putInt("WhereToSetAdjustBright", 2);
							brightnessIntent.putExtras(brightnessExtras);
							startActivityForResult(brightnessIntent, 3);
							break;
						case 4:
							setDefaultBrowser();
							break;
						default:
							break;
						}
					} else {
						switch (position) {
						case 1:
							mTop = mList.getChildAt(position - mSelection)
									.getTop();
							mBottom = mList.getChildAt(position - mSelection)
									.getBottom();
							setDefaultZoomLevel();
							break;
						case 2:
							adjustBrightness();
							break;
						case 3:
							setDefaultBrowser();
							break;
						default:
							break;
						}
					}
				} else if (position < mGroup[0] + mGroup[1]) {
					// Second group offsets: 1 clear-records dialog, 2 password-saving popup, 3
					// clear-on-exit toggle, 4 exit-prompt toggle.
					switch (position - mGroup[0]) {
					case 1:
						clearRecords();
						break;
					case 2:
						mTop = mList.getChildAt(position - mSelection).getTop();
						mBottom = mList.getChildAt(position - mSelection)
								.getBottom();
						setPasswordSaving();
						break;
					case 3:
						exitClearHistory();
						break;
					case 4:
						exitBrowserHint();
						break;
					default:
						break;
					}
				} else if (position < mGroup[0] + mGroup[1] + mGroup[2]) {
					// Third group offsets: 1 system network settings, 2 plugin setting, 3
					// overview-mode toggle.
					switch (position - mGroup[0] - mGroup[1]) {
					case 1:
						networkSetting();
						break;
					case 2:
						mTop = mList.getChildAt(position - mSelection).getTop();
						mBottom = mList.getChildAt(position - mSelection)
								.getBottom();
						enablePlugins();
						break;
					case 3:
						loadOverview();
						break;
					default:
						break;
					}
				} else if (position < mGroup[0] + mGroup[1] + mGroup[2]
						+ mGroup[3]) {
					// Fourth group offsets: 1 update check, 2 about page; positions in the fifth
					// group match no branch and do nothing.
					switch (position - mGroup[0] - mGroup[1] - mGroup[2]) {
					case 1:
						updataCheck();
						break;
					case 2:
						browserInfo();
						break;
					default:
						break;
					}
				}
			}
		});

		fillData();

		mPreferenceChangeListener = new OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sp,
					String key) {
			}
		};

		PreferenceManager.getDefaultSharedPreferences(SystemSettingActivity.this)
				.registerOnSharedPreferenceChangeListener(
						mPreferenceChangeListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		INSTANCE = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after any child result, including brightness (request 3) and system settings
		// (request 0). It stops the brightness listener and applies the brightness.
		BrightnessController.getInstance().unregister(SystemSettingActivity.this);
		BrowserUtils.applyBrightness(SystemSettingActivity.this);
	}

	// 一次性调整亮度，使用的对话框
	private void adjustBrightness() {
		// Used only for the layout without the image row; request code 3 brings the result back to
		// onActivityResult.
		Intent show = new Intent(SystemSettingActivity.this,
				AdjustBrightnessDialog.class);
		startActivityForResult(show, 3);

	}

	/**
	 * 默认浏览器相关
	 */
	private void setDefaultBrowser() {
		// Works as a toggle: if config says this is the default browser, the flag is cleared and
		// every browser's preferred handling is reset; otherwise it tries to become the default.
		if (ConfigManager.isBrowserSetAsDefault(false)) {
			// 已是默认浏览器时，清除默认设置
			ConfigManager.setBrowserSetAsDefault(false);
			clearDefaultBrowser();
		} else {
			PackageManager pm = getPackageManager();
			// Without SET_PREFERRED_APPLICATIONS, a help dialog opens instead. The early return
			// skips fillData, so the row is not redrawn.
			if (pm.checkPermission(
					"android.permission.SET_PREFERRED_APPLICATIONS",
					getPackageName()) != PackageManager.PERMISSION_GRANTED) {
				// 没有权限时，显示默认浏览器对话框
				startActivity(new Intent(SystemSettingActivity.this,
						DefaultBrowserDialog.class));
				return;
			} else {
				setBrowserAsDefault();
			}
		}
		fillData();
	}
	private void clearDefaultBrowser() {
		// Finds every activity that can view an http URL and clears the preferred-activity entries
		// of each package; a package that throws is skipped and the loop goes on.
		PackageManager pm = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.parse("http://"), null);
		List<ResolveInfo> list = pm.queryIntentActivities(intent,
				PackageManager.GET_INTENT_FILTERS);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ResolveInfo info = list.get(i);
				String defaultbrowser = info.activityInfo.packageName;
				try {
					pm.clearPackagePreferredActivities(defaultbrowser);
				} catch (Exception e) {
					continue;
				}
			}
		}
	}
	/**
	 * Registers MainController as the preferred handler for http VIEW intents. It collects every
	 * matching activity as the set of choices and clears each one's old preference first. Any
	 * exception, such as a missing permission, shows the failure toast and stores false; if the
	 * query returns null, nothing is stored.
	 */
	private void setBrowserAsDefault() {
		String browserPackageName = getPackageName();
		String browserClassName = MainController.class.getName();
		PackageManager pm = getPackageManager();
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("http");

		Intent view = new Intent(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_BROWSABLE);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.setDataAndType(Uri.parse("http://"), null);
		List<ResolveInfo> applist = pm.queryIntentActivities(view,
				PackageManager.GET_INTENT_FILTERS);

		if (applist != null) {
			try {
				// The preferred-activity set lists every component that could answer the intent,
				// since the preference covers the choice among exactly these.
				final ComponentName[] set = new ComponentName[applist.size()];
				for (int i = 0; i < applist.size(); i++) {
					ResolveInfo info = applist.get(i);
					ActivityInfo aInfo = info.activityInfo;
					String packagename = aInfo.packageName;
					String activityname = aInfo.name;
					pm.clearPackagePreferredActivities(packagename);
					set[i] = new ComponentName(packagename, activityname);
				}

				final ComponentName mybrowser = new ComponentName(
						browserPackageName,
						browserClassName);
				// MATCH_CATEGORY_SCHEME fits the filter, which matches on the http scheme only.
				pm.addPreferredActivity(filter,
						IntentFilter.MATCH_CATEGORY_SCHEME, set, mybrowser);
				Toast.makeText(
						SystemSettingActivity.this,
						getResources().getString(
								R.string.PreferencesActivity_SetDefaultBrowserToastOK),
						Toast.LENGTH_SHORT).show();

				// 记录一下到底有没有设置默认浏览器
				PreferenceManager.getDefaultSharedPreferences(
						SystemSettingActivity.this).edit()
						.putBoolean("BrowserSetAsDefault", true).commit();
			} catch (Exception e) {
				Toast.makeText(
						SystemSettingActivity.this,
						getResources().getString(
								R.string.PreferencesActivity_SetDefaultBrowserToastFail),
						Toast.LENGTH_SHORT).show();

				// 记录一下到底有没有设置默认浏览器
				PreferenceManager.getDefaultSharedPreferences(
						SystemSettingActivity.this).edit()
						.putBoolean("BrowserSetAsDefault", false).commit();
			}
		}
	}

	private void fillData() {
		// A new adapter is built over mGroup on each refill, so the rows show the current
		// settings.
		SystemSettingAdapter adapter = new SystemSettingAdapter(
				SystemSettingActivity.this, mGroup);

		mList.setAdapter(adapter);

		// The saved position is used once and then reset, so a later refill that no click came
		// before does not reuse an old position.
		if (mSelection >= 0) {
			// Refresh the selection in the list
			mList.setSelectionFromTop(mSelection, mRollY);
			mSelection = -1;
			mRollY = 0;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Applies only while the clear-records dialog is open. In landscape the list height is the
		// display height minus 180dp; at density 1.5 on a 720px display that is 720 - 270 = 450px.
		// Back in portrait the measured height is restored, if one was recorded.
		if (mListView != null) {
			ViewGroup.LayoutParams params;
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				params = mListView.getLayoutParams();
				params.height = INSTANCE.getWindowManager().getDefaultDisplay()
						.getHeight() - DisplayUtils.dipToPx(mContext, 180.0F);
				mListView.setLayoutParams(params);
			} else {
				if (mListViewHight > 0) {
					params = mListView.getLayoutParams();
					params.height = mListViewHight;
					mListView.setLayoutParams(params);
				}
			}
		}

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 清除痕迹，使用的对话框
	 */
	private void clearRecords() {

		// A copy taken before any toggles, since row clicks change mChoiceResult directly and
		// Cancel has to restore it.
		final boolean[] beforeChanged = mChoiceResult.clone();

		final AlertDialog dialog = new AlertDialog.Builder(
				SystemSettingActivity.this).create();
		// The dialog is shown first and its window content is replaced afterwards with the custom
		// layout.
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		final Window window = dialog.getWindow();

		final WindowManager.LayoutParams lp = window.getAttributes();
		// No dimming behind the dialog.
		lp.dimAmount = 0.0f;

		// 在对话框生成前应用亮度
		BrowserUtils.applyBrightness(SystemSettingActivity.this);
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		window.setAttributes(lp);

		LayoutInflater inflater = (LayoutInflater) INSTANCE
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout messageView = (LinearLayout) inflater.inflate(
				R.layout.preference_clear_record, null);
		window.setContentView(messageView);

		mListView = (ListView) window.findViewById(R.id.clear_record_gridview);
		Button ok = (Button) window.findViewById(R.id.clear_record_ok);
		Button cancel = (Button) window.findViewById(R.id.clear_record_cancel);

		mListView.setDivider(null);
		final ClearRecordsAdapter adapter = new ClearRecordsAdapter(mContext);
		mListView.setAdapter(adapter);
		// Records the list's height after its first layout and removes itself so it runs once; if
		// the dialog opens in landscape, the recorded height is the capped one set below.
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						mListView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						mListViewHight = mListView.getMeasuredHeight();
					}
				});

		// Applies the same landscape cap as onConfigurationChanged, for a dialog opened while
		// already in landscape.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			ViewGroup.LayoutParams params;
			params = mListView.getLayoutParams();
			params.height = INSTANCE.getWindowManager().getDefaultDisplay().getHeight()
					- DisplayUtils.dipToPx(mContext, 180.0F);
			mListView.setLayoutParams(params);
		}

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Flips the choice for the tapped row and redraws the rows so the checkbox
						// images follow.
						if (mChoiceResult[position]) {
							mChoiceResult[position] = false;
						} else {
							mChoiceResult[position] = true;
						}
						adapter.notifyDataSetChanged();
					}
				});

		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the dialog, then starts clearing with the current choices; nulling
				// mListView marks the dialog as gone for onConfigurationChanged.
				dialog.cancel();
				doClearRecords();
				mListView = null;
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Puts back the choices from before the dialog opened, discarding the toggles.
				mChoiceResult = beforeChanged;
				mListView = null;
			}
		});

	}

	private void doClearRecords() {
		// With every choice unchecked nothing happens: no progress dialog and no task.
		if (mChoiceResult[0] || mChoiceResult[1] || mChoiceResult[2]
				|| mChoiceResult[3] || mChoiceResult[4] || mChoiceResult[5]) {

			mProgressDialog = ProgressDialog
					.show(SystemSettingActivity.this,
							getResources().getString(
									R.string.Commons_PleaseWait), getResources()
									.getString(R.string.Commons_ClearingRecords));

			// The constructor starts its own thread, so no reference needs to be kept.
			new ClearRecordsTask();
		}
	}

	private class ClearRecordsTask implements Runnable {
		/**
		 * Created on the thread that builds the task, the UI thread when reached from the OK
		 * button, so handleMessage can dismiss the dialog and show the toast there.
		 */
		private Handler resultHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Dismiss the progress dialog box
				mProgressDialog.dismiss();
				// Show a toast to the user
				Toast.makeText(mContext, R.string.Commons_ClearedRecords, Toast.LENGTH_SHORT).show();
			};
		};

		public ClearRecordsTask() {
			new Thread(this).start();
		}
		/**
		 * Runs on the worker thread and reads mChoiceResult at that time, after the dialog has
		 * closed.
		 */
		public void run() {
			final boolean clearCache = mChoiceResult[1];
			final boolean clearFormData = mChoiceResult[0];

			if (clearFormData) {
				WebViewDatabase.getInstance(SystemSettingActivity.this).clearFormData();
			}

			if (clearCache) {
				CustomCacheManager.clearCache();
			}
						
			if (mChoiceResult[2]) {
				// CookieSyncManager is created before CookieManager is used, as older WebView
				// versions require.
				CookieSyncManager.createInstance(SystemSettingActivity.this);
				CookieManager cookiemanager = CookieManager.getInstance();
				cookiemanager.removeAllCookie();
			}

			if (mChoiceResult[3]) {
				// Bookmarks (index 3) and browser history (index 5) both go through
				// BookmarkManager.clearRecords, with the two flags the other way round.
				BookmarkManager.clearRecords(false, true);
			}

			if (mChoiceResult[4]) {
				InputRecordHelper.deleteByData(getContentResolver(), 1);
			}

			if (mChoiceResult[5]) {
				BookmarkManager.clearRecords(true, false);
			}

			// Post a message so that we can dismiss the progress dialog box, and show toast
			resultHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Holds the views of one clear-records row.
	 */
	public class ItemViewHolder {
		public ImageView checkBox;
		public TextView textView;
		public LinearLayout itemLayout;
	}
	/**
	 * One row per entry in mChoices. Each getView call inflates a fresh row and sets the checkbox
	 * image from mChoiceResult, so notifyDataSetChanged is enough to show a toggle.
	 */
	public class ClearRecordsAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		/**
		 * Sized from mChoices, so the adapter can only be built after onCreate has filled that
		 * array.
		 */
		ItemViewHolder[] holders = new ItemViewHolder[mChoices.length];

		public ClearRecordsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mChoices.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			convertView = inflater.inflate(R.layout.preference_clear_record_item, null);
			holders[position] = new ItemViewHolder();
			holders[position].checkBox = (ImageView) convertView
					.findViewById(R.id.pre_item_checkbox);
			holders[position].textView = (TextView) convertView
					.findViewById(R.id.pre_item_textview);
			holders[position].itemLayout = (LinearLayout) convertView
					.findViewById(R.id.pre_clear_record_item);

			if (mChoiceResult[position]) {
				holders[position].checkBox
						.setBackgroundResource(R.drawable.setting_item_checkbox_open);
			} else {
				holders[position].checkBox
						.setBackgroundResource(R.drawable.setting_item_checkbox_close);
			}
			holders[position].textView.setText(mChoices[position]);

			return convertView;
		}
	}

	public void showPopupWindow(View view) {

		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup gets a transparent background drawable so that, being focusable, it can be
		// closed with the back key.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setTouchable(true);
		mPopupWindow.update();

		Rect frame = new Rect();
		int statusBarHeight = frame.top;
		int y = 0;
		// y is an offset from the list's vertical centre, which suits CENTER gravity. A row below
		// the middle moves the popup up by mPopupOffset, and one above moves it down. Example:
		// list 800px, row from 600 to 700, centre 650, 650 - 400 = 250, offset 75 gives y = 175;
		// statusBarHeight adds 0 since it comes from a new Rect.
		if ((mBottom + mTop) / 2 > mList.getHeight() / 2) {
			y = (mBottom + mTop) / 2 - mList.getHeight() / 2 + statusBarHeight
					- mPopupOffset;
		} else {
			y = (mBottom + mTop) / 2 - mList.getHeight() / 2 + statusBarHeight
					+ mPopupOffset;
		}

		mPopupWindow.showAtLocation((View) findViewById(R.id.system_setting_listview),
				Gravity.CENTER | Gravity.RIGHT, 0, y);

	}

	public void dismissPopupWindow() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}

	/**
	 * 页面调整，使用PopupWindow显示
	 */
	private void setDefaultZoomLevel() {
		mView = getLayoutInflater().inflate(
				R.layout.setting_item_popup_text_size, null, false);
		RelativeLayout far = (RelativeLayout) mView
				.findViewById(R.id.popup_text_size_far);
		RelativeLayout medium = (RelativeLayout) mView
				.findViewById(R.id.popup_text_size_close);
		ImageView farImage = (ImageView) mView
				.findViewById(R.id.popup_text_size_far_img);
		ImageView mediumImage = (ImageView) mView
				.findViewById(R.id.popup_text_size_close_img);

		String level = ConfigManager
				.getDefaultZoomLevel(WebSettings.ZoomDensity.MEDIUM.toString());
		if (level.equals("MEDIUM")) {
			mediumImage.setBackgroundResource(R.drawable.setting_item_popup_choose);
		} else if (level.equals("FAR")) {
			farImage.setBackgroundResource(R.drawable.setting_item_popup_choose);
		}

		far.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfigManager.setDefaultZoomLevel("FAR");
				dismissPopupWindow();
				fillData();
			}
		});

		medium.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfigManager.setDefaultZoomLevel("MEDIUM");
				dismissPopupWindow();
				fillData();
			}
		});

		// An offset of 50dp; at density 2 that is 100px.
		mPopupOffset = DisplayUtils.dipToPx(mContext, 50.0F) * 1;

		showPopupWindow(mView);
	}

	/**
	 * 图片调整，使用PopupWindow显示
	 */
	private void setImageQuality() {
		mView = getLayoutInflater().inflate(
				R.layout.setting_item_popup_image_quality, null, false);
		RelativeLayout low = (RelativeLayout) mView
				.findViewById(R.id.popup_image_quality_low);
		RelativeLayout normal = (RelativeLayout) mView
				.findViewById(R.id.popup_image_quality_normal);
		RelativeLayout high = (RelativeLayout) mView
				.findViewById(R.id.popup_image_quality_high);
		ImageView lowImage = (ImageView) mView
				.findViewById(R.id.popup_image_quality_low_img);
		ImageView normalImage = (ImageView) mView
				.findViewById(R.id.popup_image_quality_normal_img);
		ImageView highImage = (ImageView) mView
				.findViewById(R.id.popup_image_quality_high_img);

		// With "100" as the default, any stored value other than "30" or "60" marks high quality.
		String level = ConfigManager
				.getDefaultImageSetting("100");
		if (level.equals("30")) {
			lowImage.setBackgroundResource(R.drawable.setting_item_popup_choose);
		} else if (level.equals("60")) {
			normalImage.setBackgroundResource(R.drawable.setting_item_popup_choose);
		} else {
			highImage.setBackgroundResource(R.drawable.setting_item_popup_choose);
		}

		low.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfigManager.setDefaultImageSetting("30");
				// Each choice logs a statistics event whose third argument is "3" for low, "2" for
				// normal and "1" for high; only low and normal show a toast.
				StatisticsManager.getDefaultInstance().recordEvent(15,	1, "3",	1);
				// 提示框
				Toast.makeText(
						mContext,
						String.format(getResources().getString(
								R.string.PreferencesActivity_LowImageQualiyPromt)),
						Toast.LENGTH_SHORT).show();
				dismissPopupWindow();
				fillData();
			}
		});

		normal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfigManager.setDefaultImageSetting("60");
				StatisticsManager.getDefaultInstance().recordEvent(15,	1, "2",	1);
				Toast.makeText(
						mContext,
						String.format(getResources().getString(
								R.string.PreferencesActivity_NormalImageQualiyPromt)),
						Toast.LENGTH_SHORT).show();
				dismissPopupWindow();
				fillData();
			}
		});

		high.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfigManager.setDefaultImageSetting("100");
				StatisticsManager.getDefaultInstance().recordEvent(15,	1, "1",	1);
				dismissPopupWindow();
				fillData();
			}
		});

		// 50dp times 3 / 2 in integer math; at density 2 that is 100 * 3 / 2 = 150px.
		mPopupOffset = DisplayUtils.dipToPx(mContext, 50.0F) * 3 / 2;

		showPopupWindow(mView);
	}

	/**
	 * 更新检测
	 */
	protected void updataCheck() {
		// Passes this activity as the callback, so results come back through the updateApp and
		// updateAlertDialog methods.
		UpdateManager.checkUpdate(1, this);
	}

	/**
	 * 网络以及帐号信息
	 */
	protected void networkSetting() {
		Intent intent;
		// Above API 10 opens the main system settings, otherwise the wireless settings; request 0
		// sends the return through onActivityResult, which reapplies brightness.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			intent = new Intent(Settings.ACTION_SETTINGS);
		} else {
			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		}
		startActivityForResult(intent, 0);
	}

	protected void enablePlugins() {
		// API 7 and below have a plain on/off toggle, default on; newer versions get a three-way
		// popup whose default is ON_DEMAND, and an unknown stored value marks on-demand.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			if (ConfigManager.isBrowserEnablePluginsEclair(true)) {
				ConfigManager.setBrowserEnablePluginsEclair(false);
			} else {
				ConfigManager.setBrowserEnablePluginsEclair(true);
			}
			fillData();
		} else {
			mView = getLayoutInflater().inflate(
					R.layout.setting_item_popup_enable_plugins, null, false);
			RelativeLayout off = (RelativeLayout) mView
					.findViewById(R.id.popup_enable_plugins_off);
			RelativeLayout ondemend = (RelativeLayout) mView
					.findViewById(R.id.popup_enable_plugins_ondemend);
			RelativeLayout on = (RelativeLayout) mView
					.findViewById(R.id.popup_enable_plugins_on);
			ImageView offImage = (ImageView) mView
					.findViewById(R.id.popup_enable_plugins_off_img);
			ImageView ondemendImage = (ImageView) mView
					.findViewById(R.id.popup_enable_plugins_ondemend_img);
			ImageView onImage = (ImageView) mView
					.findViewById(R.id.popup_enable_plugins_on_img);

			String level = ConfigManager
					.getBrowserEnablePlugins(WebSettings.PluginState.ON_DEMAND
							.toString());
			if (level.equals(WebSettings.PluginState.OFF.toString())) {
				offImage.setBackgroundResource(R.drawable.setting_item_popup_choose);
			} else if (level.equals(WebSettings.PluginState.ON.toString())) {
				onImage.setBackgroundResource(R.drawable.setting_item_popup_choose);
			} else {
				ondemendImage.setBackgroundResource(R.drawable.setting_item_popup_choose);
			}

			off.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ConfigManager.setBrowserEnablePlugins(WebSettings.PluginState.OFF
							.toString());
					dismissPopupWindow();
					fillData();
				}
			});

			on.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ConfigManager.setBrowserEnablePlugins(WebSettings.PluginState.ON
							.toString());
					dismissPopupWindow();
					fillData();
				}
			});

			ondemend.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ConfigManager.setBrowserEnablePlugins(WebSettings.PluginState.ON_DEMAND
							.toString());
					dismissPopupWindow();
					fillData();
				}
			});

			// 50dp times 3 / 2, the same as the image-quality popup, which also has three choices.
			mPopupOffset = DisplayUtils.dipToPx(mContext, 50.0F) * 3 / 2;
			showPopupWindow(mView);
		}
	}

	protected void loadOverview() {
		// Flips overview loading, treating an unset value as true, then refills the list.
		ConfigManager
				.setBrowserLoadWithOverview(!ConfigManager.isBrowserLoadWithOverview(true));
		fillData();
	}

	protected void browserInfo() {
		Intent intent = new Intent(SystemSettingActivity.this, AboutUs.class);
		startActivity(intent);
	}

	protected void exitBrowserHint() {
		// Flips the exit prompt, treating an unset value as true.
		ConfigManager
				.setBrowserEnableExit(!ConfigManager.isBrowserEnableExit(true));
		fillData();
	}

	/**
	 * Opens the popup for choosing whether passwords are saved.
	 */
	protected void setPasswordSaving() {
		// Popup with save and do-not-save choices; an unset setting counts as saving.
		mView = getLayoutInflater().inflate(
				R.layout.setting_item_popup_save_password, null, false);
		RelativeLayout save = (RelativeLayout) mView
				.findViewById(R.id.popup_save_password_save);
		RelativeLayout no = (RelativeLayout) mView
				.findViewById(R.id.popup_save_password_no);
		ImageView saveImage = (ImageView) mView
				.findViewById(R.id.popup_save_password_save_img);
		ImageView noImage = (ImageView) mView
				.findViewById(R.id.popup_save_password_no_img);

		if (ConfigManager.isBrowserEnablePasswords(true)) {
			saveImage.setBackgroundResource(R.drawable.setting_item_popup_choose);
		} else {
			noImage.setBackgroundResource(R.drawable.setting_item_popup_choose);
		}

		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfigManager.setBrowserEnablePasswords(true);
				dismissPopupWindow();
				fillData();
			}
		});

		no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfigManager.setBrowserEnablePasswords(false);
				dismissPopupWindow();
				fillData();
			}
		});

		// 50dp times 2 / 2, which is 50dp.
		mPopupOffset = DisplayUtils.dipToPx(mContext, 50.0F) * 2 / 2;

		showPopupWindow(mView);
	}

	protected void exitClearHistory() {
		// Flips clearing on exit, treating an unset value as false.
		ConfigManager
				.setBrowserExitClear(!ConfigManager.isBrowserExitClear(false));
		fillData();
	}

	protected void enableJavaScript() {
		// Flips JavaScript, treating an unset value as true, then refills the list.
		ConfigManager.setBrowserEnableJavascript(!ConfigManager
				.isBrowserEnableJavascript(true));
		fillData();
	}

	// 取消更新检测的进度条
	@Override
	public void updateAppEndChecking() {
		if (mAppUpdateCheckProgressDialog != null) {
			mAppUpdateCheckProgressDialog.dismiss();
			mAppUpdateCheckProgressDialog = null;
		}
	}

	@Override
	public void updateAppStartChecking() {
		// Stored so updateAppEndChecking can dismiss it; it is indeterminate and the back key can
		// close it.
		mAppUpdateCheckProgressDialog = ProgressDialog.show(
				SystemSettingActivity.this,
				getResources().getText(R.string.replace_checkVersion),
				getResources().getText(R.string.replace_checking), true, true);

	}

	/**
	 * These go through mMainHandler so the dialog work runs on the main looper whatever thread
	 * calls them.
	 */
	public void updateAppStart() {
		mMainHandler.obtainMessage(3).sendToTarget();
	}

	public void updateAppProgressChanged(int progress) {
		// The progress value rides in arg1, where the handler's case 4 reads it.
		Message msg = mMainHandler
				.obtainMessage(4);
		msg.arg1 = progress;
		msg.sendToTarget();
	}

	public void updateAppEnd() {
		mMainHandler.obtainMessage(5).sendToTarget();
	}

	@Override
	public void updateAppFailed() {
		mMainHandler.obtainMessage(6)
				.sendToTarget();
	}

	@Override
	public void updateAlertDialog(final String downloadUrl,
			final DialogInterface.OnClickListener listener) {
		String message;

		// The decoded downloadUrl text is the dialog's message, and both buttons pass their clicks
		// to the same listener, which tells them apart by the button argument. If decoding throws,
		// for example on a malformed escape, no dialog is shown.
		try {
			message = URLDecoder.decode(downloadUrl, "utf-8");
			Dialog dialog = new AlertDialog.Builder(mContext)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(
							mContext.getResources().getString(
									R.string.update_newVersionDetect))
					.setMessage(message)
					.setPositiveButton(
							mContext.getResources().getString(
									R.string.update_updateImm), listener)
					.setNegativeButton(
							mContext.getResources().getString(
									R.string.update_notenext), listener)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setBrightness(int value) {
	}

	@Override
	public void onBrightnessChange(int value) {
		// Applies each brightness value from the brightness dialog to this window straight away.
		BrowserUtils.setWindowBrightness(SystemSettingActivity.this, value);
	}
}
