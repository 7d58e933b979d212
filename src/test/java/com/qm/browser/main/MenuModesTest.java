/*
 * Starts the browser on a page from StandInServer and toggles three modes through AppDriver.menu,
 * each twice. assertToast checks the latest toast after every press. historyAfterVisiting finishes
 * a load, waits 500 ms for the history write and returns the number of history rows: 0 while
 * no-trace is on, and 1 once it is off. Image mode is checked on the tab WebView's settings.
 */
package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.bookmark.BookmarkManager;
import com.qm.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Night mode, no-trace mode and images on/off from the menu, each with its toast: night
 * mode dims the window to its level, no-trace pages stay out of the history, and without images
 * the open page loads none.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuModesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void assertToast(int tip) {
		assertEquals(app.getString(tip), ShadowToast.getTextOfLatestToast());
	}

	private static int historyAfterVisiting(TabWebView web, String url) {
		AppDriver.finishLoad(web, url, url);
		AppDriver.idle(500);
		// Counts the whole history, not just the URL passed in, so earlier visits would change the
		// result.
		return AppDriver.count(BookmarkManager.getHistoryCursor());
	}

	@Test
	public void eachModeTogglesWithItsToastAndTakesEffect() {
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/files/a.html")));
		TabWebView web = AppDriver.webView(main);

		AppDriver.menu(main, 1, 2);
		assertToast(R.string.modeNightTip);
		// Night mode sets the window brightness to 35/255, about 0.137; day mode restores full
		// brightness, 1.
		assertEquals(35 / 255f, main.getWindow().getAttributes().screenBrightness, 0.001f);
		AppDriver.menu(main, 1, 2);
		assertToast(R.string.modeDayTip);
		assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0.001f);

		AppDriver.menu(main, 1, 3);
		assertToast(R.string.browserNoTrackTip);
		assertEquals(0, historyAfterVisiting(web, "http://127.0.0.1:18080/files/private.html"));
		AppDriver.menu(main, 1, 3);
		assertToast(R.string.browserRecordHistoryTip);
		assertEquals(1, historyAfterVisiting(web, "http://127.0.0.1:18080/files/public.html"));

		AppDriver.menu(main, 0, 3);
		assertToast(R.string.imageDisableTip);
		assertFalse(web.getSettings().getLoadsImagesAutomatically());
		AppDriver.menu(main, 0, 3);
		assertToast(R.string.imageEnableTip);
		assertTrue(web.getSettings().getLoadsImagesAutomatically());
	}
}
