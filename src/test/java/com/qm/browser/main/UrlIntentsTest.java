package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A home-screen shortcut's intent opens its URL in a new tab at the first start, and a
 * VIEW of an http URL, a shortcut and a launcher intent reaching the running browser
 * (onNewIntent) each open theirs in a new tab.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlIntentsTest {
	private static final String PAGE = "http://news.example/index.html";

	@Test
	public void urlIntentsOpenInNewTabs() {
		MainController main = AppDriver.startMain(new Intent("mellario.intent.action.OPENSHORTCUT", Uri.parse(PAGE)));
		TextView tabs = (TextView) main.findViewById(R.id.page_number);
		// the blank first tab and the shortcut's
		assertEquals("2", tabs.getText().toString());
		assertShown(main, PAGE);

		String[] actions = { Intent.ACTION_VIEW, "mellario.intent.action.OPENSHORTCUT", "com.mellario.browser.LAUNCHER" };
		// Each intent adds a tab to the two already open, so intent i leaves 3 + i tabs: 3 after
		// the first, 5 after the third.
		for (int i = 0; i < actions.length; i++) {
			TabWebView before = AppDriver.webView(main);
			String url = PAGE + "?n=" + i;
			Intent intent = new Intent(actions[i], Uri.parse(url));
			// the manifest routes it to the browser
			assertEquals(MainController.class.getName(),
					main.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
			// Hands the intent to the running activity, as Android does when it reuses it.
			InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
			AppDriver.idle(250);
			assertEquals(String.valueOf(3 + i), tabs.getText().toString());
			// A new WebView, not the old tab reloaded.
			assertNotSame(before, AppDriver.webView(main));
			assertShown(main, url);
		}
	}

	/** The current tab shows the page: its WebView loaded the URL, and the title bar names it. */
	private static void assertShown(MainController main, String url) {
		assertEquals(url, shadowOf(AppDriver.webView(main)).getLastLoadedUrl());
		assertEquals(url, ((TextView) main.findViewById(R.id.top_title_bar_text_view)).getText().toString());
	}
}
