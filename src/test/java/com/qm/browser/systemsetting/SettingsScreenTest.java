/*
 * Opens the settings screen over a running main screen and taps its rows one after another. It
 * reads each row's result from ConfigManager, from the page's WebSettings, from the next started
 * activity, or from the row's own summary text and mark. The static tap and openSettings are
 * shared with ClearRecordsTest. next() removes the intent it reads from Robolectric's queue, so
 * each row that starts an activity must be followed by exactly one next() before the next such
 * row, or the queue falls out of step.
 */
package com.qm.browser.systemsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.AboutUs;
import com.qm.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, opened from the menu over an open page: each row changes its
 * setting, shows the new state and (for the page settings) the open page's WebSettings; the
 * update check asks the stand-in; the home button returns to the start page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class SettingsScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Idles first so earlier clicks have been handled, then clicks the row by adapter position.
	 * getChildAt counts laid-out children, so position and child index match only while the list
	 * shows its first row at the top, which the class's tall h1280dp qualifier gives room for.
	 */
	static View tap(ListView list, int position) {
		AppDriver.idle(250);
		list.performItemClick(list.getChildAt(position), position, 0);
		return list.getChildAt(position);
	}

	private void choose(int option) {
		// The option is found by id inside the latest popup window, which the preceding tap
		// opened.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(option).performClick();
	}

	static SystemSettingActivity openSettings(MainController main) {
		AppDriver.menu(main, 1, 0);
		return AppDriver.follow(main, SystemSettingActivity.class);
	}



	private static String summary(ListView list, int position) {
		AppDriver.idle(250);
		return ((TextView) list.getChildAt(position).findViewById(R.id.system_content_choose)).getText().toString();
	}

	/**
	 * Returns the drawable resource the row's mark was created from, so ticked and unticked rows
	 * compare as R.drawable ids.
	 */
	private static int mark(ListView list, int position) {
		AppDriver.idle(250);
		ImageView mark = (ImageView) list.getChildAt(position).findViewById(R.id.system_content_img);
		return shadowOf(mark.getBackground()).getCreatedFromResId();
	}

	private String next() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Explicit intents are named by their target class, and implicit ones, such as the system
		// settings intent, by their action.
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
	}

	@Test
	public void everyRowDoesWhatItSaysAndShowsItsState() throws Exception {
		// another browser is the one that opens links
		ComponentName other = new ComponentName("org.other.browser", "org.other.browser.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("http");
		links.setPriority(1);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, links);
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/files/a.html")));
		WebSettings page = AppDriver.webView(main).getSettings();
		// the start's own update check offers the stand-in's newer version
		for (int i = 0; i < 40 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			AppDriver.idle(250);
		}
		assertEquals("com.qm.browser.download.DownloadApkDialog", next());
		SystemSettingActivity settings = openSettings(main);
		ListView list = (ListView) settings.findViewById(R.id.system_setting_listview);

		tap(list, 1);
		choose(R.id.popup_text_size_far);
		assertEquals(WebSettings.ZoomDensity.FAR, page.getDefaultZoom());
		assertEquals(app.getString(R.string.PreferencesActivity_DefaultZoomFar), summary(list, 1));

		tap(list, 2);
		choose(R.id.popup_image_quality_low);
		// The argument differs from the expected "30", so a match shows the low choice was saved.
		assertEquals("30", ConfigManager.getDefaultImageSetting("100"));
		assertEquals(app.getString(R.string.PreferencesActivity_LowImageQualiyPromt), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.PreferencesActivity_ImageSettingLow), summary(list, 2));

		tap(list, 3);
		assertEquals(AdjustBrightnessDialog.class.getName(), next());
		assertEquals(R.drawable.setting_item_checkbox_close, mark(list, 4));
		tap(list, 4);
		assertEquals(DefaultBrowserDialog.class.getName(), next());

		tap(list, 7);
		choose(R.id.popup_save_password_no);
		// Asked with true, so false shows the never-save choice was stored; rows 8 and 9 check
		// their toggles the same way, each passing the opposite of the expected value.
		assertFalse(ConfigManager.isBrowserEnablePasswords(true));
		assertEquals(app.getString(R.string.PreferencesActivity_EnablePasswordsNeverSave), summary(list, 7));
		tap(list, 8);
		assertTrue(ConfigManager.isBrowserExitClear(false));
		assertEquals(R.drawable.setting_item_checkbox_open, mark(list, 8));
		tap(list, 9);
		assertFalse(ConfigManager.isBrowserEnableExit(true));
		assertEquals(R.drawable.setting_item_checkbox_close, mark(list, 9));

		tap(list, 11);
		assertEquals(Settings.ACTION_SETTINGS, next());
		tap(list, 12);
		choose(R.id.popup_enable_plugins_on);
		assertEquals(WebSettings.PluginState.ON, page.getPluginState());
		assertEquals(app.getString(R.string.PreferencesActivity_PluginsAlwaysOn), summary(list, 12));
		tap(list, 13);
		assertFalse(page.getLoadWithOverviewMode());
		assertEquals(R.drawable.setting_item_checkbox_close, mark(list, 13));

		// the update check: "checking", then the stand-in's newer version
		tap(list, 15);
		Dialog checking = ShadowDialog.getLatestDialog();
		assertTrue(checking.isShowing());
		// Waits while the checking dialog is still showing, up to 40 idles of 250 ms, before
		// reading the alert that follows it.
		for (int i = 0; i < 40 && checking.isShowing(); i++) {
			AppDriver.idle(250);
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(app.getString(R.string.update_newVersionDetect), shadowOf(alert).getTitle());
		assertEquals("版本1.1：页面加载更快，修复了下载中断的问题。", shadowOf(alert).getMessage());

		tap(list, 16);
		assertEquals(AboutUs.class.getName(), next());

		settings.findViewById(R.id.system_setting_home).performClick();
		// Robolectric doesn't hand a finished activity's result back to its caller, so the
		// settings screen's result code and intent are delivered to main by hand.
		shadowOf(main).receiveResult(new Intent(main, SystemSettingActivity.class), shadowOf(settings).getResultCode(),
				shadowOf(settings).getResultIntent());
		AppDriver.idle(500);
		// No web view and a visible navigation grid mean the home button closed the page and
		// showed the start page.
		assertNull(AppDriver.webView(main));
		assertTrue(main.findViewById(R.id.navgridview).isShown());
	}
}
