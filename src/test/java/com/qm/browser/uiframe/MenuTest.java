/*
 * Drives one loaded page through every cell of both menu pages and checks each effect: toasts, the
 * page's image setting, reloads, screens started for a result with their request codes, the
 * full-screen views, a send intent, the exit dialog and the loaded feedback URL. The controller
 * sits in a field so that tap and opened can reach it. tap reopens the popup for each item and
 * requires it closed afterwards. opened takes the next screen started for a result, so its calls
 * must follow the order in which the tapped items start screens.
 */
package com.qm.browser.uiframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.bookmark.BookmarksHistoryActivity;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.download.DownloadsListActivity;
import com.qm.browser.main.MainController;
import com.qm.browser.skin.SkinListActivity;
import com.qm.browser.systemsetting.AdjustBrightnessDialog;
import com.qm.browser.systemsetting.SystemSettingActivity;
import com.qm.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each item of the menu (the bottom bar's menu button, both pages of SettingPopup) does its
 * action on the page shown; items that open another screen open it for their result.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * The same address is used to start the controller and is reported by finishLoad, so the
	 * bookmark and the send intent's text both carry it.
	 */
	private static final String PAGE = "http://news.example/index.html";

	/**
	 * Assigned at the top of the test, before any tap or opened call reads it.
	 */
	private MainController main;

	@Test
	public void eachMenuItemDoesItsAction() {
		main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)));
		TabWebView page = AppDriver.webView(main);
		// The title "News" given here is what the send intent later carries as its subject.
		AppDriver.finishLoad(page, PAGE, "News");

		tap(false, R.string.setting_content_grid_setting_bookmark_history);
		// Request codes checked below: bookmark history 0, downloads 1, brightness 3, settings 4,
		// skin 5.
		opened(BookmarksHistoryActivity.class, 0);
		tap(false, R.string.setting_content_grid_setting_bookmark);
		assertEquals(main.getString(R.string.bookmark_add_success), ShadowToast.getTextOfLatestToast());
		tap(false, R.string.setting_content_grid_setting_refresh);
		// The count is 1 because no reload has been made on this page before this tap.
		assertEquals(1, shadowOf(page).getReloadInvocations());
		tap(false, R.string.setting_content_grid_setting_image_disable);
		assertEquals(main.getString(R.string.imageDisableTip), ShadowToast.getTextOfLatestToast());
		// Disable and then enable must run in this order for the two assertions on automatic image
		// loading to hold.
		assertFalse(page.getSettings().getLoadsImagesAutomatically());
		tap(false, R.string.setting_content_grid_setting_image_enable);
		assertTrue(page.getSettings().getLoadsImagesAutomatically());
		tap(false, R.string.setting_content_grid_setting_download);
		opened(DownloadsListActivity.class, 1);

		// full screen: the bars go; the floating stop button shows while a page loads, the menu
		// button when the page is touched, and it brings the bars back
		tap(false, R.string.setting_content_grid_setting_full_screen);
		View titleBar = main.findViewById(R.id.top_title_bar);
		View bottomBar = main.findViewById(R.id.bottom_menu_bar);
		assertFalse(titleBar.isShown() || bottomBar.isShown());
		// Calling the page's clients directly plays the engine starting a load and reporting 30
		// percent, which is what brings up the floating stop button.
		shadowOf(page).getWebViewClient().onPageStarted(page, PAGE, null);
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 30);
		View stop = main.findViewById(R.id.fullscreen_stop_loading_button);
		assertTrue(stop.isShown());
		long now = SystemClock.uptimeMillis();
		// A single down event at (10, 10), with equal down and event times, is the touch that
		// makes the floating menu button show.
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		View menuButton = main.findViewById(R.id.fullscreen_show_menu_button);
		assertTrue(menuButton.isShown());
		stop.performClick();
		assertFalse(stop.isShown());
		menuButton.performClick();
		// The floating menu button brings both bars back and hides itself.
		assertTrue(titleBar.isShown() && bottomBar.isShown() && !menuButton.isShown());
		tap(false, R.string.setting_content_grid_setting_exit_full_screen);
		assertFalse(ConfigManager.isFullScreenMode(false));

		// Clearing earlier starts lets nextStarted return the intent from the next tap rather than
		// a screen opened before it.
		shadowOf(main).clearNextStartedActivities();
		tap(false, R.string.setting_content_grid_setting_max_window);
		Intent share = AppDriver.nextStarted(main);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("News", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(PAGE, share.getStringExtra(Intent.EXTRA_TEXT));
		tap(false, R.string.setting_content_grid_setting_exit);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.findViewById(R.id.exit_diglog_ok).isShown());
		// Cancelling keeps the activity running for the remaining items.
		exit.findViewById(R.id.exit_diglog_cancel).performClick();

		// From here tap switches to the second page before looking for the cell.
		tap(true, R.string.setting_content_grid_setting_more);
		opened(SystemSettingActivity.class, 4);
		tap(true, R.string.setting_content_grid_setting_skin);
		opened(SkinListActivity.class, 5);
		tap(true, R.string.setting_content_grid_setting_mode_night);
		assertEquals(main.getString(R.string.modeNightTip), ShadowToast.getTextOfLatestToast());
		tap(true, R.string.setting_content_grid_setting_no_trace);
		assertEquals(main.getString(R.string.browserNoTrackTip), ShadowToast.getTextOfLatestToast());
		// the two switches now offer the way back
		tap(true, R.string.setting_content_grid_setting_mode_day);
		assertFalse(ConfigManager.isBrowserModeNight(false));
		tap(true, R.string.setting_content_grid_setting_trace);
		assertFalse(ConfigManager.isBrowserEnableNoTrace(false));
		tap(true, R.string.setting_content_grid_setting_adjust_brightness);
		opened(AdjustBrightnessDialog.class, 3);
		tap(true, R.string.setting_content_grid_setting_feedback_enable);
		String feedback = shadowOf(page).getLastLoadedUrl();
		// The URL must start with the feedback_server metadata followed by the browser id and the
		// trimmed code as the a and b parameters, with c last.
		assertTrue(feedback, feedback.startsWith(ConfigManager.getMetaDataString("feedback_server")
				+ "?a=" + ConfigManager.getBrowserId() + "&b=" + ConfigManager.getMellarioCode().trim() + "&c="));
		// Also checks that no brace character is left anywhere in the loaded URL.
		assertFalse(feedback, feedback.contains("{"));
	}

	/** Opens the menu with the bottom bar's button, goes to the page and taps the labelled cell. */
	private void tap(boolean settingsPage, int label) {
		// The popup is opened again on each call because choosing an item closes it.
		main.findViewById(R.id.setting_button).performClick();
		AppDriver.idle(250);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		if (settingsPage) {
			menu.getContentView().findViewById(R.id.setting_title_setting).performClick();
			AppDriver.idle(250);
		}
		ViewPager pages = (ViewPager) menu.getContentView().findViewById(R.id.setting_content_viewPager);
		// The pager must be on page 1 after the settings title was clicked and on page 0
		// otherwise.
		assertEquals(settingsPage ? 1 : 0, pages.getCurrentItem());
		String text = main.getString(label);
		// Every grid in the pager is searched, not only the one on screen; the first cell whose
		// item_text equals the label wins.
		for (int p = 0; p < pages.getChildCount(); p++) {
			GridView grid = (GridView) pages.getChildAt(p);
			for (int i = 0; i < grid.getChildCount(); i++) {
				View cell = grid.getChildAt(i);
				if (text.equals(((TextView) cell.findViewById(R.id.item_text)).getText().toString())) {
					// The cell's index is passed as both its position and its id.
					grid.performItemClick(cell, i, i);
					AppDriver.idle(250);
					// Each item must close the popup once it has done its action.
					assertFalse(menu.isShowing());
					return;
				}
			}
		}
		// No cell on either page had the label, so the test fails naming it.
		throw new AssertionError("no menu item " + text);
	}

	/** The screen the item started for the result code, opened as Android would. */
	private void opened(Class<? extends Activity> screen, int requestCode) {
		// Each call takes the next entry from the shadow's record of activities started for a
		// result, so consecutive calls check different screens.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		// Building the screen from the very intent the item sent and running setup shows that the
		// screen can be created from it.
		assertTrue(Robolectric.buildActivity(screen, started.intent).setup().get().getWindow().getDecorView().isShown());
	}
}
